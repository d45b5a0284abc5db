/*
 * Tests the call device module through a ModuleHolder that has no activity, using Robolectric's
 * shadows of PowerManager, AudioManager and MediaPlayer. The proximity tests switch the wake-lock
 * level's support on or off and then inspect the latest wake lock that was created. The route
 * tests fake output devices, set their names by reflection, and read the map that the
 * getAudioRoute promise resolves to. The ringback test registers media info for the URI so the
 * shadow player can prepare it, and it captures every player that gets created.
 */
package expo.modules.calldevice

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.PowerManager
import expo.modules.app
import expo.modules.host
import expo.modules.idle
import expo.modules.kotlin.PromiseResult
import expo.modules.settled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** The proximity lock, the audio route and the ringback tone. */
@RunWith(RobolectricTestRunner::class)
class CallDeviceModuleTest {
  /**
   * JUnit makes a new test instance for each test, so every test gets a freshly created module and
   * no lock or player carries over.
   */
  private val module = host(CallDeviceModule())
  private val audio = app.getSystemService(AudioManager::class.java)

  /**
   * This must run before setProximityLock. When the level is unsupported, the module is expected
   * to create no wake lock at all.
   */
  private fun supportProximity(supported: Boolean = true) =
    shadowOf(app.getSystemService(PowerManager::class.java))
      .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, supported)

  /**
   * The builder sets only the type. The name is written by reflection into the private port's name
   * field, and the module is expected to report it trimmed, as the padded Bluetooth name shows.
   */
  private fun device(type: Int, name: String = ""): AudioDeviceInfo =
    AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
      ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(it, "mPort"), "mName", name)
    }

  /**
   * getAudioRoute answers with a promise, so settled() idles the looper until it resolves and then
   * the resolved map is read.
   */
  private fun route(): Map<*, *> = (module.call("getAudioRoute") as PromiseResult).settled().value as Map<*, *>

  @Test
  fun setProximityLockHoldsAndReleasesTheLock() {
    supportProximity()
    module.call("setProximityLock", true)
    // The latest wake lock is the one the module just acquired; the same object is checked again
    // after the release.
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    module.call("setProximityLock", false)
    assertFalse(lock.isHeld)
  }

  @Test
  fun theLockIsReleasedInTheBackgroundAndOnDestroy() {
    supportProximity()
    module.call("setProximityLock", true)
    // Going to the background must drop the lock. The lock is then taken again, so that destroy()
    // is shown to release it separately.
    module.enterBackground()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    module.call("setProximityLock", true)
    module.destroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun withoutTheProximityLevelNothingIsHeld() {
    supportProximity(false)
    module.call("setProximityLock", true)
    assertNull(ShadowPowerManager.getLatestWakeLock())
  }

  @Test
  fun getAudioRouteReportsTheCommunicationDeviceAndTheOutputs() {
    // The outputs are an unnamed earpiece, a wired headset, an A2DP device with a padded name and
    // a BLE headset. The expected device list leaves out the earpiece and the BLE headset, and it
    // reports the wired headset with a null name.
    val earbud = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "  Buds Pro ")
    val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Wired")
    val outputs = listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), headset, earbud, device(AudioDeviceInfo.TYPE_BLE_HEADSET, "Other"))
    shadowOf(audio).setOutputDevices(outputs)
    assertEquals(
      mapOf(
        "route" to "headset",
        "name" to null,
        "devices" to listOf(mapOf("route" to "headset", "name" to null), mapOf("route" to "bluetooth", "name" to "Buds Pro")),
      ),
      route(),
    )

    // A communication device can only be chosen from the available ones, so the outputs are made
    // available first. Choosing the earbud then switches the reported route to bluetooth with its
    // trimmed name.
    shadowOf(audio).setAvailableCommunicationDevices(outputs)
    audio.setCommunicationDevice(earbud)
    assertEquals("bluetooth" to "Buds Pro", route().let { it["route"] to it["name"] })
  }

  @Test
  fun getAudioRouteFallsBackToTheSpeakerOrEarpiece() {
    // With only a built-in speaker as output, the test expects the route to be reported as
    // earpiece while speakerphone is off, with an empty device list. It becomes speaker once
    // speakerphone is on.
    shadowOf(audio).setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    assertEquals(mapOf("route" to "earpiece", "name" to null, "devices" to emptyList<Any>()), route())
    audio.isSpeakerphoneOn = true
    assertEquals("speaker", route()["route"])
  }

  @Test
  fun ringbackLoopsOnceAndStops() {
    val uri = "file:///android_asset/ringback.ogg"
    // Declares a duration of 3000 ms and no preparation delay for this data source; without this,
    // the shadow player would not accept the URI.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), ShadowMediaPlayer.MediaInfo(3000, 0))
    val players = mutableListOf<MediaPlayer>()
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

    // The second start must not create a second player; single() below fails if two were created.
    module.call("startRingback", uri)
    module.call("startRingback", uri)
    idle()
    val player = players.single()
    assertTrue(player.isPlaying)
    assertTrue(player.isLooping)

    // Stopping twice must leave the one player released in the END state, with the second stop
    // having no further effect.
    module.call("stopRingback")
    module.call("stopRingback")
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
  }
}
