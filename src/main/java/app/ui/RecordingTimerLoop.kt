/*
 * Refreshes the state with elapsedRealtime each second while WalkTalkState.recording holds,
 * returning once a check finds it false.
 */
package app.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import com.belnevex.voice.audio.WalkTalkState
import kotlinx.coroutines.delay

internal suspend fun RecordingTimerLoop(elapsedState: MutableLongState) {
    while (WalkTalkState.recording) {
        elapsedState.longValue = SystemClock.elapsedRealtime()
        delay(1000)
    }
}
