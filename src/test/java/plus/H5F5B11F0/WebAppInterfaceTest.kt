/*
 * Drives the page bridge against a real MainActivity with a WebView attached by hand. Save and
 * load go through the document pickers, and Robolectric feeds the chosen file back as the picker
 * result. Music settings are checked in app_prefs, in the script sent to the page and through the
 * bridge's getters. Every page-side check reads the last script evaluated in mWebView.
 */
package plus.H5F5B11F0

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    /**
     * Under Robolectric, MainActivity shows the damaged-app screen and creates no WebView, so one
     * is attached here.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { it.mWebView = WebView(it) }
    private val bridge = WebAppInterface(activity)

    private fun lastScript() = shadowOf(activity.mWebView).lastEvaluatedJavascript

    private fun pickerIntent(): Intent {
        // triggerSave and triggerLoad post to the UI thread, so the looper must run before the
        // picker request exists.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun pickFile(picker: Intent, file: File) {
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun saveWritesTheStateToThePickedFileAndTellsThePage() {
        // A null save opens no picker at all.
        bridge.triggerSave(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        bridge.triggerSave("{\"level\":3}")
        val picker = pickerIntent()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        // The suggested file name ends in 14 digits followed by .txt.
        assertTrue(Regex("简陋修仙存档-\\d{14}\\.txt").matches(picker.getStringExtra(Intent.EXTRA_TITLE)!!))

        val file = File(activity.cacheDir, "save.txt")
        pickFile(picker, file)
        assertEquals("{\"level\":3}", file.readText())
        assertTrue(lastScript().contains("android-save-success"))
    }

    @Test
    fun loadSendsThePickedFileEscapedToThePage() {
        bridge.triggerLoad()
        val picker = pickerIntent()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(listOf("text/plain"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())

        val file = File(activity.cacheDir, "load.txt").apply { writeText("{\"name\":\"a'b\\c\"}\n") }
        pickFile(picker, file)
        assertTrue(lastScript(), lastScript().contains("android-load-success"))
        // The Kotlin literal hides one level of escaping. The page gets the file text as a
        // single-quoted JavaScript string: double quotes, apostrophes and backslashes each gain a
        // backslash, and the newline is written as \n.
        assertTrue(lastScript(), lastScript().contains("detail: '{\\\"name\\\":\\\"a\\'b\\\\c\\\"}\\n'"))
    }

    @Test
    fun musicSettingsAreStoredPushedToThePageAndReadBack() {
        val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

        bridge.setMusicEnabled(false)
        assertFalse(prefs.getBoolean("music_enabled", true))
        assertTrue(lastScript().contains("android-music-state"))
        assertTrue(lastScript().contains("\"enabled\":false"))
        assertFalse(bridge.isMusicEnabledState())

        bridge.toggleMusicEnabled()
        assertTrue(prefs.getBoolean("music_enabled", false))
        assertTrue(bridge.isMusicEnabledState())

        // 1.5 is clamped to 1, which reads back as level 1 and 100 percent.
        bridge.setMusicVolume(1.5f)
        assertEquals(1f, prefs.getFloat("music_volume", 0f))
        assertEquals(1f, bridge.getMusicVolumeLevel())
        assertEquals(100, bridge.getMusicVolumePercent())
        assertTrue(lastScript().contains("\"volumePercent\":100"))
    }
}
