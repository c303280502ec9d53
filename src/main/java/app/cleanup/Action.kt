package app.cleanup

/** A stored action with no arguments. */
interface Action : () -> Any?
