/*
 * Runs a press-and-hold voice capture from a touch listener. On press it snapshots the focused
 * text field, claims one session id in the shared transcript holder and records the session in the
 * session store. It may also hide the keyboard, then sends a start intent to the dictation
 * service. Release or cancel clears the claimed id and sends a stop intent carrying the same id.
 * Shared state is guarded by two monitors: activeSessionId by the transcript holder, and the
 * session records by the store. The release path acts only after a press has set the button's
 * active flag.
 */
package overlay

import app.focus.FocusRequest
import app.focus.InjectionMode
import app.focus.MagicSessionRecord
import app.focus.MagicTargetSnapshot
import app.focus.NodeTextReader
import app.focus.SessionState

import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View

import com.belnevex.voice.audio.DictationService

import java.util.UUID

class MicTouchListener(val micState: VoiceButton) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The flag is set before any early return below. A press that is ignored, or that
                // finds no field, still leaves it set for the release path.
                micState.active = true
                val ctx = micState.service

                // Only one capture at a time: a second DOWN while one is active is ignored.
                if (ctx.draftSessionId != null || ctx.hasActiveDraft) {
                    Log.i("VoiceOverlayService", "Ignoring re-entrant Magic mic DOWN while a capture is active")
                    return true
                }

                // Snapshot the focused text field; the node is always recycled afterwards.
                val focusedSession: MagicTargetSnapshot? = ctx.focusTracker.findFocusedNode(FocusRequest(600, 250L))
                    ?.let { node ->
                        try {
                            val rect = Rect()
                            node.getBoundsInScreen(rect)
                            val packageName = node.packageName?.toString() ?: ""
                            // Unique ids are read only on API 33 (TIRAMISU) and later, and a blank
                            // id counts as absent.
                            val uniqueId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                node.uniqueId?.takeUnless { it.isBlank() }
                            } else {
                                null
                            }
                            val className = node.className?.toString() ?: ""
                            val isFocused = node.isFocused || node.isAccessibilityFocused
                            val windowId = node.windowId
                            val viewIdResourceName = node.viewIdResourceName
                            val text = NodeTextReader.getInputText(node)
                            // A package with no recorded seen time gets 0.
                            val seenTimeMs = ctx.focusTracker.seenTimes[packageName] ?: 0L
                            // Without a unique id, a view id or a focused WebView still identifies the field.
                            val isSafeFallbackKey = if (uniqueId == null) {
                                val fallbackViewId = node.viewIdResourceName
                                (fallbackViewId != null && !fallbackViewId.isBlank()) ||
                                        (className.contains("WebView", ignoreCase = true) && isFocused)
                            } else {
                                false
                            }
                            // A node with no package name yields no snapshot and leads to the
                            // toast below. The finally block still recycles it.
                            if (packageName.isBlank()) {
                                null
                            } else {
                                MagicTargetSnapshot(
                                    packageName,
                                    windowId,
                                    uniqueId,
                                    viewIdResourceName,
                                    className,
                                    rect.left,
                                    rect.top,
                                    rect.right,
                                    rect.bottom,
                                    text,
                                    seenTimeMs,
                                    isSafeFallbackKey,
                                )
                            }
                        } finally {
                            node.recycle()
                        }
                    }
                // This covers both a missing focused node and a blank package name, and the touch
                // is still consumed.
                if (focusedSession == null) {
                    ctx.showToast("No text field focused")
                    return true
                }

                // Claim the single capture under the lock so a concurrent DOWN cannot start a second one.
                val quickSessionId = UUID.randomUUID().toString()
                val lock = ctx.transcriptHolder
                synchronized(lock) {
                    // Losing this race returns at once, without touching the store or starting the
                    // service.
                    if (lock.activeSessionId != null) {
                        return true
                    }
                    lock.activeSessionId = quickSessionId
                }

                // Register the new recording session in the session store.
                val store = ctx.sessions
                synchronized(store) {
                    if (quickSessionId.isBlank()) {
                        throw IllegalArgumentException("sessionId must not be blank")
                    }
                    // A colliding id throws rather than overwriting an existing record. The new
                    // record holds only the snapshot and the RECORDING state.
                    if (store.records.containsKey(quickSessionId)) {
                        throw IllegalStateException("Duplicate Magic session id")
                    }
                    store.records.put(
                        quickSessionId,
                        MagicSessionRecord(quickSessionId, focusedSession, null, null, null, SessionState.RECORDING)
                    )
                    // Pruning runs after each insertion, while the store's monitor is still held.
                    store.prune()
                }

                if (ctx.keyboardSuppressor != null) {
                    val pd = ctx.voicePrefs
                    // Suppression needs both a suppressor and the preference turned on, and a
                    // missing preference reads as false.
                    if (pd != null && pd.prefs.getBoolean("hide_keyboard_during_voice", false)) {
                        // Cancel any pending idle callback before hiding the keyboard.
                        ctx.mainHandler.removeCallbacks(ctx.idleRunnable)
                        ctx.idleCheckArmed = true
                        ctx.keyboardSuppressor!!.enableSuppression()

                        // Safety net: schedule the restore runnable to run after 90 seconds.
                        val restore = ctx.suppressRestoreRunnable
                        // Removing before posting leaves at most one pending restore. Each new
                        // capture therefore restarts the 90-second window instead of stacking
                        // callbacks.
                        ctx.mainHandler.removeCallbacks(restore)
                        ctx.mainHandler.postDelayed(restore, 90_000L)
                    }
                }

                // Gmail: position the cursor using the length of the existing text.
                if (focusedSession.packageName == "com.google.android.gm") {
                    // The cursor goes to the end of the existing text. For example, text of 5
                    // characters gives offset 5, and empty text skips the call.
                    if (focusedSession.existingText.isNotEmpty()) {
                        ctx.textInjector.placeCursorInFocus(
                            focusedSession.existingText.length,
                            InjectionMode.GMAIL,
                        )
                    }
                }

                // Hide the hint
                ctx.overlayController.hideHint()

                // Show the recording indicator on the bubble.
                ctx.overlayController.bubble?.setRecording(true)

                // START DICTATION SERVICE
                ctx.startForegroundService(
                    Intent(ctx, DictationService::class.java)
                        .setAction("com.belnevex.voice.action.START_DICTATION")
                        .putExtra("com.belnevex.voice.extra.QUICK_SESSION_ID", quickSessionId)
                )

                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Without a preceding press, the release only consumes the event.
                if (micState.active) {
                    micState.active = false

                    // Release the claimed session before stopping.
                    val lock = micState.service.transcriptHolder
                    // The id is read and cleared together under the lock. Only one release can get
                    // a non-null id, so only one stop is sent per session.
                    val sessionId = synchronized(lock) {
                        val claimed = lock.activeSessionId
                        lock.activeSessionId = null
                        claimed
                    }
                    // If no session was claimed, for example because the press was ignored or
                    // found no field, the bubble is left as it is and no stop is sent.
                    if (sessionId != null) {
                        // Notify bubble immediately
                        micState.service.overlayController.bubble?.setRecording(false)

                        // Ask DictationService to stop this session
                        micState.service.startForegroundService(
                            Intent(micState.service, DictationService::class.java)
                                .setAction("com.belnevex.voice.action.STOP_DICTATION")
                                .putExtra("com.belnevex.voice.extra.QUICK_SESSION_ID", sessionId)
                        )
                    }
                }
                return true
            }
        }
        // Other actions, such as moves, are not consumed.
        return false
    }
}
