package material

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import font.FontWeightType
import ui.lowered

object TextLabel {
    /**
     * Material 3 Text for lowered code. Bits of [defaults] mark arguments left at their default
     * (bit 1 modifier, 2 color, 5 fontWeight, 16 style); the others are never given.
     */
    @Suppress("UNUSED_PARAMETER")
    fun show(
        text: String, modifier: Modifier?, color: Long, fontSize: Long, fontWeight: FontWeightType?,
        letterSpacing: Long, lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int,
        style: TextStyle?, composer: Composer, changed: Int, changed1: Int, defaults: Int,
    ) {
        lowered(composer) {
            Text(
                text,
                modifier ?: Modifier,
                color = if (defaults and 4 != 0) Color.Unspecified else Color(color.toULong()),
                fontWeight = fontWeight?.let { FontWeight(it.weight) },
                style = style ?: LocalTextStyle.current,
            )
        }
    }
}
