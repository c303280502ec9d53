package ui

import androidx.compose.ui.Alignment

object Alignments {
    /** Children of a row centred on its height. */
    val ROW_ALIGNMENT: Alignment.Vertical = Alignment.CenterVertically
}
