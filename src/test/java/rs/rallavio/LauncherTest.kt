/*
 * Drives the launcher screen under Robolectric and checks which activity it starts, and with what
 * data. One path is a typed address that must survive recreating the activity. The other is a
 * document from the system picker, whose result the test feeds back by hand.
 */
package rs.rallavio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LauncherTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Takes the next started intent from the activity's shadow and fails unless it targets
     * PlayerActivity, then returns its data URI. Each call uses up one intent.
     */
    private fun startedPlayerWith(): Uri? {
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        return started.data
    }

    @Test
    fun openUrlStartsThePlayerWithTheTypedAddressKeptAcrossRecreation() {
        compose.onNodeWithText("URL").performTextInput("https://games.example/quest.swf")
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Open URL").performClick()
        assertEquals(Uri.parse("https://games.example/quest.swf"), startedPlayerWith())
    }

    @Test
    fun aFilePickedInTheDocumentPickerStartsThePlayer() {
        compose.onNodeWithText("Select a SWF").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = Uri.parse("content://downloads/document/7")
        // Robolectric opens no real picker, so the result goes straight to the activity.
        // waitForIdle lets the app's result handler start the player before the check.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        compose.waitForIdle()
        assertEquals(file, startedPlayerWith())
    }
}
