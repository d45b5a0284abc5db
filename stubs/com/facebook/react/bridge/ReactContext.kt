// Stand-in for React Native's ReactContext and UiThreadUtil: the app's context as the JS runtime
// wraps it, and the hop onto the UI thread.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

open class ReactContext(base: Context) : ContextWrapper(base)

object UiThreadUtil {
  private val main = Handler(Looper.getMainLooper())

  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    main.post(runnable)
  }
}
