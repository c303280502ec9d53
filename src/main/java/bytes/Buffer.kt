package bytes

/** The byte queue that sources read into and sinks write from. */
class Buffer
