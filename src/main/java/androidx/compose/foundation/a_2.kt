package androidx.compose.foundation

import androidx.compose.ui.Modifier

object a_2 {
    /** Modifier.clickable; bit 1 of [defaults] leaves it enabled. */
    fun c(modifier: Modifier, enabled: Boolean, onClickLabel: String?, onClick: () -> Unit, defaults: Int): Modifier =
        modifier.clickable(enabled = defaults and 1 != 0 || enabled, onClickLabel = onClickLabel, onClick = onClick)
}
