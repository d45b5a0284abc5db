package expo.modules.crashreports

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CrashReportsModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("HithraCrashReports")

    /// Crashes from [CrashCatcher], and from Android 11 on the crashes and
    /// ANRs the OS recorded itself.
    AsyncFunction("takeCrashes") {
      // Without a context nothing is consumed: the files stay and the mark is not moved.
      val context = appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, Any>>()
      val fromOs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        exitsSinceLastAsked(context)
      } else {
        emptyList()
      }
      // Catcher reports come first, then OS ones. Each part is in time order, but the two are not
      // merged.
      CrashCatcher.take(context) + fromOs
    }
  }

  /// Native crashes and ANRs the OS recorded for this app since the last call.
  @RequiresApi(Build.VERSION_CODES.R)
  private fun exitsSinceLastAsked(context: Context): List<Map<String, Any>> {
    val manager = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
    val exits = try {
      // Package-wide (pid 0), and at most the 10 most recent exits. Anything older than those is
      // never seen.
      manager.getHistoricalProcessExitReasons(context.packageName, 0, 10)
    } catch (e: Exception) {
      return emptyList()
    }

    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // -1 means this app has never asked before.
    val mark = preferences.getLong(SEEN_UNTIL, -1L)
    // With no exits, newest is 0 and maxOf keeps the old mark.
    val newest = exits.maxOfOrNull { it.timestamp } ?: 0L
    /// Advanced past every entry, reported or not.
    preferences.edit().putLong(SEEN_UNTIL, maxOf(mark, newest)).apply()

    /// The first call only records the mark and reports nothing.
    if (mark < 0) return emptyList()

    // Strictly after the mark, so an exit at exactly the mark time is not reported again.
    return exits
      .filter { it.timestamp > mark }
      .filter { it.reason == ApplicationExitInfo.REASON_ANR || it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }
      .sortedBy { it.timestamp }
      .map { describe(it) }
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun describe(exit: ApplicationExitInfo): Map<String, Any> {
    val anr = exit.reason == ApplicationExitInfo.REASON_ANR
    // Any importance other than foreground, including visible, counts as background.
    val inBackground = exit.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

    val message = buildString {
      append(if (anr) "App not responding" else "Native crash")
      if (inBackground) append(" (in the background)")
      exit.description?.let { append(": $it") }
    }

    val map = mutableMapOf<String, Any>(
      "kind" to if (anr) "anr" else "native",
      "message" to message,
      "at" to exit.timestamp.toDouble()
    )

    /// Only ANRs get the main thread's trace attached.
    if (anr) mainThreadOf(exit)?.let { map["stack"] = it }
    return map
  }

  /// The "main" section of the ANR's thread dump, or the start of the dump
  /// when there is none, cut to [MAX_TRACE_CHARS].
  @RequiresApi(Build.VERSION_CODES.R)
  private fun mainThreadOf(exit: ApplicationExitInfo): String? {
    val dump = try {
      exit.traceInputStream?.bufferedReader()?.use { it.readText() }
    } catch (e: Exception) { null } ?: return null

    // The dump starts each thread with its quoted name, and a blank line ends the thread's
    // section.
    val start = dump.indexOf("\"main\"")
    if (start < 0) return dump.take(MAX_TRACE_CHARS)

    // indexOf returns -1 when there is no blank line after "main", and then the section runs to
    // the end.
    val end = dump.indexOf("\n\n", start).takeIf { it > 0 } ?: dump.length
    return dump.substring(start, end).take(MAX_TRACE_CHARS)
  }

  companion object {
    private const val PREFS = "hithra_crash_reports"
    private const val SEEN_UNTIL = "exits_seen_until"

    /// Upper bound on the trace text attached to a report.
    private const val MAX_TRACE_CHARS = 12_000
  }
}
