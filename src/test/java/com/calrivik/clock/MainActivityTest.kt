package com.calrivik.clock

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.AlarmClock
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.stubs.AndroidKeyStore
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val launcher = Launcher()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun keystore() = AndroidKeyStore.install()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = launcher.launch<MainActivity>(intent)

    @Test
    fun startAsksForPermissionsThenShowsAlarmPage() {
        launch().onActivity { activity ->
            rule.onNodeWithText("- " + Manifest.permission.POST_NOTIFICATIONS).assertIsDisplayed()
            rule.onNodeWithText("Grant permissions").assertIsDisplayed()
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.onNodeWithContentDescription("Add alarm").assertIsDisplayed()
        for (label in listOf("Clock", "Timer", "Stopwatch")) rule.onNodeWithText(label).assertIsDisplayed()
    }

    @Test
    fun bottomBarAndLaunchIntentsOpenTheirPages() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = launch()
        rule.onNodeWithText("Clock").performClick()
        rule.onNodeWithContentDescription("Time zones").assertIsDisplayed()
        rule.onNodeWithText("Timer").performClick()
        rule.onNodeWithContentDescription("Add timer").assertIsDisplayed()
        rule.onNodeWithText("Stopwatch").performClick()
        rule.onNodeWithText("00:00").assertIsDisplayed()
        rule.onNodeWithText("Alarm").performClick()
        rule.onNodeWithContentDescription("Add alarm").assertIsDisplayed()
        main.close()

        val alarmDialog = launch(Intent(AlarmClock.ACTION_SET_ALARM).setClass(app, MainActivity::class.java)
            .putExtra(AlarmClock.EXTRA_HOUR, 7).putExtra(AlarmClock.EXTRA_MINUTES, 30))
        rule.onNodeWithText("07").assertIsDisplayed()
        rule.onNodeWithText("30").assertIsDisplayed()
        Espresso.pressBack()
        rule.onNodeWithText("OK").assertDoesNotExist()
        rule.onNodeWithContentDescription("Add alarm").assertIsDisplayed()
        alarmDialog.close()

        launch(Intent(AlarmClock.ACTION_SET_TIMER).setClass(app, MainActivity::class.java)
            .putExtra(AlarmClock.EXTRA_LENGTH, 90).putExtra(AlarmClock.EXTRA_MESSAGE, "Tea"))
        rule.onNodeWithText("90").assertIsDisplayed()
        rule.onNodeWithText("Tea").assertIsDisplayed()
    }
}
