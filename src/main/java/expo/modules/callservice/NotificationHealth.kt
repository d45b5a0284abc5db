package expo.modules.callservice

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import java.util.Locale

/// The bits of device state that decide whether notifications (and full-screen
/// rings) actually land, and the system pages that change them.
///
/// The state is read through [of]; the user is sent to the matching system
/// page through [open].
object NotificationHealth {

  private const val TAG = "HithraCheckup"

  /// What blocks notifications on this device, and the device itself.
  ///
  /// `channelsOff` lists the given channels, plus the ringing one, whose
  /// importance is "none".
  fun of(context: Context, channelIds: List<String>): Map<String, Any> {
    // Runs before the lookups below. A channel that does not exist reads as null, not as "none",
    // so it would never be listed as off.
    IncomingCall.ensureChannel(context)

    val notifications = context.getSystemService(NotificationManager::class.java)
    val power = context.getSystemService(PowerManager::class.java)
    val activity = context.getSystemService(ActivityManager::class.java)

    // If the caller already passes the ringing channel, it is checked twice and can be listed
    // twice.
    val ids = channelIds + IncomingCall.CHANNEL_ID

    return mapOf(
      "notificationsOn" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
      "channelsOff" to ids.filter {
        // A missing manager or missing channel counts as on.
        notifications?.getNotificationChannel(it)?.importance == NotificationManager.IMPORTANCE_NONE
      },
      "batteryUnrestricted" to (power?.isIgnoringBatteryOptimizations(context.packageName) ?: false),
      "backgroundRestricted" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        activity != null &&
        activity.isBackgroundRestricted),
      "ringScreenAllowed" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        notifications?.canUseFullScreenIntent() ?: true),
      "manufacturer" to Build.MANUFACTURER.lowercase(Locale.ROOT),
      "sdk" to Build.VERSION.SDK_INT
    )
  }

  /// Opens the system page that fixes [page], as close to that app as the
  /// device allows, and falls back step by step.
  fun open(context: Context, page: String, channelId: String?): Boolean {
    val pkg = context.packageName
    // The "package:" URI points the battery, full-screen and details pages at this app.
    val uri = Uri.parse("package:$pkg")

    /// Most specific first; `APPLICATION_DETAILS_SETTINGS` is the last resort.
    val attempts = when (page) {
      "battery" -> listOf(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri),
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      )
      "notifications" -> listOf(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
      )
      "channel" -> listOf(
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
          .putExtra(Settings.EXTRA_CHANNEL_ID, channelId ?: IncomingCall.CHANNEL_ID),
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
      )
      /// The full-screen intent page only exists from Android 14.
      "ring-screen" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        listOf(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, uri))
      else emptyList()
      else -> emptyList()
    } + Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)

    // An unknown page, or "ring-screen" before Android 14, tries only the app details page.
    for (intent in attempts) {
      // Starting an activity from a context that is not an Activity needs a new task.
      if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        context.startActivity(intent)
        return true
      } catch (e: ActivityNotFoundException) {
        Log.i(TAG, "No page for ${intent.action}")
      } catch (e: SecurityException) {
        Log.i(TAG, "Not allowed to open ${intent.action}")
      }
    }

    // Reached only when even the app details page could not be opened.
    return false
  }
}
