/*
 * Follows one foreground-service cycle. The companion's startService records an intent, and that
 * intent drives a real onStartCommand. The test checks the notification's channel, title and
 * ongoing flag, then checks that stopService is recorded for the same service class.
 */
package plus.H5F5B11F0

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    @Test
    fun startRunsInTheForegroundWithTheNotificationAndStopStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        ForegroundService.startService(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(ForegroundService::class.java.name, started.component?.className)

        // startCommand(0, 1) passes flags 0 and startId 1, and onStartCommand reads neither.
        val service = Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("keep_alive", notification.channelId)
        // onStartCommand uses the app_name resource both as the channel name and as this title.
        assertEquals("简陋修仙", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotEquals(0, notification.flags and Notification.FLAG_ONGOING_EVENT)

        ForegroundService.stopService(app)
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
