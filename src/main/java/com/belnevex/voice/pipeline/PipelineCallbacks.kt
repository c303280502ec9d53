package com.belnevex.voice.pipeline

/** What a DictationPipeline run reports, on the main thread, ending with onProcessingFinished. */
interface PipelineCallbacks {
    fun onProcessingStarted()
    fun onRawTranscript(raw: String)
    fun onCleanedTranscript(cleaned: String)
    fun onRemediationFailed(message: String)
    fun onError(message: String)
    fun onProcessingFinished()
}
