/*
 * Draws a collapsible settings card: a padded full-width column whose first child is a clickable
 * header row with a two-line title block and an arrow glyph, followed by AdvancedSectionBody only
 * while expanded is true. invoke builds three nested layout nodes by hand through the Composer.
 * Each is opened with startReusableNode and closed with endNode, so the three endNode calls must
 * stay paired with the three starts, innermost first. Tapping the row runs onToggle; expanded only
 * changes when the caller passes a new value into a later composition.
 */
package app.ui

import material.TextLabel
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.Updater
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.geometry.CommonCalls
import font.FontWeightType
import layout.ButtonScope
import layout.ColumnPolicies
import layout.GapSpacing
import layout.RowPolicies
import nodes.NodeOps
import ui.Alignments
import ui.ModifierMaterializer
import app.voice2.ApiKeyRepository
import app.voice2.VoicePreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ui.lowered

/**
 * Each instance is a composable lambda: the constructor captures the toggle callback, the expanded
 * flag and the two objects forwarded to the body, and invoke emits the UI.
 */
@OptIn(InternalComposeApi::class)
class AdvancedSectionContent(
    val onToggle: () -> Unit,
    val expanded: Boolean,
    val apiKeyRepository: ApiKeyRepository,
    val prefs: VoicePreferences,
) : (Composer, Int) -> Unit {

    override fun invoke(
        composer: Composer,
        i: Int,
    ) {
        // Skipping is allowed only when the low two bits of i equal 2 and the composer reports
        // that it may skip. For example, i = 2 can reuse the previous output, while i = 0 or i = 3
        // always runs the body.
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -942365171,
                    i,
                    -1,
                    "com.belnevex.voice.ui.AdvancedSection.<anonymous> (MainActivity.kt:853)",
                )
            }
            // This unpadded fillMaxWidth modifier is reused below for the clickable row, so the
            // row fills the column's inner width without adding padding of its own.
            val modifier = Modifier.fillMaxWidth()
            val paddedModifier = modifier.padding(16.dp)
            val columnPolicy = ColumnPolicies.create(GapSpacing(10), composer, 6)
            // These three values are captured before startReusableNode and then applied to the
            // node once it is created or reused.
            val compositeKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val columnModifier = ModifierMaterializer.materialize(composer, paddedModifier)
            val constructor = NodeOps.CONSTRUCTOR
            if (composer.applier == null) {
                NodeOps.invalidApplier()
            }
            composer.startReusableNode()
            // On the first pass a new node is built from NodeOps.CONSTRUCTOR. On later passes the
            // existing node in this slot is reused, and only its properties are updated.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            // Each set call passes a value and a NodeOps setter to the Updater, which applies it
            // when the node is new or the value has changed. The same four setters serve all three
            // nodes.
            val constructorImpl = Updater<Any?>(composer)
            val setMeasurePolicy = NodeOps.SET_MEASURE_POLICY
            constructorImpl.set(columnPolicy, setMeasurePolicy)
            val setLocalMap = NodeOps.SET_LOCAL_MAP
            constructorImpl.set(localMap, setLocalMap)
            val setCompositeKeyHash = NodeOps.SET_KEY_HASH
            // The key hash is pushed only when the node is new or the slot's remembered hash
            // differs from the current compoundKeyHash.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                CommonCalls.applyKeyHash(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
            }
            val setModifier = NodeOps.SET_MODIFIER
            constructorImpl.set(columnModifier, setModifier)
            // The click lambda is remembered in its own replace group. A new ToggleAction is built
            // when the slot holds Composer.Empty, as on the first pass, or when composer.changed
            // reports a different onToggle. Otherwise the stored instance is reused, so clickable
            // keeps receiving the same object.
            composer.startReplaceGroup(-85549768)
            val toggle = onToggle
            val toggleChanged = composer.changed(toggle)
            var rememberedValue = composer.rememberedValue()
            if (toggleChanged || rememberedValue == Composer.Empty) {
                rememberedValue = ToggleAction(toggle, 0)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val clickAction = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            val clickableModifier = modifier.clickable(onClick = clickAction)
            val verticalAlignment = Alignments.ROW_ALIGNMENT
            // SpaceBetween pushes the title column to the start of the row and the arrow to the
            // end, and ROW_ALIGNMENT sets their vertical alignment. The whole row is the click
            // target, not only the arrow.
            val rowPolicy = RowPolicies.create(Arrangement.SpaceBetween, verticalAlignment, composer, 54)
            val rowKeyHash = composer.compoundKeyHash
            val rowLocalMap = composer.currentCompositionLocalMap
            val rowModifier = ModifierMaterializer.materialize(composer, clickableModifier)
            if (composer.applier == null) {
                NodeOps.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val rowConstructorImpl = Updater<Any?>(composer)
            rowConstructorImpl.set(rowPolicy, setMeasurePolicy)
            rowConstructorImpl.set(rowLocalMap, setLocalMap)
            if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                CommonCalls.applyKeyHash(rowKeyHash, composer, rowKeyHash, setCompositeKeyHash)
            }
            rowConstructorImpl.set(rowModifier, setModifier)
            // The third node is a top-arranged column for the title and subtitle, whose modifier
            // comes from ButtonScope.buttonModifier.
            val textColumnBaseModifier = ButtonScope.buttonModifier()
            val textColumnPolicy = ColumnPolicies.create(Arrangement.Top, composer, 0)
            val textColumnKeyHash = composer.compoundKeyHash
            val textColumnLocalMap = composer.currentCompositionLocalMap
            val textColumnModifier = ModifierMaterializer.materialize(composer, textColumnBaseModifier)
            if (composer.applier == null) {
                NodeOps.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val textColumnConstructorImpl = Updater<Any?>(composer)
            textColumnConstructorImpl.set(textColumnPolicy, setMeasurePolicy)
            textColumnConstructorImpl.set(textColumnLocalMap, setLocalMap)
            if (composer.inserting ||
                composer.rememberedValue() != textColumnKeyHash
            ) {
                CommonCalls.applyKeyHash(textColumnKeyHash, composer, textColumnKeyHash, setCompositeKeyHash)
            }
            textColumnConstructorImpl.set(textColumnModifier, setModifier)
            val fontWeight = FontWeightType.HEADING
            // The title uses the heading weight and the theme's onBackground colour, read through
            // lowered.
            TextLabel.show(
                "Advanced",
                null,
                lowered(composer) { MaterialTheme.colorScheme }.onBackground.value.toLong(),
                0L,
                fontWeight,
                0L,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                196614,
                0,
                131034,
            )
            // bodySmall is read once and passed as the subtitle's style. The subtitle's
            // onSurfaceVariant colour sets it apart from the title.
            val bodySmall = lowered(composer) { MaterialTheme.typography }.bodySmall
            TextLabel.show(
                "Keys, pauses, voice commands, custom words",
                null,
                lowered(composer) { MaterialTheme.colorScheme }.onSurfaceVariant.value.toLong(),
                0L,
                null,
                0L,
                0L,
                0,
                false,
                0,
                0,
                bodySmall,
                composer,
                6,
                0,
                65530,
            )
            // Closing the title column here makes the arrow below the row's second child.
            composer.endNode()
            val isExpanded = expanded
            // One of two glyphs is picked from expanded, so the arrow tracks the card's state; it
            // shares the subtitle's colour.
            TextLabel.show(
                if (isExpanded) "\u25b2" else "\u25bc",
                null,
                lowered(composer) { MaterialTheme.colorScheme }.onSurfaceVariant.value.toLong(),
                0L,
                null,
                0L,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                0,
                0,
                131066,
            )
            composer.endNode()
            // The body sits in its own replace group, so adding or removing it when expanded flips
            // leaves the header's slots undisturbed.
            composer.startReplaceGroup(-85523687)
            if (isExpanded) {
                AdvancedSectionBody(apiKeyRepository, prefs, composer, 0)
            }
            composer.endReplaceGroup()
            // This closes the outer column, balancing the first startReusableNode.
            composer.endNode()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
