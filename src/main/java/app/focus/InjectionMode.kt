package app.focus

/** Apps whose text fields need their own handling. */
enum class InjectionMode {
    GMAIL,
}
