package com.belnevex.voice.audio

/** Result of trying to become the sole recording owner. */
internal sealed interface RecordingClaim {
    /**
     * Granted carries the lease to release later. Busy names the current owner.
     */
    data class Granted(val lease: RecordingLease) : RecordingClaim
    data class Busy(val owner: RecordingOwner) : RecordingClaim
}
