package com.calrivik.clock.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.calrivik.clock.Launcher
import com.calrivik.clock.advance
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.clock.MainActivity
import com.calrivik.stubs.AndroidKeyStore
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf


@RunWith(AndroidJUnit4::class)
class ClockTimerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val launcher = Launcher()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun start() {
        AndroidKeyStore.install()
        // Needed for the timer's notification checked at the end.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Returns the scenario, so a caller can close it and launch afresh.
     */
    private fun open(page: String) = launcher.launch<MainActivity>(Intent(app, MainActivity::class.java)).also {
        rule.onNodeWithText(page).performClick()
    }

    @Test
    fun chosenZonesShowTheirTimeAlsoAfterRestart() {
        val zones = listOf("Asia/Tokyo", "America/New_York")
        // Closing the scenario makes the second open a new launch, which must read the chosen
        // zones back.
        open("Clock").use {
            rule.onNodeWithContentDescription("Time zones").performClick()
            for (zone in zones) {
                // The last scrollable is the zone list on top. Scrolling brings a zone's row into
                // the lazy list before it is clicked.
                rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(zone))
                // The switch sits beside the zone's name, and that sibling is found only in the
                // unmerged tree.
                rule.onNode(isToggleable() and hasAnySibling(hasText(zone)), useUnmergedTree = true).performClick()
            }
            rule.onNodeWithText("Done").performClick()
        }
        open("Clock")
        for (zone in zones) {
            rule.onNodeWithText(zone).assertIsDisplayed()
            // Only the first five characters of the zone's time are matched, for example the
            // "14:05" of a reading that starts that way.
            rule.onNodeWithText(Clock.System.now().timeIn(TimeZone.of(zone)).substring(0, 5), substring = true).assertIsDisplayed()
        }
    }

    private fun startTimer(seconds: String, label: String) {
        rule.onNodeWithContentDescription("Add timer").performClick()
        // Start stays disabled until a duration is entered.
        rule.onNodeWithText("Start").assertIsNotEnabled()
        rule.onNodeWithText("Seconds").performTextInput(seconds)
        rule.onNodeWithText("Label").performTextInput(label)
        rule.onNodeWithText("Start").performClick()
    }

    @Test
    fun timersCountDownSideBySideAndNotifyAtZero() {
        open("Timer")
        startTimer("3", "Tea")
        startTimer("5", "Eggs")
        // The page ticks on: from here its clock is driven by hand
        rule.mainClock.autoAdvance = false
        // 3 s − 1.1 s leaves 1.9 s, which shows as 0:00:02, so the display rounds up.
        rule.advance(1100)
        rule.onNode(hasText("0:00:02") and hasAnySibling(hasText("Tea")), useUnmergedTree = true).assertIsDisplayed()
        // After 3.1 s in all, the 3 s timer is done and gone, while the 5 s one still runs.
        rule.advance(2000)
        rule.onNodeWithText("Tea").assertDoesNotExist()
        rule.onNodeWithText("Eggs").assertIsDisplayed()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Only the finished timer has posted a notification, and its label is the text.
        assertEquals(listOf("Tea"), notifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }
}
