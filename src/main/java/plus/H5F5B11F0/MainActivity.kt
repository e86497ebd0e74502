/*
 * Hosts the game page in a WebView and links native features to it: background music, saving and
 * loading files through the system document picker, and a double-press exit. onCreate first checks
 * the install's signing certificate, package name and label. It then requires a stored agreement
 * flag, and only after that loads music settings, starts the foreground service and music, and
 * builds the Compose content, which hands the WebView back through callbacks. Music state lives in
 * isMusicEnabled and bgMusicVolume, is written to one preferences file on every change and is
 * pushed to the page as a script. Saving holds the text in pendingData until the create-document
 * result arrives; loading reads the chosen file and sends its text to the page as a DOM event.
 */
package plus.H5F5B11F0

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import plus.H5F5B11F0.ui.theme.IdlegameandroidTheme
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Set by the onWebViewCreated callback and null until Compose creates the view, so every
     * script call into the page checks it first.
     */
    internal var mWebView: WebView? = null

    companion object {
        private const val PREFS_NAME = "app_prefs"
        private const val KEY_MUSIC_ENABLED = "music_enabled"
        private const val KEY_MUSIC_VOLUME = "music_volume"
        private const val OFFICIAL_PACKAGE_NAME_KEY = 0x5A
        private const val OFFICIAL_APP_NAME_KEY = 0x33
        /**
         * Compared with digests from sha256Of, so it must stay uppercase hex with no separators.
         */
        private const val OFFICIAL_SIGNATURE_SHA256 =
            "830C0140611B9A4B1A262BA2CB6F765583ABB31E45CB5C2348FE72A17A92B84C"
        private val OFFICIAL_PACKAGE_NAME_OBFUSCATED = intArrayOf(
            0x2A, 0x36, 0x2F, 0x29, 0x74, 0x12, 0x6F, 0x1C, 0x6F, 0x18, 0x6B, 0x6B, 0x1C, 0x6A
        )
        private val OFFICIAL_APP_NAME_OBFUSCATED = intArrayOf(
            0xD4, 0x9D, 0xB3, 0xDA, 0xAA, 0xB8, 0xD7, 0x8C, 0x9D, 0xD7, 0x88, 0xAA
        )
    }

    /**
     * Wall-clock time of the last back press that did not exit; starting at 0 means the first
     * press always shows the toast.
     */
    private var lastBackPressTime: Long = 0
    private var bgMusicPlayer: MediaPlayer? = null
    /**
     * Text passed to triggerSave, held until saveLauncher returns a URI.
     */
    private var pendingData: String? = null
    private var isMusicEnabled: Boolean = true
    /**
     * Every setter and the preferences load keep this within 0 to 1, the range
     * MediaPlayer.setVolume takes.
     */
    private var bgMusicVolume: Float = 1f

    // 1. 保存文件的回调启动器
    private val saveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri: Uri? ->
        uri?.let { saveToUri(it) }
    }

    // 2. 加载文件的回调启动器
    private val loadLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let { loadFromUri(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen must be installed before super.onCreate to take effect.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // A failed check swaps in the damaged screen and returns before the back handler, service
        // or music are set up.
        if (!isOfficialInstallValid()) {
            showAppDamagedScreen()
            return
        }

        // 拦截双击退出逻辑
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentTime = System.currentTimeMillis()
                // Two presses within 2000 ms exit. For example, presses at 10000 and 11500 differ
                // by 1500 and exit, while 10000 and 12500 differ by 2500 and only reset the timer.
                // Exiting also stops the foreground service.
                if (currentTime - lastBackPressTime < 2000) {
                    ForegroundService.stopService(this@MainActivity)
                    finish()
                } else {
                    lastBackPressTime = currentTime
                    Toast.makeText(this@MainActivity, "再按一次退出程序", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // 检查协议
        val sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isAgreed = sharedPref.getBoolean("user_agreed", false)
        // Without the agreement flag the activity hands over to AgreementActivity and finishes, so
        // neither the service nor the music starts.
        if (!isAgreed) {
            val intent = Intent(this, AgreementActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        // Settings load before initBackgroundMusic so that applyMusicVolumeToPlayer uses the
        // stored volume.
        loadMusicSettingsFromPrefs()
        // 启动前台服务
        ForegroundService.startService(this)

        initBackgroundMusic()

        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()

        setContent {
            IdlegameandroidTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    // 我们调用 WebViewScreen，并传入一个 lambda 来捕获 WebView 对象
                    // 这个 lambda 会在 WebViewScreen 创建 WebView 后被回调
                    WebViewScreen(
                        modifier = Modifier.padding(innerPadding),
                        // 通过回调将 mWebView 传递出来
                        onWebViewCreated = { createdWebView ->
                            this.mWebView = createdWebView
                        },
                        onPageReady = { loadedWebView ->
                            notifyMusicStateToWebView(loadedWebView)
                        }
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Music starts here rather than in onCreate, so it resumes each time the activity becomes
        // visible again after onStop paused it.
        startBackgroundMusicIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
    }

    override fun onStop() {
        super.onStop()
        pauseBackgroundMusic()
    }

    override fun onDestroy() {
        // Release errors are ignored so super.onDestroy always runs; nulling the field makes later
        // music calls return early.
        try { bgMusicPlayer?.release() } catch (_: Throwable) {}
        bgMusicPlayer = null
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars can come back after focus returns, so they are hidden again.
        if (hasFocus) {
            hideSystemBars()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        hideSystemBars()
    }

    private fun hideSystemBars() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)

        // 确保只在IME不可见时隐藏系统UI
        val rootView = window.decorView.rootView
        // The controller lookup only gates the check; visibility comes from the root insets, and
        // missing insets count as the keyboard being hidden.
        val isIMEVisible = WindowCompat.getInsetsController(window, rootView)?.let {
            ViewCompat.getRootWindowInsets(rootView)?.isVisible(WindowInsetsCompat.Type.ime())
        } ?: false

        if (!isIMEVisible) {
            // 设置为新版沉浸模式
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Bars hidden this way reappear briefly on an edge swipe and then hide again.
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun isOfficialInstallValid(): Boolean {
        // The three checks short-circuit in order, and any exception from the package manager or
        // the decoding counts as invalid.
        return try {
            isOfficialSignatureValid() && isOfficialPackageNameValid() && isOfficialAppNameValid()
        } catch (error: Throwable) {
            false
        }
    }

    private fun isOfficialSignatureValid(): Boolean {
        val installedSet = getInstalledSignatureSha256Set()
        // Exactly one distinct digest is required, so an install yielding several certificates
        // fails even if one of them matches.
        return installedSet.size == 1 && installedSet.contains(OFFICIAL_SIGNATURE_SHA256)
    }

    private fun isOfficialPackageNameValid(): Boolean {
        val expectedPackageName = decodeObfuscatedUtf8(
            OFFICIAL_PACKAGE_NAME_OBFUSCATED,
            OFFICIAL_PACKAGE_NAME_KEY
        )
        return packageName == expectedPackageName
    }

    private fun isOfficialAppNameValid(): Boolean {
        val expectedAppName = decodeObfuscatedUtf8(
            OFFICIAL_APP_NAME_OBFUSCATED,
            OFFICIAL_APP_NAME_KEY
        )
        // A null label becomes an empty string, and the label is trimmed before the exact
        // comparison.
        val actualAppName = applicationInfo.loadLabel(packageManager)?.toString()?.trim().orEmpty()
        return actualAppName == expectedAppName
    }

    private fun decodeObfuscatedUtf8(obfuscated: IntArray, key: Int): String {
        val bytes = ByteArray(obfuscated.size)
        // Each int is XORed with the key and cut to its low byte. The bytes are then read together
        // as UTF-8, so one multi-byte character spans several entries.
        for (index in obfuscated.indices) {
            bytes[index] = (obfuscated[index] xor key).toByte()
        }
        return String(bytes, Charsets.UTF_8)
    }

    private fun getInstalledSignatureSha256Set(): Set<String> {
        // From API 28 signingInfo is used. With several signers the current signer set is hashed;
        // otherwise the rotation history is hashed, so a rotated key yields more than one digest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            val signingInfo = packageInfo.signingInfo ?: return emptySet()
            val signatures = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            } ?: return emptySet()
            return signatures.map { sha256Of(it.toByteArray()) }.toSet()
        }

        // Older API levels only expose the deprecated signatures field.
        @Suppress("DEPRECATION")
        val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val signatures = packageInfo.signatures ?: return emptySet()
        return signatures.map { sha256Of(it.toByteArray()) }.toSet()
    }

    private fun sha256Of(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two uppercase hex digits, for example 10 as 0A and -1 as FF, giving 64
        // characters for the 32-byte digest.
        return digest.joinToString("") { "%02X".format(it) }
    }

    private fun showAppDamagedScreen() {
        setContent {
            AppDamagedScreen()
        }
    }

    private fun initBackgroundMusic() {
        // Without this guard, a second call would replace a live player without releasing it.
        if (bgMusicPlayer != null) return

        // The direct asset descriptor is tried first; openFd throws for compressed assets, and in
        // that case the asset is copied to the cache and played from the file.
        bgMusicPlayer = createPlayerFromAssetDescriptor() ?: createPlayerFromCacheFile()

        if (bgMusicPlayer == null) {
            Log.e("MainActivity", "Failed to initialize background music")
            return
        }

        applyMusicVolumeToPlayer()
    }

    private fun startBackgroundMusicIfNeeded() {
        try {
            // When music is disabled it never starts, even if a player exists.
            if (!isMusicEnabled) return

            val player = bgMusicPlayer ?: return
            if (!player.isPlaying) {
                player.start()
            }
        } catch (error: Throwable) {
            Log.e("MainActivity", "Failed to start background music", error)
        }
    }

    private fun pauseBackgroundMusic() {
        try {
            val player = bgMusicPlayer ?: return
            if (player.isPlaying) {
                player.pause()
            }
        } catch (error: Throwable) {
            Log.e("MainActivity", "Failed to pause background music", error)
        }
    }

    private fun applyMusicVolumeToPlayer() {
        try {
            bgMusicPlayer?.setVolume(bgMusicVolume, bgMusicVolume)
        } catch (error: Throwable) {
            Log.e("MainActivity", "Failed to set background music volume", error)
        }
    }

    /**
     * Playback changes first, then the setting is stored, then the page is told, so the page
     * always sees the state already persisted.
     */
    fun setMusicEnabled(enabled: Boolean) {
        isMusicEnabled = enabled
        if (enabled) {
            startBackgroundMusicIfNeeded()
        } else {
            pauseBackgroundMusic()
        }
        persistMusicSettingsToPrefs()
        notifyMusicStateToWebView()
    }

    fun toggleMusicEnabled() {
        setMusicEnabled(!isMusicEnabled)
    }

    fun setMusicVolume(volume: Float) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        bgMusicVolume = volume.coerceIn(0f, 1f)
        applyMusicVolumeToPlayer()
        persistMusicSettingsToPrefs()
        notifyMusicStateToWebView()
    }

    fun isMusicEnabledState(): Boolean = isMusicEnabled

    fun getMusicVolumeLevel(): Float = bgMusicVolume

    /**
     * Truncates rather than rounds: 0.555 gives 55.
     */
    fun getMusicVolumePercent(): Int = (bgMusicVolume * 100).toInt()

    private fun loadMusicSettingsFromPrefs() {
        val sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        isMusicEnabled = sharedPref.getBoolean(KEY_MUSIC_ENABLED, true)
        // Stored values are clamped again, so an out-of-range value in preferences cannot reach
        // the player.
        bgMusicVolume = sharedPref.getFloat(KEY_MUSIC_VOLUME, 1f).coerceIn(0f, 1f)
    }

    private fun persistMusicSettingsToPrefs() {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_MUSIC_ENABLED, isMusicEnabled)
            .putFloat(KEY_MUSIC_VOLUME, bgMusicVolume)
            .apply()
    }

    /**
     * The default is read at call time. Before the WebView exists, the call does nothing.
     * onPageReady passes the loaded view directly.
     */
    fun notifyMusicStateToWebView(webView: WebView? = mWebView) {
        val targetWebView = webView ?: return
        val script = buildMusicStateInjectScript()
        // evaluateJavascript must run on the UI thread, so the script is posted there even when
        // called from another thread.
        runOnUiThread {
            targetWebView.evaluateJavascript(script, null)
        }
    }

    private fun buildMusicStateInjectScript(): String {
        val musicState = JSONObject()
            .put("enabled", isMusicEnabled)
            .put("volume", bgMusicVolume)
            .put("volumePercent", getMusicVolumePercent())
            .toString()

        // JSONObject output is a valid JavaScript object literal, so it is embedded as is. The
        // page gets it both as a frozen global and as the detail of an android-music-state event.
        return """
            (function() {
              const musicState = $musicState;
              window.__ANDROID_MUSIC_STATE__ = Object.freeze(musicState);
              window.dispatchEvent(new CustomEvent('android-music-state', { detail: musicState }));
            })();
        """.trimIndent()
    }

    private fun createPlayerFromAssetDescriptor(): MediaPlayer? {
        return try {
            // Closing the descriptor after prepare is allowed because MediaPlayer lets the caller
            // close the descriptor once setDataSource returns.
            assets.openFd("bg-music.mp3").use { afd ->
                MediaPlayer().apply {
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    isLooping = true
                    prepare()
                }
            }
        } catch (error: Throwable) {
            Log.w("MainActivity", "Asset fd unavailable, will fallback to cache copy", error)
            null
        }
    }

    private fun createPlayerFromCacheFile(): MediaPlayer? {
        return try {
            // Each call overwrites any earlier copy, so the cache file always matches the current
            // asset.
            val musicFile = File(cacheDir, "bg-music.mp3")
            assets.open("bg-music.mp3").use { input ->
                musicFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            MediaPlayer().apply {
                setDataSource(musicFile.absolutePath)
                isLooping = true
                prepare()
            }
        } catch (error: Throwable) {
            Log.e("MainActivity", "Failed to initialize music from cache file", error)
            null
        }
    }

    // 触发保存流程
    fun triggerSave(data: String?) {
        // Null data does not open the picker.
        if (data == null) return
        pendingData = data
        // The file name gets a 14-digit timestamp down to the second, so saves made in different
        // seconds get different suggested names.
        val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val timestamp = sdf.format(Date())
        // The name is only a suggestion; the picker's result arrives later in saveLauncher's
        // callback, which calls saveToUri.
        saveLauncher.launch("简陋修仙存档-${timestamp}.txt")
    }

    // 触发加载流程
    fun triggerLoad() {
        // The picker only offers documents of type text/plain.
        loadLauncher.launch(arrayOf("text/plain"))
    }

    // 写入文件逻辑
    private fun saveToUri(uri: Uri) {
        // A new instance after process death holds no data: write nothing and report no success.
        val data = pendingData ?: return
        try {
            // String.toByteArray uses UTF-8 in Kotlin, matching the UTF-8 reader that loadFromUri
            // uses.
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(data.toByteArray())
            }
            Log.d("MainActivity", "File saved successfully to $uri")
            // 保存成功后，通知前端
            notifySaveSuccess()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("MainActivity", "Error saving file", e)
        }
    }

    // 读取文件逻辑
    private fun loadFromUri(uri: Uri) {
        try {
            // The whole file is read into memory as UTF-8 text; if the resolver returns no stream,
            // nothing is sent to the page.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val text = inputStream.bufferedReader().use { it.readText() }
                Log.d("MainActivity", "File loaded successfully from $uri")
                // 将读取到的数据发送到 WebView
                sendLoadDataToWebView(text)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("MainActivity", "Error loading file", e)
        }
    }

    // 将读取的文件数据发送给 WebView
    private fun sendLoadDataToWebView(data: String) {
        // 过滤特殊字符，防止 JavaScript 注入错误
        val escapedData = data.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\"", "\\\"")

        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled again. For example, a'b becomes a\'b inside the single-quoted detail string.
        runOnUiThread {
            // 注入 JS 来触发前端逻辑
            val script = "javascript:window.dispatchEvent(new CustomEvent('android-load-success', { detail: '$escapedData' }));"
            // If the WebView does not exist yet, the loaded text is dropped.
            mWebView?.evaluateJavascript(script, null)
        }
    }

    // 通知 WebView 保存成功
    private fun notifySaveSuccess() {
        runOnUiThread {
            // This event carries no detail; the page only learns that the write finished.
            val script = "javascript:window.dispatchEvent(new CustomEvent('android-save-success'));"
            mWebView?.evaluateJavascript(script, null)
        }
    }
}
