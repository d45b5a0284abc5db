// Stand-in for Play services module install (the served client needs the Play services app on
// the device): installing marks the requested APIs installed and reports the completed state to
// the request's listener on the main thread; a request whose APIs are all installed answers
// already installed.
package com.google.android.gms.common.moduleinstall

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

fun interface InstallStatusListener {
  fun onInstallStatusUpdated(update: ModuleInstallStatusUpdate)
}

class ModuleInstallStatusUpdate(val installState: Int) {
  object InstallState {
    const val STATE_CANCELED = 3
    const val STATE_COMPLETED = 4
    const val STATE_FAILED = 5
  }
}

class ModuleInstallResponse(private val alreadyInstalled: Boolean) {
  fun areModulesAlreadyInstalled() = alreadyInstalled
}

class ModuleInstallRequest private constructor(val apis: List<OptionalModuleApi>, val listener: InstallStatusListener?) {
  class Builder {
    private val apis = mutableListOf<OptionalModuleApi>()
    private var listener: InstallStatusListener? = null

    fun addApi(api: OptionalModuleApi) = apply { apis += api }

    fun setListener(listener: InstallStatusListener) = apply { this.listener = listener }

    fun build() = ModuleInstallRequest(apis.toList(), listener)
  }

  companion object {
    @JvmStatic
    fun newBuilder() = Builder()
  }
}

class ModuleInstallClient internal constructor() {
  private val main = Handler(Looper.getMainLooper())

  fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse> {
    if (request.apis.all { ModuleInstall.isInstalled(it) }) return Tasks.forResult(ModuleInstallResponse(true))
    request.apis.forEach { ModuleInstall.installed += it.javaClass.name }
    request.listener?.let { listener ->
      main.post { listener.onInstallStatusUpdated(ModuleInstallStatusUpdate(ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED)) }
    }
    return Tasks.forResult(ModuleInstallResponse(false))
  }

  fun unregisterListener(listener: InstallStatusListener): Task<Boolean> = Tasks.forResult(true)
}

object ModuleInstall {
  /** The APIs whose modules are on this device, by class. */
  internal val installed: MutableSet<String> = ConcurrentHashMap.newKeySet()

  @JvmStatic
  fun getClient(context: Context) = ModuleInstallClient()

  fun isInstalled(api: OptionalModuleApi) = api.javaClass.name in installed
}
