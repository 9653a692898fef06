/*
 * Starts the clock app: the activity turns an incoming set-alarm or set-timer intent into an
 * optional start route, then composes either a permission request screen or the navigation host. A
 * single granted flag, held in Compose state, picks between the two, and the permission screen
 * flips it through its callback once the system answers. Navigation builds a back stack with the
 * alarm page at the bottom and the start route above it. It maps each route type to its screen or
 * dialog, sharing one DataStoreUtils and one ClockViewModel among them, while mainPages supplies
 * four bottom-bar items.
 */
package com.calrivik.clock

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calrivik.library.ui.DynamicTheme
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.calrivik.clock.ui.*
import com.calrivik.clock.util.ClockViewModel
import com.calrivik.library.util.BottomBarItem
import com.calrivik.library.util.DataStoreUtils
import com.calrivik.library.util.MainNavigation
import com.calrivik.library.util.NavBackStack

/**
 * The launcher: asks for the runtime permissions until they are granted, then shows the pages, with
 * the alarm or timer dialog on top when the launching intent sets one.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Notification permission needs a runtime grant only from Android 13 on; below that the
        // array is empty, all() over an empty array is true, so granted starts true and the
        // permission screen is never shown.
        val permissions =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else arrayOf()
        // The route is read from the launching intent inside onCreate; any action other than the
        // two AlarmClock ones gives no extra route.
        val route = when (intent.action) {
            // Absent extras come back as the -1 default and turn into null, so an intent with hour
            // 7 and no minutes yields NewAlarmDialog(7, null).
            AlarmClock.ACTION_SET_ALARM -> Route.NewAlarmDialog(
                intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1).takeIf { it >= 0 },
                intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1).takeIf { it >= 0 },
            )
            // AlarmClock defines EXTRA_LENGTH in seconds; a missing length becomes null, and the
            // message is passed as is, null when absent.
            AlarmClock.ACTION_SET_TIMER -> Route.NewTimerDialog(
                intent.getIntExtra(AlarmClock.EXTRA_LENGTH, -1).takeIf { it >= 0 },
                intent.getStringExtra(AlarmClock.EXTRA_MESSAGE),
            )
            else -> null
        }
        setContent {
            DynamicTheme {
                var granted by remember {
                    // Computed once on first composition; after that only the permission callback
                    // changes it, and flipping it to true recomposes into Navigation.
                    mutableStateOf(permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
                }
                if (granted) {
                    // remember keeps one DataStoreUtils across recompositions, and viewModel()
                    // returns the activity-scoped ClockViewModel, so every screen below gets the
                    // same instances.
                    Navigation(remember { DataStoreUtils(this) }, viewModel(), route)
                } else {
                    InitialPermissionsScreen(permissions) { granted = it }
                }
            }
        }
    }
}

@Composable
fun InitialPermissionsScreen(permissions: Array<String>, callback: (Boolean) -> Unit) {
    // Reports whether every requested permission was granted
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        callback(results.values.all { it })
    }
    // Keyed on Unit so the system prompt opens once when the screen first appears rather than on
    // every recomposition; the button below lets the user ask again after a denial.
    LaunchedEffect(Unit) {
        launcher.launch(permissions)
    }
    Scaffold { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Text("App requires permisssions:")
            Column {
                // list permissions
                permissions.forEach { permission ->
                    Text("- $permission")
                }
            }
            Button(onClick={
                launcher.launch(permissions)
            }) {
                Text("Grant permissions")
            }
        }
    }
}

@Composable
fun Navigation(ds: DataStoreUtils, vm: ClockViewModel, route: Route?) {
    // Alarm is always the root; the requested route is pushed on top unless it is the same
    val initialBackStack: List<Route> = listOfNotNull(Route.Alarm, route).toMutableSet().toList()
    // Remembered so the stack is built from the launch route only once, and later changes to it
    // survive recomposition.
    val backStack = remember<NavBackStack<Route>> { NavBackStack(*initialBackStack.toTypedArray()) }
    MainNavigation(backStack, null) {
        entry<Route.Alarm> {
            // The alarm screen also receives the launch route.
            AlarmScreen(backStack, vm, route)
        }
        entry<Route.Clock> {
            ClockScreen(backStack, ds, vm)
        }
        entry<Route.Timer> {
            TimerScreen(backStack, vm)
        }
        entry<Route.Stopwatch> {
            StopwatchScreen(backStack, vm)
        }
        entry<Route.AlarmSettings> {
            AlarmSettingsScreen(backStack, ds)
        }
        dialog<Route.SelectTimeZonesDialog> {
            SelectTimeZonesDialog(backStack, ds, vm)
        }
        dialog<Route.NewTimerDialog> {
            NewTimerDialog(backStack, vm)
        }
        dialog<Route.NewAlarmDialog> {
            NewAlarmDialog(backStack)
        }
        dialog<Route.AlarmSetTimeDialog> {
            AlarmSetTimeDialog(backStack)
        }
    }
}

@Composable
fun mainPages(): List<BottomBarItem<Route>> {
    // stringResource needs a composition, which is why this builder is itself composable; every
    // icon has a null contentDescription, and each item carries its own text label.
    return listOf(
        BottomBarItem(
            label = stringResource(com.calrivik.clock.R.string.label_alarm),
            route = Route.Alarm,
            icon = @Composable {
                Icon(
                    painterResource(com.calrivik.clock.R.drawable.baseline_alarm_24),
                    contentDescription = null
                )
            }),
        BottomBarItem(
            label = stringResource(com.calrivik.clock.R.string.label_clock),
            route = Route.Clock,
            icon = @Composable {
                Icon(
                    painterResource(com.calrivik.clock.R.drawable.clock),
                    contentDescription = null
                )
            }),
        BottomBarItem(
            label = stringResource(com.calrivik.clock.R.string.label_timer),
            route = Route.Timer,
            icon = @Composable {
                Icon(
                    painterResource(com.calrivik.clock.R.drawable.baseline_timer_24),
                    contentDescription = null
                )
            }),
        BottomBarItem(
            label = stringResource(com.calrivik.clock.R.string.label_stopwatch),
            route = Route.Stopwatch,
            icon = @Composable {
                Icon(
                    painterResource(com.calrivik.clock.R.drawable.baseline_access_time_24),
                    contentDescription = null
                )
            })
    )
}
