package y0

import androidx.compose.runtime.State

/** A state that never changes. */
class j_2<T>(override val value: T) : State<T>
