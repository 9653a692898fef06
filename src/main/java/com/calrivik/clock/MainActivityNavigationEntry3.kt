/*
 * Supplies time-picker dialog content for two alarm routes: classId 0 picks a time for a new
 * alarm, and any other value edits the time of an existing alarm. Both branches hand the back
 * stack, a string key and a starting LocalTime to TimePickerDialogContent inside a replace group.
 * When the composer's shouldExecute check fails, they skip the group instead.
 */
package com.calrivik.clock

import androidx.compose.runtime.GapComposer

import com.calrivik.library.ui.dialog.TimePickerDialogContent
import com.calrivik.library.util.EntryProviderScope
import com.calrivik.library.util.NavBackStack

import kotlin.time.Clock

import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class MainActivityNavigationEntry3(
    private val scope: EntryProviderScope,
    private val backStack: NavBackStack,
    private val classId: Byte
) : Function3<Route, GapComposer, Int, Unit> {
    override fun invoke(
        key: Route,
        composer: GapComposer,
        i: Int
    ) {
        when (classId.toInt()) {
            0 -> {
                if (composer.shouldExecute(i and 1, (i and 0x11) != 0x10)) {
                    val obj = scope.obj as Route.NewAlarmDialog
                    val hour = obj.hour
                    composer.startReplaceGroup(2067305723)
                    val minutes = obj.minutes
                    // Preset time if given, otherwise the current local time
                    val time = if (hour != null && minutes != null) {
                        // Seconds and nanoseconds are zeroed, so hour 7 and minutes 30 give
                        // 07:30:00. If either value is null, the current time in the system
                        // default time zone is used instead, seconds included.
                        LocalTime(hour, minutes, 0, 0)
                    } else {
                        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).time
                    }
                    TimePickerDialogContent(
                        backStack,
                        "alarm_time",
                        time,
                        composer,
                        48
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(i and 1, (i and 0x11) != 0x10)) {
                    val r = scope.obj as Route.AlarmSetTimeDialog
                    val time = r.time
                    composer.startReplaceGroup(177281918)
                    // The key embeds the alarm's id, so id 4 gives "alarm_set_time_4". This keeps
                    // the key distinct per alarm and separate from the "alarm_time" key of the
                    // new-alarm branch.
                    TimePickerDialogContent(
                        backStack,
                        "alarm_set_time_${r.id}",
                        time,
                        composer,
                        0
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
