package app.ui

import G.S0_2
import G.Z_2
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import app.voice2.ApiKeyRepository
import app.voice2.VoicePreferences

/**
 * Draws the Advanced section: a header row with title, subtitle and arrow, followed by the body
 * only while expanded is true.
 */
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
        // When the low two flag bits equal 2 and the composer allows skipping, the previous output
        // is reused and nothing below runs.
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Tracing is paired: traceEventEnd at the end runs under the same check.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -942365171,
                    i,
                    -1,
                    "com.belnevex.voice.ui.AdvancedSection.<anonymous> (MainActivity.kt:853)",
                )
            }
            val modifier = androidx.compose.foundation.layout.c_2.a
            val paddedModifier = androidx.compose.foundation.layout.b_2.c(modifier, 16)
            val columnPolicy = w.s_2.a(w.h_2(10), composer, 6)
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val localMap = composer.currentCompositionLocalMap
            val columnModifier = J.a_2.c(composer, paddedModifier)
            val constructor = h0.i.b
            // Each node below follows the same order: applier check, startReusableNode, then
            // create when inserting or reuse otherwise, then property updates. Changing this order
            // breaks the slot table.
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val constructorImpl = Updater.constructor_impl(composer)
            val setMeasurePolicy = h0.i.e
            Updater.set_impl_2(constructorImpl, columnPolicy, setMeasurePolicy)
            val setLocalMap = h0.i.d
            Updater.set_impl_2(constructorImpl, localMap, setLocalMap)
            val setCompositeKeyHash = h0.i.f
            // The key hash is written only on insert or when it differs, which avoids a redundant
            // update on recomposition.
            if (constructorImpl.inserting || constructorImpl.rememberedValue() != compositeKeyHash) {
                q.a_2.f(compositeKeyHash, constructorImpl, compositeKeyHash, setCompositeKeyHash)
            }
            val setModifier = h0.i.c
            Updater.set_impl_2(constructorImpl, columnModifier, setModifier)
            // The click lambda is rebuilt only when onToggle changes. Otherwise the same instance
            // is reused, so the row's modifier stays equal across recompositions.
            composer.startReplaceGroup(-85549768)
            val toggle = onToggle
            val toggleChanged = composer.changed(toggle)
            var rememberedValue = composer.rememberedValue()
            // Composer.Empty means this slot has no value yet, as on the first composition.
            if (toggleChanged || rememberedValue == Composer.Empty) {
                rememberedValue = ToggleAction(toggle, 0)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val clickAction = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            val clickableModifier = androidx.compose.foundation.a_2.c(modifier, false, null, clickAction, 7)
            val verticalAlignment = J.b_2.m
            val rowPolicy = w.L_2.a(w.k_2.f, verticalAlignment, composer, 54)
            val rowKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val rowLocalMap = composer.currentCompositionLocalMap
            val rowModifier = J.a_2.c(composer, clickableModifier)
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val rowConstructorImpl = Updater.constructor_impl(composer)
            Updater.set_impl_2(rowConstructorImpl, rowPolicy, setMeasurePolicy)
            Updater.set_impl_2(rowConstructorImpl, rowLocalMap, setLocalMap)
            if (rowConstructorImpl.inserting || rowConstructorImpl.rememberedValue() != rowKeyHash) {
                q.a_2.f(rowKeyHash, rowConstructorImpl, rowKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl_2(rowConstructorImpl, rowModifier, setModifier)
            val textColumnBaseModifier = w.N_2.a()
            val textColumnPolicy = w.s_2.a(w.k_2.c, composer, 0)
            val textColumnKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val textColumnLocalMap = composer.currentCompositionLocalMap
            val textColumnModifier = J.a_2.c(composer, textColumnBaseModifier)
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val textColumnConstructorImpl = Updater.constructor_impl(composer)
            Updater.set_impl_2(textColumnConstructorImpl, textColumnPolicy, setMeasurePolicy)
            Updater.set_impl_2(textColumnConstructorImpl, textColumnLocalMap, setLocalMap)
            if (textColumnConstructorImpl.inserting ||
                textColumnConstructorImpl.rememberedValue() != textColumnKeyHash
            ) {
                q.a_2.f(textColumnKeyHash, textColumnConstructorImpl, textColumnKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl_2(textColumnConstructorImpl, textColumnModifier, setModifier)
            val fontWeight = v0.l_2.g
            S0_2.b(
                "Advanced",
                null,
                Z_2.c(composer).o,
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
            val bodySmall = Z_2.d(composer).l
            S0_2.b(
                "Keys, pauses, voice commands, custom words",
                null,
                Z_2.c(composer).s,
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
            // Closes the text column, so the arrow that follows sits beside it in the row.
            composer.endNode()
            val isExpanded = expanded
            // The glyph flips with expanded, which is read once into isExpanded and reused for the
            // body below.
            S0_2.b(
                if (isExpanded) "\u25b2" else "\u25bc",
                null,
                Z_2.c(composer).s,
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
            // Closes the header row.
            composer.endNode()
            // The body has its own replace group, so expanding or collapsing inserts or removes
            // only its slots.
            composer.startReplaceGroup(-85523687)
            if (isExpanded) {
                AdvancedSectionBody(apiKeyRepository, prefs, composer, 0)
            }
            composer.endReplaceGroup()
            // Closes the outer column. Three nodes were started and three are ended, and they must
            // stay balanced.
            composer.endNode()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
