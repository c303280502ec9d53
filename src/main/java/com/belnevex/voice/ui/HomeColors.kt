package com.belnevex.voice.ui

import androidx.compose.ui.graphics.Color

/** The home screen's accent and status colours. */
object HomeColors {
    val AccentColor = Color(0xFF3949AB)
    val OnAccentColor = Color.White
    val AlertColor = Color(0xFFD32F2F)
    val PendingColor = Color(0xFFFFA000)
    val StopIconColor = Color.White
    val IdleDotColor = Color.White
}
