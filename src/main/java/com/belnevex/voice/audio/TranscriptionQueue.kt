/*
 * Runs WAV files one at a time in arrival order. enqueue adds files whose path key is not already
 * tracked. startNext moves the head of the queue into the single active Job. complete, given that
 * job's id, frees its path so the file can be enqueued again. abort and clear drop all work and
 * hand the files back to the caller.
 */
package com.belnevex.voice.audio

import java.io.File
import java.util.ArrayDeque
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicLong

/**
 * FIFO coordinator for local WAV files, deduplicated by path.
 */
internal class TranscriptionQueue {
    data class Job(val id: Long, val wavFile: File)

    private val pending = ArrayDeque<File>()
    private val knownPaths = LinkedHashSet<String>()
    private val ids = AtomicLong()
    private var active: Job? = null

    fun enqueue(files: Iterable<File>): Int {
        var added = 0
        files.forEach { file ->
            val canonical = key(file)
            // knownPaths covers both pending and active files, so a file already waiting or
            // running is skipped. For [a, a, b] on an empty queue, the result is 2.
            if (knownPaths.add(canonical)) {
                pending.addLast(file)
                added++
            }
        }
        return added
    }

    fun startNext(): Job? {
        // Returns null while a job is active, so at most one job runs.
        if (active != null) return null
        val nextFile = pending.pollFirst() ?: return null
        // Ids start at 1 and grow with each started job, so a complete or abort carrying an older
        // id is ignored.
        active = Job(ids.incrementAndGet(), nextFile)
        return active
    }

    fun complete(jobId: Long): Boolean {
        val activeJob = active ?: return false
        if (activeJob.id != jobId) return false
        knownPaths.remove(key(activeJob.wavFile))
        active = null
        return true
    }

    /** Aborts only when [epochId] is the active job; returns its file and the pending ones and empties the queue. */
    fun abort(epochId: Long): List<File> {
        val activeJob = active
        if (activeJob == null || activeJob.id != epochId) return emptyList()
        val files = buildList {
            add(activeJob.wavFile)
            addAll(pending)
        }
        active = null
        pending.clear()
        // Clearing the keys lets any returned file be enqueued again.
        knownPaths.clear()
        return files
    }

    /** Removes the active and pending work and returns their files. */
    fun clear(): List<File> = buildList {
        active?.let { add(it.wavFile) }
        addAll(pending)
    }.also {
        active = null
        pending.clear()
        knownPaths.clear()
    }

    fun activeJob(): Job? = active
    fun queuedCount(): Int = pending.size + if (active == null) 0 else 1
    fun hasWork(): Boolean = active != null || pending.isNotEmpty()

    private fun key(file: File): String = try {
        // canonicalPath may throw. The fallback normalizes the absolute path but does not resolve
        // links.
        file.canonicalPath
    } catch (e: Exception) {
        file.absoluteFile.normalize().path
    }
}
