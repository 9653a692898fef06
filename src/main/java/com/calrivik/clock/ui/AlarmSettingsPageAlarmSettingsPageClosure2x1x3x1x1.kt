package com.calrivik.clock.ui

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.lazy.layout.LazyLayoutSemanticsModifierNode
import androidx.work.CoroutineWorkerStartWorkClosure
import com.calrivik.library.util.DataStoreUtils
import kotlinx.coroutines.CoroutineScope

// Kind 0 stores the default snooze, kind 1 the default gradual volume time;
// any other kind scrolls the list behind the semantics node to the given index.
class AlarmSettingsPageAlarmSettingsPageClosure2x1x3x1x1(
    private val ds: Any,
    private val value: Int,
    private val kind: Byte
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Kinds 0 and 1 widen the Int to a Long because the defaults are stored as longs.
        when (kind.toInt()) {
            0 -> {
                (ds as DataStoreUtils).setLong("alarm_default_snooze", value.toLong())
            }
            1 -> {
                (ds as DataStoreUtils).setLong("alarm_default_gradual", value.toLong())
            }
            else -> {
                // The semantic state wraps the list state it was created for.
                val listState = (ds as LazyLayoutSemanticsModifierNode).state.state
                // Scrolls at default priority, so a higher-priority scroll such as a user drag can
                // interrupt it.
                listState.scroll(MutatePriority.Default, CoroutineWorkerStartWorkClosure(listState, value))
            }
        }
    }
}
