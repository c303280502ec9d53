/*
 * Gives Compose's four-component animation vector, AnimationVector4D, a shorter name.
 */
package animation

typealias Vector4 = androidx.compose.animation.core.AnimationVector4D
