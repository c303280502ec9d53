package app.focus

import magic.SessionGuard

/** True while the guard is connected and still at [epoch]. */
class SessionCheck(
    private val guard: SessionGuard,
    private val epoch: Long,
    private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = guard.isCurrent(epoch)
}
