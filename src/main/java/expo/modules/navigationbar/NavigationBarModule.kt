/*
 * Exposes two JavaScript-callable functions that restyle or hide the navigation bar of the current
 * activity's window. Each call goes through onWindow, which drops it when there is no activity and
 * otherwise runs a Window extension on the UI thread. Styling sets light or dark icons and,
 * depending on API level, either contrast enforcement or a fixed bar color.
 */
package expo.modules.navigationbar

import android.graphics.Color
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.Window
import android.view.WindowInsetsController
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Used only on API 26 to 28, where contrast enforcement is unavailable: mostly opaque white under
 * dark icons, half-transparent near-black under light ones.
 */
internal val LightNavigationBarColor: Int = Color.argb(230, 255, 255, 255)
internal val DarkNavigationBarColor: Int = Color.argb(128, 27, 27, 27)

internal fun Window.setNavigationBarStyle(hasLightBackground: Boolean, isContrastEnforced: Boolean) {
	// Below API 26 the call does nothing.
	if (SDK_INT >= Build.VERSION_CODES.O) {
		if (SDK_INT >= Build.VERSION_CODES.Q) {
			this.isNavigationBarContrastEnforced = isContrastEnforced
		} else {
			// For example, contrast enforced on a light background gives LightNavigationBarColor;
			// without enforcement the bar is fully transparent.
			navigationBarColor = if (isContrastEnforced) {
				if (hasLightBackground) LightNavigationBarColor else DarkNavigationBarColor
			} else {
				Color.TRANSPARENT
			}
		}

		WindowInsetsControllerCompat(this, decorView).isAppearanceLightNavigationBars = hasLightBackground

		// On API 30 and up the flag is also set on the platform controller, where the mask limits
		// the change to the light-bar flag alone.
		if (SDK_INT >= Build.VERSION_CODES.R) {
			insetsController?.setSystemBarsAppearance(
				if (hasLightBackground) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
				WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
			)
		}
	}
}

internal fun Window.setNavigationBarHidden(hidden: Boolean) {
	WindowInsetsControllerCompat(this, decorView).let { controller ->
		controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
		if (hidden) controller.hide(WindowInsetsCompat.Type.navigationBars())
		else controller.show(WindowInsetsCompat.Type.navigationBars())
	}
}

class NavigationBarModule : Module() {
	override fun definition() = ModuleDefinition {
		Name("HithraNavigationBar")

		Function("setNavigationBarStyle") { hasLightBackground: Boolean, isContrastEnforced: Boolean ->
			onWindow { setNavigationBarStyle(hasLightBackground, isContrastEnforced) }
		}

		Function("setNavigationBarHidden") { hidden: Boolean ->
			onWindow { setNavigationBarHidden(hidden) }
		}
	}

	// Window changes belong on the UI thread; without a current activity there is no window.
	private fun onWindow(change: Window.() -> Unit) {
		val activity = appContext.currentActivity ?: return
		activity.runOnUiThread { activity.window.change() }
	}
}
