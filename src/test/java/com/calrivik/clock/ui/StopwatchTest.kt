/*
 * Drives the stopwatch page of MainActivity under Robolectric and checks what it shows, the
 * notification it posts and the ClockViewModel behind it. The UI tests go through openStopwatch,
 * which launches the activity, takes its ClockViewModel, switches to the Stopwatch tab and waits
 * for the zero reading. The first test turns off the compose clock's auto-advance so that time
 * moves only through rule.advance. The second builds view models with no UI to check that the
 * running flag, start instant, laps and total carry over into a new instance. The third writes
 * laps straight into the model and reads back the row texts.
 */
package com.calrivik.clock.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.calrivik.clock.Launcher
import com.calrivik.clock.advance
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.clock.MainActivity
import com.calrivik.clock.util.ClockViewModel
import com.calrivik.stubs.AndroidKeyStore
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone's screen, with room for the lap list below the dial
@Config(qualifiers = "w411dp-h914dp")
@RunWith(AndroidJUnit4::class)
class StopwatchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val launcher = Launcher()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so each read asks the shadowed NotificationManager again for tag
     * "stopwatch" and id 0, and gets null once no such notification is posted.
     */
    private val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("stopwatch", 0)

    @Before
    fun start() {
        // Each test gets a new, empty keystore provider before anything opens encrypted storage.
        AndroidKeyStore.install()
        // Grants the runtime notification permission so the stopwatch's notification can be posted
        // and then checked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openStopwatch(): ClockViewModel {
        // vm is set inside the onActivity callback, and the !! on return fails the test if that
        // callback never ran.
        var vm: ClockViewModel? = null
        launcher.launch<MainActivity>(Intent(app, MainActivity::class.java)).onActivity {
            vm = ViewModelProvider(it)[ClockViewModel::class.java]
        }
        rule.onNodeWithText("Stopwatch").performClick()
        // Seeing the zero reading confirms that the tab switch reached the stopwatch page before
        // any button is pressed.
        rule.onNodeWithText("00:00").assertIsDisplayed()
        return vm!!
    }

    @Test
    fun startLapPauseReset() {
        val vm = openStopwatch()
        // With auto-advance off, the reading stays still between checks unless the test moves the
        // clock.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Play").performClick()
        rule.advance(60)
        // If the hundredths field has left "0.00" after 60 steps, the stopwatch is counting.
        rule.onNodeWithText("0.00").assertDoesNotExist()
        assertNotNull(notification)
        rule.onNodeWithContentDescription("Lap").performClick()
        rule.advance(20)
        rule.onNodeWithText("#1").assertIsDisplayed()
        rule.onNodeWithContentDescription("Pause").performClick()
        // advance(0) lets the pause take effect before the value is read, so the next 60 steps
        // must leave it unchanged.
        rule.advance(0)
        val paused = vm.stopwatchCountingTime.value
        rule.advance(60)
        assertEquals(paused, vm.stopwatchCountingTime.value)
        // Hundredths of the paused value, e.g. 830 ms gives 830 / 10 % 100 = 83 and the text
        // "0.83".
        rule.onNodeWithText("0.%02d".format(paused.inWholeMilliseconds / 10 % 100)).assertIsDisplayed()
        // While paused, the Lap button is gone, and after reset the Reset button goes as well.
        rule.onNodeWithContentDescription("Lap").assertDoesNotExist()
        rule.onNodeWithContentDescription("Reset").performClick()
        rule.advance(0)
        rule.onNodeWithText("00:00").assertIsDisplayed()
        rule.onNodeWithText("0.00").assertIsDisplayed()
        rule.onNodeWithText("#1").assertDoesNotExist()
        rule.onNodeWithContentDescription("Reset").assertDoesNotExist()
        assertNull(notification)
    }

    @Test
    fun stateOutlivesTheViewModel() {
        // Built directly from the Application, so no activity or compose rule is involved.
        val vm = ClockViewModel(app)
        ToggleStopwatchAction(vm)()
        AddLapAction(vm)()
        ClockViewModel(app).let {
            assertEquals(true, it._stopwatchRunning.value)
            // Instants and durations are compared in whole milliseconds, so any finer part is
            // ignored.
            assertEquals(vm._stopwatchStart.value.toEpochMilliseconds(), it._stopwatchStart.value.toEpochMilliseconds())
            assertEquals(vm._lapTimes.value.map { lap -> lap.inWholeMilliseconds }, it._lapTimes.value.map { lap -> lap.inWholeMilliseconds })
            // Cancels this extra model's coroutines so they don't run on into the rest of the
            // test.
            it.viewModelScope.cancel()
        }
        ToggleStopwatchAction(vm)()
        // The first model's scope is cancelled before the third model is built, so that model can
        // only get the paused state from what the first one left behind.
        vm.viewModelScope.cancel()
        ClockViewModel(app).let {
            assertEquals(false, it._stopwatchRunning.value)
            assertEquals(vm._stopwatchTotal.value.inWholeMilliseconds, it._stopwatchTotal.value.inWholeMilliseconds)
            // Once paused, the counting time shown equals the stored total.
            assertEquals(vm._stopwatchTotal.value.inWholeMilliseconds, it.stopwatchCountingTime.value.inWholeMilliseconds)
        }
    }

    @Test
    fun lapListShowsEachLapAndItsReadingNewestFirst() {
        val vm = openStopwatch()
        // Laps hold cumulative readings, so 1, 3 and 6 s are laps of 1, 2 and 3 s.
        vm._lapTimes.value = listOf(1.seconds, 3.seconds, 6.seconds)
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        // Slices from "#3" through the two texts after "#1", which cover the three rows.
        val rows = texts.subList(texts.indexOf("#3"), texts.indexOf("#1") + 3)
        // Each row gives the number, the lap length and the reading, newest first: #2 is 3 − 1 = 2
        // s long and reads 00:03.00.
        assertEquals(listOf("#3", "00:03.00", "00:06.00", "#2", "00:02.00", "00:03.00", "#1", "00:01.00", "00:01.00"), rows)
    }
}
