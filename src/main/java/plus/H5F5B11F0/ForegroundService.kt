/*
 * Runs as a started foreground service that shows one ongoing, low-importance notification titled
 * with the app name. The companion's startService and stopService are the entry points. Each start
 * reaches onStartCommand, which creates the channel, builds the notification and moves the service
 * to the foreground.
 */
package plus.H5F5B11F0

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

// Keeps the game's process alive while it runs, with an ongoing notification.
class ForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "keep_alive"
        private const val NOTIFICATION_ID = 1

        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ForegroundService::class.java))
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, ForegroundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val appName = getString(R.string.app_name)
        // Creating a channel whose ID already exists only updates its name, so this can run on
        // every start command.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(appName)
            .setContentText("游戏正在后台运行")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY asks the system to recreate the service after it is killed. It then calls
        // onStartCommand again with a null intent, which this method never reads.
        return START_STICKY
    }
}
