package plus.H5F5B11F0

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startWithoutOfficialSignatureShowsDamagedScreenAndNoGame() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = activity.screenTexts()
        println("MainActivity shows: ${texts.joinToString(" | ")}")

        assertTrue(texts.contains("程序已损坏，请在 QQ 群 123456789 下载官方正版"))
        assertNull(activity.mWebView)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(shadowOf(activity.application).nextStartedService)
    }
}
