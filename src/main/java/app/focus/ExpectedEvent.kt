/*
 * An event kind awaited for a session's target, valid until expiresAtMs.
 */
package app.focus

data class ExpectedEvent(
    val sessionId: String,
    val target: MagicTargetSnapshot,
    val kind: EventKind,
    val expiresAtMs: Long,
)
