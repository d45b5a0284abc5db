// Stand-in for React Native's HeadlessJsTaskService: a service that starts the headless JS task
// its getTaskConfig returns, holding a partial wake lock from acquireWakeLockNow until it ends.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

abstract class HeadlessJsTaskService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent) ?: return START_NOT_STICKY
    // React Native's service also takes the wake lock through acquireWakeLockNow when it starts a
    // task; this stub starts the task without taking it.
    HeadlessJsTaskContext.getInstance(ReactContext(applicationContext)).startTask(config)
    return START_REDELIVER_INTENT
  }

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  override fun onDestroy() {
    super.onDestroy()
    synchronized(HeadlessJsTaskService::class.java) { wakeLock?.takeIf { it.isHeld }?.release() }
  }

  companion object {
    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    fun acquireWakeLockNow(context: Context) = synchronized(HeadlessJsTaskService::class.java) {
      val lock = wakeLock ?: context.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.canonicalName)
        .apply { setReferenceCounted(false) }
        .also { wakeLock = it }
      lock.acquire()
    }
  }
}
