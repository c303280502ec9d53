/*
 * Adapts Material 3's Button to a call that carries an explicit composer and flag arguments. The
 * Button is composed through lowered with the caller's composer, so it joins the caller's
 * composition. Its enabled state, shape, colours, elevation and border come from Material's
 * defaults.
 */
package material

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import functions.Action0
import ui.lowered

object PushButton {
    /** Material 3 Button for lowered code; only onClick, modifier and content are ever given. */
    @Suppress("UNUSED_PARAMETER")
    fun show(
        onClick: Action0, modifier: Modifier, enabled: Boolean, shape: Any?, colors: Any?, elevation: Any?, border: Any?,
        content: @Composable RowScope.() -> Unit, composer: Composer, changed: Int, defaults: Int,
    ) = lowered(composer) { Button(onClick = onClick, modifier = modifier, content = content) }
}
