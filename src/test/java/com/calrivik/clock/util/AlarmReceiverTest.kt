/*
 * Tests the alarm path from broadcast to sound, screen and database under Robolectric. Before each
 * test a fresh keystore is installed and databases is cleared. ring stores an alarm, broadcasts
 * its id to AlarmReceiver and idles the main looper. The receiver keeps working in the background
 * after that, so the row is polled with awaitAlarm. ringingScreen locks the keyguard and opens
 * AlarmActivity through the launcher, and its buttons are pressed through the compose rule. The
 * last test reopens the database and checks that the stored passphrase and the rows are the same.
 */
package com.calrivik.clock.util

import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.calrivik.clock.Launcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.clock.data.Alarm
import com.calrivik.clock.data.ClockDatabase
import com.calrivik.clock.ui.AlarmActivity
import com.calrivik.library.util.DatabaseHelper
import com.calrivik.library.util.buildDatabase
import com.calrivik.library.util.databases
import com.calrivik.stubs.AndroidKeyStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class AlarmReceiverTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val launcher = Launcher()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Before
    fun freshDevice() {
        AndroidKeyStore.install()
        databases.clear()
    }

    /**
     * Calls buildDatabase again on every use, so each DAO call goes through it.
     */
    private fun dao() = buildDatabase<ClockDatabase>(app).alarmDao()

    private fun ring(alarm: Alarm) {
        runBlocking { dao().upsertAlarm(alarm) }
        // The receiver reads the alarm's id from the "ALARM_ID" extra, and idling the looper runs
        // onReceive and any main-thread work it queues.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).putExtra("ALARM_ID", alarm.id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the receiver's background work to leave the row as expected. */
    private fun awaitAlarm(id: Long, expected: (Alarm) -> Boolean): Alarm {
        // Tries up to 100 times with 50 ms between tries, about 5 s in all, and then fails. The !!
        // also fails if the row has been deleted.
        repeat(100) {
            val alarm = runBlocking { dao().getAlarmSingle(id) }!!
            if (expected(alarm)) return alarm
            Thread.sleep(50)
        }
        throw AssertionError("alarm $id not updated")
    }

    @Test
    fun ringingAlarmNotifiesPlaysOpensItsScreenAndSchedulesNext() {
        // Registers the default alarm ringtone with ShadowMediaPlayer as 1000 ms long with no
        // preparation delay, so the shadow player accepts that source.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(1000, 0),
        )
        ring(Alarm(id = 1, time = LocalTime(7, 0)))
        // The notification's id is the alarm's id.
        assertNotNull(shadowOf(notifications).getNotification(1))
        assertEquals(AlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(AlarmSoundService::class.java.name, serviceIntent.component!!.className)
        // A one-time alarm (no days set) ends up disabled after it rings.
        awaitAlarm(1) { !it.enabled }

        // Robolectric doesn't run a started service by itself, so the test builds one from the
        // captured intent and starts it.
        val service = Robolectric.buildService(AlarmSoundService::class.java, serviceIntent).create().startCommand(0, 1).get()
        repeat(100) {
            if (service.player?.isPlaying == true) return@repeat
            Thread.sleep(20)
            // Idling the looper lets the player's prepared callback run so that playback can
            // start.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(service.player!!.isPlaying)
        assertTrue(service.player!!.isLooping)

        // days = 0b10 is the Monday bit (see AlarmSchedulerTest). A repeating alarm stays enabled
        // and has a next alarm clock set.
        ring(Alarm(id = 2, time = LocalTime(7, 0), days = 0b10))
        awaitAlarm(2) { alarmManager.nextAlarmClock != null && it.enabled }
    }

    @Test
    fun unmetSleepConditionSwitchesAlarmOffAndResetsCounters() {
        // The condition asks for 8 h of sleep (28,800,000 ms) but only 1 h was measured, so it is
        // not met.
        ring(
            Alarm(
                id = 3, time = LocalTime(7, 0), conditionType = ConditionType.SLEEP.value,
                conditionValue = 8 * 3600_000L, measuredSleepMillis = 3600_000L, totalSteps = 40,
            )
        )
        val alarm = awaitAlarm(3) { !it.enabled }
        assertEquals(0L, alarm.measuredSleepMillis)
        assertEquals(0L, alarm.totalSteps)
        // The counters go back to zero with measuring left on.
        assertTrue(alarm.isMeasuring)
    }

    @Test
    fun broadcastForAMissingAlarmIsStillFinished() {
        // No alarm with id 99 is ever stored.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).putExtra("ALARM_ID", 99L))
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.first { it.broadcastReceiver is AlarmReceiver }
        // The pending result's future completes only when the receiver calls finish. The 5 s
        // timeout makes the test fail if it never does.
        shadowOf(shadowOf(receiver.broadcastReceiver).originalPendingResult).future.get(5, TimeUnit.SECONDS)
    }

    /** The ringing screen over the lock screen, as an alarm opens it. */
    private fun ringingScreen(id: Long): ActivityScenario<AlarmActivity> {
        // A locked keyguard makes the screen open over the lock screen, as it does when an alarm
        // rings.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        return launcher.launch(Intent(app, AlarmActivity::class.java).putExtra("ALARM_ID", id))
    }

    @Test
    fun dismissStopsSoundRemovesNotificationAndFinishes() {
        ring(Alarm(id = 5, time = LocalTime(7, 0)))
        val screen = ringingScreen(5)
        rule.onNodeWithText("Dismiss").performClick()
        assertEquals(AlarmSoundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(shadowOf(notifications).getNotification(5))
        screen.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun snoozeSetsTheAlarmClockFiveMinutesLater() {
        // Id 6 is never stored, yet Snooze still sets the alarm clock and stops the sound.
        val screen = ringingScreen(6)
        rule.onNodeWithText("Snooze").performClick()
        val alarmClock = alarmManager.nextAlarmClock!!
        // The trigger must be within 10 s of now plus 5 minutes, which allows for the time the
        // test takes to run.
        assertTrue(Math.abs(alarmClock.triggerTime - System.currentTimeMillis() - 5 * 60_000) < 10_000)
        // The alarm clock's show intent carries the alarm's id and the snooze flag.
        val intent = shadowOf(alarmClock.showIntent).savedIntent
        assertEquals(6L, intent.getLongExtra("ALARM_ID", -1))
        assertTrue(intent.getBooleanExtra("IS_SNOOZE", false))
        assertEquals(AlarmSoundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        screen.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun databaseOpensAgainWithTheSamePassphraseAndRows() {
        runBlocking { dao().upsertAlarm(Alarm(id = 7, time = LocalTime(6, 15))) }
        // The passphrase lives in device-protected storage, read through DatabaseHelper with a
        // keystore cipher.
        val storage = app.createDeviceProtectedStorageContext()
        val helper = DatabaseHelper(storage)
        val passphrase = helper.decryptPassphrase(helper.getCipherForDecryption())
        // Closing the database and clearing databases means the next dao() has to open it again,
        // with the passphrase it stores.
        buildDatabase<ClockDatabase>(app).close()
        databases.clear()
        assertEquals(LocalTime(6, 15), runBlocking { dao().getAlarmSingle(7) }!!.time)
        // In these tests the SQLCipher stub doesn't encrypt, so this checks that the passphrase
        // and the rows survive, not that encryption works.
        assertEquals(passphrase, helper.decryptPassphrase(helper.getCipherForDecryption()))
        assertTrue(storage.getDatabasePath("passwords-db").exists())
    }
}
