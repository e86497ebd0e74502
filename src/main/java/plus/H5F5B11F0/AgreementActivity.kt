/*
 * Asks the user to accept the agreement and records the answer. AgreementScreen draws the text and
 * two buttons, and the activity wires them up. Agreeing stores user_agreed=true in the app_prefs
 * preferences, starts MainActivity and closes this screen. Disagreeing closes it without storing
 * anything. The stored flag is the only effect that lasts after the activity is gone.
 */
package plus.H5F5B11F0

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import plus.H5F5B11F0.ui.theme.IdlegameandroidTheme

// Shown on first run; MainActivity opens the game only once `user_agreed` is stored.
class AgreementActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IdlegameandroidTheme {
                // Both callbacks end in finish(). Only onAgree writes preferences or starts
                // another activity, and AgreementActivityTest checks each button for this.
                AgreementScreen(onAgree = { agree() }, onDisagree = { finish() })
            }
        }
    }

    private fun agree() {
        // apply() writes to disk in the background, but the in-memory preferences already hold
        // true when it returns, so a MainActivity started just after this sees the flag.
        getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("user_agreed", true)
            .apply()
        startActivity(Intent(this, MainActivity::class.java))
        // finish() runs after the start request, so this screen leaves the back stack and Back
        // from the game does not return to it.
        finish()
    }
}

@Composable
fun AgreementScreen(onAgree: () -> Unit, onDisagree: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The text colours are fixed to white, so they depend on the dark background that
            // IdlegameandroidTheme supplies.
            Text("用户协议", color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                "本游戏为单机放置游戏，存档仅保存在您选择的文件中，不收集任何个人信息。继续使用即表示您同意本协议。",
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(32.dp))

            Button(onClick = onAgree, modifier = Modifier.padding(8.dp)) {
                Text("同意")
            }
            OutlinedButton(onClick = onDisagree, modifier = Modifier.padding(8.dp)) {
                Text("不同意")
            }
        }
    }
}
