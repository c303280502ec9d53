/*
 * Builds the scrollable body of the home screen: one column that fills the area inside the
 * caller's padding and stacks a fixed sequence of sections, ending with a spacer. The column node
 * is emitted by hand through the Composer, while each section is a plain call that receives prefs,
 * index or the repository. Two pieces of outside state are wrapped in remembered callbacks:
 * selectedIndex in an ActionRunner, and expandedState in two ProviderCycler instances. The value
 * of expandedState also decides whether the advanced section is open.
 */
package app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.geometry.CommonCalls
import layout.ColumnPolicies
import layout.GapSpacing
import nodes.NodeOps
import ui.ModifierMaterializer
import overlay.ActionRunner
import app.voice2.ApiKeyRepository
import app.voice2.VoicePreferences
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ui.lowered

/**
 * The padding arrives with each invoke; all other inputs are fixed per instance.
 */
@OptIn(InternalComposeApi::class)
class HomeScreenContent(
    val prefs: VoicePreferences,
    val index: Int,
    val apiKeyRepository: ApiKeyRepository,
    val expandedState: MutableState<Boolean>,
    val selectedIndex: MutableIntState,
) : (PaddingValues, Composer, Int) -> Unit {

    override fun invoke(
        padding: PaddingValues,
        composer: Composer,
        i: Int,
    ) {
        // dirty starts as the caller's change bits. If the 2 and 4 bits of i are both clear, the
        // composer compares padding itself and sets 4 when it changed or 2 when it did not.
        var dirty = i
        if ((i and 6) == 0) {
            dirty = dirty or if (composer.changed(padding)) 4 else 2
        }
        // Skipping needs dirty and 19 to equal 18. With i = 16 and unchanged padding, dirty = 18,
        // so the body may skip; with i = 0, dirty = 2 and the body always runs.
        if ((dirty and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -991509227,
                    dirty,
                    -1,
                    "com.belnevex.voice.ui.HomeScreen.<anonymous> (MainActivity.kt:212)",
                )
            }
            val emptyModifier = Modifier
            // The caller's padding is applied first, then 16 dp more on each side, so the content
            // clears the outer insets before getting its own margin.
            val paddedModifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)
            // The scroll state is remembered, so the scroll position survives recomposition.
            // verticalScroll comes after the padding, so the padding stays fixed while the content
            // scrolls.
            val scrollModifier = paddedModifier.verticalScroll(lowered(composer) { rememberScrollState() })
            val columnPolicy = ColumnPolicies.create(GapSpacing(12), composer, 6)
            val compositeKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val columnModifier = ModifierMaterializer.materialize(composer, scrollModifier)
            val constructor = NodeOps.CONSTRUCTOR
            if (composer.applier == null) {
                NodeOps.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val constructorImpl = Updater<Any?>(composer)
            constructorImpl.set(columnPolicy, NodeOps.SET_MEASURE_POLICY)
            constructorImpl.set(localMap, NodeOps.SET_LOCAL_MAP)
            val setCompositeKeyHash = NodeOps.SET_KEY_HASH
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                CommonCalls.applyKeyHash(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
            }
            constructorImpl.set(columnModifier, NodeOps.SET_MODIFIER)
            val preferences = prefs
            PreferencesHeader(preferences, composer, 0)
            val sectionIndex = index
            IndexHeader(sectionIndex, composer, 0)
            PreferencesSection(preferences, composer, 0)
            IndexedPreferencesSection(sectionIndex, preferences, composer, 0)
            // ActionRunner is stored without a change check. It is created once, on the first
            // pass, and the same instance wrapping selectedIndex is reused afterwards.
            composer.startReplaceGroup(-975336728)
            composer.startReplaceGroup(-975333549)
            var rememberedValue = composer.rememberedValue()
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
            // Unlike the runner above, this callback is rebuilt whenever composer.changed reports
            // a different expandedState object.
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
            // Reading expanded.value here ties this scope to the state. Writing it through either
            // callback makes this content run again with the new value.
            val booleanValue = expanded.value
            composer.startReplaceGroup(-975324608)
            val toggleChanged = composer.changed(expanded)
            rememberedValue = composer.rememberedValue()
            if (toggleChanged || rememberedValue == Composer.Empty) {
                // A second ProviderCycler over the same state, built with 3 instead of 2 and kept
                // in its own group, becomes the advanced section's toggle.
                rememberedValue = ProviderCycler(expanded, 3)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val toggleRunner = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            AdvancedSection(booleanValue, toggleRunner, repository, preferences, composer, 0)
            // A trailing 24 dp spacer leaves room below the last section at the end of the scroll.
            lowered(composer) { Spacer(emptyModifier.height(24.dp)) }
            composer.endNode()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
