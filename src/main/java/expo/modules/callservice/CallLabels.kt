package expo.modules.callservice

import android.content.Context

/**
 * Call notification labels.
 *
 * Translated strings are stored under the keys of [ENGLISH]; a missing
 * translation falls back to English, and an unknown key to the key itself.
 */
object CallLabels {
  private const val PREFS = "hithra.call-labels"

  private val ENGLISH = mapOf(
    "incomingVideo" to "Incoming video call",
    "incomingVoice" to "Incoming voice call",
    "someone" to "Someone",
    "decline" to "Decline",
    "declineCall" to "Decline call",
    "accept" to "Accept",
    "acceptCall" to "Accept call",
    "mute" to "Mute",
    "unmute" to "Unmute",
    "endCall" to "End call",
    "callInProgress" to "Call in progress",
    "incomingChannel" to "Incoming calls",
    "incomingChannelDescription" to "Rings for voice and video calls",
    "ongoingChannel" to "Ongoing calls",
  )

  /**
   * A stored translation wins even when it is empty, because only a missing key returns null and
   * falls through to English.
   */
  fun get(context: Context, key: String): String =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
      ?: ENGLISH[key]
      ?: key

  fun set(context: Context, labels: Map<String, String>) {
    val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
    // Keys unknown to ENGLISH are dropped, so stored labels are never read back. A label can be
    // overwritten but never removed.
    labels.forEach { (key, value) -> if (key in ENGLISH) edit.putString(key, value) }
    // apply() updates the in-memory values at once, so a get() right after sees them while the
    // disk write finishes later.
    edit.apply()
  }
}
