package plus.H5F5B11F0

// What WebViewScreen shows while the page is checked for and loaded.
sealed class UpdateState {
    data object Checking : UpdateState()
    data object Downloading : UpdateState()
    data class Failed(val error: String, val hasLocalVersion: Boolean) : UpdateState()
    data class Success(val url: String) : UpdateState()
    data object LoadingPage : UpdateState()
}
