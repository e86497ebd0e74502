/*
 * Holds the name, version and package that WebViewScreen passes to the page as JSON.
 */
package plus.H5F5B11F0

data class AndroidAppInfo(
    val appName: String,
    val versionName: String,
    val packageName: String
)
