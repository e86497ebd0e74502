/*
 * Renders WebViewScreen in a plain ComponentActivity. It checks that the update check ends by
 * loading the bundled index.html with file-URL access locked down. It also checks that finishing
 * that page injects the app info and reports the WebView. ErrorScreen's buttons are checked on
 * their own.
 */
package plus.H5F5B11F0

import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewScreenTest {
    private val pageUrl = "file:///android_asset/index.html"

    @Test
    fun updateCheckLoadsTheBundledPageAndInjectsAppInfoWhenItHasLoaded() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var created: WebView? = null
        var ready: WebView? = null
        activity.setContent {
            WebViewScreen(onWebViewCreated = { created = it }, onPageReady = { ready = it })
        }
        // The loading screen's spinner never stops animating, so the looper is stepped, not idled.
        repeat(300) { shadowOf(Looper.getMainLooper()).runOneTask() }

        // Confirms that the offline check reports the same asset URL the WebView loaded.
        assertEquals(UpdateManager.UpdateResult.Success(pageUrl), runBlocking { UpdateManager.checkAndUpdate(activity) })
        val webView = created!!
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)
        // A page from a file URL reaches neither other files nor other origins.
        assertFalse(webView.settings.allowFileAccessFromFileURLs)
        assertFalse(webView.settings.allowUniversalAccessFromFileURLs)

        // Calls the client's onPageFinished directly with the page URL, which takes the index.html
        // branch.
        webView.webViewClient.onPageFinished(webView, pageUrl)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("android-app-info"))
        assertTrue(script, script.contains("\"appName\":\"简陋修仙\""))
        assertTrue(script, script.contains("\"versionName\":\"0.0.63\""))
        assertTrue(script, script.contains("\"packageName\":\"plus.H5F5B11F0\""))
        assertSame(webView, ready)
    }

    @Test
    fun errorScreenRetriesAndOffersTheLocalVersionOnlyWhenThereIsOne() {
        val pressed = mutableListOf<String>()
        // Each call builds a fresh activity. Both screens append to pressed, so the order of the
        // list shows which button fired on which screen.
        fun show(hasLocalVersion: Boolean) = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent {
                ErrorScreen("网络错误", hasLocalVersion, onRetry = { pressed += "retry" }, onUseLocal = { pressed += "local" })
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        val withoutLocal = show(hasLocalVersion = false)
        assertFalse(withoutLocal.screenTexts().contains("使用本地版本"))
        withoutLocal.clickText("重试")
        show(hasLocalVersion = true).clickText("使用本地版本")
        assertEquals(listOf("retry", "local"), pressed)
    }
}
