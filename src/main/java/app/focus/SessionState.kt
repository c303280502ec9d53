package app.focus

/** Stages of one Magic Mode session, from the press to the inserted text. */
enum class SessionState {
    RECORDING,
    TRANSCRIBING,
    INSERTING,
    COMPLETE,
    FAILED,
}
