/*
 * Exposes Material 3's colour-scheme composition local as a static field, so Java code can read
 * the current theme colours.
 */
package material;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public final class PaletteLocal {
    /** The MaterialTheme's colour scheme. */
    public static final ProvidableCompositionLocal<ColorScheme> CURRENT = ColorSchemeKt.getLocalColorScheme();

    private PaletteLocal() {
    }
}
