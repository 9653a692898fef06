/*
 * Supplies the composable content of three navigation entries from one class, with classId
 * choosing the branch: 0 shows the time-zone selection dialog, 1 the clock page, and any other
 * value the alarm page. The ds field holds a different type per branch: a DataStoreUtils for
 * branches 0 and 1, and a pending Route for the alarm branch. Each branch either runs its page
 * inside a replace group or skips to the group end, depending on the composer's shouldExecute
 * check.
 */
package com.calrivik.clock

import androidx.compose.runtime.GapComposer

import com.calrivik.clock.ui.AlarmPage
import com.calrivik.clock.ui.ClockPage
import com.calrivik.clock.ui.dialogs.SelectTimeZonesDialog
import com.calrivik.clock.util.ClockViewModel
import com.calrivik.library.util.DataStoreUtils
import com.calrivik.library.util.EntryProviderScope
import com.calrivik.library.util.NavBackStack

class MainActivityNavigationEntry1 private constructor(
    private val classId: Byte,
    private val scope: EntryProviderScope,
    private val backStack: NavBackStack,
    private val clockViewModel: ClockViewModel,
    // DataStoreUtils for the time zone and clock entries, the pending Route for the alarm entry
    private val ds: Any
) :
    Function3<Route, GapComposer, Int, Unit> {

    /**
     * Alarm-entry constructor: classId is fixed at 2, so invoke always takes the else branch and
     * ds is the route handed on to AlarmPage.
     */
    constructor(
        scope: EntryProviderScope,
        backStack: NavBackStack,
        clockViewModel: ClockViewModel,
        route: Route
    ) : this(2, scope, backStack, clockViewModel, route)

    /**
     * Time-zone and clock constructor; the caller picks branch 0 or 1 through classId.
     */
    constructor(
        scope: EntryProviderScope,
        backStack: NavBackStack,
        ds: DataStoreUtils,
        clockViewModel: ClockViewModel,
        classId: Byte
    ) : this(classId, scope, backStack, clockViewModel, ds)

    override fun invoke(
        key: Route,
        composer: GapComposer,
        i: Int
    ) {
        when (classId.toInt()) {
            0 -> {
                // (i and 0x11) != 0x10 is false only when bit 0x10 is set and bit 0x1 is clear, so
                // i = 0x10 gives false while 0x11 or 0 give true. Together with i and 1, it
                // decides whether the content runs or the group is skipped.
                if (composer.shouldExecute(i and 1, (i and 0x11) != 0x10)) {
                    // The cast result is unused; it only throws ClassCastException if the scope's
                    // object is not a SelectTimeZonesDialog route.
                    scope.obj as Route.SelectTimeZonesDialog
                    composer.startReplaceGroup(-1145992855)
                    SelectTimeZonesDialog(
                        backStack,
                        ds as DataStoreUtils,
                        clockViewModel,
                        composer,
                        0x200
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                if (composer.shouldExecute(i and 1, (i and 0x11) != 0x10)) {
                    scope.obj as Route.Clock
                    composer.startReplaceGroup(-2121649871)
                    ClockPage(
                        backStack,
                        ds as DataStoreUtils,
                        clockViewModel,
                        composer,
                        0x200
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(i and 1, (i and 0x11) != 0x10)) {
                    scope.obj as Route.Alarm
                    composer.startReplaceGroup(1383562978)
                    val route = ds as Route
                    AlarmPage(
                        backStack,
                        clockViewModel,
                        route as? Route.NewAlarmDialog,
                        composer,
                        0x40
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
