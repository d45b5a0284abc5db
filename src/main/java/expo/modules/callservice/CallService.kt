/*
 * Runs a foreground service that keeps an ongoing-call notification up while the app uses the
 * microphone or camera. onStartCommand takes the title and text extras, works out the foreground
 * types from the granted permissions, and either stops at once or calls startForeground with the
 * notification. The notification builder creates the low-importance channel the first time it is
 * needed. nameChannel relabels that channel later, and the service stops when the app's task is
 * swiped away.
 */
package expo.modules.callservice

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class CallService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing or null intent gives the localized "callInProgress" title and empty text.
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: CallLabels.get(this, "callInProgress")
    val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
    // Below R this is always 0, so the stop check just below applies only on R and later.
    val types = allowedTypes()

    // With neither microphone nor camera granted there is no foreground
    // type to run under, so the service stops instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && types == 0) {
      Log.w(TAG, "No microphone or camera permission: nothing to keep running")
      stopSelf()
      return START_NOT_STICKY
    }

    // If startForeground throws, the service logs the error, stops itself and still returns
    // START_NOT_STICKY.
    try {
      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        notification(title, text),
        types,
      )
    } catch (error: Exception) {
      Log.w(TAG, "Android refused the call service", error)
      stopSelf()
    }

    // Not sticky: the system does not restart the service with its intent.
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Stops once the app is swiped away.
    stopSelf()
  }

  /**
   * The foreground service types the granted permissions allow:
   * microphone and camera.
   */
  private fun allowedTypes(): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 0

    // Each granted permission ORs in its type: with RECORD_AUDIO alone the result is just the
    // microphone flag, and with both permissions it is microphone or camera.
    var types = 0

    if (granted(Manifest.permission.RECORD_AUDIO)) {
      types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    }

    if (granted(Manifest.permission.CAMERA)) {
      types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    }
    return types
  }

  private fun granted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

  private fun notification(title: String, text: String): Notification {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(NotificationManager::class.java)
      // The channel is created only when absent, so an existing channel keeps its settings;
      // nameChannel is what relabels it.
      if (manager.getNotificationChannel(CHANNEL_ID) == null) {
        manager.createNotificationChannel(
          NotificationChannel(
            CHANNEL_ID,
            CallLabels.get(this, "ongoingChannel"),
            NotificationManager.IMPORTANCE_LOW,
          ).apply {
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
          },
        )
      }
    }

    // Null when the package has no launch intent, and then the notification gets no content
    // intent.
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(
        this,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    // getIdentifier returns 0 when there is no drawable named notification_icon, so the app's own
    // icon is used.
    val smallIcon = resources
      .getIdentifier("notification_icon", "drawable", packageName)
      .takeIf { it != 0 } ?: applicationInfo.icon

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(smallIcon)
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .apply { open?.let { setContentIntent(it) } }
      .build()
  }

  companion object {
    const val TAG = "HithraCallService"
    const val EXTRA_TITLE = "title"
    const val EXTRA_TEXT = "text"
    private const val CHANNEL_ID = "calls-ongoing"
    /**
     * It differs from the ring notification's 7_311, so both can show at once.
     */
    private const val NOTIFICATION_ID = 7_310

    /**
     * Renames an existing ongoing-call channel with the label of the
     * current language, so the system settings show it too.
     */
    fun nameChannel(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val manager = context.getSystemService(NotificationManager::class.java) ?: return
      // With no channel yet there is nothing to rename; the next notification creates it with the
      // current label.
      val channel = manager.getNotificationChannel(CHANNEL_ID) ?: return
      channel.name = CallLabels.get(context, "ongoingChannel")
      // Re-registering an existing channel ID updates its name in the system settings.
      manager.createNotificationChannel(channel)
    }
  }
}
