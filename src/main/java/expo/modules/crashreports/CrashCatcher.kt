package expo.modules.crashreports

import android.content.Context
import android.util.Log
import java.io.File

/// Captures uncaught exceptions at the default handler and parks them on
/// disk for the next launch, where [take] hands them to JS.
///
/// Exceptions coming from JavaScript are skipped; everything else is written
/// before the previous handler runs.
object CrashCatcher {

  private const val DIR = "crash-reports"
  @Volatile private var installed = false

  private fun folder(context: Context) = File(context.filesDir, DIR)

  fun install(context: Context) {
    // A second install would wrap this handler as its own previous one and write each crash twice.
    if (installed) return
    installed = true

    // The handler lives for the whole process, so it keeps the application context rather than the
    // caller's.
    val app = context.applicationContext
    val previous = Thread.getDefaultUncaughtExceptionHandler()

    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      try {
        if (!fromJavaScript(error)) {
          val dir = folder(app)
          dir.mkdirs()
          val header = "${error.javaClass.name}: ${error.message ?: ""}"
          // The name is the epoch time in milliseconds. take() parses it back as "at" and sorts on
          // it.
          File(dir, "${System.currentTimeMillis()}.txt")
            .writeText("$header\nthread ${thread.name}\n${Log.getStackTraceString(error)}")
        }
      } catch (e: Throwable) {
        // Never in the way of the rest of the process dying.
      }
      // Runs after the write, so the usual crash handling still follows.
      previous?.uncaughtException(thread, error)
    }
  }

  /// True when any exception in the cause chain is a `...JavascriptException`.
  private fun fromJavaScript(error: Throwable?): Boolean {
    var current = error
    while (current != null) {
      if (current.javaClass.name.endsWith("JavascriptException")) return true
      current = current.cause
    }
    return false
  }

  /// Read-and-delete, so a crash is only ever reported once.
  fun take(context: Context): List<Map<String, Any>> {
    val files = folder(context).listFiles() ?: return emptyList()
    return files.sortedBy { it.name }.mapNotNull {
      val at = it.nameWithoutExtension.toLongOrNull()
      val text = runCatching { it.readText() }.getOrNull()
      // Deleted even when unreadable or misnamed, so a bad file is dropped rather than retried on
      // every launch.
      it.delete()
      if (at == null || text == null) return@mapNotNull null

      // The first line is the "Class: message" header. An empty file gives "Crash".
      val message = text.lineSequence().firstOrNull()?.takeIf { line -> line.isNotBlank() } ?: "Crash"
      mapOf("kind" to "native", "message" to message, "stack" to text, "at" to at.toDouble())
    }
  }
}
