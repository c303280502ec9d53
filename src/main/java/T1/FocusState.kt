package T1

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A state flow whose value is set with g(). */
class H_2(private val flow: MutableStateFlow<Any?>) : StateFlow<Any?> by flow {
    fun g(value: Any?) {
        flow.value = value
    }
}

object x_2 {
    fun <T> b(initial: T): H_2 = H_2(MutableStateFlow(initial))
}
