package com.calrivik.clock.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.calrivik.clock.data.Alarm
import com.calrivik.clock.data.ClockDatabase
import com.calrivik.library.util.buildDatabase
import java.io.DataOutputStream
import java.io.File

/** What must be met for an alarm to stay on, as stored in Alarm.conditionType. */
enum class ConditionType(val value: Int) {
    NONE(0),
    SLEEP(1),
    SLEEP_STEP_BUCKETS(2),
}

/** The channels that the app posts on: alarms, timers and the stopwatch. */
fun createNotificationChannels(context: Context) {
    context.getSystemService(NotificationManager::class.java).createNotificationChannels(
        listOf(
            NotificationChannel("ALARM_CHANNEL_ID", "Alarms", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("TIMER_CHANNEL_ID", "Timers", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("STOPWATCH_CHANNEL_ID", "Stopwatch", NotificationManager.IMPORTANCE_LOW),
        )
    )
}

/**
 * After an alarm rang: a repeating alarm is set for its next active day, a one-time alarm is
 * switched off and saved.
 */
suspend fun scheduleNext(alarm: Alarm, context: Context) {
    if (alarm.days != 0) {
        AlarmScheduler.schedule(context, alarm)
    } else {
        buildDatabase<ClockDatabase>(context).alarmDao().upsertAlarm(alarm.copy(enabled = false))
    }
}

/** Starts the alarm's measurement file in the app's storage with a reading and its count. */
fun createMeasurementFile(alarmId: Long, value: Long, count: Int, context: Context) {
    DataOutputStream(File(context.filesDir, "measurement_$alarmId").outputStream()).use {
        it.writeLong(value)
        it.writeInt(count)
    }
}
