/*
 * Wraps content in Material 3 with the default dark colour scheme, which the screens' white text
 * depends on.
 */
package plus.H5F5B11F0.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun IdlegameandroidTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
