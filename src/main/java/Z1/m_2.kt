package Z1

import androidx.compose.animation.core.FloatSpringSpec
import r.d0_2
import r.parts
import r.r_2
import r.z_2

/** A spring per dimension, each stopping within that dimension's visibility threshold. */
class m_2(dampingRatio: Float, stiffness: Float, visibilityThreshold: r_2) : d0_2 {
    private val anims = visibilityThreshold.parts().map { FloatSpringSpec(dampingRatio, stiffness, it) }

    override fun get(index: Int): z_2 = anims[index]
}
