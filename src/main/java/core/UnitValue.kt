package core

object UnitValue {
    /** kotlin.Unit, what lowered composables return. */
    val INSTANCE: Unit = Unit
}
