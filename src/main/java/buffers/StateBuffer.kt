package buffers

/** The vector cache's entries, by key. */
class StateBuffer : HashMap<Any, Any>()
