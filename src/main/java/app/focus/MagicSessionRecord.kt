package app.focus

/**
 * A session's target, optional artifact, transcript and send request, plus its current stage.
 */
data class MagicSessionRecord(
    val sessionId: String,
    val target: MagicTargetSnapshot,
    val artifact: MagicArtifact?,
    val rawTranscript: String?,
    val sendRequested: Boolean?,
    val stage: SessionState,
)
