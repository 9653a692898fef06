/*
 * Emits one dropdown menu item per pair in items, using the pair's Int as the value passed to
 * onSelect and its String as the label. Each item's click handler is cached in the composer's
 * remembered slots.
 */
package com.calrivik.clock.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TimePickerLambda29
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import com.calrivik.library.ui.DropdownMenuItem

// Dropdown content: one menu item per (value, label) pair.
class AlarmSettingsPageLambda20(
    private val items: ArrayList<Pair<Int, String>>,
    private val onSelect: (Int) -> Unit,
    private val selectedState: MutableState<Int>
) : (ColumnScope, GapComposer, Int) -> Unit {

    override fun invoke(scope: ColumnScope, composer: GapComposer, changed: Int) {
        // When the composer reports that nothing changed, the whole loop is skipped and the
        // earlier items are kept.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            for ((index, text) in items) {
                val label = rememberComposableLambda(-1325081905, TimerPageLambda1(text, 1), composer)
                // The handler is rebuilt only when onSelect or this item's value changes, or on
                // first composition; selectedState is captured but is not a key.
                val keysChanged = composer.changed(onSelect) or composer.changed(index)
                var onClick = composer.rememberedValue()
                if (keysChanged || onClick === Composer.Empty) {
                    onClick = TimePickerLambda29(onSelect, index, selectedState)
                    composer.updateRememberedValue(onClick)
                }
                @Suppress("UNCHECKED_CAST")
                DropdownMenuItem(label, onClick as () -> Unit, null, false, null, composer, 6)
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
