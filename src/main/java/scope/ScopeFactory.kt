/*
 * Makes a CoroutineScope from a context. A Job is added when the context has none.
 */
package scope

import context.TaskContext
import kotlinx.coroutines.CoroutineScope

object ScopeFactory {
    fun toScope(context: TaskContext): CoroutineScope = CoroutineScope(context)
}
