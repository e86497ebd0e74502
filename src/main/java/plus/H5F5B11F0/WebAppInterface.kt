package plus.H5F5B11F0

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * The page's `Android` bridge. Calls arrive on a WebView thread; the ones that open a file
 * picker are handed to the UI thread.
 */
class WebAppInterface(private val context: Context) {
    private val activity get() = context as MainActivity

    @JavascriptInterface
    fun triggerSave(data: String?) = activity.runOnUiThread { activity.triggerSave(data) }

    @JavascriptInterface
    fun triggerLoad() = activity.runOnUiThread { activity.triggerLoad() }

    @JavascriptInterface
    fun setMusicEnabled(enabled: Boolean) = activity.setMusicEnabled(enabled)

    @JavascriptInterface
    fun toggleMusicEnabled() = activity.toggleMusicEnabled()

    @JavascriptInterface
    fun setMusicVolume(volume: Float) = activity.setMusicVolume(volume)

    @JavascriptInterface
    fun isMusicEnabledState(): Boolean = activity.isMusicEnabledState()

    @JavascriptInterface
    fun getMusicVolumeLevel(): Float = activity.getMusicVolumeLevel()

    @JavascriptInterface
    fun getMusicVolumePercent(): Int = activity.getMusicVolumePercent()
}
