package w

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ui.lowered

typealias H_2 = PaddingValues
typealias N_2 = RowScope

/** Spacer for lowered code. */
object c_2 {
    fun a(modifier: Modifier, composer: Composer, changed: Int) = lowered(composer) { Spacer(modifier) }
}

/** Arrangements for lowered code. */
object k_2 {
    val c: Arrangement.Vertical = Arrangement.Top
    val f: Arrangement.HorizontalOrVertical = Arrangement.SpaceBetween
}
