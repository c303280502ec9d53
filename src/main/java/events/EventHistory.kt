package events

import android.os.SystemClock
import app.focus.EventKind
import app.focus.ExpectedEvent
import app.focus.MagicTargetCandidate
import app.focus.TargetMatcher

/**
 * Focus and click events that the app's own text injection is about to cause; an accessibility
 * event that matches one is the app's echo, not the user moving to another field.
 */
class EventHistory(private val kind: Int) {
    val events = ArrayList<ExpectedEvent>()

    /** How long an expected event stays valid, in milliseconds. */
    val timeOffset = 1_500L

    fun clock(): Long = SystemClock.uptimeMillis()

    @Synchronized
    fun prune() {
        val now = clock()
        events.removeAll { it.expiresAtMs < now }
    }

    /** Consumes the expected event that [candidate] and [kind] answer; false when none does. */
    @Synchronized
    fun record(candidate: MagicTargetCandidate, kind: EventKind): Boolean {
        prune()
        val match = events.firstOrNull { it.kind == kind && TargetMatcher.matchesCandidate(it.target, candidate) }
        return match != null && events.remove(match)
    }
}
