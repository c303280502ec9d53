package app.voice

/** A transcript split into what was said and the trailing action keyword, if any. */
data class ParsedVoiceAction(val spoken: String, val keyword: String?)

/** What may trail a spoken action keyword, and words recognizers hear for "send". */
object SayActions {
    val trailingChars = setOf('.', ',', '!', '?', ';', ':', '…', '"', '\'')
    /** Zero-width space, zero-width joiner and byte-order mark. */
    val ignoredCodePoints = setOf(0x200B, 0x200D, 0xFEFF)
    val sendSynonyms = setOf("sent", "sends", "sand", "cent")
}
