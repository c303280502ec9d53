package layout;

import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.ui.Modifier;

public final class ButtonScope {
    private ButtonScope() {
    }

    /** Modifier.weight(1f) of a row child, so the children share the row's width. */
    public static Modifier buttonModifier() {
        return RowScopeInstance.INSTANCE.weight(Modifier.Companion, 1f, true);
    }
}
