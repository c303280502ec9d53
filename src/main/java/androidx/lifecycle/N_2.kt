package androidx.lifecycle

import app.focus.MagicSessionRecord
import app.focus.SessionState

/** The overlay service's Magic session records, oldest first; callers may synchronize on this object. */
class N_2(private val kind: Int) {
    val a = LinkedHashMap<String, MagicSessionRecord>()

    /** Moves a known session to [stage]. */
    @Synchronized
    fun a(sessionId: String, stage: SessionState) {
        a[sessionId]?.let { a[sessionId] = it.copy(stage = stage) }
    }

    @Synchronized
    fun b(sessionId: String): MagicSessionRecord? = a[sessionId]

    /** Drops the oldest finished records beyond [KEEP]. */
    @Synchronized
    fun c() {
        val finished = a.values.filter { it.stage == SessionState.COMPLETE || it.stage == SessionState.FAILED }
        finished.take((a.size - KEEP).coerceAtLeast(0)).forEach { a.remove(it.sessionId) }
    }

    private companion object {
        const val KEEP = 8
    }
}
