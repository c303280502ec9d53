package app.focus

/**
 * Lets a background injection stop once [check] fails; [callback] hears which node it is about to
 * act on, so the echo of its own action is not taken for the user's.
 */
class CancelToken(
    private val check: () -> Boolean,
    val callback: (EventKind, MagicActionNodeIdentity) -> Unit,
) {
    fun isValid(): Boolean = check()
}
