package magic

import android.content.SharedPreferences
import app.focus.DeferredServiceAction
import com.belnevex.voice.service.VoiceOverlayService

/** Shows or hides the floating mic when Magic Mode is switched, and moves it when its offset changes. */
class PrefsListener(private val service: VoiceOverlayService) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        when (key) {
            "magic_mode_enabled" -> service.mainHandler.post(DeferredServiceAction(service, service.sessionEpoch, 0))
            "mic_offset_dp" -> service.overlayController.updateLayout()
        }
    }
}
