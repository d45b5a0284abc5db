/*
 * Tests the incoming ring: the call-style notification, the ring screen, decline through the
 * receiver and the headless task, and answer through the ring screen. Each test rings through the
 * module, then follows one of the notification's pending intents by reading its saved intent. An
 * activity intent is launched as the ring screen, and a broadcast is sent so it reaches the
 * receiver. Decline is expected to start CallTaskService, which the tests then run by hand to find
 * the decline task. Answer is stored and then handed out once, after the module returns to the
 * foreground.
 */
package expo.modules.callservice

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.app
import expo.modules.host
import expo.modules.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The ring, its screen, decline and answer. */
@RunWith(RobolectricTestRunner::class)
class RingTest {
  private val module = host(CallServiceModule())
  private val notifications = app.getSystemService(NotificationManager::class.java)

  /**
   * The arguments are the call id, the conversation id, the video flag, the caller's name, a null
   * slot and the seconds until the ring's deadline.
   */
  private fun ring(callId: String = "call-1", video: Boolean = true, seconds: Double = 30.0) =
    module.call("showIncomingCall", callId, "chat-1", video, "Ada Lovelace", null, seconds)

  /**
   * single() fails unless exactly one notification is active, which also checks that nothing was
   * posted twice.
   */
  private fun ringNotification(): Notification = notifications.activeNotifications.single().notification

  /**
   * Returns the intent that the pending intent would deliver, so it can be inspected or launched
   * directly.
   */
  private fun intentOf(pending: android.app.PendingIntent): Intent = shadowOf(pending).savedIntent

  /**
   * Creates, starts and resumes the ring screen with the given intent, as the system would when it
   * opens it.
   */
  private fun ringScreen(intent: Intent) = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()

  /**
   * Lists the view and all its descendants depth-first, with each parent before its children.
   */
  private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

  private fun screenViews(activity: IncomingCallActivity) = views(activity.window.decorView)

  /**
   * Only the running tasks with the decline key are kept, and each task's data is turned into a
   * map for comparison.
   */
  private fun declineTasks() = HeadlessJsTaskContext.getInstance(ReactContext(app)).runningTasks()
    .filter { it.taskKey == CallTaskService.DECLINE_TASK }.map { it.data.toHashMap() }

  /** Android starts the service that the decline asked for. */
  private fun runStartedTaskService() {
    // Takes the next started service off the queue, and fails unless it is the CallTaskService
    // that the decline asked for.
    val intent = shadowOf(app).nextStartedService
    assertEquals(CallTaskService::class.java.name, intent.component!!.className)
    Robolectric.buildService(CallTaskService::class.java, intent).create().startCommand(0, 1)
  }

  @Test
  fun showIncomingCallRingsWithACallStyleNotification() {
    // The time before the ring, used to set the upper bound of the timeout check.
    val before = System.currentTimeMillis()
    assertEquals(true, ring())

    val ring = ringNotification()
    assertEquals(IncomingCall.CHANNEL_ID, ring.channelId)
    assertEquals("Ada Lovelace", ring.extras.getString(Notification.EXTRA_TITLE))
    // The text reads video call because ring() passes a video flag of true by default.
    assertEquals("Incoming video call", ring.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(Notification.CATEGORY_CALL, ring.category)
    assertEquals("android.app.Notification\$CallStyle", ring.extras.getString(Notification.EXTRA_TEMPLATE))
    assertEquals(IncomingCallActivity::class.java.name, intentOf(ring.fullScreenIntent).component!!.className)
    // Two actions: decline, which is a broadcast, and answer, which opens an activity, as the
    // later tests pick them.
    assertEquals(2, ring.actions.size)
    // A deadline 30 s away gives a timeout of about 30 000 ms. The bounds allow up to a second
    // less, and up to the time spent since before more.
    assertTrue(ring.timeoutAfter in 29_000..30_000 + System.currentTimeMillis() - before)
    assertEquals(listOf("call-1"), module.call("ringingCalls"))
  }

  @Test
  fun aRingingCallIsNotPostedTwiceAndAPastDeadlineNeverRings() {
    ring()
    // Ringing the same call id again still answers true but posts nothing new.
    assertEquals(true, ring())
    assertEquals(1, notifications.activeNotifications.size)

    // A deadline 0.9 s away is treated as already past, so the call answers false and never joins
    // the ringing list.
    assertEquals(false, ring(callId = "call-2", seconds = 0.9))
    assertEquals(listOf("call-1"), module.call("ringingCalls"))
  }

  @Test
  fun dismissIncomingCallStopsTheRingAndClosesItsScreen() {
    ring()
    // The full-screen intent is what the system shows over the lock screen.
    val screen = ringScreen(intentOf(ringNotification().fullScreenIntent))
    module.call("dismissIncomingCall", "call-1")
    // Closing the screen takes effect only after the looper idles, so the dismissal reaches the
    // screen through posted work.
    idle()
    assertEquals(emptyList<String>(), module.call("ringingCalls"))
    assertTrue(screen.isFinishing)
  }

  @Test
  fun theRingScreenShowsTheCallerAndItsButtons() {
    ring()
    val screen = ringScreen(intentOf(ringNotification().contentIntent))
    val texts = screenViews(screen).filterIsInstance<TextView>().map { it.text.toString() }
    assertTrue(texts.containsAll(listOf("Ada Lovelace", "AL", "Incoming video call", "Decline", "Accept")))
    // Maps each button's content description to the resource its image came from. A video call
    // must show the video icon on accept.
    val buttons = screenViews(screen).filterIsInstance<ImageView>().associate {
      it.contentDescription.toString() to shadowOf(it.drawable).createdFromResId
    }
    assertEquals(
      mapOf("Decline call" to R.drawable.hithra_call_decline, "Accept call" to R.drawable.hithra_call_video),
      buttons,
    )
    assertFalse(screen.isFinishing)
  }

  @Test
  fun theRingScreenClosesAtTheDeadlineOrWhenTheRingIsGone() {
    // A deadline 5 s away; advancing the clock by 5 s must close the screen that is already open.
    ring(seconds = 5.0)
    val intent = intentOf(ringNotification().contentIntent)
    val timedOut = ringScreen(intent)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertTrue(timedOut.isFinishing)

    notifications.cancelAll()
    // With the notification cancelled, a new screen from the same intent must close within 2 more
    // simulated seconds.
    val unrung = ringScreen(intent)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(unrung.isFinishing)
  }

  @Test
  fun anUnknownExpiredOrDismissedCallFinishesTheScreen() {
    // An intent with no call extras must close the screen at once.
    assertTrue(ringScreen(Intent(app, IncomingCallActivity::class.java)).isFinishing)
    // A deadline 1 ms in the past makes this call expired before its screen opens.
    val expired = IncomingCallInfo("old", "chat-1", false, "Bo", null, System.currentTimeMillis() - 1)
    assertTrue(ringScreen(IncomingCall.ringScreenIntent(app, expired, answer = false)).isFinishing)
    ring()
    val intent = intentOf(ringNotification().contentIntent)
    module.call("dismissIncomingCall", "call-1")
    // The intent still carries the call, but because the call was dismissed its screen must close
    // at once.
    assertTrue(ringScreen(intent).isFinishing)
  }

  @Test
  fun theNotificationsDeclineStopsTheRingAndStartsTheDeclineTask() {
    ring()
    // The broadcast action is decline; it goes to IncomingCallReceiver.
    val decline = ringNotification().actions.single { shadowOf(it.actionIntent).isBroadcast }
    decline.actionIntent.send()
    idle()
    assertEquals(emptyList<String>(), module.call("ringingCalls"))
    runStartedTaskService()
    // The decline task's data must carry exactly the call id and the conversation id.
    assertEquals(listOf(mapOf("callId" to "call-1", "conversationId" to "chat-1")), declineTasks())
  }

  @Test
  fun theRingScreensDeclineButtonReachesTheReceiver() {
    // A voice call, so that the decline path is also covered without video.
    ring(video = false)
    val screen = ringScreen(intentOf(ringNotification().contentIntent))
    // The click is found by the button's content description, the same one a screen reader would
    // announce.
    screenViews(screen).single { it.contentDescription == "Decline call" }.performClick()
    idle()
    assertTrue(screen.isFinishing)
    assertEquals(emptyList<String>(), module.call("ringingCalls"))
    runStartedTaskService()
    assertEquals(1, declineTasks().size)
  }

  @Test
  fun aDeclineTheSystemRefusesToStartLeavesNoWakeLockHeld() {
    Robolectric.buildService(CallTaskService::class.java).create().destroy()
    ring()
    val decline = intentOf(ringNotification().actions.single { shadowOf(it.actionIntent).isBroadcast }.actionIntent)
    // Throws on startService the way Android refuses to start a service while the app is in the
    // background.
    val inBackground = object : ContextWrapper(app) {
      override fun startService(service: Intent): ComponentName =
        throw IllegalStateException("Not allowed to start service: app is in background")
    }
    // The receiver is called directly. The test fails if the refused start throws out of
    // onReceive.
    IncomingCallReceiver().onReceive(inBackground, decline)
    // Reads HeadlessJsTaskService's private static wake lock by reflection. Either no lock or a
    // lock that is not held passes.
    val lock = HeadlessJsTaskService::class.java.getDeclaredField("wakeLock").apply { isAccessible = true }.get(null)
    assertFalse((lock as PowerManager.WakeLock?)?.isHeld == true)
  }

  @Test
  fun answeringFromTheNotificationStoresTheAnswerAndOpensTheApp() {
    // A launcher activity must exist so that answering has an app to open.
    val launcher = ComponentName(app, "expo.modules.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
    ring()
    // The activity action is answer, and launching its intent as the ring screen performs the
    // answer.
    val answer = ringNotification().actions.single { shadowOf(it.actionIntent).isActivity }
    val screen = ringScreen(intentOf(answer.actionIntent))
    idle()
    assertTrue(screen.isFinishing)
    assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
    // Answering must also stop the ring.
    assertEquals(emptyList<String>(), module.call("ringingCalls"))

    // The answer reaches JavaScript only when the module comes to the foreground, as a single
    // onCallAnswer event.
    module.enterForeground()
    assertEquals(listOf("onCallAnswer"), module.events.map { it.first })
    assertEquals(
      mapOf("callId" to "call-1", "conversationId" to "chat-1", "kind" to "video"),
      module.call("takeAnsweredCall"),
    )
    // The stored answer is handed out once; a second take gets null.
    assertNull(module.call("takeAnsweredCall"))
  }

  @Test
  fun anAnswerOlderThanAMinuteIsNotHandedOut() {
    val call = IncomingCallInfo("call-1", "chat-1", false, "Bo", null, System.currentTimeMillis() + 30_000)
    IncomingCall.answer(app, call)
    // Moves the stored answer time back by exactly 60 000 ms, which is already too old to be
    // handed out or announced.
    app.getSharedPreferences("hithra.incoming-call", 0).edit()
      .putLong("at", System.currentTimeMillis() - 60_000).commit()
    module.enterForeground()
    assertTrue(module.events.isEmpty())
    assertNull(module.call("takeAnsweredCall"))
  }

  @Test
  fun labelsTranslateTheRingTheScreenAndTheChannels() {
    // A key the labels do not know is ignored. The check at the end shows that get falls back to
    // returning the key itself, not the value sent.
    module.call("setLabels", mapOf("incomingVoice" to "Sprachanruf", "incomingChannel" to "Anrufe", "unknown" to "x"))
    ring(video = false)
    assertEquals("Sprachanruf", ringNotification().extras.getString(Notification.EXTRA_TEXT))
    val screen = ringScreen(intentOf(ringNotification().contentIntent))
    val texts = screenViews(screen).filterIsInstance<TextView>().map { it.text.toString() }
    // Decline was not sent, so the ring screen keeps its default label.
    assertTrue(texts.containsAll(listOf("Sprachanruf", "Decline")))
    assertEquals("Anrufe", notifications.getNotificationChannel(IncomingCall.CHANNEL_ID).name)
    assertEquals("unknown", CallLabels.get(app, "unknown"))
  }
}
