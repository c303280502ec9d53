package app.voice2

/** Cloud speech-to-text services a recording can be transcribed with. */
enum class TranscriptionProvider(val label: String) {
    GROQ("Groq"),
    GEMINI("Gemini"),
}

/** Chat services that clean up a raw transcript. */
enum class LlmProvider(val label: String) {
    GROQ("Groq"),
    GEMINI("Gemini"),
    OPENAI("OpenAI"),
}

/** Whether dictated text is inserted as spoken or cleaned up first. */
enum class DefaultMode {
    RAW,
    CLEAN,
}
