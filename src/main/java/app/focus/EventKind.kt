package app.focus

/** Accessibility events that tell which field the user is in. */
enum class EventKind {
    CLICK,
    FOCUS,
}
