package com.belnevex.voice.audio

/** One app-owned source claim. Equality is by owner and id, so a stale lease never matches a newer one. */
internal class RecordingLease(val owner: RecordingOwner, internal val id: Long) {
    override fun equals(other: Any?): Boolean =
        other is RecordingLease && owner == other.owner && id == other.id
    /**
     * The hash uses the same two fields as equals, so the two stay consistent.
     */
    override fun hashCode(): Int = 31 * owner.hashCode() + id.hashCode()
    override fun toString(): String = "RecordingLease(owner=$owner, id=$id)"
}
