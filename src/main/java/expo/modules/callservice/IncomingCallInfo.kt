/*
 * Carries one incoming call's fields between components as Intent extras. into writes every field
 * under fixed keys and from reads them back, so both depend on the same key constants. from
 * rejects an intent without callId or conversationId, and subtitle builds the line shown under the
 * caller's name.
 */
package expo.modules.callservice

import android.content.Context
import android.content.Intent

/**
 * The incoming-call fields carried as Intent extras, e.g. to
 * [IncomingCallActivity].
 */
data class IncomingCallInfo(
  val callId: String,
  val conversationId: String,
  val video: Boolean,
  val callerName: String,
  val groupName: String?,
  val ringUntil: Long,
) {
  fun subtitle(context: Context): String {
    val kind = CallLabels.get(context, if (video) "incomingVideo" else "incomingVoice")
    // Example: groupName "Team" gives "Team · " followed by the voice or video label; with no
    // group, only the label is returned.
    return if (groupName != null) "$groupName · $kind" else kind
  }

  /**
   * Returns the same intent after adding the extras, so it can be chained into a launch.
   */
  fun into(intent: Intent): Intent = intent
    .putExtra(EXTRA_CALL_ID, callId)
    .putExtra(EXTRA_CONVERSATION_ID, conversationId)
    .putExtra(EXTRA_VIDEO, video)
    .putExtra(EXTRA_CALLER_NAME, callerName)
    .putExtra(EXTRA_GROUP_NAME, groupName)
    .putExtra(EXTRA_RING_UNTIL, ringUntil)

  companion object {
    private const val EXTRA_CALL_ID = "hithra.callId"
    private const val EXTRA_CONVERSATION_ID = "hithra.conversationId"
    private const val EXTRA_VIDEO = "hithra.video"
    private const val EXTRA_CALLER_NAME = "hithra.callerName"
    private const val EXTRA_GROUP_NAME = "hithra.groupName"
    private const val EXTRA_RING_UNTIL = "hithra.ringUntil"

    /** Needs callId + conversationId present; the rest have defaults.
     *  Returns null otherwise. */
    fun from(intent: Intent?): IncomingCallInfo? {
      intent ?: return null
      val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return null
      val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: return null
      // A missing name falls back to "Someone", video to false and ringUntil to 0, which
      // IncomingCallActivity.bind treats as already expired.
      return IncomingCallInfo(
        callId = callId,
        conversationId = conversationId,
        video = intent.getBooleanExtra(EXTRA_VIDEO, false),
        callerName = intent.getStringExtra(EXTRA_CALLER_NAME) ?: "Someone",
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME),
        ringUntil = intent.getLongExtra(EXTRA_RING_UNTIL, 0),
      )
    }
  }
}
