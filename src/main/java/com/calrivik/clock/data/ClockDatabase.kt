/*
 * Room database holding only the Alarm table at schema version 1, with a converter storing each
 * LocalTime as its second of the day, for example 07:30 as 27000, so sorting by time is
 * chronological.
 */
package com.calrivik.clock.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import kotlinx.datetime.LocalTime

@Database(entities = [Alarm::class], version = 1, exportSchema = false)
@TypeConverters(ClockDatabase.Converters::class)
abstract class ClockDatabase : RoomDatabase() {
    abstract fun alarmDao(): AlarmDao

    // Times are stored as seconds of the day
    class Converters {
        @TypeConverter
        fun fromTime(time: LocalTime): Int = time.toSecondOfDay()

        @TypeConverter
        fun toTime(seconds: Int): LocalTime = LocalTime.fromSecondOfDay(seconds)
    }

    companion object {
        val migrations: List<Migration> = emptyList()
    }
}
