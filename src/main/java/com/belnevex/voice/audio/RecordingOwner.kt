package com.belnevex.voice.audio

/** Who holds the microphone: a Magic Mode press, a walk-and-talk recording or the keyboard. */
enum class RecordingOwner {
    FULL_QUICK,
    WALK,
    IME,
}
