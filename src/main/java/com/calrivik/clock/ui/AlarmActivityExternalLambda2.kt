package com.calrivik.clock.ui

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import com.calrivik.clock.util.AlarmReceiver
import com.calrivik.clock.util.AlarmSoundService

import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes

/**
 * classId 0 dismisses the ringing alarm; any other value snoozes it. Both stop AlarmSoundService
 * first and finish the activity last.
 */
class AlarmActivityExternalLambda2(private val activity: AlarmActivity, private val classId: Byte) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            // Dismiss
            0 -> {
                activity.stopService(Intent(this.activity, AlarmSoundService::class.java))
                // Uses alarmId truncated to Int, the same value the snooze uses as its request
                // code.
                activity.getSystemService(NotificationManager::class.java).cancel(this.activity.alarmId.toInt())
                this.activity.finish()
            }
            // Snooze
            else -> {
                activity.stopService(Intent(this.activity, AlarmSoundService::class.java))
                val snoozeMinutes = activity.snoozeMinutes
                // With snoozeMinutes 5, this is now plus 300,000 ms.
                val nextTrigger = (Clock.System.now() + snoozeMinutes.minutes).toEpochMilliseconds()
                val intent = Intent(this.activity, AlarmReceiver::class.java).apply {
                    putExtra("ALARM_ID", this@AlarmActivityExternalLambda2.activity.alarmId)
                    putExtra("IS_SNOOZE", true)
                }
                // The same request code and Intent with FLAG_UPDATE_CURRENT give the same
                // PendingIntent each time, so a repeated snooze replaces the earlier one.
                val pi = PendingIntent.getBroadcast(
                    this.activity,
                    this.activity.alarmId.toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // pi serves as both the trigger and the intent shown for the alarm clock.
                activity.getSystemService(AlarmManager::class.java).setAlarmClock(
                    AlarmManager.AlarmClockInfo(nextTrigger, pi),
                    pi
                )
                this.activity.finish()
            }
        }
    }
}
