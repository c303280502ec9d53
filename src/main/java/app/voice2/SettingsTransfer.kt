package app.voice2

/** Provider choices and keys exported by the other app, in its bundle's order. */
data class ProviderKeys(
    val transcriptionProvider: TranscriptionProvider,
    val llmProvider: LlmProvider,
    val transcriptionGroq: String?,
    val transcriptionGemini: String?,
    val cleanupGroq: String?,
    val cleanupGemini: String?,
    val cleanupOpenai: String?,
)

/** The other settings exported by the other app. */
data class SettingsSnapshot(
    val autoCleanup: Boolean,
    val hideKeyboard: Boolean,
    val magicMode: Boolean,
    val micOffset: Int,
    val customPrompt: String?,
    val defaultMode: DefaultMode,
    val perAppModes: String?,
    val selfClean: Boolean,
    val sayAction: Boolean,
    val sayKeywords: String?,
    val undoAction: Boolean,
    val silenceEnabled: Boolean,
    val silenceWarn: Int,
    val silenceStop: Int,
    val silenceThreshold: Int,
    val customVocab: String?,
    val lastSavedTranscript: String?,
    val pendingInsertTranscript: String?,
)

/** Outcomes of the one-time settings import. */
sealed interface SettingsTransferResult
data object TransferAlreadyCopied : SettingsTransferResult
data object TransferDone : SettingsTransferResult
data object TransferFormatInvalid : SettingsTransferResult
data object TransferRefused : SettingsTransferResult
data object TransferUnavailable : SettingsTransferResult
