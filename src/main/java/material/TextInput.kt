/*
 * Adapts Material 3's OutlinedTextField to a call that carries an explicit composer and many
 * positional arguments. The field is composed through lowered with the caller's composer. Options
 * beyond value, handler, modifier and colours, such as single-line and line limits, take
 * Material's defaults.
 */
package material

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ui.lowered

object TextInput {
    /** Material 3 OutlinedTextField for lowered code; value, onValueChange, modifier and colors are given. */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    fun show(
        value: String, onValueChange: Function1<*, *>, modifier: Modifier, enabled: Boolean,
        a4: Any?, a5: Any?, a6: Any?, a7: Any?, a8: Any?, a9: Any?, a10: Any?, singleLine: Boolean, maxLines: Int, minLines: Int,
        a14: Any?, colors: TextFieldColors, composer: Composer, changed: Int, changed1: Int, changed2: Int, defaults: Int,
    ) {
        // The untyped handler is cast to take the edited text as a String.
        val onChange = onValueChange as (String) -> Any?
        lowered(composer) {
            // Wrapping the handler drops its return value, because OutlinedTextField expects a
            // callback returning Unit.
            OutlinedTextField(value = value, onValueChange = { onChange(it) }, modifier = modifier, colors = colors)
        }
    }
}
