/*
 * Checks the date and time at which AlarmScheduler sets its alarm clock, in the system time zone.
 * scheduledAt schedules an alarm and reads the alarm manager's next alarm clock back as a local
 * date-time. nextDay finds the first date strictly after today that falls on the given weekday, so
 * it never returns today.
 */
package com.calrivik.clock.util

import android.app.AlarmManager
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.clock.data.Alarm
import com.calrivik.clock.ui.dayBit
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlarmSchedulerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val zone = TimeZone.currentSystemDefault()
    private val today = Clock.System.now().toLocalDateTime(zone).date

    private fun scheduledAt(alarm: Alarm): LocalDateTime {
        AlarmScheduler.schedule(app, alarm)
        return kotlin.time.Instant.fromEpochMilliseconds(alarmManager.nextAlarmClock!!.triggerTime).toLocalDateTime(zone)
    }

    private fun nextDay(day: DayOfWeek): LocalDate =
        generateSequence(today.plus(1, DateTimeUnit.DAY)) { it.plus(1, DateTimeUnit.DAY) }.first { it.dayOfWeek == day }

    @Test
    fun oneTimeAlarmIsSetForTodayOrTomorrow() {
        // 00:00 has passed by the time the test runs, so the alarm is set for tomorrow. 23:59:59
        // is still ahead, so that one is set for today.
        val passed = LocalTime(0, 0)
        assertEquals(LocalDateTime(today.plus(1, DateTimeUnit.DAY), passed), scheduledAt(Alarm(id = 1, time = passed)))
        val ahead = LocalTime(23, 59, 59)
        assertEquals(LocalDateTime(today, ahead), scheduledAt(Alarm(id = 2, time = ahead)))
    }

    @Test
    fun repeatingAlarmIsSetForItsNextActiveDay() {
        val time = LocalTime(0, 0)
        // 0b10 is Monday. Since 00:00 has passed, even a Monday run gets next week's Monday.
        assertEquals(LocalDateTime(nextDay(DayOfWeek.MONDAY), time), scheduledAt(Alarm(id = 1, time = time, days = 0b10)))
        // The page's Monday-first toggles give the bits that the scheduler reads
        DayOfWeek.entries.forEachIndexed { index, day ->
            assertEquals(LocalDateTime(nextDay(day), time), scheduledAt(Alarm(id = 1, time = time, days = dayBit(index))))
        }
    }

    @Test
    fun cancelRemovesTheScheduledAlarm() {
        val alarm = Alarm(id = 3, time = LocalTime(12, 0))
        AlarmScheduler.schedule(app, alarm)
        AlarmScheduler.cancel(app, alarm)
        assertNull(alarmManager.nextAlarmClock)
        // After cancel, no alarm clock and no scheduled alarm are left.
        assertEquals(0, shadowOf(alarmManager).scheduledAlarms.size)
    }
}
