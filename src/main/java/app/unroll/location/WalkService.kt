package app.unroll.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.unroll.MainActivity
import app.unroll.R

/**
 * Foreground service that holds persistent location access while recording
 * — the notification is the user's visibility into being tracked.
 * The [WalkRecorder] acquires/releases updates; this service keeps the
 * process alive and shows the notification.
 */
class WalkService : Service() {

    /**
     * The service is start-only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does nothing, so this is safe on every start.
        nm?.createNotificationChannel(
            NotificationChannel("walk", "Photo walk", NotificationManager.IMPORTANCE_LOW),
        )
        // Android 12 and later require a PendingIntent to declare its mutability. Tapping opens
        // the main screen.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, "walk")
            .setSmallIcon(R.drawable.ic_stat_unroll)
            .setContentTitle("Photo walk")
            .setContentText("Logging your route for geotags")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // If the foreground transition is rejected (a state/background
        // restriction), stop cleanly rather than crash the process.
        val started = runCatching {
            // startForeground rejects a notification id of 0; the location type ties the service
            // to location access.
            ServiceCompat.startForeground(
                this, 8, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        }
        if (started.isFailure) stopSelf()
        // The intent is never read, so a sticky restart with a null intent is handled.
        return START_STICKY
    }
}
