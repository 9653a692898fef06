/*
 * Destinations held on the navigation back stack: pages and the time-zone dialog are singleton
 * objects, while the other dialogs are data classes carrying the values they open with.
 */
package com.calrivik.clock

import kotlinx.datetime.LocalTime

/** The app's pages and dialogs. */
sealed interface Route {
    data object Alarm : Route
    data object Clock : Route
    data object Timer : Route
    data object Stopwatch : Route
    data object AlarmSettings : Route
    data object SelectTimeZonesDialog : Route
    data class NewTimerDialog(val lengthSeconds: Int?, val message: String?) : Route
    data class NewAlarmDialog(val hour: Int?, val minutes: Int?) : Route
    data class AlarmSetTimeDialog(val id: Long, val time: LocalTime) : Route
}
