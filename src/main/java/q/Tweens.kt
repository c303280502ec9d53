package q

import androidx.compose.animation.core.FloatAnimationSpec
import androidx.compose.animation.core.FloatTweenSpec
import C0.b_2

/** Default animation timings. */
object i {
    /** Compose's default duration, in milliseconds. */
    const val a = 300
}

/** A float tween of [durationMillis] with [easing]. */
class f_2(durationMillis: Int, easing: b_2) : FloatAnimationSpec by FloatTweenSpec(durationMillis, 0, easing)
