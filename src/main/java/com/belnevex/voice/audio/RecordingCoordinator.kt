/*
 * Lets at most one recording lease exist at a time across the process. Every method is
 * synchronized on the object, so each check and its update happen together. A caller acquires a
 * lease, may bind one file path to it, and must release it with that same lease. Any other lease
 * is refused.
 */
package com.belnevex.voice.audio

import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Tiny in-process arbiter for the one physical microphone.
 */
internal object RecordingCoordinator {
    private data class ActiveSession(val lease: RecordingLease, var fileKey: String?)

    private var active: ActiveSession? = null
    private val nextId = AtomicLong(1L)

    @Synchronized
    fun tryAcquire(owner: RecordingOwner, file: File? = null): RecordingClaim {
        // Any live session blocks a new claim, even from the same owner, and Busy reports who
        // holds it.
        active?.let { return RecordingClaim.Busy(it.lease.owner) }
        // Ids start at 1 and never repeat, so an owner that releases and acquires again gets a
        // lease that is not equal to the old one.
        val lease = RecordingLease(owner, nextId.getAndIncrement())
        val fileKey = file?.let(::fileKey)
        active = ActiveSession(lease, fileKey)
        return RecordingClaim.Granted(lease)
    }

    @Synchronized
    fun release(lease: RecordingLease): Boolean {
        if (active?.lease != lease) return false
        active = null
        return true
    }

    @Synchronized
    fun isAvailable(): Boolean = active == null

    @Synchronized
    fun activeOwner(): RecordingOwner? = active?.lease?.owner

    @Synchronized
    fun currentLease(owner: RecordingOwner): RecordingLease? =
        active?.lease?.takeIf { it.owner == owner }

    @Synchronized
    fun isActive(lease: RecordingLease): Boolean = active?.lease == lease

    @Synchronized
    fun attachFile(lease: RecordingLease, file: File): Boolean {
        val current = active ?: return false
        if (current.lease != lease) return false
        val key = fileKey(file)
        val assigned = current.fileKey
        // A lease can be bound to only one file. Attaching the same normalized path again
        // succeeds, and a different path returns false.
        if (assigned != null && assigned != key) return false
        current.fileKey = key
        return true
    }

    private fun fileKey(file: File): String = file.absoluteFile.normalize().path
}
