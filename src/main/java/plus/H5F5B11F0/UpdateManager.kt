package plus.H5F5B11F0

import android.content.Context

object UpdateManager {
    private const val LOCAL_PAGE = "index.html"

    sealed class UpdateResult {
        data class Success(val url: String) : UpdateResult()
        data class Failed(val error: String, val hasLocalVersion: Boolean) : UpdateResult()
    }

    // This build is offline (BuildConfig.OFFLINE_MODE): there is no update server, and the page
    // is the one bundled in the assets.
    @Suppress("RedundantSuspendModifier")
    suspend fun checkAndUpdate(context: Context): UpdateResult {
        val hasLocalVersion = runCatching { context.assets.open(LOCAL_PAGE).close() }.isSuccess
        return if (hasLocalVersion) {
            UpdateResult.Success(getLocalUrl(context))
        } else {
            UpdateResult.Failed("本地页面缺失，请重新安装", hasLocalVersion = false)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun getLocalUrl(context: Context): String = "file:///android_asset/$LOCAL_PAGE"
}
