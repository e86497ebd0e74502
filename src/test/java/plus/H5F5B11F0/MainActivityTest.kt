/*
 * Exercises MainActivity under Robolectric, where the install fails the official-signature check.
 * The first test expects the damaged-app notice and no game. The second builds the music player by
 * reflection and drives it through the activity lifecycle. The third checks that the status and
 * navigation bars stay hidden after resume, focus and a configuration change.
 */
package plus.H5F5B11F0

import android.content.res.Configuration
import android.media.MediaPlayer
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startWithoutOfficialSignatureShowsDamagedScreenAndNoGame() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = activity.screenTexts()
        // Prints what was found on screen, so a failing assertion can be read against it.
        println("MainActivity shows: ${texts.joinToString(" | ")}")

        assertTrue(texts.contains("程序已损坏，请在 QQ 群 123456789 下载官方正版"))
        // No WebView, no started activity and no started service together show that none of the
        // game's startup ran.
        assertNull(activity.mWebView)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    // The official-install check keeps the music from starting here, so the player is built
    // through the method onCreate calls behind that check; the lifecycle then drives it.
    @Test
    fun backgroundMusicPlaysOnStartPausesOnStopAndIsReleasedOnDestroy() {
        // Gives every data source a 3000 ms length and no preparation delay, so the shadow player
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // The activity is taken to stopped first, so the restart below, not the initial setup, is
        // what starts the music.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        val activity = controller.get()
        // initBackgroundMusic and bgMusicPlayer are private, so the test reaches them by
        // reflection.
        MainActivity::class.java.getDeclaredMethod("initBackgroundMusic")
            .apply { isAccessible = true }.invoke(activity)
        val player = MainActivity::class.java.getDeclaredField("bgMusicPlayer")
            .apply { isAccessible = true }.get(activity) as MediaPlayer

        controller.restart()
        assertTrue(player.isPlaying)
        assertTrue(player.isLooping)
        controller.stop()
        assertFalse(player.isPlaying)
        controller.destroy()
        // END is the shadow player's state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun systemBarsAreHiddenOnResumeFocusAndConfigurationChange() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val insetsController = activity.window.insetsController!!
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        // Hidden bars have their bits cleared in requestedVisibleTypes, so masking with bars gives
        // 0.
        assertEquals(0, insetsController.requestedVisibleTypes and bars)

        // Showing the bars first means each later assertion proves that the event hid them again.
        insetsController.show(bars)
        activity.onWindowFocusChanged(true)
        assertEquals(0, insetsController.requestedVisibleTypes and bars)

        insetsController.show(bars)
        controller.configurationChange(
            Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        )
        assertEquals(0, insetsController.requestedVisibleTypes and bars)
    }
}
