/*
 * Timer list page and the dialog that starts a timer. The page reads timers and the current
 * instant from ClockViewModel and shows each timer's label with the whole seconds left before its
 * end. The dialog takes a length in seconds and a label, optionally preset from its NewTimerDialog
 * route, and hands them to vm.addTimer before popping itself.
 */
package com.calrivik.clock.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calrivik.clock.Route
import com.calrivik.clock.mainPages
import com.calrivik.clock.util.ClockViewModel
import com.calrivik.library.util.BottomBar
import com.calrivik.library.util.NavBackStack
import kotlin.time.Duration.Companion.seconds

@Composable
fun TimerScreen(backStack: NavBackStack<Route>, vm: ClockViewModel) {
    val timers by vm.timers.collectAsState()
    // Each emission of now recomputes every row's remaining time.
    val now by vm.now.collectAsState()
    Scaffold(
        bottomBar = { BottomBar(backStack, mainPages()) },
        floatingActionButton = {
            FloatingActionButton(onClick = { backStack.add(Route.NewTimerDialog(null, null)) }) { Icon(Icons.Default.Add, "Add timer") }
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            // Keyed by timer id so rows keep their identity when timers are added.
            items(timers, key = { it.id }) { timer ->
                // Whole seconds left, rounded up
                val left = (((timer.end - now).inWholeMilliseconds + 999) / 1000).coerceAtLeast(0)
                // Shown as h:mm:ss without wrapping hours: 3725 s is 1:02:05 and 90000 s is
                // 25:00:00.
                ListItem(
                    headlineContent = { Text(timer.label) },
                    trailingContent = {
                        Text("%d:%02d:%02d".format(left / 3600, left / 60 % 60, left % 60), style = MaterialTheme.typography.headlineMedium)
                    },
                )
            }
        }
    }
}

/** The length in seconds and the label of a new timer, preset from the route. */
@Composable
fun NewTimerDialog(backStack: NavBackStack<Route>, vm: ClockViewModel) {
    // Read once; this dialog must be on top of the back stack when it first composes.
    val route = remember { backStack.last() as Route.NewTimerDialog }
    // Presets fill the fields only once; null ones start empty.
    var length by remember { mutableStateOf(route.lengthSeconds?.toString() ?: "") }
    var label by remember { mutableStateOf(route.message ?: "") }
    // Empty text, or digits past Int range such as 9999999999, give 0, which disables Start.
    val seconds = length.toIntOrNull() ?: 0
    Surface(shape = MaterialTheme.shapes.extraLarge, tonalElevation = 6.dp) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.End) {
            // Non-digits are dropped as typed, so pasting 1m30 leaves 130.
            OutlinedTextField(
                length,
                { length = it.filter(Char::isDigit) },
                label = { Text("Seconds") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(label, { label = it }, label = { Text("Label") })
            Row {
                TextButton(onClick = { backStack.removeLastOrNull() }) { Text("Cancel") }
                // Start adds the timer before popping, and is enabled only for a positive length.
                TextButton(onClick = {
                    vm.addTimer(seconds.seconds, label)
                    backStack.removeLastOrNull()
                }, enabled = seconds > 0) { Text("Start") }
            }
        }
    }
}
