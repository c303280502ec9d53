package colorspace

import androidx.compose.ui.graphics.colorspace.ColorSpace
import androidx.compose.ui.graphics.colorspace.ColorSpaces

object ColorSpaceSet {
    /** Colours are animated in Oklab, where steps look even. */
    val WORKING: ColorSpace = ColorSpaces.Oklab
}
