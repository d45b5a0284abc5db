/*
 * Exposes picture in picture for a call screen to JavaScript as an Expo module.
 * setPictureInPicture stores the armed flag, mute state and aspect, registers the action receiver
 * once, and pushes fresh params to the current activity on its UI thread. Leaving the activity
 * while armed enters picture in picture with params built from that same state, and each return to
 * the foreground reattaches the mode listener and repaints the controls. Taps on the window's
 * buttons arrive as package-scoped broadcasts and are relayed as action events. Mode changes come
 * from the activity's listener and are relayed as mode events.
 */
package expo.modules.callservice

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import android.util.Rational

import androidx.core.app.OnPictureInPictureModeChangedProvider
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.util.Consumer

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

/**
 * Picture in picture for the call screen.
 *
 * The module enters picture in picture when the user leaves the activity while
 * armed, paints the mute and hang-up remote actions, and reports every mode
 * change and every button press to JavaScript through events.
 */
class CallPipModule : Module() {
  /**
   * Both sizes are zero, so this starts at the 9:16 fallback until JavaScript supplies real sizes.
   */
  private var aspect: Rational = safeAspect(0.0, 0.0)

  private var armed = false
  private var muted = false

  /**
   * Held weakly so the module does not keep a destroyed activity alive; it records which activity
   * already has the listener.
   */
  private var watched: WeakReference<OnPictureInPictureModeChangedProvider> =
    WeakReference(null)

  /**
   * The application context the receiver was registered on. Null means the receiver is not
   * registered, so this is both the guard and the context to unregister from.
   */
  private var receiving: Context? = null

  private val modeChanged = Consumer<PictureInPictureModeChangedInfo> { info ->
    sendEvent(
      MODE_EVENT,
      bundleOf("active" to info.isInPictureInPictureMode),
    )
  }

  /**
   * Only relays the button id ("mic" or "hangUp"). muted is not flipped here, so the mic icon
   * changes only when JavaScript calls setPictureInPicture again.
   */
  private val actionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val action = intent.getStringExtra(EXTRA_ACTION) ?: return
      sendEvent(ACTION_EVENT, bundleOf("action" to action))
    }
  }

  override fun definition() =
    ModuleDefinition {
      Name("HithraCallPip")

      Events(MODE_EVENT, ACTION_EVENT)

      OnCreate { watch() }

      OnActivityEntersForeground {
        watch()
        if (armed) {
          // Repaint the window's controls on return.
          apply()
        }
      }

      OnUserLeavesActivity {
        val activity = supportingActivity() ?: return@OnUserLeavesActivity
        // Skips entry when the window is already in picture in picture, so leaving a second time
        // does not re-enter.
        if (armed && !activity.isInPictureInPictureMode) {
          softly { activity.enterPictureInPictureMode(params(activity)) }
        }
      }

      OnDestroy {
        unwatch()
        stopReceiving()
      }

      Function("setPictureInPicture") { options: PipOptions ->
        armed = options.enabled
        muted = options.muted
        aspect = safeAspect(options.width, options.height)

        // Called on every update, but it returns early once a registration has succeeded.
        startReceiving()

        // With no current activity the state is only stored; the foreground hook applies it later.
        appContext.currentActivity?.runOnUiThread { apply() }
      }

      Function("isInPictureInPicture") {
        return@Function appContext.currentActivity?.isInPictureInPictureMode ?: false
      }

      Function("leavePictureInPicture") {
        appContext.currentActivity?.let { activity ->
          activity.runOnUiThread {
            if (activity.isInPictureInPictureMode) {
              // Sends the task to the back instead of expanding the window back to full screen.
              softly { activity.moveTaskToBack(false) }
            }
          }
        }
      }
    }

  /** The current activity, if the device supports picture in picture. */
  private fun supportingActivity(): Activity? {
    val activity = appContext.currentActivity ?: return null

    // PictureInPictureParams and the mode query need API 26, so older devices get null and every
    // caller stops quietly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return null
    }

    val supported = activity.packageManager.hasSystemFeature(
      PackageManager.FEATURE_PICTURE_IN_PICTURE,
    )

    return if (supported) activity else null
  }

  private fun params(context: Context): PictureInPictureParams {
    val builder = PictureInPictureParams.Builder()
      .setAspectRatio(aspect)
      .setActions(
        listOf(
          action(
            context = context,
            id = ACTION_MIC,
            icon = if (muted) R.drawable.hithra_pip_mic_off else R.drawable.hithra_pip_mic,
            title = CallLabels.get(context, if (muted) "unmute" else "mute"),
          ),
          action(
            context = context,
            id = ACTION_HANG_UP,
            icon = R.drawable.hithra_pip_hang_up,
            title = CallLabels.get(context, "endCall"),
          ),
        ),
      )

    // Auto-enter needs API 31. It follows armed, so disarming also stops the system from entering
    // on its own.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setAutoEnterEnabled(armed)

      builder.setSeamlessResizeEnabled(false)
    }

    return builder.build()
  }

  private fun action(
    context: Context,
    id: String,
    icon: Int,
    title: String,
  ): RemoteAction {
    // The package restriction pairs with the not-exported receiver, so only this app's broadcasts
    // reach actionReceiver.
    val intent = Intent(BROADCAST)
      .setPackage(context.packageName)
      .putExtra(EXTRA_ACTION, id)

    // Distinct request codes keep the two pending intents apart.
    val pending = PendingIntent.getBroadcast(
      context,
      if (id == ACTION_MIC) 1 else 2,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    return RemoteAction(
      Icon.createWithResource(context, icon),
      title,
      title,
      pending,
    )
  }

  private fun apply() {
    val activity = supportingActivity() ?: return

    softly { activity.setPictureInPictureParams(params(activity)) }
  }

  private fun watch() {
    val activity = appContext.currentActivity as? OnPictureInPictureModeChangedProvider ?: return

    // Prevents adding the same listener twice when both OnCreate and the foreground hook run for
    // one activity.
    if (watched.get() === activity) {
      return
    }

    unwatch()

    // The listener is attached before the reference is stored, so unwatch later detaches it from
    // this activity.
    activity.addOnPictureInPictureModeChangedListener(modeChanged)
    watched = WeakReference(activity)
  }

  private fun unwatch() {
    watched.get()?.removeOnPictureInPictureModeChangedListener(modeChanged)
    watched = WeakReference(null)
  }

  private fun startReceiving() {
    if (receiving != null) {
      return
    }

    val context = appContext.reactContext?.applicationContext ?: return

    softly {
      ContextCompat.registerReceiver(
        context,
        actionReceiver,
        IntentFilter(BROADCAST),
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
      // Recorded only after registration succeeds, so a failure leaves this null and the next
      // setPictureInPicture retries.
      receiving = context
    }
  }

  private fun stopReceiving() {
    val context = receiving ?: return
    // Cleared before unregistering, so a failed unregister is not attempted again.
    receiving = null

    softly { context.unregisterReceiver(actionReceiver) }
  }

  /** Runs a picture in picture call, logging instead of throwing on failure. */
  private fun softly(block: () -> Unit) {
    try {
      block()
    } catch (error: Exception) {
      Log.w(TAG, "Picture in picture refused", error)
    }
  }

  companion object {
    private const val TAG = "HithraCallPip"

    private const val BROADCAST = "expo.modules.callservice.PIP_ACTION"
    private const val EXTRA_ACTION = "action"

    private const val ACTION_MIC = "mic"
    private const val ACTION_HANG_UP = "hangUp"

    private const val MODE_EVENT = "onPictureInPictureChange"
    private const val ACTION_EVENT = "onPictureInPictureAction"

    // Platform aspect limits: 1:2.39 to 2.39:1.
    private val MIN_ASPECT = Rational(100, 239)
    private val MAX_ASPECT = Rational(239, 100)

    /**
     * Width over height, clamped onto the range picture in picture accepts.
     * Non-positive sizes fall back to 9:16.
     */
    private fun safeAspect(width: Double, height: Double): Rational {
      // A non-positive width or height falls back to portrait 9:16.
      if (width <= 0 || height <= 0) {
        return Rational(9, 16)
      }

      // Rounded to four decimal places.
      val measured = Rational((width / height * 10000).roundToInt(), 10000)

      return when {
        // Compared as floats. For example, 3000 by 1000 measures 3.0, which is above 2.39, so the
        // result is clamped to MAX_ASPECT.
        measured.toFloat() > MAX_ASPECT.toFloat() -> MAX_ASPECT
        measured.toFloat() < MIN_ASPECT.toFloat() -> MIN_ASPECT
        else -> measured
      }
    }
  }
}
