package app.ui

import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import overlay.ActionRunner
import app.voice2.ApiKeyRepository
import app.voice2.VoicePreferences
import w.H_2

/**
 * Lays out the home screen sections in a single column, using the padding it receives.
 */
class HomeScreenContent(
    val prefs: VoicePreferences,
    val index: Int,
    val apiKeyRepository: ApiKeyRepository,
    val expandedState: MutableState<Boolean>,
    val selectedIndex: MutableIntState,
) : (H_2, Composer, Int) -> Unit {

    override fun invoke(
        padding: H_2,
        composer: Composer,
        i: Int,
    ) {
        var dirty = i
        // If the caller gave no change state for padding (bits 1-2 are zero), it is compared here:
        // 4 means changed, 2 means the same.
        if ((i and 6) == 0) {
            dirty = dirty or if (composer.changed(padding)) 4 else 2
        }
        // Skips only when the masked flags show padding unchanged and the composer allows
        // skipping.
        if ((dirty and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -991509227,
                    dirty,
                    -1,
                    "com.belnevex.voice.ui.HomeScreen.<anonymous> (MainActivity.kt:212)",
                )
            }
            val emptyModifier = J.l_2.a
            val paddedModifier = androidx.compose.foundation.layout.b_2.e(
                androidx.compose.foundation.layout.b_2.b(androidx.compose.foundation.layout.c_2.b, padding),
                16,
                0.0f,
                2,
            )
            val scrollModifier = Z.c_2.Z(paddedModifier, Z.c_2.S(composer))
            val columnPolicy = w.s_2.a(w.h_2(12), composer, 6)
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val localMap = composer.currentCompositionLocalMap
            val columnModifier = J.a_2.c(composer, scrollModifier)
            val constructor = h0.i.b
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
            Updater.set_impl_2(constructorImpl, columnPolicy, h0.i.e)
            Updater.set_impl_2(constructorImpl, localMap, h0.i.d)
            val setCompositeKeyHash = h0.i.f
            if (constructorImpl.inserting || constructorImpl.rememberedValue() != compositeKeyHash) {
                q.a_2.f(compositeKeyHash, constructorImpl, compositeKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl_2(constructorImpl, columnModifier, h0.i.c)
            val preferences = prefs
            PreferencesHeader(preferences, composer, 0)
            val sectionIndex = index
            IndexHeader(sectionIndex, composer, 0)
            PreferencesSection(preferences, composer, 0)
            IndexedPreferencesSection(sectionIndex, preferences, composer, 0)
            // Nested replace groups keep the remembered runner's slot apart from ActionSection's
            // own slots.
            composer.startReplaceGroup(-975336728)
            composer.startReplaceGroup(-975333549)
            var rememberedValue = composer.rememberedValue()
            // Remembered with no key, so the runner is built on the first composition only. It
            // keeps the selectedIndex object passed at that time.
            if (rememberedValue == Composer.Empty) {
                rememberedValue = ActionRunner(selectedIndex, 1)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val runner = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            ActionSection(runner, composer, sectionIndex, 48)
            composer.endReplaceGroup()
            composer.startReplaceGroup(-975330089)
            val expanded = expandedState
            // Rebuilt whenever expandedState is a different object. The same state also feeds the
            // tag-3 lambda below, and each lambda has its own group and slot.
            val expandedChanged = composer.changed(expanded)
            rememberedValue = composer.rememberedValue()
            if (expandedChanged || rememberedValue == Composer.Empty) {
                rememberedValue = ProviderCycler(expanded, 2)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val cycleRunner = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            val repository = apiKeyRepository
            ApiKeySection(sectionIndex, repository, preferences, cycleRunner, composer, 0)
            IndexedSettingsSection(sectionIndex, preferences, composer, 0)
            // Reading value here subscribes this lambda to expandedState, so a toggle recomposes
            // it and passes the new value to AdvancedSection.
            val booleanValue = expanded.value
            composer.startReplaceGroup(-975324608)
            val toggleChanged = composer.changed(expanded)
            rememberedValue = composer.rememberedValue()
            if (toggleChanged || rememberedValue == Composer.Empty) {
                rememberedValue = ProviderCycler(expanded, 3)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val toggleRunner = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            AdvancedSection(booleanValue, toggleRunner, repository, preferences, composer, 0)
            w.c_2.a(androidx.compose.foundation.layout.c_2.c(emptyModifier, 24), composer, 6)
            // Closes the column started above, and must pair with the single startReusableNode.
            composer.endNode()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
