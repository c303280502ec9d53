package G

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** MaterialTheme's colours and type for lowered code, and the outlined button. */
object Z_2 {
    @Composable
    fun b(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) = OutlinedButton(onClick = onClick, content = content)

    @Suppress("UNCHECKED_CAST")
    fun c(composer: Composer): ColorScheme {
        val read: @Composable () -> ColorScheme = { MaterialTheme.colorScheme }
        return (read as (Composer, Int) -> ColorScheme)(composer, 0)
    }

    @Suppress("UNCHECKED_CAST")
    fun d(composer: Composer): Typography {
        val read: @Composable () -> Typography = { MaterialTheme.typography }
        return (read as (Composer, Int) -> Typography)(composer, 0)
    }
}
