/*
 * Supplies composable content for the timer-dialog, timer and stopwatch navigation entries, with
 * classId 0, 1 and any other value choosing among them. Every branch first runs the composer's
 * shouldExecute check. If the check passes, the branch calls its page within a replace group;
 * otherwise it skips to the group end.
 */
package com.calrivik.clock

import androidx.compose.runtime.GapComposer

import com.calrivik.clock.ui.StopwatchPage
import com.calrivik.clock.ui.TimerPage
import com.calrivik.clock.ui.dialogs.NewTimerDialog
import com.calrivik.clock.util.ClockViewModel
import com.calrivik.library.util.EntryProviderScope
import com.calrivik.library.util.NavBackStack

class MainActivityNavigationEntry2(
    private val scope: EntryProviderScope,
    private val backStack: NavBackStack,
    private val clockViewModel: ClockViewModel,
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
                    // Unlike the other branches, this cast's result is read: the route's
                    // lengthSeconds and message are passed on to NewTimerDialog.
                    val obj = scope.obj as Route.NewTimerDialog
                    composer.startReplaceGroup(1793215766)
                    val lengthSeconds = obj.lengthSeconds
                    val message = obj.message
                    NewTimerDialog(backStack, clockViewModel, lengthSeconds, message, composer, 0x40)
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                if (composer.shouldExecute(i and 1, (i and 0x11) != 0x10)) {
                    // Only a type check: throws ClassCastException if the scope's object is not a
                    // Timer route.
                    scope.obj as Route.Timer
                    composer.startReplaceGroup(1345238397)
                    TimerPage(backStack, clockViewModel, composer, 0x40)
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(i and 1, (i and 0x11) != 0x10)) {
                    // Same check for the stopwatch branch, which is reached by any classId other
                    // than 0 or 1.
                    scope.obj as Route.Stopwatch
                    composer.startReplaceGroup(489665616)
                    StopwatchPage(backStack, clockViewModel, composer, 0x40)
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
