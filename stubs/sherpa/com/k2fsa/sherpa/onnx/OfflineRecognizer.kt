/*
 * Stand-in for sherpa-onnx's offline recognizer (com.k2fsa.sherpa.onnx), with only the members the
 * app calls. The real library's native code does not load under Robolectric and no model can be had
 * here, so this one checks that the model files exist, as the real loader would, and "recognizes" the
 * synthetic speech the tests and the cloud stand-in use: each 16-bit sample that is a positive
 * multiple of 100 is one character (sample / 100); other samples are silence or noise. Like the real
 * stream, it takes audio at any rate and resamples it (here to the nearest sample) to the model's rate.
 */
package com.k2fsa.sherpa.onnx

import java.io.File

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OfflineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OfflineModelConfig(
    val transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val modelType: String = "",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

data class OfflineRecognizerResult(val text: String)

class OfflineStream(private val modelRate: Int) {
    internal val samples = StringBuilder()
    private var released = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        check(!released) { "Stream released" }
        val count = (samples.size.toLong() * modelRate / sampleRate).toInt()
        for (i in 0 until count) {
            val sample = samples[(i.toLong() * sampleRate / modelRate).toInt()]
            val value = Math.round(sample * 32768f)
            if (value > 0 && value % 100 == 0) this.samples.append((value / 100).toChar())
        }
    }

    fun release() {
        released = true
    }
}

class OfflineRecognizer(private val config: OfflineRecognizerConfig) {
    private var released = false

    init {
        val model = config.modelConfig
        for (path in listOf(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner, model.tokens)) {
            require(File(path).isFile) { "Model file missing: $path" }
        }
    }

    fun createStream(): OfflineStream = OfflineStream(config.featConfig.sampleRate).also { check(!released) { "Recognizer released" } }

    fun decode(stream: OfflineStream) = check(!released) { "Recognizer released" }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.samples.toString())

    fun release() {
        released = true
    }
}
