/*
 * Room access to saved alarms: a Flow of all rows ordered by their stored time, a lookup by id,
 * and insert-or-update.
 */
package com.calrivik.clock.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface AlarmDao {
    @Query("SELECT * FROM Alarm ORDER BY time")
    fun getAlarms(): Flow<List<Alarm>>

    @Query("SELECT * FROM Alarm WHERE id = :id")
    suspend fun getAlarmSingle(id: Long): Alarm?

    @Upsert
    suspend fun upsertAlarm(alarm: Alarm): Long
}
