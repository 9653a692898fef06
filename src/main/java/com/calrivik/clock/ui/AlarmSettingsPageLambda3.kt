/*
 * Emits page content for a slot that supplies PaddingValues: a column node padded by those values
 * plus 24 by 8 dp, holding a title text and then AlarmOptionControls. The four MutableState values
 * are read during composition, and the callbacks passed down are remembered so that unchanged keys
 * reuse the same instances. The launcher, scope and utils are not used directly here; they are
 * only captured into those callbacks.
 */
package com.calrivik.clock.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ArrangementLambda0
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3._localMaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposerLambda6
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrivik.clock.R
import com.calrivik.library.ui.Text
import com.calrivik.library.util.DataStoreUtils
import kotlinx.coroutines.CoroutineScope

// Page body: a padded column with the title and the default alarm option controls.
class AlarmSettingsPageLambda3(
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val scope: CoroutineScope,
    private val utils: DataStoreUtils,
    private val ringtoneState: MutableState<String>,
    private val vibrateState: MutableState<Boolean>,
    private val snoozeState: MutableState<Int>,
    private val gradualState: MutableState<Int>
) : (PaddingValues, GapComposer, Int) -> Unit {

    override fun invoke(values: PaddingValues, composer: GapComposer, changed: Int) {
        var dirty = changed
        // If the caller gave no change info for values (bits 2 and 4 clear), it is checked here: 4
        // marks changed and 2 marks unchanged.
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(values)) 4 else 2)
        }
        // Skipping needs the 0x13 bits to equal 18. For example, changed=16 with unchanged values
        // gives dirty 18 and the body is skipped, while changed values give 20 and it runs.
        if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
            // The scaffold padding is applied first and the fixed padding second, so the 24 dp
            // sides sit inside the insets.
            val modifier = Modifier.padding(values).padding(24.dp, 8.dp)
            val policy = columnMeasurePolicy(
                Arrangement.SpacedAligned(8.dp, ArrangementLambda0(0)),
                Alignment.Start,
                composer,
                6
            )
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val materialized = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            // A node is created only on first insertion; on recomposition the existing node is
            // reused, and the setters below update it.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(policy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(map, ComposeUiNode.SetResolvedCompositionLocals)
            Updater<ComposeUiNode>(composer).set(hashCode, ComposeUiNode.SetCompositeKeyHash)
            Updater<ComposeUiNode>(composer).reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
            // Text composed between startReusableNode and end(true) becomes a child of this
            // column, as do the controls below.
            val title = stringResource(R.string.defaults_for_new_alarms, composer)
            val local = _localMaterialTheme
            val titleMedium = (composer.consume(local) as MaterialTheme.Values).typography.titleMedium
            Text(
                title, null, (composer.consume(local) as MaterialTheme.Values).colorScheme.primary, 0L,
                null, 0L, null, 0L, 0, false, 0, 0, titleMedium, composer, 0, 65530
            )
            // Reading the states here subscribes this scope, so a change to any of the four
            // defaults recomposes the body.
            val ringtoneName = ringtoneState.value
            val vibrateDefault = vibrateState.value
            val snoozeDefault = snoozeState.value
            val gradualDefault = gradualState.value
            val launcherChanged = composer.changedInstance(launcher)
            // Remembered slots are positional: the four rememberedValue reads must keep this order
            // on every composition, or a callback would get another one's cached value.
            var onPickRingtone = composer.rememberedValue()
            // The ringtone handler is keyed only on the launcher instance; ringtoneState is
            // captured but is not a key.
            if (launcherChanged || onPickRingtone === Composer.Empty) {
                onPickRingtone = RecomposerLambda6(launcher, ringtoneState, 26)
                composer.updateRememberedValue(onPickRingtone)
            }
            // The three AlarmSettingsPageLambda1 handlers share the scope and utils keys and
            // differ only in their state and the kind code 1, 2 or 3.
            val vibrateKeysChanged = composer.changedInstance(scope) or composer.changedInstance(utils)
            var onVibrateChange = composer.rememberedValue()
            if (vibrateKeysChanged || onVibrateChange === Composer.Empty) {
                onVibrateChange = AlarmSettingsPageLambda1(scope, vibrateState, utils, 1)
                composer.updateRememberedValue(onVibrateChange)
            }
            val snoozeKeysChanged = composer.changedInstance(scope) or composer.changedInstance(utils)
            var onSnoozeChange = composer.rememberedValue()
            if (snoozeKeysChanged || onSnoozeChange === Composer.Empty) {
                onSnoozeChange = AlarmSettingsPageLambda1(scope, snoozeState, utils, 2)
                composer.updateRememberedValue(onSnoozeChange)
            }
            val gradualKeysChanged = composer.changedInstance(scope) or composer.changedInstance(utils)
            var onGradualChange = composer.rememberedValue()
            if (gradualKeysChanged || onGradualChange === Composer.Empty) {
                onGradualChange = AlarmSettingsPageLambda1(scope, gradualState, utils, 3)
                composer.updateRememberedValue(onGradualChange)
            }
            @Suppress("UNCHECKED_CAST")
            AlarmOptionControls(
                ringtoneName,
                vibrateDefault,
                snoozeDefault,
                gradualDefault,
                onPickRingtone as () -> Unit,
                onVibrateChange as (Boolean) -> Unit,
                onSnoozeChange as (Int) -> Unit,
                onGradualChange as (Int) -> Unit,
                null,
                composer,
                0
            )
            // Closes the node opened by startReusableNode; without it the composer's group
            // structure would be left unbalanced.
            composer.end(true)
        } else {
            // A skipped composition keeps the column and its children as they were.
            composer.skipToGroupEnd()
        }
    }
}
