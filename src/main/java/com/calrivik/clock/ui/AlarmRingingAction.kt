/*
 * Carries out the two buttons of the ringing screen for an AlarmActivity. It reads the activity's
 * alarmId and snoozeMinutes when invoked rather than when constructed, so later changes to those
 * fields take effect. The steps match the dismiss and snooze callbacks built inline in
 * AlarmActivity.onCreate.
 */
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
 * action 0 dismisses the ringing alarm; any other value snoozes it. Both stop AlarmSoundService
 * first and finish the activity last.
 */
class AlarmRingingAction(private val activity: AlarmActivity, private val action: Byte) : () -> Unit {
    override fun invoke() {
        when (action.toInt()) {
            // Dismiss
            0 -> {
                activity.stopService(Intent(activity, AlarmSoundService::class.java))
                activity.getSystemService(NotificationManager::class.java).cancel(activity.alarmId.toInt())
                activity.finish()
            }
            // Snooze
            else -> {
                activity.stopService(Intent(activity, AlarmSoundService::class.java))
                val nextTrigger = (Clock.System.now() + activity.snoozeMinutes.minutes).toEpochMilliseconds()
                val intent = Intent(activity, AlarmReceiver::class.java).apply {
                    putExtra("ALARM_ID", activity.alarmId)
                    putExtra("IS_SNOOZE", true)
                }
                // The request code is the alarm id as Int and FLAG_UPDATE_CURRENT is set. A
                // pending broadcast with an equal intent and code therefore gets its extras
                // replaced, IS_SNOOZE included, rather than a second one being created.
                val pi = PendingIntent.getBroadcast(
                    activity,
                    activity.alarmId.toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // The same PendingIntent serves as both the alarm clock's show intent and the
                // operation fired at nextTrigger.
                activity.getSystemService(AlarmManager::class.java).setAlarmClock(
                    AlarmManager.AlarmClockInfo(nextTrigger, pi),
                    pi
                )
                activity.finish()
            }
        }
    }
}
