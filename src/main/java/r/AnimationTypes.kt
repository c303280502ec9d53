package r

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.AnimationVector3D
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.FloatAnimationSpec
import androidx.compose.animation.core.FloatSpringSpec
import androidx.compose.animation.core.VectorizedAnimationSpec

typealias r_2 = AnimationVector
typealias z_2 = FloatAnimationSpec
typealias A_2 = FloatSpringSpec

/** A Compose vectorized animation spec written with short member names. */
interface s_2 : VectorizedAnimationSpec<AnimationVector> {
    fun a(): Boolean
    fun c(start: r_2, end: r_2, velocity: r_2): Long
    fun f(playTime: Long, start: r_2, end: r_2, velocity: r_2): r_2
    fun h(playTime: Long, start: r_2, end: r_2, velocity: r_2): r_2
    fun l(start: r_2, end: r_2, velocity: r_2): r_2

    override val isInfinite: Boolean get() = a()

    override fun getDurationNanos(initialValue: r_2, targetValue: r_2, initialVelocity: r_2): Long =
        c(initialValue, targetValue, initialVelocity)

    override fun getValueFromNanos(playTimeNanos: Long, initialValue: r_2, targetValue: r_2, initialVelocity: r_2): r_2 =
        f(playTimeNanos, initialValue, targetValue, initialVelocity)

    override fun getVelocityFromNanos(playTimeNanos: Long, initialValue: r_2, targetValue: r_2, initialVelocity: r_2): r_2 =
        h(playTimeNanos, initialValue, targetValue, initialVelocity)

    override fun getEndVelocity(initialValue: r_2, targetValue: r_2, initialVelocity: r_2): r_2 =
        l(initialValue, targetValue, initialVelocity)
}

/** One float animation per vector dimension. */
interface d0_2 {
    fun get(index: Int): z_2
}

/** The vector's dimensions as floats. */
fun r_2.parts(): FloatArray = when (this) {
    is AnimationVector1D -> floatArrayOf(value)
    is AnimationVector2D -> floatArrayOf(v1, v2)
    is AnimationVector3D -> floatArrayOf(v1, v2, v3)
    is AnimationVector4D -> floatArrayOf(v1, v2, v3, v4)
}

/** A vector of [size] dimensions, each given by [value]. */
fun vectorOf(size: Int, value: (Int) -> Float): r_2 = when (size) {
    1 -> AnimationVector1D(value(0))
    2 -> AnimationVector2D(value(0), value(1))
    3 -> AnimationVector3D(value(0), value(1), value(2))
    else -> AnimationVector4D(value(0), value(1), value(2), value(3))
}
