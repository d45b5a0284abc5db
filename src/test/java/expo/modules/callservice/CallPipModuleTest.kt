/*
 * Tests picture in picture for the call screen with a CallActivity that records what the module
 * does instead of acting on it. Each test turns the system feature on first, then hosts the module
 * with that activity. The arm helper sends the settings map as JavaScript would and idles the
 * looper so the module's posted work applies. The tests then read the stored params, the action
 * icons and the module's emitted events, and they count the module's registered receivers before
 * and after destroy.
 */
package expo.modules.callservice

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Rational
import androidx.activity.ComponentActivity
import expo.modules.app
import expo.modules.host
import expo.modules.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's call activity, as the host gives it: it keeps the params the module sets. */
class CallActivity : ComponentActivity() {
  /**
   * Stays null until the module sets params; the test without the feature expects it to stay null.
   */
  var params: PictureInPictureParams? = null
  var movedToBack = false

  /**
   * Keeps the params without calling super, so the tests read exactly what the module passed.
   */
  override fun setPictureInPictureParams(params: PictureInPictureParams) {
    this.params = params
  }

  /**
   * Only records the request and reports success, so the task is not really moved.
   */
  override fun moveTaskToBack(nonRoot: Boolean): Boolean {
    movedToBack = true
    return true
  }
}

/** Picture in picture for the call screen. */
@RunWith(RobolectricTestRunner::class)
class CallPipModuleTest {
  /**
   * A resumed activity, built fresh for each test instance, which the module receives as the
   * current activity.
   */
  private val activity = Robolectric.buildActivity(CallActivity::class.java).setup().get()

  @Before
  fun supportPictureInPicture() {
    // Turned on before every test; the test of the missing feature turns it off again before it
    // hosts the module.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
  }

  /**
   * Width and height are Doubles because numbers arrive from JavaScript as Doubles.
   */
  private fun arm(module: expo.modules.kotlin.ModuleHolder<CallPipModule>, width: Double = 720.0, height: Double = 1280.0, muted: Boolean = false) {
    module.call("setPictureInPicture", mapOf("enabled" to true, "muted" to muted, "width" to width, "height" to height))
    idle()
  }

  /**
   * Pairs each action's icon resource with its title, in the order the module listed the actions.
   */
  private fun icons(params: PictureInPictureParams) = params.actions.map { shadowOf(it.icon).resId to it.title.toString() }

  @Test
  fun setPictureInPictureSetsTheParamsAndLeavingEntersIt() {
    val module = host(CallPipModule(), activity)
    arm(module)
    val params = activity.params!!
    // Rational reduces its terms, so a width of 720 and a height of 1280 become 9/16.
    assertEquals(Rational(9, 16), params.aspectRatio)
    assertTrue(params.isAutoEnterEnabled)
    assertEquals(listOf(R.drawable.hithra_pip_mic to "Mute", R.drawable.hithra_pip_hang_up to "End call"), icons(params))

    // Leaving the app with auto-enter armed is expected to put the activity into picture in
    // picture.
    module.userLeaves()
    assertTrue(activity.isInPictureInPictureMode)
    assertEquals(true, module.call("isInPictureInPicture"))
    // The move to the back is expected only after the looper idles, so the module posts this work.
    module.call("leavePictureInPicture")
    idle()
    assertTrue(activity.movedToBack)
  }

  @Test
  fun theAspectIsClampedAndMutedShowsUnmute() {
    val module = host(CallPipModule(), activity)
    // A width of 3000 and a height of 1000 give a ratio of 3.0, which is clamped to 239/100. With
    // muted set, the first action becomes the mic-off icon titled Unmute.
    arm(module, width = 3000.0, height = 1000.0, muted = true)
    assertEquals(Rational(239, 100), activity.params!!.aspectRatio)
    assertEquals(R.drawable.hithra_pip_mic_off to "Unmute", icons(activity.params!!).first())
    // A width of 100 and a height of 1000 give a ratio of 0.1, which is clamped to the narrow
    // limit of 100/239.
    arm(module, width = 100.0, height = 1000.0)
    assertEquals(Rational(100, 239), activity.params!!.aspectRatio)
    // With both sides zero there is no usable ratio, so the default of 9/16 is expected.
    arm(module, width = 0.0, height = 0.0)
    assertEquals(Rational(9, 16), activity.params!!.aspectRatio)
  }

  @Test
  fun withoutTheFeatureNothingHappens() {
    // Switched off before hosting, so the module sees the missing feature from the start.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
    val module = host(CallPipModule(), activity)
    arm(module)
    module.userLeaves()
    assertNull(activity.params)
    assertFalse(activity.isInPictureInPictureMode)
  }

  @Test
  fun modeChangesAndButtonPressesReachJs() {
    val module = host(CallPipModule(), activity)
    arm(module)
    // The second action is expected to report hangUp and the first one mic. The events must arrive
    // in the order the changes and presses happen.
    activity.onPictureInPictureModeChanged(true, Configuration())
    activity.params!!.actions[1].actionIntent.send()
    activity.params!!.actions[0].actionIntent.send()
    idle()
    assertEquals(
      listOf(
        "onPictureInPictureChange" to mapOf("active" to true),
        "onPictureInPictureAction" to mapOf("action" to "hangUp"),
        "onPictureInPictureAction" to mapOf("action" to "mic"),
      ),
      module.events.toList(),
    )

    // Arming a second time must still leave exactly one receiver registered. Matching on the
    // class-name prefix also counts the module's nested and anonymous receiver classes.
    arm(module)
    val registered = shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.name.startsWith(CallPipModule::class.java.name) }
    assertEquals(1, registered)
    module.destroy()
    assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.name.startsWith(CallPipModule::class.java.name) })
    // After destroy, a mode change must not reach JavaScript, so the count stays at the three
    // events from before.
    activity.onPictureInPictureModeChanged(false, Configuration())
    assertEquals(3, module.events.size)
  }
}
