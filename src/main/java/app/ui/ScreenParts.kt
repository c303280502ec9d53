package app.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import functions.Action0
import ui.lowered

val AllGoodColor = Color(0xFF2E7D32)
val CopyButtonContainerColor = Color(0xFFE8EAF6)
val CopyButtonContentColor = Color(0xFF1A237E)

/** Parts of the lowered cards. */
object ScreenParts {
    fun fieldColors(composer: Composer): TextFieldColors = lowered(composer) { OutlinedTextFieldDefaults.colors() }

    /** The last recording card's third button: forget the transcript. */
    @Suppress("UNUSED_PARAMETER")
    fun actionButton(onClick: Action0, modifier: Modifier, composer: Composer, changed: Int) =
        lowered(composer) { OutlinedButton(onClick = onClick, modifier = modifier, content = forgetOutlined) }
}
