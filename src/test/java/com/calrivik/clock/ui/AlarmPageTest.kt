package com.calrivik.clock.ui

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.calrivik.clock.Launcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.clock.MainActivity
import com.calrivik.clock.util.AlarmSoundService
import com.calrivik.library.util.databases
import com.calrivik.stubs.AndroidKeyStore
import kotlin.time.Instant
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Config(qualifiers = "w411dp-h914dp")
@RunWith(AndroidJUnit4::class)
class AlarmPageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val launcher = Launcher()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)

    @Before
    fun start() {
        AndroidKeyStore.install()
        // Empties the shared databases collection, so no instance from an earlier test carries
        // over.
        databases.clear()
        // Without this permission the app's notifications would not be posted on newer Android
        // versions.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Forces the 24-hour format, which the "07:30" and "08:45" checks and the dial's hour
        // numbers rely on.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
    }

    private fun launch() = launcher.launch<MainActivity>(Intent(app, MainActivity::class.java))

    /** Picks hour and minute on the time picker's dial and confirms. */
    private fun pickTime(hour: String, minute: String) {
        // The dial's number comes after the header, which may show the same value
        rule.onAllNodesWithContentDescription("$hour hours").onLast().performClick()
        // Switches the dial from hours to minutes. The description holds more than these words, so
        // it is matched as a substring.
        rule.onNodeWithContentDescription("Select minutes", substring = true).performClick()
        rule.onAllNodesWithContentDescription("$minute minutes").onLast().performClick()
        rule.onNodeWithText("OK").performClick()
    }

    /**
     * Null when no alarm clock is set. Otherwise it is the trigger time as a local date-time in
     * the default zone.
     */
    private fun scheduled() = alarmManager.nextAlarmClock?.let {
        Instant.fromEpochMilliseconds(it.triggerTime).toLocalDateTime(TimeZone.currentSystemDefault())
    }

    /** Waits for the page's save, done off the main thread, and the scheduling that follows it. */
    private fun awaitScheduled(expected: (kotlinx.datetime.LocalDateTime?) -> Boolean) = rule.waitUntil(5000) {
        // Each poll runs the work posted to the main looper, which would otherwise wait.
        shadowOf(Looper.getMainLooper()).idle()
        expected(scheduled())
    }

    @Test
    fun addedAlarmIsListedAndItsTimeDaysAndSwitchChangeWhatIsScheduled() {
        launch()
        rule.onNodeWithContentDescription("Add alarm").performClick()
        pickTime("7", "30")
        // A one-time alarm may fall today or tomorrow, so only its time is checked.
        awaitScheduled { it?.time == LocalTime(7, 30) }
        rule.onNodeWithText("07:30").performClick()
        pickTime("8", "45")
        awaitScheduled { it?.time == LocalTime(8, 45) }
        rule.onNodeWithText("08:45").assertIsDisplayed()
        // With Monday set as a repeat day, the next trigger must fall on a Monday.
        rule.onNodeWithText("M").performClick()
        awaitScheduled { it?.dayOfWeek == DayOfWeek.MONDAY && it.time == LocalTime(8, 45) }
        // onNode demands exactly one match, so this switch must be the page's only toggleable
        // node. Turning it off leaves nothing scheduled.
        rule.onNode(isToggleable()).performClick()
        awaitScheduled { it == null }
    }

    @Test
    fun settingsStayAfterReopeningAndTheAlarmRingsWithThem() {
        val picked = Uri.parse("content://media/internal/audio/media/7")
        // onActivity runs the block on the main thread with the activity, which the ringtone
        // picker request below needs.
        launch().onActivity { activity ->
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("Defaults for new alarms").assertIsDisplayed()
            rule.onNode(isToggleable()).performClick()
            rule.onNodeWithText("Snooze").performClick()
            rule.onNodeWithText("10 min").performClick()
            rule.onNodeWithText("Gradual volume").performClick()
            rule.onNodeWithText("30 s").performClick()
            rule.onNodeWithText("Ringtone").performClick()
            // Robolectric records the picker launch instead of showing it. The test then answers
            // it as if the user had picked.
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
            shadowOf(activity).receiveResult(
                request.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked)
            )
        }
        // Leaving and reopening the settings page makes the values come back from storage instead
        // of from the page's memory.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNode(isToggleable()).assertIsOff()
        rule.onNodeWithText("10 min").assertIsDisplayed()
        rule.onNodeWithText("30 s").assertIsDisplayed()

        // The shadow player fails on a data source it has no media info for. This one is 1000 ms
        // long and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, picked), ShadowMediaPlayer.MediaInfo(1000, 0))
        // Starts the service with flags 0 and start id 1, so it plays the settings saved above.
        val service = Robolectric.buildService(AlarmSoundService::class.java).create().startCommand(0, 1).get()
        rule.waitUntil(5000) {
            shadowOf(Looper.getMainLooper()).idle()
            service.player?.isPlaying == true
        }
        assertEquals(DataSource.toDataSource(app, picked), shadowOf(service.player).dataSource)
        // With gradual volume on, playback is expected to start at zero.
        assertEquals(0f, shadowOf(service.player).leftVolume)
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }
}
