package expo.modules.callservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import java.util.LinkedHashSet

/**
 * Rings for incoming calls with a call-style notification and keeps
 * an answer for the JS side to pick up.
 */
object IncomingCall {
  const val TAG = "HithraIncomingCall"
  const val CHANNEL_ID = "calls-ringing"
  private const val NOTIFICATION_ID = 7_311

  // Ring vibration pattern in milliseconds: wait, buzz, pause, buzz, pause.
  private val VIBRATION = longArrayOf(0, 800, 700, 800, 700)

  /**
   * Holds the ids of recently dismissed calls in the order they were dismissed. Every access
   * synchronizes on this set.
   */
  private val stopped = LinkedHashSet<String>()

  /** Marks a ring-screen intent that comes from the answer button. */
  private const val EXTRA_ANSWER = "hithra.answerCall"

  /**
   * Returns true when the ring is showing, false when it could not be shown.
   */
  fun show(context: Context, call: IncomingCallInfo): Boolean {
    // If ringUntil is 25 000 ms ahead, remaining is 25 000 and becomes the notification's timeout.
    // A past deadline never rings.
    val remaining = call.ringUntil - System.currentTimeMillis()
    if (remaining <= 0) return false

    val manager = NotificationManagerCompat.from(context)
    if (!manager.areNotificationsEnabled()) return false
    // When it has already been shown don't show it again
    if (isShowing(context, call.callId)) return true

    // A call that rings again no longer counts as stopped, so wasStopped returns false for it.
    synchronized(stopped) { stopped.remove(call.callId) }
    ensureChannel(context)

    // FLAG_UPDATE_CURRENT puts the newest call extras into an existing PendingIntent that has the
    // same request code.
    val openApp = PendingIntent.getActivity(
      context,
      requestCode(call.callId, 0),
      ringScreenIntent(context, call, answer = false),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // The answer button opens the ring screen too, marked as an answer.
    val answerApp = PendingIntent.getActivity(
      context,
      requestCode(call.callId, 1),
      ringScreenIntent(context, call, answer = true),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val decline = PendingIntent.getBroadcast(
      context,
      requestCode(call.callId, 2),
      declineIntent(context, call),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val caller = Person.Builder()
      .setName(call.callerName)
      .setImportant(true)
      .build()

    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(smallIcon(context))
      .setContentTitle(call.callerName)
      .setContentText(call.subtitle(context))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      // ongoing and non-cancelable: neither a swipe nor "clear all" empties
      // the ring while it is happening.
      .setOngoing(true)
      .setAutoCancel(false)
      .setShowWhen(false)
      .setContentIntent(openApp)
      // Shows the ring screen directly where the system allows it.
      .setFullScreenIntent(openApp, true)
      .setTimeoutAfter(remaining)
      .setStyle(
        NotificationCompat.CallStyle.forIncomingCall(caller, decline, answerApp)
          .setIsVideo(call.video),
      )
      // Sound and vibration are set on the notification as well as on the
      // channel, for devices without notification channels.
      .setSound(Settings.System.DEFAULT_RINGTONE_URI, AudioManager.STREAM_RING)
      .setVibrate(VIBRATION)
      .build()

    // INSISTENT: the sound repeats until the notification is cancelled or times out.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT

    return try {
      // The callId is the notification tag. showing() reads it back, and dismiss() cancels by it.
      manager.notify(call.callId, NOTIFICATION_ID, notification)
      true
    } catch (error: RuntimeException) {
      // A ring that fails is reported as false, not thrown.
      Log.w(TAG, "Could not ring for the call", error)
      false
    }
  }

  /** Stops the ringing and removes the answer panel. It is idempotent. */
  fun dismiss(context: Context, callId: String) {
    // LinkedHashSet keeps insertion order, so first() is the oldest id and the 21st distinct id
    // evicts it. Adding an id that is already present keeps its old place.
    synchronized(stopped) {
      stopped.add(callId)
      // Keeps the set from growing without bound.
      if (stopped.size > 20) stopped.remove(stopped.first())
    }

    NotificationManagerCompat.from(context).cancel(callId, NOTIFICATION_ID)
    // Also closes the ring screen of this call.
    IncomingCallActivity.close(callId)
  }

  /**
   * True once the call was dismissed and has not rung again since.
   */
  fun wasStopped(callId: String): Boolean = synchronized(stopped) { callId in stopped }

  /** The `callIds` of the calls whose ring is showing. */
  fun showing(context: Context): List<String> {
    // Only notifications with this id count, and those without a tag are dropped. A failure yields
    // an empty list, so isShowing returns false.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return emptyList()
    return try {
      manager.activeNotifications
        .filter { it.id == NOTIFICATION_ID }
        .mapNotNull { it.tag }
    } catch (error: RuntimeException) {
      emptyList()
    }
  }

  fun isShowing(context: Context, callId: String): Boolean =
    showing(context).contains(callId)

  // MARK: - The ring screen

  /**
   * Opens the dedicated ring screen for the call; `answer` marks
   * the intent of the answer button.
   */
  fun ringScreenIntent(context: Context, call: IncomingCallInfo, answer: Boolean): Intent =
    call.into(Intent(context, IncomingCallActivity::class.java))
      .putExtra(EXTRA_ANSWER, answer)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_NO_USER_ACTION,
      )

  /**
   * A missing intent or extra counts as not an answer.
   */
  fun isAnswer(intent: Intent?): Boolean =
    intent?.getBooleanExtra(EXTRA_ANSWER, false) == true

  // MARK: - The decline (headless, without UI)

  const val ACTION_DECLINE = "expo.modules.callservice.DECLINE"

  /**
   * Decline receiver intent.
   *
   * It does not start any Activity because the decline is headless.
   */
  fun declineIntent(context: Context, call: IncomingCallInfo): Intent =
    call.into(
      Intent(context, IncomingCallReceiver::class.java)
        .setAction(ACTION_DECLINE),
    )

  // MARK: - The answer of the screen

  // Answering stores the call here before launching the app; the JS side
  // picks it up with takeAnswer.

  private const val ANSWER_CALL_ID = "callId"
  private const val ANSWER_CONVERSATION_ID = "conversationId"
  private const val ANSWER_VIDEO = "video"
  private const val ANSWER_AT = "at"

  /** How long a stored answer stays valid. */
  private const val ANSWER_VALID_MS = 60_000L

  /** Stores the answer, stops the ring and opens the app. */
  fun answer(context: Context, call: IncomingCallInfo) {
    prefs(context).edit()
      .putString(ANSWER_CALL_ID, call.callId)
      .putString(ANSWER_CONVERSATION_ID, call.conversationId)
      .putBoolean(ANSWER_VIDEO, call.video)
      .putLong(ANSWER_AT, System.currentTimeMillis())
      .commit() // synchronous, so the answer is stored before the app launches

    // The dismissal runs after the commit, so the answer is already stored when the ring stops.
    dismiss(context, call.callId)

    // Without a launcher intent the app does not open, but the answer stays stored for takeAnswer.
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
      context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
  }

  /** Whether a stored answer is still fresh. */
  fun hasAnswer(context: Context): Boolean {
    // A value of 0 means nothing is stored. If the answer was stored at 1 000, at 60 999 the age
    // is 59 999 and it is still fresh. At 61 000 it has expired.
    val at = prefs(context).getLong(ANSWER_AT, 0)
    return at > 0 && System.currentTimeMillis() - at < ANSWER_VALID_MS
  }

  fun takeAnswer(context: Context): Map<String, String>? {
    val stored = prefs(context)
    // Freshness is read before the clear below, which would reset ANSWER_AT to 0.
    val fresh = hasAnswer(context)
    val callId = stored.getString(ANSWER_CALL_ID, null)
    val conversationId = stored.getString(ANSWER_CONVERSATION_ID, null)
    val video = stored.getBoolean(ANSWER_VIDEO, false)
    // clear() wipes the whole file, so a stale or incomplete answer is discarded as well.
    stored.edit().clear().commit() // a stored answer is handed out once

    if (!fresh || callId == null || conversationId == null) return null
    return mapOf(
      ANSWER_CALL_ID to callId,
      ANSWER_CONVERSATION_ID to conversationId,
      "kind" to if (video) "video" else "voice",
    )
  }

  private fun prefs(context: Context) =
    context.getSharedPreferences("hithra.incoming-call", Context.MODE_PRIVATE)

  // MARK: - Channel and private

  fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java) ?: return

    val existing = manager.getNotificationChannel(CHANNEL_ID)
    // Importance, sound and vibration are fixed at creation: an existing
    // channel only gets its name and description relabelled.
    if (existing != null) {
      existing.name = CallLabels.get(context, "incomingChannel")
      existing.description = CallLabels.get(context, "incomingChannelDescription")
      manager.createNotificationChannel(existing)
      return
    }

    // The ringtone usage plays the channel sound as a ringtone rather than as a notification
    // sound.
    val attributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    // Importance HIGH, the ringtone and the vibration take effect only where this channel does not
    // exist yet, so changes here miss devices that already have it.
    val channel = NotificationChannel(
      CHANNEL_ID,
      CallLabels.get(context, "incomingChannel"),
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = CallLabels.get(context, "incomingChannelDescription")
      setSound(Settings.System.DEFAULT_RINGTONE_URI, attributes)
      enableVibration(true)
      vibrationPattern = VIBRATION
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
  }

  private fun smallIcon(context: Context): Int {
    val icon = context.resources
      .getIdentifier("notification_icon", "drawable", context.packageName)
    return if (icon != 0) icon else context.applicationInfo.icon
  }

  // Distinct per call and per action so that the ring and its buttons
  // never share a PendingIntent: each `callId` has its three intents.
  private fun requestCode(callId: String, action: Int) = callId.hashCode() * 4 + action
}
