package com.calrivik.library.ui.dialog

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calrivik.library.util.NavBackStack
import kotlinx.datetime.LocalTime

/** A time picker preset to time: OK hands the picked time back under key and closes, Cancel only closes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerDialogContent(backStack: NavBackStack<*>, key: String, time: LocalTime) {
    val state = rememberTimePickerState(time.hour, time.minute, DateFormat.is24HourFormat(LocalContext.current))
    Surface(shape = MaterialTheme.shapes.extraLarge, tonalElevation = 6.dp) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.End) {
            TimePicker(state)
            Row {
                TextButton(onClick = { backStack.removeLastOrNull() }) { Text("Cancel") }
                TextButton(onClick = {
                    backStack.results[key] = LocalTime(state.hour, state.minute)
                    backStack.removeLastOrNull()
                }) { Text("OK") }
            }
        }
    }
}
