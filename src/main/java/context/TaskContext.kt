/*
 * Names the coroutine context type TaskContext, as ScopeFactory takes it.
 */
package context

typealias TaskContext = kotlin.coroutines.CoroutineContext
