/*
 * Tests the call service module's labels, notification health, settings pages, foreground call
 * service and headless task, through a ModuleHolder without an activity. The foreground tests call
 * start from JavaScript and then run the CallService from the intent the module started, as
 * Android would. The permissions a test grants decide whether the service stays in the foreground
 * or stops itself. The settings-page tests read the activity intents the module started; the
 * fallback test makes unresolved intents fail so that the module has to pick another page.
 */
package expo.modules.callservice

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.app
import expo.modules.cast
import expo.modules.host
import expo.modules.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Labels, notification health, settings pages, the call service, keeping JS awake. */
@RunWith(RobolectricTestRunner::class)
class CallServiceModuleTest {
  private val module = host(CallServiceModule())
  private val notifications = app.getSystemService(NotificationManager::class.java)

  /** JS starts the call service; Android then runs the service it asked for. */
  private fun startCallService(): CallService {
    // The title and the text become the notification's title and text, as the next test checks.
    assertEquals(true, module.call("start", "Call with Ada", "00:12"))
    // peek leaves the intent queued, so a test can still read the started services afterwards.
    val intent = shadowOf(app).peekNextStartedService()
    // Runs onCreate, then onStartCommand with no flags and start id 1, the way Android delivers
    // the start.
    return Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1).get()
  }

  @Test
  fun startRunsTheCallServiceInTheForegroundAndStopEndsIt() {
    // The microphone permission lets the service stay in the foreground; without it, or the camera
    // permission, the service is expected to stop itself.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val service = startCallService()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Call with Ada", notification.extras.getString("android.title"))
    assertEquals("00:12", notification.extras.getString("android.text"))
    // The ongoing flag keeps the user from swiping the call notification away.
    assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    assertFalse(shadowOf(service).isStoppedBySelf)

    assertEquals(true, module.call("stop"))
    // stop is expected to ask Android to stop the CallService by its component.
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun theCallServiceStopsItselfWithoutMicrophoneOrCamera() {
    val service = startCallService()
    // With neither permission granted, the service must stop itself and never post a foreground
    // notification.
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertEquals(null, shadowOf(service).lastForegroundNotification)
  }

  @Test
  fun setLabelsRenamesBothChannels() {
    // The camera permission alone is enough to keep the service running, and running it also
    // creates the ongoing-calls channel.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    startCallService()
    module.call("setLabels", mapOf("incomingChannel" to "Anrufe", "ongoingChannel" to "Laufende Anrufe"))
    assertEquals("Anrufe", notifications.getNotificationChannel(IncomingCall.CHANNEL_ID).name)
    assertEquals("Laufende Anrufe", notifications.getNotificationChannel("calls-ongoing").name)
    // Renaming a channel must leave its description unchanged, and no description label was sent.
    assertEquals("Rings for voice and video calls", notifications.getNotificationChannel(IncomingCall.CHANNEL_ID).description)
  }

  @Test
  fun notificationHealthListsTheChannelsThatAreOff() {
    // A channel with importance NONE is off. The high-importance channel and a name that matches
    // no channel must both stay out of channelsOff.
    notifications.createNotificationChannel(NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_NONE))
    notifications.createNotificationChannel(NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH))
    val health: Map<String, Any> = module.call("notificationHealth", listOf("messages", "calls", "missing")).cast()
    assertEquals(listOf("messages"), health["channelsOff"])
    assertEquals(true, health["notificationsOn"])
    // sdk is expected to be the environment's SDK level, which is 35 in this run.
    assertEquals(35, health["sdk"])
    // These values depend on the device, so only their keys are checked.
    assertTrue(health.keys.containsAll(listOf("batteryUnrestricted", "backgroundRestricted", "ringScreenAllowed", "manufacturer")))
  }

  @Test
  fun openSystemPageOpensTheMatchingPage() {
    // The second argument is the channel id that the channel page opens on.
    assertEquals(true, module.call("openSystemPage", "channel", "messages"))
    val page = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.action)
    assertEquals("messages", page.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    assertEquals(app.packageName, page.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun openSystemPageFallsBackToTheAppDetails() {
    // Registers only an app-details activity. checkActivities(true) makes startActivity throw for
    // any intent that no activity handles, so the battery page cannot open and the module must
    // fall back.
    val details = ComponentName(app.packageName, "expo.modules.AppDetails")
    shadowOf(app.packageManager).addActivityIfNotPresent(details)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      details,
      IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        addDataScheme("package")
        addCategory(Intent.CATEGORY_DEFAULT)
      },
    )
    shadowOf(app).checkActivities(true)

    assertEquals(true, module.call("openSystemPage", "battery", null))
    val page = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.action)
    // The fallback names the app with a package: URI, which is what the registered filter's scheme
    // matches.
    assertEquals("package:${app.packageName}", page.dataString)
  }

  @Test
  fun keepJsAwakeHoldsOneTaskAndReleasesIt() {
    val tasks = HeadlessJsTaskContext.getInstance(ReactContext(app))
    // Two requests to stay awake must still leave only one AWAKE_TASK running.
    module.call("keepJsAwake", true)
    module.call("keepJsAwake", true)
    idle()
    assertEquals(listOf(CallServiceModule.AWAKE_TASK), tasks.runningTasks().map { it.taskKey })

    // A single false must end that task, even after two true calls.
    module.call("keepJsAwake", false)
    idle()
    assertEquals(emptyList<Any>(), tasks.runningTasks())
  }
}
