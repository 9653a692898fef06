/*
 * Settings page for the defaults of new alarms, kept in DataStore under alarm_default_* keys that
 * AlarmSoundService also reads for ringtone, vibration and gradual volume. Each value is collected
 * as nullable state and falls back to a default while unset; edits are written back in coroutines
 * from the composition's scope. The ringtone is chosen with the system picker through an
 * activity-result launcher. AlarmOptionControls draws the rows without state of its own, taking
 * values and change callbacks, while OptionMenu holds only whether its dropdown is open.
 */
package com.calrivik.clock.ui

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.calrivik.clock.R
import com.calrivik.clock.Route
import com.calrivik.library.ui.DropdownMenuItem
import com.calrivik.library.util.DataStoreUtils
import com.calrivik.library.util.NavBackStack
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlarmSettingsScreen(backStack: NavBackStack<Route>, ds: DataStoreUtils) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same key name is read by AlarmSoundService, so the picker callback and the read here
    // must keep it unchanged.
    val ringtoneKey = stringPreferencesKey("alarm_default_ringtone")
    // null means both not yet emitted and never set; the fallbacks below treat the two alike.
    val ringtone by ds.get(ringtoneKey).collectAsState(null)
    val vibrate by ds.get(booleanPreferencesKey("alarm_default_vibrate")).collectAsState(null)
    // Stored as Long but shown and chosen as Int minutes; setLong below writes the same key name.
    val snooze by ds.get(longPreferencesKey("alarm_default_snooze")).collectAsState(null)
    val gradual by ds.get(longPreferencesKey("alarm_default_gradual")).collectAsState(null)
    // A cancelled pick or a result with no URI leaves the stored ringtone unchanged.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        if (result.resultCode == Activity.RESULT_OK && uri != null) scope.launch { ds.set(ringtoneKey, uri.toString()) }
    }
    // Unset falls back to the system's default alarm sound, the same fallback AlarmSoundService
    // uses, so the page names what would ring.
    val ringtoneUri = ringtone?.toUri() ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.label_alarm)) }, navigationIcon = {
            IconButton(onClick = { backStack.removeLastOrNull() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        })
    }) { padding ->
        Column(Modifier.padding(padding).padding(24.dp, 8.dp), Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.defaults_for_new_alarms),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
            // Defaults shown while unset: vibrate on, 5 minute snooze and gradual volume off; the
            // title falls back to the URI text when no Ringtone can be loaded for it.
            AlarmOptionControls(
                RingtoneManager.getRingtone(context, ringtoneUri)?.getTitle(context) ?: ringtoneUri.toString(),
                vibrate ?: true,
                snooze?.toInt() ?: 5,
                gradual?.toInt() ?: 0,
                {
                    // The picker opens on alarm sounds with the current choice marked, and its
                    // result comes back through launcher.
                    launcher.launch(
                        Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri)
                    )
                },
                { scope.launch { ds.setBoolean("alarm_default_vibrate", it) } },
                { scope.launch { ds.setLong("alarm_default_snooze", it.toLong()) } },
                { scope.launch { ds.setLong("alarm_default_gradual", it.toLong()) } },
                null,
            )
        }
    }
}

/** The ringtone, vibrate switch, snooze minutes and gradual volume seconds of an alarm. */
@Composable
fun AlarmOptionControls(
    ringtoneName: String,
    vibrate: Boolean,
    snoozeMinutes: Int,
    gradualSeconds: Int,
    onPickRingtone: () -> Unit,
    onVibrateChange: (Boolean) -> Unit,
    onSnoozeChange: (Int) -> Unit,
    onGradualChange: (Int) -> Unit,
    modifier: Modifier?,
) {
    // A null modifier falls back to a plain Modifier.
    Column(modifier ?: Modifier) {
        ListItem(
            headlineContent = { Text("Ringtone") },
            supportingContent = { Text(ringtoneName) },
            modifier = Modifier.clickable(onClick = onPickRingtone),
        )
        ListItem(headlineContent = { Text("Vibrate") }, trailingContent = { Switch(vibrate, onVibrateChange) })
        // Snooze offers fixed minute steps; a stored value outside them still shows, as its bare
        // number, through OptionMenu.
        OptionMenu("Snooze", snoozeMinutes, listOf(1, 5, 10, 15, 20, 30).map { it to "$it min" }, onSnoozeChange)
        // Gradual volume stores 0 for Off and otherwise seconds; AlarmSoundService ramps the
        // volume over that many seconds.
        OptionMenu("Gradual volume", gradualSeconds, listOf(0 to "Off") + listOf(10, 30, 60).map { it to "$it s" }, onGradualChange)
    }
}

@Composable
private fun OptionMenu(title: String, value: Int, items: List<Pair<Int, String>>, onSelect: (Int) -> Unit) {
    // Each menu remembers its own open flag, so opening one leaves the others closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The row shows the label of the item equal to value, or the raw number when none matches:
        // value 7 among 1, 5, 10 shows 7.
        ListItem(
            headlineContent = { Text(title) },
            supportingContent = { Text(items.firstOrNull { it.first == value }?.second ?: "$value") },
            modifier = Modifier.clickable { expanded = true },
        )
        // Dismissing by tapping outside only closes the menu; nothing is selected.
        DropdownMenu(expanded, { expanded = false }) {
            for ((item, label) in items) {
                // Choosing calls onSelect first and then closes; the value passed back in on the
                // next composition, not this menu, decides what the row shows.
                DropdownMenuItem({ Text(label) }, { onSelect(item); expanded = false }, null, item == value, null)
            }
        }
    }
}
