/*
 * Hosts NavigationBarModule with a Robolectric ComponentActivity as its activity and reads that
 * activity's window after each call, with idle() run between the call and the checks.
 */
package expo.modules.navigationbar

import android.view.WindowInsets
import androidx.activity.ComponentActivity
import androidx.core.view.WindowInsetsControllerCompat
import expo.modules.host
import expo.modules.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The navigation bar of the current activity's window. */
@RunWith(RobolectricTestRunner::class)
class NavigationBarModuleTest {
  private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  private val module = host(NavigationBarModule(), activity)
  /**
   * A new compat controller is built on each read, so it reports the window's state at that
   * moment.
   */
  private val controller get() = WindowInsetsControllerCompat(activity.window, activity.window.decorView)

  @Test
  fun setNavigationBarStyleAppliesToTheWindow() {
    // By the assertions, the first argument sets light navigation-bar appearance and the second
    // sets contrast enforcement.
    module.call("setNavigationBarStyle", true, false)
    idle()
    assertTrue(controller.isAppearanceLightNavigationBars)
    assertFalse(activity.window.isNavigationBarContrastEnforced)

    module.call("setNavigationBarStyle", false, true)
    idle()
    assertFalse(controller.isAppearanceLightNavigationBars)
    assertTrue(activity.window.isNavigationBarContrastEnforced)
  }

  @Test
  fun setNavigationBarHiddenHidesTheBarUntilASwipe() {
    module.call("setNavigationBarHidden", true)
    idle()
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
    // A hidden bar shows as the navigation-bar bit cleared in the platform controller's requested
    // visible types.
    assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.navigationBars())

    module.call("setNavigationBarHidden", false)
    idle()
    assertTrue(activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.navigationBars() != 0)
  }
}
