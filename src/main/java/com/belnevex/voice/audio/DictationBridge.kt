package com.belnevex.voice.audio

/** Hands Magic Mode capture results from DictationService to the overlay service that set them. */
object DictationBridge {
    @Volatile var onQuickArtifactReady: ((QuickCaptureArtifact) -> Unit)? = null
    @Volatile var onQuickRecordingFailed: ((QuickCaptureFailure) -> Unit)? = null
}
