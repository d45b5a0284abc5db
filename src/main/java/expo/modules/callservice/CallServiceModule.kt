package expo.modules.callservice

import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * `HithraCallService`: starts and stops the foreground `CallService` and shows
 * incoming-call notifications.
 */
class CallServiceModule : Module() {
    /**
     * The headless JS task keeping the app's JavaScript running during a call.
     */
    private var awakeTask: Int? = null

    override fun definition() = ModuleDefinition {
        Name("HithraCallService")

        // Sent when the app comes to the foreground and an answer taken from
        // the notification is waiting.
        Events("onCallAnswer")

        // JS numbers arrive as Double; toLong drops the fraction, so 29.9 becomes 29 seconds.
        // The ring's deadline is that many seconds from now, in epoch milliseconds.
        Function("showIncomingCall") { callId: String, chatId: String, isVideo: Boolean, callerName: String, avatar: String?, timeoutSeconds: Double ->
            appContext.reactContext?.let { context ->
                val ringUntil = System.currentTimeMillis() + timeoutSeconds.toLong() * 1000
                IncomingCall.show(
                    context,
                    IncomingCallInfo(callId, chatId, isVideo, callerName, avatar, ringUntil)
                )
            } ?: false
        }

        Function("dismissIncomingCall") { callId: String ->
            appContext.reactContext?.let { context -> IncomingCall.dismiss(context, callId) }
        }

        // Incoming calls currently shown.
        Function("ringingCalls") {
            // Always returns a list, so JS gets an empty array when there is no context.
            appContext.reactContext?.let { context -> IncomingCall.showing(context) } ?: emptyList<Map<String, Any>>()
        }

        // Takes the answer recorded from a notification, if there is one.
        Function("takeAnsweredCall") {
            appContext.reactContext?.let { context -> IncomingCall.takeAnswer(context) }
        }

        Function("setLabels") { labels: Map<String, String> ->
            appContext.reactContext?.let { context ->
                CallLabels.set(context, labels)

                // Apply the new labels to the notification channels.
                IncomingCall.ensureChannel(context)
                CallService.nameChannel(context)
            }
        }

        // Reports the notification health for the given channels.
        Function("notificationHealth") { channelIds: List<String> ->
            appContext.reactContext?.let { context -> NotificationHealth.of(context, channelIds) }
        }

        // Sends the user to the system page identified by `id`.
        Function("openSystemPage") { id: String, channelId: String? ->
            appContext.reactContext?.let { context ->
                NotificationHealth.open(appContext.currentActivity ?: context, id, channelId)
            } ?: false
        }

        // Tell JS when an answer taken from the notification is waiting.
        OnActivityEntersForeground {
            appContext.reactContext?.let { context ->
                if (IncomingCall.hasAnswer(context)) sendEvent("onCallAnswer")
            }
        }

        // Starts the call service with the notification's title and text.
        // Returns whether the service started.
        Function("start") { title: String, text: String ->
            appContext.reactContext?.let { context ->
                val intent = Intent(context, CallService::class.java)
                    .putExtra(CallService.EXTRA_TITLE, title)
                    .putExtra(CallService.EXTRA_TEXT, text)

                try {
                    // May throw when the app isn't allowed to start a service, such as from the
                    // background.
                    context.startService(intent)
                    true
                } catch (e: Exception) {
                    Log.w(CallService.TAG, "Could not start the call service", e)
                    false
                }
            } ?: false
        }

        Function("stop") {
            // Returns stopService's result, or false when there is no context.
            appContext.reactContext?.let { context ->
                context.stopService(Intent(context, CallService::class.java))
            } ?: false
        }

        // Holds or releases a headless JS task so JavaScript keeps running
        // during a call. The work is done on the UI thread.
        Function("keepJsAwake") { awake: Boolean ->
            val context = appContext.reactContext as? ReactContext
                ?: return@Function false

            // awakeTask is read and written only on the UI thread, so holds and releases run one
            // at a time in call order.
            UiThreadUtil.runOnUiThread(
                Runnable { if (awake) holdJs(context) else releaseJs(context) }
            )

            // True means the work was queued, not that the task started; holdJs may still fail and
            // only logs.
            true
        }
    }

    private fun holdJs(context: ReactContext) {
        // Only one task is held at a time, so repeated holds are ignored until a release.
        if (awakeTask != null) return

        try {
            // A timeout of 0 means the task never times out, and true lets it start while the app
            // is in the foreground, where startTask would otherwise throw.
            val task = HeadlessJsTaskConfig(AWAKE_TASK, Arguments.createMap(), 0L, true)
            awakeTask = HeadlessJsTaskContext.getInstance(context).startTask(task)
        } catch (e: Exception) {
            Log.w(CallService.TAG, "Could not keep JavaScript running for the call", e)
        }
    }

    /**
     * Finishes the headless task started by [holdJs], if it is still running.
     */
    private fun releaseJs(context: ReactContext) {
        val task = awakeTask ?: return

        // Cleared before finishing so a later hold always starts a fresh task.
        awakeTask = null

        val taskContext = HeadlessJsTaskContext.getInstance(context)

        // The task may already have ended on its own, so finish only a running one.
        if (taskContext.isTaskRunning(task)) taskContext.finishTask(task)
    }

    companion object {
        const val AWAKE_TASK = "HithraCallAwake"
    }
}
