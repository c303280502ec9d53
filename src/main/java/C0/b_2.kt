package C0

typealias b_2 = androidx.compose.animation.core.Easing
