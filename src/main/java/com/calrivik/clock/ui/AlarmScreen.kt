/*
 * Alarm list page and its time dialogs. The page collects alarms from ClockViewModel and shows
 * each with its time, an on switch and weekday chips, and every edit saves a changed copy through
 * vm.saveAlarm. Picking a time goes through the back stack: the page pushes a dialog route, the
 * dialog hands TimePickerDialogContent a result key, and a LaunchedEffect on the page later
 * removes that key's LocalTime from backStack.results and saves it, so the key strings on both
 * sides must match.
 */
package com.calrivik.clock.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrivik.clock.R
import com.calrivik.clock.Route
import com.calrivik.clock.mainPages
import com.calrivik.clock.util.ClockViewModel
import com.calrivik.clock.data.Alarm
import com.calrivik.library.ui.dialog.TimePickerDialogContent
import com.calrivik.library.util.BottomBar
import com.calrivik.library.util.DateNameStyle
import com.calrivik.library.util.LocalizedDateNamesKt.localizedDayOfWeekNames
import com.calrivik.library.util.NavBackStack
import java.util.Locale
import kotlin.time.Clock
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Hours and minutes, two digits each. */
fun LocalTime.format() = "%02d:%02d".format(hour, minute)

/** The Sunday-first bit of the weekday at the given Monday-first position. */
fun dayBit(mondayFirstIndex: Int) = 1 shl ((mondayFirstIndex + 1) % 7)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlarmScreen(backStack: NavBackStack<Route>, vm: ClockViewModel, route: Route?) {
    // Empty until the alarm Flow first emits, so the first frame shows no cards.
    val alarms by vm.alarms.collectAsState(emptyList())
    // Computed once and kept across recompositions rather than rebuilt on every alarm update.
    val dayNames = remember { localizedDayOfWeekNames(DateNameStyle.NARROW, Locale.getDefault()) }
    // Times picked in the dialogs come back under their keys: a new alarm, or a new time for one
    LaunchedEffect(backStack.results.toMap(), alarms) {
        (backStack.results.remove("alarm_time") as LocalTime?)?.let { vm.saveAlarm(Alarm(time = it)) }
        // remove both reads and consumes a result, so the rerun that follows when a save changes
        // alarms finds nothing to save again. Only ids in the current list are checked; a result
        // for any other id stays in results until the list holds that alarm.
        for (alarm in alarms) {
            (backStack.results.remove("alarm_set_time_${alarm.id}") as LocalTime?)?.let { vm.saveAlarm(alarm.copy(time = it)) }
        }
    }
    // The settings action and the add button push routes; the add button reuses the current route
    // when it is already a NewAlarmDialog, keeping its preset hour and minutes, and otherwise
    // pushes one with no preset.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.label_alarm)) }, actions = {
                IconButton(onClick = { backStack.add(Route.AlarmSettings) }) { Icon(Icons.Default.Settings, "Settings") }
            })
        },
        bottomBar = { BottomBar(backStack, mainPages()) },
        floatingActionButton = {
            FloatingActionButton(onClick = { backStack.add(route as? Route.NewAlarmDialog ?: Route.NewAlarmDialog(null, null)) }) {
                Icon(Icons.Default.Add, "Add alarm")
            }
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by alarm id so each card keeps its identity when the time-ordered list
            // reorders after an edit.
            items(alarms, key = { it.id }) { alarm ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Tapping the time opens AlarmSetTimeDialog for this alarm, whose result
                        // key carries the id, e.g. alarm_set_time_3 for id 3.
                        Text(
                            alarm.time.format(),
                            Modifier.weight(1f).clickable { backStack.add(Route.AlarmSetTimeDialog(alarm.id, alarm.time)) },
                            style = MaterialTheme.typography.displayMedium,
                        )
                        // The switch shows alarm.enabled as collected, and toggling saves a copy
                        // with only that field changed.
                        Switch(alarm.enabled, { vm.saveAlarm(alarm.copy(enabled = it)) })
                    }
                    Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each name's list index goes to dayBit as a Monday-first position: index
                        // 0 gives 1 shl 1 = 2, the Monday bit, and index 6 gives 1 shl 0 = 1, the
                        // Sunday bit, matching the Sunday-first layout of Alarm.days.
                        dayNames.forEachIndexed { index, name ->
                            val bit = dayBit(index)
                            // xor flips only this day's bit: days 0b0000110 with Tuesday's bit 4
                            // becomes 0b0000010; clearing the last bit leaves 0, which Alarm
                            // treats as one-time.
                            FilterChip(
                                selected = alarm.days and bit != 0,
                                onClick = { vm.saveAlarm(alarm.copy(days = alarm.days xor bit)) },
                                label = { Text(name) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The time for a new alarm: the route's hour and minutes when it has both, else now. */
@Composable
fun NewAlarmDialog(backStack: NavBackStack<Route>) {
    // Read once; the dialog must be on top of the back stack when it first composes, or the cast
    // throws.
    val route = remember { backStack.last() as Route.NewAlarmDialog }
    val time = remember {
        // A preset needs both fields: NewAlarmDialog(7, 30) opens at 07:30, while
        // NewAlarmDialog(7, null) falls back to the current local time.
        if (route.hour != null && route.minutes != null) LocalTime(route.hour, route.minutes)
        else Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).time
    }
    // The key alarm_time is the one AlarmScreen's effect reads back and turns into a new Alarm
    // with default fields.
    TimePickerDialogContent(backStack, "alarm_time", time)
}

@Composable
fun AlarmSetTimeDialog(backStack: NavBackStack<Route>) {
    val route = remember { backStack.last() as Route.AlarmSetTimeDialog }
    // The key includes the alarm id so the page's effect can tell which alarm the picked time
    // belongs to.
    TimePickerDialogContent(backStack, "alarm_set_time_${route.id}", route.time)
}

@Composable
fun AlarmRingingScreen(onDismiss: () -> Unit, onSnooze: () -> Unit) {
    // Taken once when the screen first composes, so the shown time stays fixed while it rings.
    val now = remember { Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).time }
    Column(Modifier.fillMaxSize(), Arrangement.spacedBy(24.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text(now.format(), style = MaterialTheme.typography.displayLarge)
        Button(onClick = onDismiss) { Text("Dismiss") }
        OutlinedButton(onClick = onSnooze) { Text("Snooze") }
    }
}
