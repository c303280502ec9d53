/*
 * Builds a Column's measure policy for code that passes the composer and changed flags itself.
 * Horizontal alignment is fixed to start, so only the vertical arrangement varies between callers.
 */
package layout;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class ColumnPolicies {
    private ColumnPolicies() {
    }

    /** A Column's measure policy with [arrangement], children aligned to the start. */
    public static MeasurePolicy create(Arrangement.Vertical arrangement, Composer composer, int changed) {
        // The composer and changed flags are the ones a composable call would otherwise receive
        // implicitly.
        return ColumnKt.columnMeasurePolicy(arrangement, Alignment.Companion.getStart(), composer, changed);
    }
}
