package quick

/** The Magic session whose microphone press is still held; callers synchronize on this object. */
class DictationSessionLock {
    var activeSessionId: String? = null
}
