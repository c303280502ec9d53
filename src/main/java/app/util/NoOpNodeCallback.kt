package app.util

import app.focus.EventKind
import app.focus.MagicActionNodeIdentity

/** A node-identity callback; kind 9 records nothing. */
class NoOpNodeCallback(private val kind: Int) : (EventKind, MagicActionNodeIdentity) -> Unit {
    override fun invoke(kind: EventKind, identity: MagicActionNodeIdentity) = Unit
}
