/*
 * Hooks crash capture into the application lifecycle listeners of the Expo package.
 */
package expo.modules.crashreports

import android.app.Application
import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/// Installs [CrashCatcher] when the application is created.
class CrashReportsPackage : Package {

  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(
      object : ApplicationLifecycleListener {
        // Repeat calls return early on the installed flag in CrashCatcher, so only one handler is
        // chained.
        override fun onCreate(application: Application) = CrashCatcher.install(application)
      }
    )
}
