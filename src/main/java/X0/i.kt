package X0

import androidx.emoji2.text.EmojiCompat

/** The app's EmojiCompat: b() is its load state, g() registers an init callback. */
class i(private val compat: EmojiCompat) {
    fun b(): Int = compat.loadState

    fun g(callback: EmojiCompat.InitCallback) = compat.registerInitCallback(callback)

    companion object {
        fun a(): i = i(EmojiCompat.get())
    }
}
