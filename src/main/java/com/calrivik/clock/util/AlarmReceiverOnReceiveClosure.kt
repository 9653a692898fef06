package com.calrivik.clock.util

import android.content.BroadcastReceiver
import android.content.Context
import com.calrivik.clock.data.ClockDatabase
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda holding what the alarm follow-up needs. The broadcast stays alive through result
 * until invoke finishes.
 */
class AlarmReceiverOnReceiveClosure(
    private val database: ClockDatabase,
    private val alarmId: Long,
    private val context: Context,
    private val result: BroadcastReceiver.PendingResult
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val alarm = database.alarmDao().getAlarmSingle(alarmId)!!
            val days = alarm.days
            // Nonzero days means a repeating alarm, which is rescheduled for its next active day.
            // Zero means one-time, so it is disabled after firing.
            if (days != 0) {
                AlarmScheduler.schedule(context, alarm)
            } else {
                database.alarmDao().upsertAlarm(alarm.copy(enabled = false))
            }
        } catch (e: Exception) {
            // Failures are ignored; the broadcast is still finished below
        } finally {
            // Finish the result once the database and scheduling are done
            result.finish()
        }
    }
}
