package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Size modifiers for lowered code. */
object c_2 {
    val a: Modifier = Modifier.fillMaxWidth()
    val b: Modifier = Modifier.fillMaxSize()

    fun c(modifier: Modifier, height: Int): Modifier = modifier.height(height.dp)
}
