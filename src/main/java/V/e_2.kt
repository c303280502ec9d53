package V

typealias e_2 = androidx.compose.ui.graphics.vector.ImageVector
