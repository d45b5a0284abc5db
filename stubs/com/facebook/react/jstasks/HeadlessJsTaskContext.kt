// Stand-in for React Native's headless JS tasks: which JS tasks run, with their keys and data.
// One task context serves an application; a task with a timeout finishes when it runs out.
package com.facebook.react.jstasks

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long = 0,
  val isAllowedInForeground: Boolean = false,
)

class HeadlessJsTaskContext private constructor() {
  private val running = LinkedHashMap<Int, HeadlessJsTaskConfig>()
  private var lastId = 0
  private val main = Handler(Looper.getMainLooper())

  @Synchronized
  fun startTask(config: HeadlessJsTaskConfig): Int {
    val id = ++lastId
    running[id] = config
    if (config.timeout > 0) main.postDelayed({ finishTask(id) }, config.timeout)
    return id
  }

  @Synchronized
  fun isTaskRunning(taskId: Int): Boolean = taskId in running

  @Synchronized
  fun finishTask(taskId: Int) {
    running.remove(taskId)
  }

  /** The host's view: the tasks that run now, in start order. */
  @Synchronized
  fun runningTasks(): List<HeadlessJsTaskConfig> = running.values.toList()

  companion object {
    private val instances = WeakHashMap<Context, HeadlessJsTaskContext>()

    @JvmStatic
    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      synchronized(instances) { instances.getOrPut(context.applicationContext) { HeadlessJsTaskContext() } }
  }
}
