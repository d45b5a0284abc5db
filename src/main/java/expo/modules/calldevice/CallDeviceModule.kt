package expo.modules.calldevice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Holds a proximity wake lock during a call, plays a looping ringback tone, and reports
 * the current audio output route together with the connected headset and Bluetooth outputs.
 */
class CallDeviceModule : Module() {
  private var proximityLock: WakeLock? = null
  private var ringback: MediaPlayer? = null

  override fun definition() = ModuleDefinition {
    Name("HithraCallDevice")

    Function("setProximityLock") { hold: Boolean ->
      if (hold) holdProximityLock() else releaseProximityLock()
    }

    AsyncFunction("getAudioRoute") {
      val audio = appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      // Without a React context the caller receives null rather than a route map.
      if (audio == null) return@AsyncFunction null
      audioRoute(audio)
    }

    /**
     * Plays the tone at [uri] on a loop as call signalling audio, until it is stopped.
     */
    Function("startRingback") { uri: String ->
      startRingback(uri)
    }

    /** Stops the outgoing ring. Idempotent: safe to call when no tone is playing. */
    Function("stopRingback") {
      stopRingback()
    }

    // The lock is not kept while the app is in the background.
    OnActivityEntersBackground {
      releaseProximityLock()
    }

    // A destroyed module returns the lock and stops the tone.
    OnDestroy {
      releaseProximityLock()
      stopRingback()
    }
  }

  @Synchronized
  private fun startRingback(uri: String) {
    if (ringback != null) return // A repeated call cannot stack a second tone.
    val context = appContext.reactContext ?: return
    val player = MediaPlayer()
    try {
      player.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      player.setDataSource(context, Uri.parse(uri))
      player.isLooping = true
      // Starts only if this player is still the current tone, so a stop that lands before
      // preparation finishes leaves it silent.
      player.setOnPreparedListener { prepared -> if (ringback == prepared) prepared.start() }
      player.prepareAsync()
      // Stored only once preparation has been queued; on any failure the player is released and
      // ringback stays null, so a later call can retry.
      ringback = player
    } catch (error: Exception) {
      Log.w(TAG, "Could not play the ringback tone", error)
      player.release()
    }
  }

  @Synchronized
  private fun stopRingback() {
    val player = ringback ?: return
    // Cleared before stopping so a pending prepared callback sees a mismatch and a second stop
    // returns early.
    ringback = null
    try {
      if (player.isPlaying) player.stop()
    } catch (ignored: IllegalStateException) {
      // Already stopped or never prepared; the release below is all that remains to do.
    }
    player.release()
  }

  @Synchronized
  private fun holdProximityLock() {
    if (proximityLock?.isHeld == true) return

    val power = appContext.reactContext?.getSystemService(Context.POWER_SERVICE) as? PowerManager
      ?: return
    // Without this level nothing is held, and a later release is a no-op.
    if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return

    try {
      // One lock is created and reused across holds; not reference counted, so a single release
      // undoes any number of acquires.
      val lock = proximityLock ?: power
        .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, WAKE_LOCK_TAG)
        .apply { setReferenceCounted(false) }
        .also { proximityLock = it }
      lock.acquire()
    } catch (error: RuntimeException) {
      // Creating or acquiring the lock can throw, which must not crash a call.
      Log.w(TAG, "Could not hold the proximity lock", error)
    }
  }

  @Synchronized
  private fun releaseProximityLock() {
    val lock = proximityLock ?: return
    if (!lock.isHeld) return
    try {
      // The screen is not turned back on until the proximity sensor no longer detects an object.
      lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
    } catch (error: RuntimeException) {
      Log.w(TAG, "Could not release the proximity lock", error)
    }
  }

  private fun audioRoute(audio: AudioManager): Map<String, Any?> {
    val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    // Distinct by route, in device order, so two connected earbuds offer one Bluetooth
    // choice rather than two.
    val devices = outputs.filter { routeOf(it.type) == ROUTE_HEADSET || routeOf(it.type) == ROUTE_BLUETOOTH }
      .distinctBy { routeOf(it.type) }
      .map {
        // The filter above leaves only outputs with a route, so this is never null.
        val route = routeOf(it.type)!!
        mapOf("route" to route, "name" to if (route == ROUTE_BLUETOOTH) nameOf(it) else null)
      }
    // The device the platform plays a communication stream through; before API 31
    // the flags stand in for it.
    val device = communicationDevice(audio)?.takeIf { routeOf(it.type) != null }
    val route = device?.let { routeOf(it.type) } ?: legacyRoute(audio, outputs)
    // Named from the communication device, or else from the first output on the same route.
    val name = if (route == ROUTE_BLUETOOTH) {
      (device ?: outputs.firstOrNull { routeOf(it.type) == route })?.let { nameOf(it) }
    } else {
      null
    }
    // For example, a wired headset plus two A2DP earbuds gives devices [headset without a name,
    // bluetooth named from the first earbud].
    return mapOf("route" to route, "name" to name, "devices" to devices)
  }

  /**
   * Before API 31 this is always null, so legacyRoute decides.
   */
  private fun communicationDevice(audio: AudioManager): AudioDeviceInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.communicationDevice else null

  /**
   * Routing before communication devices existed: the Bluetooth SCO and speakerphone flags,
   * then any wired output, else the earpiece.
   */
  private fun legacyRoute(audio: AudioManager, outputs: Array<AudioDeviceInfo>): String =
    when {
      audio.isBluetoothScoOn -> ROUTE_BLUETOOTH
      audio.isSpeakerphoneOn -> ROUTE_SPEAKER
      // USB outputs count as headset here too.
      outputs.any { routeOf(it.type) == ROUTE_HEADSET } -> ROUTE_HEADSET
      else -> ROUTE_EARPIECE
    }

  private fun routeOf(type: Int): String? = when (type) {
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_BLE_SPEAKER,
    AudioDeviceInfo.TYPE_HEARING_AID,
    -> ROUTE_BLUETOOTH

    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_USB_DEVICE,
    AudioDeviceInfo.TYPE_USB_HEADSET,
    -> ROUTE_HEADSET

    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> ROUTE_EARPIECE

    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE,
    -> ROUTE_SPEAKER

    else -> null
  }

  /**
   * A blank or whitespace-only product name becomes null.
   */
  private fun nameOf(device: AudioDeviceInfo): String? =
    device.productName?.toString()?.trim()?.takeIf { it.isNotEmpty() }

  companion object {
    private const val ROUTE_EARPIECE = "earpiece"
    private const val ROUTE_SPEAKER = "speaker"
    private const val ROUTE_HEADSET = "headset"
    private const val ROUTE_BLUETOOTH = "bluetooth"
    private const val WAKE_LOCK_TAG = "hithra:call-proximity"
    private const val TAG = "HithraCallDevice"
  }
}
