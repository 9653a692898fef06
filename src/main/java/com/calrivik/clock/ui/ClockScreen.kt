/*
 * Clock page and the dialog choosing which extra time zones it lists. Both read the current
 * instant from ClockViewModel.now and the chosen zone IDs from a DataStore string set under
 * time_zones. The page shows local time and date followed by one row per chosen zone, and the
 * dialog lists every zone the system knows with a checkbox that rewrites the whole set.
 */
package com.calrivik.clock.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.calrivik.clock.Route
import com.calrivik.clock.mainPages
import com.calrivik.clock.util.ClockViewModel
import com.calrivik.library.util.BottomBar
import com.calrivik.library.util.DataStoreUtils
import com.calrivik.library.util.NavBackStack
import java.text.DateFormat
import java.util.Date
import kotlin.time.Instant
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Shared by the page and the dialog, so both read and write the same stored set.
 */
private val timeZonesKey = stringSetPreferencesKey("time_zones")

/** The time at an instant in a zone, with seconds. */
fun Instant.timeIn(zone: TimeZone) = toLocalDateTime(zone).time.let { "%s:%02d".format(it.format(), it.second) }

@Composable
fun ClockScreen(backStack: NavBackStack<Route>, ds: DataStoreUtils, vm: ClockViewModel) {
    // Recomposes whenever vm.now emits, refreshing every row's time.
    val now by vm.now.collectAsState()
    // null until DataStore emits and while never set; orEmpty below shows no zone rows in either
    // case.
    val zones by ds.get(timeZonesKey).collectAsState(null)
    Scaffold(
        bottomBar = { BottomBar(backStack, mainPages()) },
        floatingActionButton = {
            FloatingActionButton(onClick = { backStack.add(Route.SelectTimeZonesDialog) }) { Icon(Icons.Default.Public, "Time zones") }
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding), horizontalAlignment = Alignment.CenterHorizontally) {
            item {
                // timeIn adds seconds to LocalTime.format: 9:05:07 renders as 09:05:07.
                Text(now.timeIn(TimeZone.currentSystemDefault()), Modifier.padding(top = 40.dp), style = MaterialTheme.typography.displayLarge)
                // Full-style date in the default locale; java.text formats it in the JVM default
                // time zone.
                Text(DateFormat.getDateInstance(DateFormat.FULL).format(Date(now.toEpochMilliseconds())))
            }
            // Sorted by ID string, so Europe/Oslo comes before Pacific/Auckland whatever their
            // offsets.
            items(zones.orEmpty().sorted()) { zone ->
                ListItem(headlineContent = { Text(zone) }, trailingContent = { Text(now.timeIn(TimeZone.of(zone))) })
            }
        }
    }
}

/** The system's time zones, each checkable; the checked ones show on the clock page. */
@Composable
fun SelectTimeZonesDialog(backStack: NavBackStack<Route>, ds: DataStoreUtils, vm: ClockViewModel) {
    val now by vm.now.collectAsState()
    // Each tap writes a new set built from this value, adding or removing the one zone and keeping
    // the rest.
    val chosen = ds.get(timeZonesKey).collectAsState(null).value.orEmpty()
    // Zone IDs are fetched and sorted once for the dialog's lifetime.
    val zones = remember { TimeZone.availableZoneIds.sorted() }
    val scope = rememberCoroutineScope()
    Surface(shape = MaterialTheme.shapes.extraLarge, tonalElevation = 6.dp) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.End) {
            // Capped at 480 dp so the long zone list scrolls inside the dialog and the Done button
            // stays reachable below it.
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                items(zones) { zone ->
                    ListItem(
                        headlineContent = { Text(zone) },
                        supportingContent = { Text(now.timeIn(TimeZone.of(zone))) },
                        leadingContent = {
                            Checkbox(zone in chosen, { scope.launch { ds.set(timeZonesKey, if (it) chosen + zone else chosen - zone) } })
                        },
                    )
                }
            }
            // Done only pops the dialog; each checkbox has already saved its change.
            TextButton(onClick = { backStack.removeLastOrNull() }) { Text("Done") }
        }
    }
}
