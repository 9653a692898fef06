/*
 * Computes the next time an alarm should ring and registers it with the platform AlarmManager as
 * an alarm clock whose PendingIntent broadcasts to AlarmReceiver with the alarm id as the extra
 * "ALARM_ID". Both schedule and cancel build that broadcast with alarm.id.hashCode() as the
 * request code, so cancel finds the same PendingIntent that schedule registered. A days value of 0
 * means a one-time alarm. Otherwise the code walks forward from the first future occurrence of the
 * alarm time until it reaches a weekday whose bit is set.
 */
package com.calrivik.clock.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.calrivik.clock.data.Alarm
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration

@OptIn(ExperimentalTime::class)
object AlarmScheduler: StopwatchActions {
    /**
     * Cancels a specific AlarmManager scheduled callback
     */
    fun cancel(context: Context, alarm: Alarm) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val intent = Intent(context, AlarmReceiver::class.java)

        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches.
        // Extras are ignored when intents are matched, so this bare intent still finds the one
        // built with ALARM_ID.
        val pending = PendingIntent.getBroadcast(
            context,
            alarm.id.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )

        if (pending != null) {
            alarmManager.cancel(pending)
        }
    }
    fun schedule(context: Context, alarm: Alarm) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)

        val intent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("ALARM_ID", alarm.id)
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // rescheduling the same alarm reuses its registration.
        val pending = PendingIntent.getBroadcast(
            context,
            alarm.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )

        val weekdayBitmap = alarm.days

        val time = alarm.time

        val now = Clock.System.now()
        val currentDate = now.toLocalDateTime(TimeZone.currentSystemDefault())

        // Start from today's date
        val scheduledDate = currentDate.date

        // Create initial LocalDateTime using today's date + alarm time
        var scheduledDateTime =
            LocalDateTime(scheduledDate, time)

        // Convert to an instant
        var scheduledInstant =
            scheduledDateTime.toInstant(TimeZone.currentSystemDefault())

        // If already passed → move to tomorrow
        if (scheduledInstant <= now) {
            // Adds 24 hours of elapsed time and converts back to local time. For example, 07:00
            // when it is now 09:30 becomes 07:00 tomorrow.
            scheduledDateTime = scheduledDateTime.toInstant(TimeZone.currentSystemDefault())
                .plus(1.toDuration(DurationUnit.DAYS))
                .toLocalDateTime(TimeZone.currentSystemDefault())
        }

        // ONE-TIME ALARM
        if (weekdayBitmap == 0) {
            scheduledInstant = scheduledDateTime
                .toInstant(TimeZone.currentSystemDefault())

            val alarmClockInfo =
                AlarmManager.AlarmClockInfo(
                    scheduledInstant.toEpochMilliseconds(),
                    pending
                )
            alarmManager.setAlarmClock(alarmClockInfo, pending)
            return
        }

        // Find next active weekday
        repeat(7) {

            val kotlinDay = scheduledDateTime.dayOfWeek

            // Bit 0 is Sunday, and Monday to Saturday map to bits 1 to 6. For example, Wednesday
            // has ordinal 2 and maps to 3, which is bit value 8.
            val sundayFirstDay = when (kotlinDay) {
                DayOfWeek.SUNDAY -> 0
                else -> kotlinDay.ordinal + 1
            }

            // For example, with days = 34 (Monday 2 plus Friday 32), Monday gives 34 and 2, which
            // is nonzero, so the alarm is active that day.
            val isActive = (weekdayBitmap and (1 shl sundayFirstDay)) != 0

            if (isActive) {

                scheduledInstant = scheduledDateTime.toInstant(TimeZone.currentSystemDefault())

                val alarmClockInfo =
                    AlarmManager.AlarmClockInfo(
                        scheduledInstant.toEpochMilliseconds(),
                        pending
                    )

                alarmManager.setAlarmClock(alarmClockInfo, pending)
                return
            }

            // Move to next day
            scheduledDateTime = scheduledDateTime.toInstant(TimeZone.currentSystemDefault())
                .plus(1.toDuration(DurationUnit.DAYS))
                .toLocalDateTime(TimeZone.currentSystemDefault())
        }

        // No active weekday matched: schedule at the day reached after the search
        scheduledInstant = scheduledDateTime.toInstant(TimeZone.currentSystemDefault())

        // This is reached only when days has no bit from 0 to 6 set. By then seven one-day steps
        // have moved the time a week past the first candidate.
        val alarmClockInfo =
            AlarmManager.AlarmClockInfo(
                scheduledInstant.toEpochMilliseconds(),
                pending
            )

        alarmManager.setAlarmClock(alarmClockInfo, pending)
    }
}
