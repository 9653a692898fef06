/*
 * Handles a fired alarm broadcast. It posts a high-priority alarm notification whose full-screen
 * intent opens AlarmActivity, starts AlarmSoundService in the foreground and also tries to open
 * the activity directly. At the same time, a coroutine on the IO dispatcher loads the alarm,
 * checks its wake-up condition, saves the alarm and schedules its next occurrence. goAsync holds
 * the broadcast open until that database work ends.
 */
package com.calrivik.clock.util

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.calrivik.clock.R
import com.calrivik.clock.data.ClockDatabase
import com.calrivik.clock.ui.AlarmActivity
import com.calrivik.library.util.buildDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        createNotificationChannels(context)
        // A missing extra gives -1. The same id, cut to Int, is the pending intent request code
        // and the notification id, so a repeat for one alarm replaces its earlier notification.
        val alarmId = intent.getLongExtra("ALARM_ID", -1)
        val activityIntent =
            Intent(context, AlarmActivity::class.java).apply {
                // NEW_TASK lets a receiver context start an activity; CLEAR_TOP brings an existing
                // AlarmActivity in the task to the front.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("ALARM_ID", alarmId)
            }

        val fullScreenPendingIntent =
            PendingIntent.getActivity(
                context,
                alarmId.toInt(),
                activityIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val notificationBuilder =
            NotificationCompat.Builder(context, "ALARM_CHANNEL_ID")
                .setSmallIcon(R.drawable.baseline_access_alarm_24)
                .setContentTitle(context.getString(R.string.label_alarm))
                .setContentText(context.getString(R.string.alarm_notification_wake_up))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setAutoCancel(true)

        val db = buildDatabase<ClockDatabase>(context)
        // goAsync keeps the receiver alive until pendingResult.finish() so the database work can
        // outlive onReceive.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val dao = db.alarmDao()
                // An unknown id, including the -1 default when the extra is missing, skips the
                // update and scheduling; pendingResult.finish() still runs in the finally block.
                val alarm = dao.getAlarmSingle(alarmId) ?: return@launch

                // NONE always counts as met. Any other type reads a per-alarm step goal from the
                // "StepCondition:<id>" preference, which defaults to 1. SLEEP compares measured
                // sleep with conditionValue; every other type compares totalSteps with the step
                // goal, so 500 steps against a goal of 800 fails.
                val conditionMet =
                    if (alarm.conditionType == ConditionType.NONE.value) {
                        true
                    } else {
                        val prefs = context.getSharedPreferences("ClockPrefs", Context.MODE_PRIVATE)
                        val stepCondition = prefs.getLong("StepCondition:" + alarm.id, 1)
                        if (alarm.conditionType == ConditionType.SLEEP.value) {
                            alarm.measuredSleepMillis >= alarm.conditionValue
                        } else {
                            alarm.totalSteps >= stepCondition
                        }
                    }

                // An unmet condition disables the alarm, clears both counters and marks it as
                // measuring again before it is saved.
                if (!conditionMet) {
                    alarm.isMeasuring = true
                    alarm.enabled = false
                    alarm.totalSteps = 0
                    alarm.measuredSleepMillis = 0
                }

                // schedule next alarm (occurrence-based)
                dao.upsertAlarm(alarm)
                // A daily alarm whose condition failed is not scheduled here; every other alarm
                // is.
                if (conditionMet || !alarm.isDaily)
                    scheduleNext(alarm, context)
                if (!conditionMet && alarm.conditionType == ConditionType.SLEEP_STEP_BUCKETS.value) {
                    // Only bucket-based alarms that failed their condition get a new measurement
                    // file, with an offset of -(2 shl 16) = -131072.
                    createMeasurementFile(alarm.id, -(2 shl 16).toLong(), 0, context)
                }
            } finally {
                pendingResult.finish()
            }
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs without waiting for the coroutine, so the notification can appear before the
        // alarm is updated.
        notificationManager.notify(alarmId.toInt(), notificationBuilder.build())

        val serviceIntent =
            Intent(context, AlarmSoundService::class.java).apply {
                putExtra("ALARM_ID", alarmId)
            }
        context.startForegroundService(serviceIntent)

        // Attempt to start fullscreen activity directly; failures are ignored
        try {
            context.startActivity(activityIntent)
        } catch (e: Exception) {
        }
    }
}
