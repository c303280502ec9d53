package d2

/** Work to undo when a task fails; e() runs it. */
fun interface i {
    fun e()
}
