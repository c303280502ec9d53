package X0

import r.d0_2
import r.parts
import r.r_2
import r.vectorOf

/** Animates each dimension of a vector with its own float animation from [anims]. */
class t_2(private val anims: d0_2) {
    /** The longest dimension's duration. */
    fun c(start: r_2, end: r_2, velocity: r_2): Long {
        val (s, e, v) = listOf(start.parts(), end.parts(), velocity.parts())
        return s.indices.maxOf { anims.get(it).getDurationNanos(s[it], e[it], v[it]) }
    }

    fun f(playTime: Long, start: r_2, end: r_2, velocity: r_2): r_2 {
        val (s, e, v) = listOf(start.parts(), end.parts(), velocity.parts())
        return vectorOf(s.size) { anims.get(it).getValueFromNanos(playTime, s[it], e[it], v[it]) }
    }

    fun h(playTime: Long, start: r_2, end: r_2, velocity: r_2): r_2 {
        val (s, e, v) = listOf(start.parts(), end.parts(), velocity.parts())
        return vectorOf(s.size) { anims.get(it).getVelocityFromNanos(playTime, s[it], e[it], v[it]) }
    }

    fun l(start: r_2, end: r_2, velocity: r_2): r_2 {
        val (s, e, v) = listOf(start.parts(), end.parts(), velocity.parts())
        return vectorOf(s.size) { anims.get(it).getEndVelocity(s[it], e[it], v[it]) }
    }
}
