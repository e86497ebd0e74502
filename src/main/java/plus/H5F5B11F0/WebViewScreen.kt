/*
 * Hosts the game page in a WebView, driven by a small UpdateState machine. On first composition,
 * checkUpdate moves the state from Checking to Downloading and then to Success or Failed. A
 * Success, or the error screen's local-version button, sets loadUrl and switches the state to
 * LoadingPage. Once loadUrl is set the WebView is created, and an effect keyed on the URL and the
 * view loads the page as soon as both exist. When index.html finishes loading, the app info is
 * injected and onPageReady fires.
 */
package plus.H5F5B11F0

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Never throws. A failed lookup or a null versionName gives an empty version, and a blank label
 * falls back to the app_name string resource.
 */
private fun getAndroidAppInfo(context: Context): AndroidAppInfo {
    val packageManager = context.packageManager
    val packageName = context.packageName
    val versionName = runCatching {
        // The PackageInfoFlags overload exists from Android 13 onwards. Older releases need the
        // int-flag form, which is deprecated from that release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName
        }
    }.getOrNull() ?: ""

    val appName = context.applicationInfo.loadLabel(packageManager)
        ?.toString()
        ?.takeIf { it.isNotBlank() }
        ?: context.getString(R.string.app_name)

    return AndroidAppInfo(
        appName = appName,
        versionName = versionName,
        packageName = packageName
    )
}

/**
 * JSONObject quotes and escapes each value, so the payload is a valid JavaScript object literal
 * whatever characters the names contain.
 */
private fun buildAppInfoInjectScript(info: AndroidAppInfo): String {
    val payload = JSONObject()
        .put("appName", info.appName)
        .put("versionName", info.versionName)
        .put("packageName", info.packageName)
        .toString()

    // The IIFE keeps appInfo out of global scope. The page can read window.__ANDROID_APP_INFO__ at
    // any time, or listen for android-app-info, whose detail is the same object, frozen in place.
    return """
        (function() {
          const appInfo = $payload;
          window.__ANDROID_APP_INFO__ = Object.freeze(appInfo);
          window.dispatchEvent(new CustomEvent('android-app-info', { detail: appInfo }));
        })();
    """.trimIndent()
}

@Composable
fun WebViewScreen(
    modifier: Modifier = Modifier,
    onWebViewCreated: (WebView) -> Unit = {},
    onPageReady: (WebView) -> Unit = {}
) {
    var updateState by remember { mutableStateOf<UpdateState>(UpdateState.Checking) }
    // Turns true when a load starts and false 500 ms after any page finishes. It only decides
    // whether LoadingPage draws its overlay.
    var isPageLoading by remember { mutableStateOf(false) }
    var loadUrl by remember { mutableStateOf<String?>(null) }
    // Held as state so that the load effect below runs again when the factory assigns the view.
    var webView by remember { mutableStateOf<WebView?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on Unit, so the check runs once each time the screen enters composition. Retries go
    // through the error screen.
    LaunchedEffect(Unit) {
        checkUpdate(context) { updateState = it }
    }

    // loadUrl is set first, because the factory that sets webView only runs once loadUrl is
    // non-null. The first run therefore finds no view and does nothing, and the run triggered by
    // webView loads the page. Setting the same URL again changes no key, so the page is not
    // reloaded.
    LaunchedEffect(loadUrl, webView) {
        loadUrl?.let { url ->
            webView?.let { view ->
                isPageLoading = true
                view.loadUrl(url)
            }
        }
    }

    // --- 输入法适配逻辑 ---
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // Reading the IME inset recomposes the screen as the keyboard moves, so the bottom padding
    // follows it. For example, 600 px at density 2.0 gives 300 dp.
    val imeBottom = with(density) { imeInsets.getBottom(density).toDp() }
    // Keyed on context, so the package lookup and the JSON building are not repeated on
    // recompositions driven by the keyboard.
    val appInfoInjectScript = remember(context) { buildAppInfoInjectScript(getAndroidAppInfo(context)) }

    Box(modifier = modifier.fillMaxSize()) {
        // WebView 容器
        if (loadUrl != null) {
            // The WebView is drawn first in the Box, so the state screens drawn after it cover it
            // with their opaque full-screen background.
            AndroidView(
                modifier = Modifier
                    .fillMaxSize()
                    // 底部内边距随键盘升降而增减
                    .padding(bottom = imeBottom),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = true
                        settings.allowContentAccess = true
                        settings.allowFileAccessFromFileURLs = false
                        // These two flags stay false, so a page loaded from a file URL cannot read
                        // other files or other origins.
                        settings.allowUniversalAccessFromFileURLs = false

                        // 无需在 layoutParams 分别设置 margin，padding 会处理
                        isFocusable = true
                        isFocusableInTouchMode = true

                        // Exposes the bridge to page scripts as window.Android. WebAppInterface
                        // casts this context to MainActivity, so bridge calls need this screen to
                        // be hosted there.
                        addJavascriptInterface(WebAppInterface(ctx), "Android")
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String?) {
                                super.onPageFinished(view, url)
                                // Only the game page gets the info script and the ready callback.
                                // Any other URL that finishes loading just clears the overlay.
                                if (url?.contains("index.html") == true) {
                                    view.evaluateJavascript(appInfoInjectScript, null)
                                    onPageReady(view)
                                }

                                // Runs in the composition's scope, so the pending reset is
                                // cancelled if the screen leaves composition.
                                scope.launch {
                                    delay(500)
                                    isPageLoading = false
                                }
                            }
                        }
                        onWebViewCreated(this)
                        webView = this
                    }
                }
            )
        }

        // Each state draws at most one overlay. Success draws none and only passes its URL on to
        // loadUrl.
        when (val state = updateState) {
            is UpdateState.Checking -> LoadingScreen("正在检查更新...")
            is UpdateState.Downloading -> LoadingScreen("正在下载新版本...")
            is UpdateState.Failed -> {
                ErrorScreen(
                    message = state.error,
                    hasLocalVersion = state.hasLocalVersion,
                    onRetry = {
                        updateState = UpdateState.Checking
                        scope.launch {
                            checkUpdate(context) { updateState = it }
                        }
                    },
                    onUseLocal = {
                        loadUrl = UpdateManager.getLocalUrl(context)
                        updateState = UpdateState.LoadingPage
                    }
                )
            }
            is UpdateState.Success -> {
                // Running this as an effect keyed on the Success value makes the state writes
                // happen once per result, after composition rather than during it.
                LaunchedEffect(state) {
                    loadUrl = state.url
                    updateState = UpdateState.LoadingPage
                }
            }
            is UpdateState.LoadingPage -> {
                // Once isPageLoading turns false, nothing is drawn over the WebView and the page
                // shows through.
                if (isPageLoading) {
                    LoadingScreen("正在加载页面...")
                }
            }
        }
    }
}

@Composable
fun LoadingScreen(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = Color.White)
            Spacer(modifier = Modifier.height(16.dp))
            Text(message, color = Color.White)
        }
    }
}

/**
 * Retry is always offered. The local-version button appears only when hasLocalVersion is true.
 */
@Composable
fun ErrorScreen(
    message: String,
    hasLocalVersion: Boolean,
    onRetry: () -> Unit,
    onUseLocal: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("更新失败", color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Spacer(modifier = Modifier.height(16.dp))
            Text("请检查网络连接后重试", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(32.dp))

            Button(onClick = onRetry, modifier = Modifier.padding(8.dp)) {
                Text("重试")
            }

            if (hasLocalVersion) {
                OutlinedButton(onClick = onUseLocal, modifier = Modifier.padding(8.dp)) {
                    Text("使用本地版本")
                }
            }
        }
    }
}

/**
 * Shows a fixed notice with no buttons. MainActivityTest expects MainActivity to show it, and no
 * game, when the install fails the official-signature check.
 */
@Composable
fun AppDamagedScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "程序已损坏，请在 QQ 群 123456789 下载官方正版",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Reports Downloading before the result, so WebViewScreen goes from Checking to Downloading to
 * Success or Failed. Each UpdateManager result maps onto the UpdateState of the same name.
 */
private suspend fun checkUpdate(
    context: Context,
    onResult: (UpdateState) -> Unit
) {
    onResult(UpdateState.Downloading)
    val result = UpdateManager.checkAndUpdate(context)
    when (result) {
        is UpdateManager.UpdateResult.Success -> onResult(UpdateState.Success(result.url))
        is UpdateManager.UpdateResult.Failed -> onResult(UpdateState.Failed(result.error, result.hasLocalVersion))
    }
}
