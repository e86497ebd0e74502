/*
 * Checks both answers on the agreement screen under Robolectric. Each test creates the activity,
 * clicks a button by its text and drains the main looper. It then inspects the app_prefs flag, the
 * next started activity and whether the activity is finishing.
 */
package plus.H5F5B11F0

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgreementActivityTest {
    private fun pressOnAgreementScreen(button: String): AgreementActivity {
        val activity = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        activity.clickText(button)
        // Idling runs the work queued by the click, so the preference write, the start request and
        // finish() are all visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun AgreementActivity.prefs() = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Test
    fun agreeStoresTheFlagAndOpensTheGame() {
        val activity = pressOnAgreementScreen("同意")

        assertTrue(activity.prefs().getBoolean("user_agreed", false))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun disagreeLeavesWithoutStoringAnything() {
        val activity = pressOnAgreementScreen("不同意")

        // contains() is used rather than getBoolean(), so a stored false would also fail the test.
        assertFalse(activity.prefs().contains("user_agreed"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
