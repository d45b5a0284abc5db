package expo.modules.callservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Takes the decline broadcast of the ring notification and the ring screen: stops the ring and
 * declines the call through the headless JS task.
 */
class IncomingCallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != IncomingCall.ACTION_DECLINE) return
    val call = IncomingCallInfo.from(intent) ?: return
    IncomingCall.dismiss(context, call.callId)
    CallTaskService.decline(context, call)
  }
}
