// Stand-in for expo-modules-core's package interfaces: the host asks each package for its
// application lifecycle listeners and runs their onCreate when the application is created.
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
}

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}
