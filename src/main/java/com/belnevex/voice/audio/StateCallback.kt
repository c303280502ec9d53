/*
 * Dispatches a one-argument callback on an integer selector over an untyped target. Selector 0
 * forwards a string to DictationService.walkAbortCallback. Selector 1 applies cleaned replacement
 * text through an OverlayController's service. Selector 2 reads a JSON key as a DefaultMode pair.
 * Any other value sets a Boolean Compose state. The secondary constructor builds the selector-2
 * variant for a JSON object.
 */
package com.belnevex.voice.audio

import androidx.compose.runtime.MutableState
import app.focus.CancelToken
import app.focus.SessionCheck
import app.focus.SetTextTask
import app.voice2.DefaultMode
import app.voice2.VoicePreferences
import app.util.NoOpNodeCallback
import org.json.JSONObject
import overlay.OverlayController

// One-argument callback; [selector] picks which action runs on [target].
internal class StateCallback(private val target: Any, private val selector: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (selector) {
            0 -> {
                target as DictationService
                target.walkAbortCallback(value as String)
            }
            1 -> {
                val cleanedText = value as String
                val overlayController = target as OverlayController

                val service = overlayController.service
                val sessionEpoch = service.sessionEpoch
                val sessionGuard = service.sessionGuard

                // Acts only while the epoch read from the service is still current. A stale epoch
                // goes straight to hiding the hint.
                if (sessionGuard.isCurrent(sessionEpoch)) {
                    val pendingSessionId = service.pendingSessionId
                    val sessionRecord = pendingSessionId?.let(service.sessions::get)
                    // With no pending session id, or no record for it, the user is told the
                    // replacement is unavailable and no text is posted.
                    if (pendingSessionId == null || sessionRecord == null) {
                        service.overlayController.hideHint()
                        service.showToast("That replacement is no longer available")
                    } else {
                        // The text is posted to the injection handler with a CancelToken built
                        // from the session guard and this epoch. The target, epoch and session id
                        // are captured now, not when the task runs.
                        val injectionGuard = CancelToken(SessionCheck(sessionGuard, sessionEpoch, 0), NoOpNodeCallback(9))
                        service.injectHandler.post(
                            SetTextTask(
                                injectionGuard,
                                service,
                                sessionRecord.target,
                                sessionEpoch,
                                cleanedText,
                                pendingSessionId
                            )
                        )
                    }
                }

                // Runs on every path through this branch, whether the text was posted, refused or
                // skipped.
                overlayController.hideHint()
            }
            2 -> {
                val json = target as JSONObject
                val key = value as String
                // A missing key or a value that is not a DefaultMode constant name yields null
                // instead of throwing. For example, "X" gives null.
                runCatching {
                    val jsonValue = json.getString(key)
                    val defaultMode = DefaultMode.valueOf(jsonValue)
                    Pair(key, defaultMode)
                }.getOrNull()
            }
            else -> {
                target as MutableState<Boolean>
                target.value = value as Boolean
                // Returns Unit so every branch yields a value.
                Unit
            }
        }
    }

    constructor(prefs: VoicePreferences, json: JSONObject) : this(json, 2)
}
