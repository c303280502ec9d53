package graphics.vectorcache

import V.e_2

data class ImageVectorKey(
    val imageVector: e_2,
    val configFlags: Int
) {
    /**
     * The text reads ImageVectorEntry, not this class's name.
     */
    override fun toString(): String =
        "ImageVectorEntry(imageVector=$imageVector, configFlags=$configFlags)"
}
