package app.focus

/** The overlay service's Magic session records, oldest first; callers may synchronize on this object. */
class MagicSessionStore(private val kind: Int) {
    val records = LinkedHashMap<String, MagicSessionRecord>()

    /** Moves a known session to [stage]. */
    @Synchronized
    fun setStage(sessionId: String, stage: SessionState) {
        records[sessionId]?.let { records[sessionId] = it.copy(stage = stage) }
    }

    @Synchronized
    fun get(sessionId: String): MagicSessionRecord? = records[sessionId]

    /** Drops the oldest finished records beyond [KEEP]. */
    @Synchronized
    fun prune() {
        val finished = records.values.filter { it.stage == SessionState.COMPLETE || it.stage == SessionState.FAILED }
        finished.take((records.size - KEEP).coerceAtLeast(0)).forEach { records.remove(it.sessionId) }
    }

    private companion object {
        const val KEEP = 8
    }
}
