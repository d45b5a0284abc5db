package expo.modules.mediatools

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors

class MediaToolsModule : Module() {
  // One worker: jobs run one at a time and never block the module thread.
  private val worker = Executors.newSingleThreadExecutor()

  override fun definition() =
    ModuleDefinition {
      Name("HithraMediaTools")

      // Start and end come in seconds; MediaTools.trim takes microseconds.
      AsyncFunction("trimVideo") { path: String, start: Double, end: Double, promise: Promise ->
        val context = appContext.reactContext ?: return@AsyncFunction promise.reject("ERR_TRIM", "No app", null)
        worker.execute {
          try {
            promise.resolve(
              MediaTools.trim(
                context,
                path,
                (start * 1_000_000).toLong(),
                (end * 1_000_000).toLong(),
              ),
            )
          } catch (error: Exception) {
            promise.reject("ERR_TRIM", error.message ?: "The video could not be cut", error)
          }
        }
      }

      // Converts a recording to WAV on the worker thread.
      AsyncFunction("toWav") { path: String, promise: Promise ->
        val context = appContext.reactContext ?: return@AsyncFunction promise.reject("ERR_WAV", "No app", null)
        worker.execute {
          try {
            promise.resolve(MediaTools.wav(context, path))
          } catch (error: Exception) {
            promise.reject("ERR_WAV", error.message ?: "The recording could not be read", error)
          }
        }
      }

      OnDestroy {
        // Already queued jobs still run and settle their promises; a job submitted after this is
        // rejected by the executor instead.
        worker.shutdown()
      }
    }
}
