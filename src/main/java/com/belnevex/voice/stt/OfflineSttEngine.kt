/*
 * Transcribes speech offline. transcribe decodes an in-memory WAV to mono floats. transcribeFile
 * reads a file through WavPcmReader in overlapping windows, and TranscriptMerger joins their
 * texts. Both paths decode through transcribeSamples, which uses one sherpa-onnx recognizer that
 * ensureRecognizer builds lazily from the files under modelDir. Those files must exist before the
 * first decode, and close releases the recognizer so the next decode rebuilds it.
 */
package com.belnevex.voice.stt

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline STT on sherpa-onnx with a Parakeet TDT transducer model.
 * Long files are decoded in 60s chunks (1s overlap) and merged by word overlap.
 */
class OfflineSttEngine(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Null until the first decode; ensureRecognizer sets it under the instance lock and close
     * clears it.
     */
    @Volatile
    private var recognizer: OfflineRecognizer? = null

    val modelDir: File
        get() = File(appContext.getExternalFilesDir(null), MODEL_SUBDIR)

    /** True when every model file in [REQUIRED_FILES] exists in [modelDir]. */
    fun isModelAvailable(): Boolean = REQUIRED_FILES.all { File(modelDir, it).exists() }

    /**
     * Turn WAV bytes into text. Audio without samples returns [""] instead of an error.
     */
    suspend fun transcribe(wavBytes: ByteArray): String = withContext(Dispatchers.Default) {
        // Every 2 bytes are read as one sample, and transcribeSamples declares them at
        // SAMPLE_RATE.
        val samples = decodeWavToFloat(wavBytes)
        if (samples.isEmpty()) return@withContext ""
        transcribeSamples(samples)
    }

    /**
     * Long-form: decode one [samples] window (≤ [CHUNK_SECONDS]) with sherpa-onnx.
     */
    private fun transcribeSamples(samples: FloatArray, sampleRate: Int = SAMPLE_RATE): String {
        if (samples.isEmpty()) return ""
        // Throws IllegalStateException when any model file is missing.
        val recognizer = ensureRecognizer()
        // A fresh stream per window carries no state between windows; finally releases it even if
        // decoding throws.
        val stream = recognizer.createStream()
        try {
            // The samples' own rate is declared; the recognizer resamples anything other than the
            // SAMPLE_RATE its feature config was built with.
            stream.acceptWaveform(samples, sampleRate = sampleRate)
            recognizer.decode(stream)
            return recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    /**
     * The lock makes concurrent first calls build a single recognizer.
     */
    @Synchronized
    private fun ensureRecognizer(): OfflineRecognizer {
        recognizer?.let { return it }
        check(isModelAvailable()) { "Parakeet model not found at $modelDir" }
        val started = System.currentTimeMillis()
        // The file names match REQUIRED_FILES, which the check above verified.
        val config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = FEATURE_DIM),
            modelConfig = OfflineModelConfig(
                transducer = OfflineTransducerModelConfig(
                    encoder = File(modelDir, "encoder.int8.onnx").absolutePath,
                    decoder = File(modelDir, "decoder.int8.onnx").absolutePath,
                    joiner = File(modelDir, "joiner.int8.onnx").absolutePath,
                ),
                tokens = File(modelDir, "tokens.txt").absolutePath,
                numThreads = NUM_THREADS,
                debug = false,
                modelType = "nemo_transducer",
            ),
        )
        return OfflineRecognizer(config = config).also {
            recognizer = it
            Log.i(TAG, "Recognizer ready in ${System.currentTimeMillis() - started} ms")
        }
    }

    /**
     * The next decode after this rebuilds the recognizer through ensureRecognizer.
     */
    fun close() {
        recognizer?.release()
        recognizer = null
    }

    /**
     * Walks RIFF chunks after the 12-byte RIFF/WAVE header to find the data chunk, falling back to
     * byte 44 when none is found, then converts little-endian PCM16 to floats in [-1, 1).
     */
    private fun decodeWavToFloat(wav: ByteArray): FloatArray {
        // Input this short cannot hold a header, and transcribe then returns an empty string.
        if (wav.size < 44) return FloatArray(0)

        var offset = 12
        var dataOffset = -1
        var dataSize = 0
        while (offset + 8 <= wav.size) {
            val chunkId = String(wav, offset, 4, Charsets.US_ASCII)
            val chunkSize = readIntLe(wav, offset + 4)
            if (chunkId == "data") {
                dataOffset = offset + 8
                dataSize = chunkSize
                break
            }
            // Chunks pad to even length, and the sum is done in Long so a huge size cannot wrap; a
            // 25-byte chunk at offset 36 leads to 36 + 8 + 25 + 1 = 70.
            val next = offset.toLong() + 8L + chunkSize.toLong() + (chunkSize and 1).toLong()
            if (chunkSize < 0 || next > wav.size) break
            offset = next.toInt()
        }
        if (dataOffset < 0) {
            dataOffset = 44
            dataSize = wav.size - dataOffset
        }

        // A declared size that runs past the buffer is clamped to its end, and an odd trailing
        // byte is dropped.
        val end = minOf(dataOffset.toLong() + dataSize.toLong(), wav.size.toLong()).toInt()
        val floatCount = (end - dataOffset) / 2
        if (floatCount <= 0) return FloatArray(0)

        val out = FloatArray(floatCount)
        var sampleOffset = dataOffset
        for (i in 0 until floatCount) {
            val lo = wav[sampleOffset].toInt() and 0xff
            val hi = wav[sampleOffset + 1].toInt()
            // toShort takes the sign from the high byte, so bytes 0x00, 0x80 give -32768, which
            // becomes -1.0.
            out[i] = (hi shl 8 or lo).toShort().toFloat() / 32768.0f
            sampleOffset += 2
        }
        return out
    }

    private fun readIntLe(bytes: ByteArray, offset: Int): Int {
        if (offset + 4 > bytes.size) return 0
        return (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16) or
            ((bytes[offset + 3].toInt() and 0xff) shl 24)
    }

    /**
     * Long-form: stream [wavFile] as 60s windows (1s overlap) without loading the whole file.
     */
    suspend fun transcribeFile(
        wavFile: File,
        onProgress: ((chunkIndex: Int, chunkCount: Int) -> Unit)? = null,
    ): String = withContext(Dispatchers.Default) {
        val reader = WavPcmReader(wavFile)
        if (reader.totalSamples <= 0L) return@withContext ""

        // At 16 kHz a window is 960,000 frames and the stride is 944,000, so neighbouring windows
        // share 16,000 frames.
        val chunkSamples = (CHUNK_SECONDS.toLong() * reader.sampleRate)
            .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        val strideSamples = (chunkSamples.toLong() - OVERLAP_SECONDS.toLong() * reader.sampleRate)
            .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        // Ceiling of totalSamples / stride: 2,400,000 frames give 3, for windows at 0, 944,000 and
        // 1,888,000, the last one 512,000 frames long.
        val chunkCount = (
            (reader.totalSamples + strideSamples - 1) / strideSamples
        ).toInt().coerceAtLeast(1)
        val parts = mutableListOf<String>()
        var start = 0L
        var index = 0
        while (start < reader.totalSamples) {
            index++
            onProgress?.invoke(index, chunkCount)
            val windowLen = minOf(
                chunkSamples,
                (reader.totalSamples - start).toInt(),
            )
            val window = reader.readSamplesAt(start, windowLen)
            if (window.isNotEmpty()) {
                val recognized = transcribeSamples(window, reader.sampleRate)
                // Blank results are dropped so they cannot interrupt the word overlap between
                // neighbours.
                if (recognized.isNotBlank()) parts.add(recognized)
            }
            // A window shorter than chunkSamples has reached the end of the audio.
            if (windowLen < chunkSamples) break
            start += strideSamples.toLong()
        }
        TranscriptMerger.merge(parts)
    }

    companion object {
        const val MODEL_SUBDIR = "models/parakeet-tdt-0.6b-v3-int8"
        const val SAMPLE_RATE = 16_000
        private const val FEATURE_DIM = 80
        private const val NUM_THREADS = 2
        private const val CHUNK_SECONDS = 60
        private const val OVERLAP_SECONDS = 1
        private const val TAG = "OfflineSttEngine"

        val REQUIRED_FILES = listOf(
            "encoder.int8.onnx",
            "decoder.int8.onnx",
            "joiner.int8.onnx",
            "tokens.txt",
        )
    }
}
