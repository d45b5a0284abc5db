package expo.modules

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.PromiseResult
import expo.modules.kotlin.modules.Module
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part for the tests: the app's React context and a created module. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun <T : Module> host(module: T, activity: Activity? = null): ModuleHolder<T> =
  ModuleHolder(module, AppContext(ReactContext(app), activity)).also { it.create() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the promise settles (within 20 s of real time). */
fun PromiseResult.settled(): PromiseResult {
  val until = System.currentTimeMillis() + 20_000
  while (!await(10) && System.currentTimeMillis() < until) idle()
  assertTrue("the promise settled", isSettled)
  return this
}

@Suppress("UNCHECKED_CAST")
fun <T> Any?.cast(): T = this as T
