package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Padding modifiers for lowered code. */
object b_2 {
    fun b(modifier: Modifier, padding: PaddingValues): Modifier = modifier.padding(padding)

    fun c(modifier: Modifier, all: Int): Modifier = modifier.padding(all.dp)

    /** Horizontal padding; bit 2 of [defaults] leaves [vertical] at 0. */
    fun e(modifier: Modifier, horizontal: Int, vertical: Float, defaults: Int): Modifier =
        modifier.padding(horizontal = horizontal.dp, vertical = if (defaults and 2 != 0) 0.dp else vertical.dp)
}
