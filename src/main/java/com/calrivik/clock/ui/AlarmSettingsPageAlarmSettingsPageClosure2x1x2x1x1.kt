/*
 * Runs as a suspend lambda whose kind byte decides what the untyped ds is cast to. The Boolean
 * value is the stored flag in one branch and, in the other, the switch that collapses the
 * selection.
 */
package com.calrivik.clock.ui

import androidx.compose.foundation.internal.toClipEntry
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.ui.platform.AndroidClipboard
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.getSelectedText
import com.calrivik.library.util.DataStoreUtils
import kotlinx.coroutines.CoroutineScope

// Kind 0 stores the default vibrate flag; any other kind copies (and, if the flag is set, cuts)
// the current text field selection to the clipboard.
class AlarmSettingsPageAlarmSettingsPageClosure2x1x2x1x1(
    private val ds: Any,
    private val value: Boolean,
    private val kind: Byte
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind.toInt()) {
            0 -> {
                (ds as DataStoreUtils).setBoolean("alarm_default_vibrate", value)
            }
            else -> {
                val manager = ds as TextFieldSelectionManager
                var string: AnnotatedString? = null
                // A collapsed selection, where start equals end, leaves string null, so nothing
                // below runs and the clipboard is left untouched.
                if (!manager.value.selection.collapsed) {
                    string = manager.value.getSelectedText()
                    if (value) {
                        // max is the larger end whatever the drag direction, so a selection of
                        // 7..3 puts the cursor at 7.
                        val max = manager.value.selection.max
                        // The full annotated text is kept as it is; only the selection becomes a
                        // caret at max, and the handles are hidden afterwards.
                        val newValue = TextFieldSelectionManager.createTextFieldValue(
                            manager.value.annotatedString,
                            TextRange(max, max)
                        )
                        manager.onValueChange(newValue)
                        manager.setHandleState(HandleState.None)
                    }
                }
                // The cursor is moved before the clipboard write, so the selected text is taken
                // from the value as it was before that change.
                if (string != null) {
                    val clipboard = manager.clipboard
                    // With no clipboard attached, the selected text is read but dropped.
                    if (clipboard != null) {
                        val entry = string.toClipEntry()
                        (clipboard as AndroidClipboard).androidClipboardManager.clipboardManager
                            .setPrimaryClip(entry.clipData)
                    }
                }
            }
        }
    }
}
