/*
 * Saves and restores progress of a chunked transcription of one WAV file, as a Properties file in
 * the given directory whose name is derived from the recording's path. A Plan fixes the file's
 * identity and chunk layout. Save writes every plan field plus the completed chunk texts. Load
 * accepts a checkpoint only when all plan fields match and the stored offset equals the offset
 * recomputed from the completed count, and it deletes the checkpoint on any failure. Writes go
 * through a synced temporary file that then replaces the target, and clear removes both files.
 */
package com.belnevex.voice.pipeline

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties

internal class TranscriptionCheckpointStore(
  private val directory: File,
) {
  /**
   * Identity of the source WAV plus the chunk layout; a checkpoint is reused only for an identical
   * Plan.
   */
  data class Plan(
    val wavFile: File,
    val provider: String,
    val fileLength: Long,
    val fileLastModified: Long,
    val totalSamples: Long,
    val sampleRate: Int,
    val samplesPerChunk: Int,
    val overlapSamples: Int,
    val totalChunks: Int,
  ) {
    init {
      require(fileLength > 0)
      require(totalSamples > 0)
      require(sampleRate > 0)
      require(samplesPerChunk > 0)
      require(overlapSamples >= 0)
      // Keeps the step between chunk starts at one sample or more, so the walk in
      // expectedOffsetAfter always advances.
      require(overlapSamples < samplesPerChunk)
      require(totalChunks > 0)
    }

    /**
     * Replays the chunk walk to find where the next chunk starts. Example: 250 samples, 100 per
     * chunk, 20 overlap gives a step of 80, so offsets run 80, 160, then 250, because the third
     * chunk reaches the end; any further chunks stay at 250.
     */
    fun expectedOffsetAfter(completedChunks: Int): Long {
      require(completedChunks in 0..totalChunks)
      var offset = 0L
      repeat(completedChunks) {
        val nextFrames = minOf(samplesPerChunk.toLong(), totalSamples - offset)
        val end = offset + nextFrames
        offset = if (end >= totalSamples) totalSamples else (offset + stepSamples).coerceAtMost(totalSamples)
      }
      return offset
    }

    /**
     * Distance between consecutive chunk starts; the init checks already keep this at 1 or more.
     */
    val stepSamples: Int
      get() = (samplesPerChunk - overlapSamples).coerceAtLeast(1)
  }

  data class Progress(
    val nextOffsetSamples: Long,
    val chunkTexts: List<String>,
  ) {
    /**
     * Derived from the text list, so the count and the stored texts cannot disagree.
     */
    val completedChunks: Int get() = chunkTexts.size
  }

  /**
   * Returns the validated completed prefix, or null when there is no usable
   * checkpoint. Any malformed, oversized, truncated, or offset-inconsistent
   * checkpoint is deleted instead of being partially trusted.
   */
  fun load(plan: Plan): Progress? {
    val checkpoint = checkpointFile(plan.wavFile)
    if (!checkpoint.exists()) return null
    return try {
      val fileSize = checkpoint.length()
      // Rejects an empty file or one over the size cap before parsing it.
      require(fileSize in 1..MAX_CHECKPOINT_BYTES) { "Checkpoint size is invalid" }
      val properties = Properties()
      checkpoint.inputStream().use(properties::load)
      // Runs before any progress checks, so a checkpoint for another file, provider or layout is
      // discarded.
      validatePlan(properties, plan)
      val completedChunks = properties.requiredInt(KEY_COMPLETED_CHUNKS)
      val nextOffset = properties.requiredLong(KEY_NEXT_OFFSET)
      require(completedChunks in 0..plan.totalChunks) { "Completed chunk count is invalid" }
      require(nextOffset in 0..plan.totalSamples) { "Next offset is invalid" }
      // Zero completed chunks must pair with offset 0, and any progress needs a positive offset.
      require(completedChunks != 0 || nextOffset == 0L) {
        "Empty checkpoint has a non-zero offset"
      }
      require(completedChunks <= 0 || nextOffset > 0) {
        "Progress checkpoint has no offset"
      }
      // The offset must equal the replayed walk exactly; for example, 2 chunks in the layout above
      // must store 160.
      require(nextOffset == plan.expectedOffsetAfter(completedChunks)) {
        "Checkpoint offset does not match completed chunks"
      }
      // Chunk texts are read as chunk.0 up to the completed count minus one; a missing key throws
      // and discards the checkpoint.
      Progress(
        nextOffsetSamples = nextOffset,
        chunkTexts = (0..<completedChunks).map { index ->
          properties.getProperty("$KEY_CHUNK_PREFIX$index")
            ?: throw IllegalArgumentException("Missing completed chunk $index")
        },
      )
    } catch (_: Exception) {
      // Covers I/O errors, parse failures and every failed require, so a bad checkpoint is removed
      // rather than retried.
      checkpoint.delete()
      null
    }
  }

  /**
   * Checkpoint a completed prefix. Existing complete chunk texts are part of
   * the caller's completedChunks count. A temporary file is synced before it
   * replaces the previous snapshot, atomically where the filesystem supports it.
   */
  fun save(plan: Plan, progress: Progress) {
    // Only non-empty progress is ever written, which matches load's rule that progress needs a
    // positive offset.
    require(progress.completedChunks in 1..plan.totalChunks)
    require(progress.nextOffsetSamples in 1..plan.totalSamples)
    directory.mkdirs()
    val properties = Properties().apply {
      setProperty(KEY_VERSION, FORMAT_VERSION.toString())
      setProperty(KEY_FILE_PATH_HASH, pathHash(plan.wavFile))
      setProperty(KEY_FILE_LENGTH, plan.fileLength.toString())
      setProperty(KEY_FILE_LAST_MODIFIED, plan.fileLastModified.toString())
      setProperty(KEY_PROVIDER, plan.provider)
      setProperty(KEY_TOTAL_SAMPLES, plan.totalSamples.toString())
      setProperty(KEY_SAMPLE_RATE, plan.sampleRate.toString())
      setProperty(KEY_SAMPLES_PER_CHUNK, plan.samplesPerChunk.toString())
      setProperty(KEY_OVERLAP_SAMPLES, plan.overlapSamples.toString())
      setProperty(KEY_TOTAL_CHUNKS, plan.totalChunks.toString())
      setProperty(KEY_COMPLETED_CHUNKS, progress.completedChunks.toString())
      setProperty(KEY_NEXT_OFFSET, progress.nextOffsetSamples.toString())
      progress.chunkTexts.forEachIndexed { index, text ->
        setProperty("$KEY_CHUNK_PREFIX$index", text)
      }
    }
    val target = checkpointFile(plan.wavFile)
    // The temporary file sits in the same directory as the target, so the move stays within one
    // directory.
    val temporary = File(directory, "${target.name}.tmp")
    FileOutputStream(temporary).use { stream ->
      properties.store(stream, null)
      // Forces the bytes to disk before the move replaces the previous snapshot.
      stream.fd.sync()
    }
    try {
      Files.move(
        temporary.toPath(),
        target.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
      )
    } catch (_: AtomicMoveNotSupportedException) {
      // Fallback replace when the filesystem cannot move atomically.
      Files.move(
        temporary.toPath(),
        target.toPath(),
        StandardCopyOption.REPLACE_EXISTING,
      )
    }
  }

  /**
   * Deletes any leftover temporary file, then returns true when no checkpoint remains.
   */
  fun clear(wavFile: File): Boolean {
    val checkpoint = checkpointFile(wavFile)
    File(directory, "${checkpoint.name}.tmp").delete()
    return !checkpoint.exists() || checkpoint.delete()
  }

  /**
   * Example: "My Rec (1).wav" becomes My_Rec__1_ plus an underscore, the first 12 hex digits of
   * the path hash, and .properties; the hash keeps same-named recordings in different folders
   * apart.
   */
  internal fun checkpointFile(wavFile: File): File {
    val safeName = wavFile.nameWithoutExtension
      .replace(Regex("[^A-Za-z0-9._-]"), "_")
      .take(80)
      .ifBlank { "recording" }
    return File(directory, "${safeName}_${pathHash(wavFile).take(12)}.properties")
  }

  /**
   * SHA-256 of the canonical path, or of the absolute path if that lookup fails, as 64 lowercase
   * hex digits.
   */
  private fun pathHash(file: File): String {
    val canonical = try {
      file.canonicalPath
    } catch (_: Exception) {
      file.absolutePath
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
  }

  /**
   * Missing or non-numeric keys throw from the helpers below; the && chain stops at the first
   * mismatch.
   */
  private fun validatePlan(properties: Properties, plan: Plan) {
    val matches =
      properties.requiredInt(KEY_VERSION) == FORMAT_VERSION &&
        properties.required(KEY_FILE_PATH_HASH) == pathHash(plan.wavFile) &&
        properties.requiredLong(KEY_FILE_LENGTH) == plan.fileLength &&
        properties.requiredLong(KEY_FILE_LAST_MODIFIED) == plan.fileLastModified &&
        properties.required(KEY_PROVIDER) == plan.provider &&
        properties.requiredLong(KEY_TOTAL_SAMPLES) == plan.totalSamples &&
        properties.requiredInt(KEY_SAMPLE_RATE) == plan.sampleRate &&
        properties.requiredInt(KEY_SAMPLES_PER_CHUNK) == plan.samplesPerChunk &&
        properties.requiredInt(KEY_OVERLAP_SAMPLES) == plan.overlapSamples &&
        properties.requiredInt(KEY_TOTAL_CHUNKS) == plan.totalChunks
    require(matches) { "Checkpoint does not match the WAV and chunk plan" }
  }

  /**
   * Missing keys fail with "Missing key" and unparsable numbers with "Invalid key", both as
   * IllegalArgumentException, which load catches.
   */
  private fun Properties.required(key: String): String =
    requireNotNull(getProperty(key)) { "Missing $key" }

  private fun Properties.requiredInt(key: String): Int =
    requireNotNull(required(key).toIntOrNull()) { "Invalid $key" }

  private fun Properties.requiredLong(key: String): Long =
    requireNotNull(required(key).toLongOrNull()) { "Invalid $key" }

  private companion object {
    /**
     * Compared exactly on load, so changing it makes existing checkpoints fail validation and get
     * deleted.
     */
    const val FORMAT_VERSION = 1
    const val KEY_VERSION = "version"
    const val KEY_FILE_PATH_HASH = "filePathHash"
    const val KEY_FILE_LENGTH = "fileLength"
    const val KEY_FILE_LAST_MODIFIED = "fileLastModified"
    const val KEY_PROVIDER = "provider"
    const val KEY_TOTAL_SAMPLES = "totalSamples"
    const val KEY_SAMPLE_RATE = "sampleRate"
    const val KEY_SAMPLES_PER_CHUNK = "samplesPerChunk"
    const val KEY_OVERLAP_SAMPLES = "overlapSamples"
    const val KEY_TOTAL_CHUNKS = "totalChunks"
    const val KEY_COMPLETED_CHUNKS = "completedChunks"
    const val KEY_NEXT_OFFSET = "nextOffsetSamples"
    const val KEY_CHUNK_PREFIX = "chunk."
    /**
     * 10 MiB, that is 10,485,760 bytes.
     */
    const val MAX_CHECKPOINT_BYTES = 10L * 1024L * 1024L
  }
}
