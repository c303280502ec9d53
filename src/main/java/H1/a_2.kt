package H1

/** A value made on demand. */
interface a_2 : () -> Any?
