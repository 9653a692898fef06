package com.calrivik.clock.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.datetime.LocalTime

/**
 * A saved alarm. days holds the active weekdays as Sunday-first bits (bit 0 Sunday), 0 for a
 * one-time alarm; the condition fields hold what must be met for the alarm to stay on.
 */
@Entity
data class Alarm(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val time: LocalTime,
    val days: Int = 0,
    var enabled: Boolean = true,
    val isDaily: Boolean = false,
    val conditionType: Int = 0,
    val conditionValue: Long = 0,
    var isMeasuring: Boolean = false,
    var measuredSleepMillis: Long = 0,
    var totalSteps: Long = 0,
)
