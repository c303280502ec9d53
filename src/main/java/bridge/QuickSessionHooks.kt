package bridge

import app.focus.SessionState

/** Where a quick capture's stage changes are reported; the overlay service sets it while connected. */
object QuickSessionHooks {
    @Volatile var onQuickSessionState: ((String, SessionState) -> Unit)? = null
}
