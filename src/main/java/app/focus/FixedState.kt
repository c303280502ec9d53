package app.focus

import androidx.compose.runtime.State

/** A state that never changes. */
class FixedState<T>(override val value: T) : State<T>
