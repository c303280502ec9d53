/*
 * Keeps 16 kHz mono 16-bit voice captures and their text drafts under the app's files directory,
 * and tracks which capture files are in use. A capture starts as a .pcm file holding a WAV header
 * with a data size of zero. It stays registered as active until the caller marks it inactive.
 * finalizeWav then turns it into a .wav by patching the header sizes and renaming or copying the
 * file. A .wav counts as transcribed once drafts holds a .txt with the same base name; recovery
 * lists leftover .pcm files and untranscribed .wav files, and pruning trims transcribed audio to a
 * size cap. Two concurrent path sets, keyed by normalized absolute path, are the shared state that
 * recovery, discard and finalize consult.
 */
package com.belnevex.voice.audio

import android.content.Context
import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

object RecordingStore {

    const val SAMPLE_RATE = 16000
    /**
     * shl 20 multiplies by 1,048,576, so this is 40 MiB; the next two constants are 15 MiB and 300
     * MiB.
     */
    const val MIN_FREE_TO_START_BYTES: Long = 40L shl 20
    const val MIN_FREE_WHILE_RECORDING_BYTES: Long = 15L shl 20
    private const val TRANSCRIBED_AUDIO_CAP_BYTES: Long = 300L shl 20

    private const val PCM_EXT = ".pcm"
    private const val WAV_EXT = ".wav"
    private const val TXT_EXT = ".txt"
    private const val WAV_HEADER_BYTES = 44

    /**
     * Concurrent key sets, so marks from a recording or transcription thread and checks from other
     * threads can run without extra locking.
     */
    private val activeCapturePaths = ConcurrentHashMap.newKeySet<String>()
    private val activeTranscriptionPaths = ConcurrentHashMap.newKeySet<String>()

    fun recordingsDir(context: Context): File =
        File(context.filesDir, "recordings").apply { mkdirs() }

    fun draftsDir(context: Context): File =
        File(context.filesDir, "drafts").apply { mkdirs() }

    fun newPcmFile(context: Context, prefix: String = "walk"): File {
        val f = File(recordingsDir(context), "${prefix}_${System.currentTimeMillis()}$PCM_EXT")
        // Marked before the file exists, so a recovery scan running at the same moment never sees
        // the new file as a leftover.
        markCaptureActive(f)
        try {
            // Writes a full 44-byte header with data size 0 so the file starts as a RIFF file;
            // finalizeWav later rewrites the sizes from the final length.
            FileOutputStream(f).use { it.write(wavHeader(0)) }
        } catch (e: Exception) {
            // On a failed write the mark is dropped and the file removed before rethrowing, so no
            // half-created capture stays locked or listed.
            markCaptureInactive(f)
            f.delete()
            throw e
        }
        return f
    }

    fun isCaptureActive(file: File): Boolean = captureKey(file) in activeCapturePaths

    fun isTranscriptionActive(file: File): Boolean = captureKey(file) in activeTranscriptionPaths

    /**
     * Recoverable only when neither set holds the path and the file has at least one byte past any
     * header.
     */
    fun isRecoverableAudio(file: File): Boolean =
        !isCaptureActive(file) && !isTranscriptionActive(file) && file.exists() && hasAudioPayload(file)

    fun hasAudioPayload(file: File): Boolean =
        file.exists() && payloadBytes(file.length(), hasRiffHeader(file)) > 0L

    /**
     * A 32,044-byte file with a header yields 32,000 payload bytes, one second of audio; a 44-byte
     * header-only file yields 0 and is treated as empty.
     */
    fun payloadBytes(fileBytes: Long, hasWavHeader: Boolean): Long =
        if (hasWavHeader) (fileBytes - WAV_HEADER_BYTES).coerceAtLeast(0L)
        else fileBytes.coerceAtLeast(0L)

    fun discardRecording(file: File): Boolean {
        // Returns false without deleting while the file is being captured or transcribed.
        if (isCaptureActive(file) || isTranscriptionActive(file)) return false
        return file.delete()
    }

    fun markTranscriptionActive(file: File) {
        activeTranscriptionPaths.add(captureKey(file))
    }

    fun markTranscriptionInactive(file: File) {
        activeTranscriptionPaths.remove(captureKey(file))
    }

    fun markCaptureActive(file: File) {
        activeCapturePaths.add(captureKey(file))
    }

    fun markCaptureInactive(file: File) {
        activeCapturePaths.remove(captureKey(file))
    }

    /**
     * If the query throws, Long.MAX_VALUE is reported, so comparisons against the free-space
     * thresholds pass instead of blocking.
     */
    fun freeBytes(context: Context): Long = try {
        StatFs(context.filesDir.absolutePath).availableBytes
    } catch (_: Exception) {
        Long.MAX_VALUE
    }

    fun saveDraft(context: Context, baseName: String, text: String): File {
        val out = File(draftsDir(context), baseName + TXT_EXT)
        // Overwrites any draft of the same name; the base name must equal the recording's name
        // without extension for that audio to count as transcribed.
        out.outputStream().use { it.write(text.toByteArray(Charsets.UTF_8)) }
        return out
    }

    fun draftFor(context: Context, baseName: String): File? {
        val draft = File(draftsDir(context), baseName + TXT_EXT)
        return draft.takeIf { it.exists() }
    }

    data class SavedDraft(
        val baseName: String,
        val text: String,
        val lastModified: Long,
    )

    /**
     * Deletes every recoverable .pcm and every recoverable .wav without a draft, returning how
     * many deletes succeeded; active files are skipped by isRecoverableAudio.
     */
    fun discardPendingRecovery(context: Context): Int {
        val transcribed = draftsDir(context).listFiles { f ->
            f.extension == "txt"
        }?.map { it.nameWithoutExtension }?.toSet() ?: emptySet()

        return recordingsDir(context).listFiles { f ->
            when {
                !isRecoverableAudio(f) -> false
                f.extension == "pcm" -> true
                f.extension == "wav" -> f.nameWithoutExtension !in transcribed
                else -> false
            }
        }?.count { it.delete() } ?: 0
    }

    fun recentDrafts(context: Context, limit: Int = 8): List<SavedDraft> =
        recentDraftsFromDirectory(draftsDir(context), limit)

    internal fun recentDraftsFromDirectory(directory: File, limit: Int): List<SavedDraft> {
        if (limit <= 0) return emptyList()
        return directory.listFiles { f -> f.isFile && f.extension == "txt" }
            ?.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
            ?.asSequence()
            ?.mapNotNull { file -> readSavedDraft(file) }
            ?.take(limit)
            ?.toList()
            ?: emptyList()
    }

    private fun readSavedDraft(file: File): SavedDraft? {
        return try {
            val text = file.readText()
            if (text.isNotBlank()) SavedDraft(file.nameWithoutExtension, text, file.lastModified()) else null
        } catch (_: Exception) {
            null
        }
    }

    fun hasPendingRecovery(context: Context): Boolean =
        orphanPcmFiles(context).isNotEmpty() || untranscribedWavFiles(context).isNotEmpty()

    /** Recoverable .pcm captures left in the recordings directory, oldest first. */
    fun orphanPcmFiles(context: Context): List<File> =
        recordingsDir(context).listFiles { f -> f.extension == "pcm" }
            ?.filter { isRecoverableAudio(it) }
            .orEmpty()
            .sortedBy { it.lastModified() }

    fun finalizeWav(pcmFile: File): File {
        // Throws IllegalStateException while the capture is still marked active, and
        // IllegalArgumentException below if there is no audio past the header.
        check(!isCaptureActive(pcmFile)) { "Refusing to finalize active capture: ${pcmFile.name}" }
        require(hasAudioPayload(pcmFile)) { "Refusing to finalize empty capture: ${pcmFile.name}" }
        val wavFile = File(pcmFile.parentFile, pcmFile.nameWithoutExtension + WAV_EXT)
        when {
            // A file from newPcmFile already has a header; only its sizes are fixed in place. If
            // renaming fails, the data after the 44 header bytes is copied under a fresh header.
            hasRiffHeader(pcmFile) -> {
                patchWavHeader(pcmFile)
                if (!pcmFile.renameTo(wavFile)) {
                    copyAsWav(pcmFile, wavFile, WAV_HEADER_BYTES)
                    pcmFile.delete()
                }
            }
            else -> {
                // Raw PCM without a header gets one written in front of a full copy.
                copyAsWav(pcmFile, wavFile, 0)
                pcmFile.delete()
            }
        }
        return wavFile
    }

    /** Recoverable WAV files that have no matching draft yet, oldest first. */
    fun untranscribedWavFiles(context: Context): List<File> {
        val transcribed = draftsDir(context).listFiles { f ->
            f.extension == "txt"
        }?.map { it.nameWithoutExtension }?.toSet() ?: emptySet()

        return recordingsDir(context).listFiles { f -> f.extension == "wav" }
            ?.filterNot { it.nameWithoutExtension in transcribed }
            ?.filter { isRecoverableAudio(it) }
            ?.sortedBy { it.lastModified() }
            ?: emptyList()
    }

    fun pruneTranscribedAudio(context: Context) {
        val transcribed = draftsDir(context).listFiles { f ->
            f.extension == "txt"
        }?.map { it.nameWithoutExtension }?.toSet() ?: emptySet()

        // Only .wav files with a matching draft are candidates, sorted oldest first so the oldest
        // are deleted first.
        val wavs = recordingsDir(context).listFiles { f ->
            f.extension == "wav" && f.nameWithoutExtension in transcribed
        }?.sortedBy { it.lastModified() }?.toMutableList() ?: return

        var total = wavs.sumOf { it.length() }
        // With 320 MiB of transcribed audio whose oldest file is 30 MiB, one deletion leaves 290
        // MiB, which is within the cap, and the loop stops.
        while (total > TRANSCRIBED_AUDIO_CAP_BYTES && wavs.isNotEmpty()) {
            val oldest = wavs.removeAt(0)
            total -= oldest.length()
            oldest.delete()
        }
    }

    fun wavBytes(pcm: ByteArray, sampleRate: Int = SAMPLE_RATE, channels: Int = 1): ByteArray {
        return wavHeader(pcm.size, sampleRate, channels) + pcm
    }

    /**
     * Normalizing the absolute path makes different spellings of the same file map to one key in
     * both sets.
     */
    private fun captureKey(file: File): String = file.absoluteFile.normalize().path

    private fun copyAsWav(source: File, destination: File, headerBytes: Int) {
        val skipBytes = headerBytes.toLong()
        // Length of the copied audio, which becomes the data size written into the new header.
        val pcmBytes = (source.length() - skipBytes).coerceAtLeast(0L)
        try {
            destination.outputStream().buffered().use { out ->
                out.write(wavHeader(pcmBytes.toInt()))
                source.inputStream().buffered().use { input ->
                    input.skip(skipBytes)
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                    }
                }
            }
        } catch (e: Exception) {
            // A partly written destination is removed so a failed copy leaves no truncated .wav
            // behind.
            destination.delete()
            throw e
        }
    }

    private fun hasRiffHeader(file: File): Boolean {
        // Files shorter than a header are treated as raw PCM even if they start with RIFF.
        if (file.length() < WAV_HEADER_BYTES) return false
        val header = ByteArray(4)
        val read = file.inputStream().use { it.read(header) }
        if (read != header.size) return false
        return header.contentEquals("RIFF".toByteArray(Charsets.US_ASCII))
    }

    private fun patchWavHeader(file: File) {
        val pcmBytes = (file.length() - WAV_HEADER_BYTES).coerceAtLeast(0L)
        RandomAccessFile(file, "rw").use { raf ->
            raf.seek(0)
            // Rewrites all 44 header bytes, not only the two size fields, using the current file
            // length.
            raf.write(wavHeader(pcmBytes.toInt()))
        }
    }

    fun wavHeader(pcmBytes: Int, sampleRate: Int = SAMPLE_RATE, channels: Int = 1): ByteArray {
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data, so
        // 32,000 data bytes give 32,036.
        val totalDataLen = pcmBytes + 36
        // 16-bit mono at 16,000 samples/s: 16,000 × 2 bytes = 32,000 bytes per second.
        val byteRate = sampleRate * 2 * channels
        return ByteBuffer.allocate(WAV_HEADER_BYTES).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(totalDataLen)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            // Size of the fmt chunk body, 16 bytes for plain PCM.
            putInt(16)
            // Format 1 (PCM), channel count, then sample rate, byte rate, block align (2 for
            // mono), and 16 bits per sample.
            putShort(1)
            putShort(channels.toShort())
            putInt(sampleRate)
            putInt(byteRate)
            putShort((2 * channels).toShort())
            putShort(16)
            put("data".toByteArray(Charsets.US_ASCII))
            // Size of the data chunk, the raw sample bytes that follow the header.
            putInt(pcmBytes)
        }.array()
    }
}
