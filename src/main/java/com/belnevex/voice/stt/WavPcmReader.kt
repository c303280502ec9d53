/*
 * Reads 16-bit PCM from a WAV file by random access. The constructor scans the header once for
 * rate, channel count, data start and frame count. Each read opens the file, seeks to a frame
 * offset and reads only that window. readSamplesAt averages channels into mono floats for
 * recognition, while readPcmBytesAt returns the raw interleaved bytes. Reads past the last frame
 * are clipped, so callers can ask for a full window near the end.
 */
package com.belnevex.voice.stt

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Streams PCM16 windows from a WAV file without loading the whole file. Samples are counted in
 * frames, one sample per channel each.
 */
internal class WavPcmReader(private val file: File) {
    /**
     * Taken from the fmt chunk, or 16,000 when that chunk is absent or its rate is not positive.
     */
    val sampleRate: Int
    /**
     * Taken from the fmt chunk, or 1 when that chunk is absent or its count is zero.
     */
    val channels: Int
    /**
     * Whole frames in the data payload, limited by both the declared size and the file length.
     */
    val totalSamples: Long
    private val dataOffset: Long

    init {
        // Throws IllegalArgumentException for a missing file or one of 44 bytes or less.
        require(file.exists() && file.length() > 44) { "WAV missing or too small: ${file.absolutePath}" }
        val layout = parseLayout(file)
        sampleRate = layout.sampleRate
        channels = layout.channels
        dataOffset = layout.dataOffset
        totalSamples = layout.numSamples
    }

    fun readSamplesAt(startSample: Long, count: Int): FloatArray {
        if (count <= 0) return FloatArray(0)
        val start = startSample.coerceAtLeast(0)
        // Requests beyond the end are clipped, and a start past the end returns an empty array.
        val available = (totalSamples - start).coerceAtLeast(0)
        val n = minOf(count.toLong(), available).toInt()
        if (n <= 0) return FloatArray(0)

        // Frames are 2 bytes per channel, counted from the start of the data payload.
        val byteOffset = dataOffset + start * 2L * channels
        // The byte count is an Int; a mono 60-second window at 16 kHz is 1,920,000 bytes.
        val byteCount = n * 2 * channels
        val bytes = ByteArray(byteCount)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(byteOffset)
            var read = 0
            while (read < byteCount) {
                val chunk = raf.read(bytes, read, byteCount - read)
                if (chunk <= 0) break
                read += chunk
            }
            // On a short read only whole frames that arrived are converted.
            if (read < byteCount) {
                // For stereo, reading 3,999 bytes gives 999 frames, and the bytes of the partial
                // frame are skipped.
                val validSamples = read / (2 * channels)
                return pcm16ToFloat(bytes, validSamples, channels)
            }
        }
        return pcm16ToFloat(bytes, n, channels)
    }

    /**
     * Raw signed little-endian PCM16 bytes of the `data` payload for a window of frames, with
     * their channels interleaved as stored.
     */
    @Throws(IOException::class)
    fun readPcmBytesAt(startSample: Long, count: Int): ByteArray {
        if (count <= 0) return ByteArray(0)
        val start = startSample.coerceAtLeast(0)
        val available = (totalSamples - start).coerceAtLeast(0)
        val n = minOf(count.toLong(), available).toInt()
        if (n <= 0) return ByteArray(0)
        val byteOffset = dataOffset + start * 2L * channels
        val byteCount = n * 2 * channels
        val bytes = ByteArray(byteCount)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(byteOffset)
            var read = 0
            while (read < byteCount) {
                val chunk = raf.read(bytes, read, byteCount - read)
                if (chunk <= 0) break
                read += chunk
            }
            // A short read is trimmed to whole frames so no partial frame is returned.
            return if (read < byteCount) bytes.copyOf(read - read % (2 * channels)) else bytes
        }
    }

    private data class Layout(
        val sampleRate: Int,
        val channels: Int,
        val dataOffset: Long,
        val numSamples: Long,
    )

    companion object {
        private fun parseLayout(file: File): Layout {
            // Only the first 64 KiB is scanned, so a data chunk that starts later is not found and
            // the byte-44 fallback applies.
            val headerSize = minOf(file.length(), 65_536L).toInt()
            val header = ByteArray(headerSize)
            RandomAccessFile(file, "r").use { it.readFully(header) }
            var offset = 12
            var sampleRate = 16_000
            var channels = 1
            var dataOffset = -1L
            var dataSize = 0

            while (offset + 8 <= header.size) {
                val chunkId = String(header, offset, 4, Charsets.US_ASCII)
                val chunkSize = readIntLe(header, offset + 4)
                // The 16 bytes of fmt payload must lie inside the buffer; the rate is the 32-bit
                // field 4 bytes into the payload.
                if (chunkId == "fmt " && offset + 24 <= header.size) {
                    val rate = readIntLe(header, offset + 12)
                    if (rate > 0) sampleRate = rate
                    // The 16-bit channel count sits 2 bytes into the payload.
                    val count = readIntLe(header, offset + 10) and 0xffff
                    if (count > 0) channels = count
                }
                if (chunkId == "data") {
                    dataOffset = (offset + 8).toLong()
                    dataSize = chunkSize
                    break
                }
                val next = offset.toLong() + 8L + chunkSize.toLong() + (chunkSize and 1).toLong()
                if (chunkSize < 0 || next > header.size) break
                offset = next.toInt()
            }

            if (dataOffset < 0) {
                dataOffset = 44L
                // Without a data chunk, everything after byte 44 is taken as samples.
                dataSize = (file.length() - dataOffset).toInt()
            }
            val headerSamples = dataSize / (2L * channels)
            val fileSamples = (file.length() - dataOffset) / (2L * channels)
            // A header claiming 320,000 bytes of mono data in a file holding 160,000 gives 80,000
            // frames, not 160,000.
            val numSamples = minOf(headerSamples, fileSamples.coerceAtLeast(0))
            return Layout(sampleRate, channels, dataOffset, numSamples)
        }

        /** Each frame's channels are averaged into one mono sample. */
        private fun pcm16ToFloat(bytes: ByteArray, count: Int, channels: Int): FloatArray {
            val out = FloatArray(count)
            var j = 0
            for (i in 0 until count) {
                var sum = 0
                repeat(channels) {
                    val lo = bytes[j].toInt() and 0xff
                    // Byte j + 1 is not masked, so the high byte carries the sign through toShort.
                    val hi = bytes[j + 1].toInt()
                    sum += (hi shl 8 or lo).toShort().toInt()
                    j += 2
                }
                // A stereo frame of 1000 and -2000 sums to -1000 and averages to -500, giving
                // about -0.0153.
                out[i] = sum.toFloat() / channels / 32768.0f
            }
            return out
        }

        private fun readIntLe(bytes: ByteArray, offset: Int): Int {
            // Returns 0 when fewer than 4 bytes remain, which the fmt parsing treats as an absent
            // value.
            if (offset + 4 > bytes.size) return 0
            return (bytes[offset].toInt() and 0xff) or
                ((bytes[offset + 1].toInt() and 0xff) shl 8) or
                ((bytes[offset + 2].toInt() and 0xff) shl 16) or
                ((bytes[offset + 3].toInt() and 0xff) shl 24)
        }
    }
}
