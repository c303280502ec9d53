package font

/** A font weight from 1 to 1000. */
data class FontWeightType(val weight: Int) {
    companion object {
        /** The weight of section and card titles (semi-bold). */
        @JvmField val HEADING = FontWeightType(600)
    }
}

/** Normal (0) or italic (1). */
data class FontStyleType(val value: Int)

/** Which of weight (1) and style (2) the platform may synthesize. */
data class FontSynthesisType(val value: Int)

/** A named font family. */
data class FontFamilyType(val name: String)
