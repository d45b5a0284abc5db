/*
 * Tests crash reports under Robolectric through a ModuleHolder with no activity. The first test
 * runs the package's lifecycle listeners twice to install the catcher, throws three errors into
 * the default handler and takes the parked crashes twice. The second test adds exits to the shadow
 * ActivityManager before and after the first take, then reads which of them are reported, in what
 * order and with what text. Every take goes through the takeCrashes promise, which is driven until
 * it settles.
 */
package expo.modules.crashreports

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import expo.modules.app
import expo.modules.host
import expo.modules.kotlin.PromiseResult
import expo.modules.settled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/**
 * Used as the cause of a wrapped error; the test expects that error to be passed on but not
 * parked.
 */
class JavascriptException(message: String) : RuntimeException(message)

/** Crashes parked on disk and the exits the OS recorded. */
@RunWith(RobolectricTestRunner::class)
class CrashReportsTest {
  private val module = host(CrashReportsModule())

  @Suppress("UNCHECKED_CAST")
  private fun takeCrashes() = (module.call("takeCrashes") as PromiseResult).settled().value as List<Map<String, Any>>

  @Test
  fun anUncaughtNativeExceptionIsParkedAndHandedOutOnce() {
    // The default handler is process-wide, so it is saved here and restored in finally for the
    // other tests.
    val original = Thread.getDefaultUncaughtExceptionHandler()
    val passedOn = mutableListOf<Throwable>()
    // Stands in for the system handler, to show that the catcher still passes every error on.
    Thread.setDefaultUncaughtExceptionHandler { _, error -> passedOn += error }
    try {
      // The application is created twice: the catcher is installed once all the same.
      repeat(2) { CrashReportsPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) } }
      // After the listeners run, the default handler is the module's catcher, which wraps the
      // recorder above.
      val handler = Thread.getDefaultUncaughtExceptionHandler()!!
      val native = IllegalStateException("boom")
      handler.uncaughtException(Thread.currentThread(), native)
      // Keeps at least 2 ms between the errors, so each one is thrown at a different millisecond.
      Thread.sleep(2)
      handler.uncaughtException(Thread.currentThread(), RuntimeException("wrapped", JavascriptException("js")))
      Thread.sleep(2)
      handler.uncaughtException(Thread.currentThread(), UnsupportedOperationException("second"))

      // All three errors are passed on, including the one with a JavascriptException cause.
      assertEquals(3, passedOn.size)
      val crashes = takeCrashes()
      // Only the two errors without a JavascriptException cause are parked, in the order they were
      // thrown. Each message is the exception's class name followed by its message.
      assertEquals(
        listOf("java.lang.IllegalStateException: boom", "java.lang.UnsupportedOperationException: second"),
        crashes.map { it["message"] },
      )
      assertTrue((crashes[0]["stack"] as String).contains("thread ${Thread.currentThread().name}"))
      assertEquals("native", crashes[0]["kind"])
      // Taking the crashes removes them, so the second take is empty.
      assertEquals(emptyList<Any>(), takeCrashes())
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original)
    }
  }

  @Test
  fun exitsRecordedAfterTheFirstCallAreReportedWithTheAnrsMainThread() {
    val activities = shadowOf(app.getSystemService(ActivityManager::class.java))
    // Adds an exit for this process with the given reason, time and description, marked as
    // foreground. The trace, when one is given, becomes the exit's trace stream.
    fun exit(reason: Int, at: Long, trace: String? = null) = activities.addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(app.packageName).setReason(reason).setTimestamp(at).setDescription("why")
        .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        .apply { trace?.let { setTraceInputStream(it.byteInputStream()) } }
        .build(),
    )
    // This exit exists before the first take, so it is not reported.
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 1_000)
    assertEquals(emptyList<Any>(), takeCrashes())

    // The ANR trace holds three thread blocks, and only the main thread's block is expected in the
    // report.
    exit(ApplicationExitInfo.REASON_ANR, 3_000, "\"Signal Catcher\" daemon\n  idle\n\n\"main\" prio=5\n  at Call.wait\n\n\"other\"\n")
    // An exit the user asked for is not a crash, so it is left out.
    exit(ApplicationExitInfo.REASON_USER_REQUESTED, 4_000)
    // Added last but stamped earlier, so the report must be ordered by time, not by the order the
    // exits were added.
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 2_000)
    val exits = takeCrashes()
    assertEquals(listOf("native", "anr"), exits.map { it["kind"] })
    // Times come back as Doubles, the way numbers are passed to JavaScript.
    assertEquals(listOf(2_000.0, 3_000.0), exits.map { it["at"] })
    assertEquals("App not responding: why", exits[1]["message"])
    // The main block ends at the blank line, and the blank line itself is dropped.
    assertEquals("\"main\" prio=5\n  at Call.wait", exits[1]["stack"])
    // Exits already reported are not reported again.
    assertEquals(emptyList<Any>(), takeCrashes())
  }
}
