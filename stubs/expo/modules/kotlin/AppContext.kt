// Stand-in for expo-modules-core's AppContext: what a module sees of the app (the React context
// and the current activity). The host sets both.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
)
