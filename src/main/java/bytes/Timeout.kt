package bytes

/** How long an I/O operation may take. */
open class Timeout
