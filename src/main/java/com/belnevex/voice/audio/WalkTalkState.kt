/*
 * Holds Walk-Talk flags, the last transcript, the status text and a start time as Compose snapshot
 * state, so composables that read these fields recompose when one is set. startRealtimeMs starts
 * at 0.
 */
package com.belnevex.voice.audio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable display/lifecycle state for Walk-Talk.
 */
internal object WalkTalkState {
    var recording by mutableStateOf(false)
    var transcribing by mutableStateOf(false)
    var lastTranscript by mutableStateOf("")
    var status: String? by mutableStateOf(null)
    var startRealtimeMs by mutableLongStateOf(0L)

    const val STATUS_STARTING_MIC = "Starting microphone..."
}
