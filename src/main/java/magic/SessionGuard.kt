package magic

/** The overlay service's connection epoch; callbacks carry the epoch they were made in. */
class SessionGuard {
    @Volatile var epoch: Long = 0L
    @Volatile var active: Boolean = false

    /** True while the service is connected and [epoch] is still the current one. */
    @Synchronized
    fun isCurrent(epoch: Long): Boolean = active && epoch == this.epoch
}
