/*
 * Runs one of three composable bodies chosen by variant, and returns UnitValue.INSTANCE from every
 * branch. Variants 0 and 1 read a provider name from a MutableState and show a label for that
 * provider's key. Any other variant treats state as a Context and builds the last-recording card.
 * The card is a padded column holding a title, a transcript field and a row of three action
 * buttons. Every branch first checks the change bits to decide whether to skip, and wraps its body
 * in trace events only while tracing is active.
 */
package app.ui

import actions.KeyedAction
import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import nodes.NodeOps.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.geometry.CommonCalls
import callbacks.KeyedCallback
import com.belnevex.voice.audio.WalkTalkState
import core.UnitValue
import font.FontWeightType
import functions.Action0
import functions.Action2
import layout.ButtonScope
import layout.ColumnPolicies
import layout.GapSpacing
import layout.RowPolicies
import material.Palette
import material.PaletteLocal
import material.PushButton
import material.TextInput
import material.TextLabel
import nodes.NodeOps
import app.voice2.TranscriptionProvider
import app.voice2.LlmProvider
import ui.Alignments
import ui.ModifierMaterializer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable bodies for the advanced settings key labels and the last recording card;
 * [variant] selects which body runs and [state] holds what that body captured.
 */
@OptIn(InternalComposeApi::class)
class ComposableContent(val state: Any?, val variant: Int) : Action2 {
    /**
     * composerArg must be a Composer and changedArg a Number carrying the change bits; other types
     * fail the casts.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val done = UnitValue.INSTANCE
        when (variant) {
            0 -> {
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                // Skips only when the low two bits equal 2 and the composer allows skipping. For
                // example, changed 6 gives 6 and 3 = 2 and may skip, while changed 1 gives 1 and
                // always runs the body.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The matching traceEventEnd below is guarded by the same check, so start and
                    // end stay paired.
                    if (isTraceInProgress()) {
                        traceEventStart(
                            362140654, changed, -1,
                            "com.belnevex.voice.ui.AdvancedContent.<anonymous>.<anonymous> (MainActivity.kt:946)",
                        )
                    }
                    // valueOf throws IllegalArgumentException if the stored string does not name a
                    // TranscriptionProvider constant, and the casts fail if state is not a
                    // MutableState holding a String.
                    TextLabel.show(
                        "${TranscriptionProvider.valueOf((state as MutableState<*>).value as String).label} transcription key",
                        null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                return done
            }
            1 -> {
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -1179766811, changed, -1,
                            "com.belnevex.voice.ui.AdvancedContent.<anonymous>.<anonymous> (MainActivity.kt:967)",
                        )
                    }
                    // Same rule as the branch above, but the stored string must name an LlmProvider
                    // constant.
                    TextLabel.show(
                        "${LlmProvider.valueOf((state as MutableState<*>).value as String).label} cleanup key (optional)",
                        null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                return done
            }
            else -> {
                // In this branch state must be a Context, because it is cast to one further down.
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -986005251, changed, -1,
                            "com.belnevex.voice.ui.LastRecordingCard.<anonymous> (MainActivity.kt:552)",
                        )
                    }
                    // fillModifier is reused for the padded column, the 160 dp text field and the
                    // button row.
                    val fillModifier = Modifier.fillMaxWidth()
                    val paddedModifier = fillModifier.padding(16.dp)
                    val columnPolicy = ColumnPolicies.create(GapSpacing(10), composer, 6)
                    // The key hash, composition locals and materialized modifier are captured
                    // before the node starts, then written into the node through the updater.
                    val currentCompositeKeyHash = composer.compoundKeyHash
                    val currentCompositionLocalMap = composer.currentCompositionLocalMap
                    val columnModifier = ModifierMaterializer.materialize(composer, paddedModifier)
                    val nodeConstructor = NodeOps.CONSTRUCTOR
                    // Without an applier the node cannot be created, so invalidApplier is called
                    // first.
                    if (composer.applier == null) {
                        invalidApplier()
                    }
                    // On first insertion a new node is made with the constructor; on recomposition
                    // the existing node is reused. The matching endNode comes near the end of the
                    // branch.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    // In Compose, Updater.set runs the setter when the node is new or the value
                    // differs from the one last set.
                    val columnUpdater = Updater<Any?>(composer)
                    val setMeasurePolicy = NodeOps.SET_MEASURE_POLICY
                    columnUpdater.set(columnPolicy, setMeasurePolicy)
                    val setLocalMap = NodeOps.SET_LOCAL_MAP
                    columnUpdater.set(currentCompositionLocalMap, setLocalMap)
                    val setKeyHash = NodeOps.SET_KEY_HASH
                    // The key hash is written only when inserting or when it differs from the
                    // remembered one.
                    if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                        CommonCalls.applyKeyHash(currentCompositeKeyHash, composer, currentCompositeKeyHash, setKeyHash)
                    }
                    val setModifier = NodeOps.SET_MODIFIER
                    columnUpdater.set(columnModifier, setModifier)
                    val headingWeight = FontWeightType.HEADING
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -561618718, 0, -1,
                            "androidx.compose.material3.MaterialTheme.<get-colorScheme> (MaterialTheme.kt:83)",
                        )
                    }
                    // Reading the palette from the composition local makes this body depend on it.
                    val palette = composer.consume(PaletteLocal.CURRENT) as Palette
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                    // The title takes its color from palette.onBackground, converted to a Long.
                    TextLabel.show(
                        "Your last recording", null, palette.onBackground.value.toLong(), 0L, headingWeight, 0L, 0L, 0, false, 0, 0,
                        null, composer, 196614, 0, 131034,
                    )
                    val lastTranscript = WalkTalkState.lastTranscript
                    // A KeyedCallback(3) is created on the first composition only, when the slot
                    // still holds Empty, and is reused afterwards.
                    composer.startReplaceGroup(-237261449)
                    var rememberedCallback = composer.rememberedValue()
                    val companion = Composer.Companion
                    if (rememberedCallback == companion.Empty) {
                        rememberedCallback = KeyedCallback(3)
                        composer.updateRememberedValue(rememberedCallback)
                    }
                    val onTranscriptChange = rememberedCallback as Function1<*, *>
                    composer.endReplaceGroup()
                    // The field shows WalkTalkState.lastTranscript and reports edits to the
                    // remembered callback.
                    TextInput.show(
                        lastTranscript, onTranscriptChange, fillModifier.height(160.dp), false, null, null, null, null,
                        null, null, null, false, 0, 0, null, ScreenParts.fieldColors(composer), composer, 432, 0, 0,
                        4194296,
                    )
                    // The row starts before the column's node ends, so it becomes a child of the
                    // column.
                    val rowPolicy = RowPolicies.create(GapSpacing(8), Alignments.ROW_ALIGNMENT, composer, 6)
                    val rowKeyHash = composer.compoundKeyHash
                    val rowLocalMap = composer.currentCompositionLocalMap
                    val rowModifier = ModifierMaterializer.materialize(composer, fillModifier)
                    if (composer.applier == null) {
                        invalidApplier()
                    }
                    // Same create-or-reuse step as for the column, this time for the row node.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    val rowUpdater = Updater<Any?>(composer)
                    rowUpdater.set(rowPolicy, setMeasurePolicy)
                    rowUpdater.set(rowLocalMap, setLocalMap)
                    if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                        CommonCalls.applyKeyHash(rowKeyHash, composer, rowKeyHash, setKeyHash)
                    }
                    rowUpdater.set(rowModifier, setModifier)
                    // Each button's action sits in its own replace group. The action is rebuilt on
                    // first composition or when the Context is a different object from last time.
                    composer.startReplaceGroup(-1079913723)
                    val context = state as Context
                    // changedInstance compares by identity, so an equal but distinct Context still
                    // counts as changed.
                    val changedInstance = composer.changedInstance(context)
                    var rememberedFirst = composer.rememberedValue()
                    if (changedInstance || rememberedFirst == companion.Empty) {
                        rememberedFirst = ContextAction(context, 2)
                        composer.updateRememberedValue(rememberedFirst)
                    }
                    val onFirstClick = rememberedFirst as Action0
                    composer.endReplaceGroup()
                    // The first button runs ContextAction(context, 2) and the second, below,
                    // ContextAction(context, 3).
                    PushButton.show(
                        onFirstClick, ButtonScope.buttonModifier(), false, null, null, null, null,
                        copyButton, composer, 805306368, 508,
                    )
                    composer.startReplaceGroup(-1079898920)
                    val changedInstanceAgain = composer.changedInstance(context)
                    var rememberedSecond = composer.rememberedValue()
                    if (changedInstanceAgain || rememberedSecond == companion.Empty) {
                        rememberedSecond = ContextAction(context, 3)
                        composer.updateRememberedValue(rememberedSecond)
                    }
                    val onSecondClick = rememberedSecond as Action0
                    composer.endReplaceGroup()
                    PushButton.show(
                        onSecondClick, ButtonScope.buttonModifier(), false, null, null, null, null,
                        shareOutlined, composer, 805306368, 508,
                    )
                    composer.startReplaceGroup(-1079881807)
                    var rememberedThird = composer.rememberedValue()
                    // Like the two buttons before it, this action captures the Context, which it
                    // needs to drop the saved transcript.
                    if (composer.changedInstance(context) || rememberedThird == companion.Empty) {
                        // KeyedAction takes the index before the Context, the reverse of
                        // ContextAction's argument order.
                        rememberedThird = KeyedAction(2, context)
                        composer.updateRememberedValue(rememberedThird)
                    }
                    val onThirdClick = rememberedThird as Action0
                    composer.endReplaceGroup()
                    // The third action goes through ScreenParts.actionButton rather than
                    // PushButton.show.
                    ScreenParts.actionButton(onThirdClick, ButtonScope.buttonModifier(), composer, 6)
                    // The first endNode closes the row and the second closes the column. Both are
                    // needed to match the two startReusableNode calls.
                    composer.endNode()
                    composer.endNode()
                    // Pairs with the traceEventStart at the start of this branch.
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
                return done
            }
        }
    }
}
