package G

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import ui.lowered

/** MaterialTheme's colours and type for lowered code, and the outlined button. */
object Z_2 {
    @Composable
    fun b(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) = OutlinedButton(onClick = onClick, content = content)

    fun c(composer: Composer): ColorScheme = lowered(composer) { MaterialTheme.colorScheme }

    fun d(composer: Composer): Typography = lowered(composer) { MaterialTheme.typography }
}
