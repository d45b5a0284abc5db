package expo.modules.callservice

import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Runs the headless JS task that declines a call, without any UI showing up.
 */
class CallTaskService : HeadlessJsTaskService() {

  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // Without extras no config is returned, so no task runs.
    val extras = intent?.extras ?: return null
    // The task may also run while the app is in the foreground, and it gets 30 s.
    return HeadlessJsTaskConfig(DECLINE_TASK, Arguments.fromBundle(extras), TIMEOUT_MS, true)
  }

  companion object {
    const val DECLINE_TASK = "HithraCallDecline"
    private const val TIMEOUT_MS = 30_000L

    fun decline(context: Context, call: IncomingCallInfo) {
      val intent = Intent(context, CallTaskService::class.java)
        .putExtra("callId", call.callId)
        .putExtra("conversationId", call.conversationId)

      // startService can throw while the app is in the background. The failure is only logged, so
      // the call stays undeclined.
      try {
        context.startService(intent)
        // Keeps the device awake until the headless task has started; taken once the start is
        // accepted, so a refused start holds no wake lock.
        HeadlessJsTaskService.acquireWakeLockNow(context)
      } catch (error: RuntimeException) {
        Log.w(IncomingCall.TAG, "Could not decline the call", error)
      }
    }
  }
}
