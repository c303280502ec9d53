/*
 * Lets code refer to Material 3's ColorScheme as Palette.
 */
package material

typealias Palette = androidx.compose.material3.ColorScheme
