package com.belnevex.voice.pipeline

/** The prompt sent with audio so the recognizer prefers the user's spellings and command words. */
internal object TranscriptionVocabularyPrompt {
    fun build(preferredSpellings: List<String>, sayActionEnabled: Boolean, sayActionKeywords: List<String>): String {
        val parts = mutableListOf<String>()
        if (preferredSpellings.isNotEmpty()) parts += "Vocabulary: ${preferredSpellings.joinToString(", ")}."
        if (sayActionEnabled && sayActionKeywords.isNotEmpty()) {
            parts += "The speaker may end with a command word: ${sayActionKeywords.joinToString(", ")}."
        }
        return parts.joinToString(" ")
    }
}
