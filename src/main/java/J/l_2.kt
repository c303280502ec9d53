package J

import androidx.compose.ui.Modifier

object l_2 {
    /** The empty Modifier. */
    val a: Modifier = Modifier
}
