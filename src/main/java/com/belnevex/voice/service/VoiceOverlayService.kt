/*
 * Runs as an accessibility service that shows a floating overlay, follows which text field in
 * other apps is focused, and finishes dictation sessions by saving their transcripts and, on
 * request, clicking a single Send control. onServiceConnected raises a shared epoch in
 * sessionGuard and hands that epoch to every callback it registers. finalizeSession raises it
 * again, so work tagged with an older epoch can tell it is stale, as runIdleCheck does.
 * Accessibility events feed the focus tracker, which either scans at once or through a delayed
 * runnable throttled to 80 ms. Session records, activeRequests and finalizingSessions together
 * drive the overlay's processing state and the idle check.
 */
package com.belnevex.voice.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import app.focus.MagicSessionStore
import bridge.QuickSessionHooks
import com.belnevex.voice.audio.DictationBridge
import com.belnevex.voice.audio.DictationService
import com.belnevex.voice.audio.WalkTalkState
import com.belnevex.voice.pipeline.DictationPipeline
import functions.RemapFunction
import java.lang.ref.WeakReference
import app.focus.CaptureResultHandler
import app.focus.DeferredServiceAction
import app.focus.EventKind
import app.focus.FocusedFieldTracker
import app.focus.CancelToken
import app.focus.KeyboardSuppressor
import app.focus.MagicTargetSnapshot
import magic.PrefsListener
import magic.SendLabels
import magic.SessionCallback
import magic.SessionGuard
import app.focus.SessionState
import app.focus.TargetMatcher
import app.focus.TextInjector
import app.focus.WatchdogTask
import overlay.OverlayController
import app.PrefsProvider
import quick.DictationSessionLock
import app.voice2.VoicePreferences

class VoiceOverlayService : AccessibilityService() {

    lateinit var overlayController: OverlayController
    lateinit var focusTracker: FocusedFieldTracker
    lateinit var keyboardSuppressor: KeyboardSuppressor
    lateinit var textInjector: TextInjector
    lateinit var voicePrefs: VoicePreferences
    /**
     * Copy of the epoch taken at connect; finalizeSession raises sessionGuard.epoch but leaves
     * this field unchanged.
     */
    var sessionEpoch: Long = 0L
    /**
     * Cleared on connect and set by finalizeSession, so teardown runs once per connection and
     * later accessibility events are ignored.
     */
    private var stopped: Boolean = false
    /**
     * Lets finalizeSession unregister the listener only if it was registered, and only once.
     */
    private var prefsListenerRegistered: Boolean = false

    /**
     * Worker thread for injection work; a new one is created on each connect and quit during
     * teardown.
     */
    private var injectThread: HandlerThread? = null
    lateinit var injectHandler: Handler

    /**
     * Code here locks on the store itself, and saveTranscript treats its last key as the newest
     * session.
     */
    val sessions = MagicSessionStore(1)
    val pipelines = mutableMapOf<String, DictationPipeline>()
    /**
     * A non-empty activeRequests or finalizingSessions means processing. Both empty with no draft
     * id means idle.
     */
    val activeRequests = mutableSetOf<String>()
    val finalizingSessions = linkedSetOf<String>()
    val transcriptHolder = DictationSessionLock()
    val sessionGuard = SessionGuard()
    /**
     * scheduleIdleCheck posts only while this is true; releaseKeyboard clears it.
     */
    var idleCheckArmed: Boolean = false
    var pendingSessionId: String? = null
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Both runnables run on mainHandler, and releaseKeyboard cancels both.
     */
    val idleRunnable: Runnable = WatchdogTask(this, 1)
    val suppressRestoreRunnable: Runnable = WatchdogTask(this, 2)

    var lastText: String = ""

    private val prefsListener = PrefsListener(this)

    override fun onServiceConnected() {
        super.onServiceConnected()
        stopped = false
        // Raises the epoch and marks the guard active under its lock, so every callback created
        // below carries this connection's epoch.
        val epoch = synchronized(sessionGuard) {
            sessionGuard.epoch += 1
            sessionGuard.active = true
            sessionGuard.epoch
        }
        sessionEpoch = epoch
        TargetMatcher.cachedRef = WeakReference(this)
        // Stops any inject thread left from an earlier connection before replacing it.
        injectThread?.quitSafely()
        injectThread = HandlerThread("bidet-inject").also { it.start() }
        injectHandler = Handler(injectThread!!.looper)
        keyboardSuppressor = KeyboardSuppressor(this, 0)
        textInjector = TextInjector(this, this)
        overlayController = OverlayController(this, getSystemService(Context.WINDOW_SERVICE) as WindowManager, this)
        focusTracker = FocusedFieldTracker(this, CaptureResultHandler(this, epoch, 0))
        voicePrefs = PrefsProvider.getPreferences(this)
        // keyboardSuppressor exists by now, so this drops pending idle and restore runnables and
        // turns suppression off.
        releaseKeyboard()
        voicePrefs.prefs.registerOnSharedPreferenceChangeListener(prefsListener); prefsListenerRegistered = true
        overlayController.show()
        // These hooks are global; finalizeSession sets them to null again so they stop pointing at
        // this instance.
        DictationBridge.onQuickArtifactReady = CaptureResultHandler(this, epoch, 1)
        DictationBridge.onQuickRecordingFailed = CaptureResultHandler(this, epoch, 2)
        QuickSessionHooks.onQuickSessionState = SessionCallback(this, epoch, 1)
        // Posted rather than called, so it runs after onServiceConnected returns, tagged with this
        // epoch.
        mainHandler.post(DeferredServiceAction(this, epoch, 4))
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (stopped || event == null) return
        val tracker = focusTracker
        val eventType = event.eventType
        // Only these six event types go on; all others return here.
        if (eventType != AccessibilityEvent.TYPE_VIEW_CLICKED &&
            eventType != AccessibilityEvent.TYPE_VIEW_FOCUSED &&
            eventType != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED &&
            eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            eventType != AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED &&
            eventType != AccessibilityEvent.TYPE_WINDOWS_CHANGED
        ) return
        // A null package becomes an empty string, which the blank check below rejects.
        val packageName = event.packageName?.toString() ?: ""
        // Records clicked or focused fields of other apps; this app and keyboards are ignored.
        run recordTarget@{
            if (packageName.isBlank() ||
                packageName == tracker.service.packageName ||
                packageName == "com.google.android.inputmethod.latin" ||
                packageName == "com.android.inputmethod.latin" ||
                packageName.contains("inputmethod", ignoreCase = true) ||
                event.eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ||
                event.eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED ||
                event.eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED
            ) return@recordTarget
            // Only clicks and focus changes get an event kind; window-state changes get null and
            // fall through to the seenTimes update.
            val kind = when (event.eventType) {
                AccessibilityEvent.TYPE_VIEW_CLICKED -> EventKind.CLICK
                AccessibilityEvent.TYPE_VIEW_FOCUSED -> EventKind.FOCUS
                else -> null
            }
            if (kind != null) {
                val source = event.source
                if (source != null) {
                    // The source node is recycled in finally even if snapshotting or recording
                    // throws.
                    val recorded = try {
                        tracker.eventHistory.record(tracker.snapshotNode(source, packageName), kind)
                    } finally {
                        source.recycle()
                    }
                    // A recorded event skips the seenTimes update; a missing source, an unrecorded
                    // event or a window-state change reaches it.
                    if (recorded) return@recordTarget
                }
            }
            tracker.seenTimes.compute(packageName, RemapFunction(7)::invoke)
        }
        // Events closer than 80 ms together only (re)schedule the delayed scan.
        val now = SystemClock.uptimeMillis()
        // Example: a scan ran at 950 and an event comes at 1000, so 50 < 80 and a scan is posted
        // 80 ms later. A second event at 1040 removes and reposts it, so the scan runs 80 ms after
        // the last event of a burst. lastScanAt only moves on the direct path.
        val sinceLastScan = now - tracker.lastScanAt
        val scanRunnable = tracker.scanRunnable
        val handler = tracker.handler
        if (sinceLastScan < 80L) {
            if (tracker.scanScheduled) {
                handler.removeCallbacks(scanRunnable)
                handler.postDelayed(scanRunnable, 80L)
                return
            }
            // Starting a fresh deferred scan resets the retry counter.
            tracker.retryCount = 0
            tracker.scanScheduled = true
            handler.postDelayed(scanRunnable, 80L)
            return
        }
        // The time is stamped before publishing, so events within 80 ms of this scan get deferred.
        tracker.lastScanAt = now
        tracker.publishFocusedField()
        // If no focused field was found, a retry is scheduled at the first retry delay, and any
        // scan already scheduled is moved to that delay.
        if (tracker.focusState.value == null) {
            val delay = FocusedFieldTracker.RETRY_DELAYS_MS[0]
            if (tracker.scanScheduled) {
                handler.removeCallbacks(scanRunnable)
                handler.postDelayed(scanRunnable, delay)
                return
            }
            tracker.retryCount = 0
            tracker.scanScheduled = true
            handler.postDelayed(scanRunnable, delay)
        }
    }

    override fun onInterrupt() = Unit
    /**
     * onUnbind and onDestroy both call finalizeSession; the stopped flag makes the second call
     * return at once.
     */
    override fun onUnbind(intent: Intent?): Boolean { finalizeSession(); return super.onUnbind(intent) }

    override fun onDestroy() {
        finalizeSession()
        super.onDestroy()
    }

    /**
     * Tears down a connection: it invalidates the epoch, stops any live recording and saves an
     * unfinished transcript. It then marks open sessions FAILED, clears queues, callbacks and
     * listeners, and hides the overlay. Each lateinit field is checked first, since teardown can
     * run without a prior connect.
     */
    private fun finalizeSession() {
        if (stopped) return
        stopped = true
        // Raising the epoch makes isCurrent false for callbacks and runnables created with the old
        // value.
        synchronized(sessionGuard) { sessionGuard.active = false; sessionGuard.epoch += 1 }
        // The id is read and cleared in one locked step, so only one caller sends the stop
        // request.
        val draftSessionId = synchronized(transcriptHolder) {
            transcriptHolder.activeSessionId.also { transcriptHolder.activeSessionId = null }
        }
        if (draftSessionId != null) {
            runCatching {
                // Asks DictationService to stop recording for that session id. A failure is only
                // logged.
                startForegroundService(Intent(this, DictationService::class.java)
                    .setAction("com.belnevex.voice.action.STOP_DICTATION")
                    .putExtra("com.belnevex.voice.extra.QUICK_SESSION_ID", draftSessionId))
            }.onFailure { Log.w(TAG, "Magic finalization request failed; disk PCM remains recoverable", it) }
        }
        DictationBridge.onQuickArtifactReady = null; DictationBridge.onQuickRecordingFailed = null; QuickSessionHooks.onQuickSessionState = null
        pipelines.values.forEach { it.cancel() }
        pipelines.clear()
        // Picks the last record that is neither COMPLETE nor FAILED. Example: A COMPLETE and B
        // RECORDING with " hi " stores "hi" as the last and pending transcript.
        val engineFailure = synchronized(sessions) {
            sessions.records.values.lastOrNull { it.stage !in setOf(SessionState.COMPLETE, SessionState.FAILED) }
        }
        engineFailure?.rawTranscript?.trim()?.takeIf { it.isNotEmpty() }?.let {
            WalkTalkState.lastTranscript = it
            // voicePrefs is only set in onServiceConnected, hence the check.
            if (::voicePrefs.isInitialized) { voicePrefs.setLastWalkTranscript(it); voicePrefs.setPendingInsertTranscript(it) }
        }
        synchronized(sessions) {
            // Every unfinished record is rebuilt as FAILED while finished ones keep their stage;
            // the store is then refilled and pruned.
            sessions.records.mapValues { (_, s) ->
                s.copy(
                    stage = if (s.stage in setOf(SessionState.COMPLETE, SessionState.FAILED)) s.stage else SessionState.FAILED,
                )
            }.also { sessions.records.clear(); sessions.records.putAll(it) }
            sessions.prune()
        }
        activeRequests.clear()
        finalizingSessions.clear()
        pendingSessionId = null
        lastText = ""
        // A null token removes every pending callback and message on the main handler, including
        // idle, restore and deferred actions.
        mainHandler.removeCallbacksAndMessages(null)
        if (::voicePrefs.isInitialized && prefsListenerRegistered) {
            voicePrefs.prefs.unregisterOnSharedPreferenceChangeListener(prefsListener); prefsListenerRegistered = false
        }
        // Clears the shared weak reference only while it still points here, so a newer instance
        // keeps its own.
        if (TargetMatcher.cachedRef?.get() === this) TargetMatcher.cachedRef = null
        if (::keyboardSuppressor.isInitialized) keyboardSuppressor.disableSuppression()
        if (::focusTracker.isInitialized) {
            focusTracker.scanScheduled = false
            focusTracker.handler.removeCallbacks(focusTracker.scanRunnable)
            synchronized(focusTracker.eventHistory) { focusTracker.eventHistory.events.clear() }
        }
        // quit drops pending messages instead of draining them.
        injectThread?.quit()
        injectThread = null
        if (::overlayController.isInitialized) overlayController.hide()
    }


    /**
     * Returns early before connect, since keyboardSuppressor is lateinit.
     */
    fun releaseKeyboard() {
        if (!::keyboardSuppressor.isInitialized) return
        mainHandler.removeCallbacks(idleRunnable); mainHandler.removeCallbacks(suppressRestoreRunnable); idleCheckArmed = false; keyboardSuppressor.disableSuppression()
    }

    val draftSessionId: String? get() = synchronized(transcriptHolder) { transcriptHolder.activeSessionId }

    /** A pressed capture that has not yet produced its recording, or failed. */
    val hasActiveDraft: Boolean get() = synchronized(sessions) { sessions.records.values.any { it.stage == SessionState.RECORDING } }

    /**
     * Idle means no draft id, no active requests and no finalizing sessions. Reposting replaces a
     * pending check, so the check runs 250 ms after the latest call, and only while armed.
     */
    fun scheduleIdleCheck() {
        val idle = draftSessionId == null && activeRequests.isEmpty() && finalizingSessions.isEmpty()
        if (idle && idleCheckArmed) {
            mainHandler.removeCallbacks(idleRunnable)
            mainHandler.postDelayed(idleRunnable, 250)
        }
    }

    fun completeSession(sessionId: String, succeeded: Boolean) {
        finalizingSessions.remove(sessionId)
        // Success maps to COMPLETE, anything else to FAILED; the overlay and idle check are then
        // refreshed.
        sessions.setStage(sessionId, if (succeeded) SessionState.COMPLETE else SessionState.FAILED)
        updateProcessingState()
        scheduleIdleCheck()
    }

    fun saveTranscript(sessionId: String, transcript: String) {
        // ifEmpty { return } leaves the function, so blank transcripts store nothing.
        val clean = transcript.trim().ifEmpty { return }
        // Only a transcript for the newest session key is stored; older ones are logged and
        // skipped.
        if (synchronized(sessions) { sessions.records.keys.lastOrNull() } != sessionId) {
            Log.i(TAG, "Older Magic transcript remains in its recording draft; newer retry state kept")
            return
        }
        WalkTalkState.lastTranscript = clean
        voicePrefs.setLastWalkTranscript(clean)
        voicePrefs.setPendingInsertTranscript(clean)
        Log.i(TAG, "Magic transcript saved for direct retry (${clean.length} chars)")
    }

    fun updateProcessingState() {
        // If the overlay has no bubble, nothing is updated.
        overlayController.bubble?.setProcessing(activeRequests.isNotEmpty() || finalizingSessions.isNotEmpty())
    }

    /**
     * The session counts as succeeded if text was pasted or Send was clicked. The toast follows
     * from the flags: clicked and pasted gives "Inserted and sent", clicked only "Sent", pasted
     * only the no-Send message, and neither "Nothing ready to send".
     */
    fun finishSayAndSend(sessionId: String, targetPackage: String?, clicked: Boolean, pasted: Boolean) {
        overlayController.bubble?.setRecording(draftSessionId != null)
        completeSession(sessionId, pasted || clicked)
        scheduleIdleCheck()
        mainHandler.postDelayed(WatchdogTask(this, 0), 350L)
        when {
            clicked -> showToast(if (pasted) "Inserted and sent" else "Sent")
            pasted -> showToast("Text inserted - Send was not available")
            else -> showToast("Nothing ready to send")
        }
        Log.i(TAG, "Magic say-send finished (package=$targetPackage, inserted=$pasted, sent=$clicked)")
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Text and content description must equal a label exactly, as strings, to count.
     */
    private fun hasSendLabel(node: AccessibilityNodeInfo): Boolean =
        listOfNotNull(node.text, node.contentDescription).any { it.toString() in SendLabels.labels }

    /** Walks up at most five levels to the first clickable, visible and enabled node; the caller recycles it. */
    private fun findEnabledVisibleAncestorOrSelf(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        // Works on a copy from obtain, so the caller's node is left alone; each rejected level is
        // recycled before moving to its parent. Example: a non-clickable label inside a clickable
        // button fails at depth 0 and returns the button at depth 1.
        var current: AccessibilityNodeInfo? = AccessibilityNodeInfo.obtain(node)
        var depth = 0
        while (depth < 5) {
            val candidate = current ?: return null
            if (candidate.isClickable && candidate.isVisibleToUser && candidate.isEnabled) return candidate
            current = candidate.parent
            candidate.recycle()
            depth++
        }
        // After five levels, the parent fetched last but never checked is recycled here.
        current?.recycle()
        return null
    }

    /**
     * Breadth-first search over at most 250 nodes. The fingerprint joins resource id, class and
     * screen bounds, so several labels inside one control count once. Two different controls make
     * the result null, so no click can be ambiguous.
     */
    private fun findUniqueSendControl(root: AccessibilityNodeInfo, packageName: String): AccessibilityNodeInfo? {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.addLast(AccessibilityNodeInfo.obtain(root))
        var selected: AccessibilityNodeInfo? = null
        var selectedFingerprint: String? = null
        var visited = 0
        // Post-increment lets nodes numbered 0 to 249 through, at most 250 in total.
        while (queue.isNotEmpty() && visited++ < 250) {
            val node = queue.removeFirst()
            try {
                if (node.isVisibleToUser && node.isEnabled && hasSendLabel(node)) {
                    val clickable = findEnabledVisibleAncestorOrSelf(node)
                    if (clickable != null) {
                        val bounds = Rect().also { clickable.getBoundsInScreen(it) }
                        val fingerprint = "${clickable.viewIdResourceName}|${clickable.className}|$bounds"
                        if (selectedFingerprint != null && selectedFingerprint != fingerprint) {
                            clickable.recycle(); selected?.recycle()
                            Log.w(TAG, "Say-send refused: multiple Send controls in $packageName")
                            return null
                        }
                        // The first match is kept; later matches with the same fingerprint are
                        // recycled.
                        if (selected == null) { selected = clickable; selectedFingerprint = fingerprint }
                        else clickable.recycle()
                    }
                }
                // Children are queued even for matching nodes, so a second Send control deeper
                // down is still found.
                for (i in 0 until node.childCount) node.getChild(i)?.let { queue.addLast(it) }
            } finally { node.recycle() }
        }
        return selected
    }

    /** Checks the lease and that the session's target field can still be found, then clicks the only
        Send-labelled control in the active window, provided that window belongs to the given package. */
    fun clickUniqueSendControl(packageName: String, snapshot: MagicTargetSnapshot?, lease: CancelToken): Boolean {
        if (!lease.isValid()) return false
        // A null snapshot skips the target check. A found node is recycled at once, since only its
        // existence matters.
        snapshot?.let { if (!lease.isValid() || focusTracker.findNodeForTarget(it).also { n -> n?.recycle() } == null) return false }
        // The lease is checked again before each step that touches the active window.
        if (!lease.isValid()) return false
        val root = rootInActiveWindow ?: return false
        try {
            // The click happens only when the active window belongs to the requested package.
            if (root.packageName?.toString() != packageName) return false
            val send = findUniqueSendControl(root, packageName) ?: return false
            try {
                // Final lease check immediately before the click.
                if (!lease.isValid()) return false
                val performed = send.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                Log.i(TAG, "Say-send clicked unique Send control in $packageName (ok=$performed)")
                return performed
            } finally { send.recycle() }
        } finally { root.recycle() }
    }

    companion object {
        private const val TAG = "VoiceOverlayService"
        val sendCapablePackages = setOf("com.google.android.gm", "com.android.chrome")
        /**
         * Does nothing unless the epoch is still current, so a check posted by an ended connection
         * is ignored.
         */
        fun runIdleCheck(service: VoiceOverlayService, epoch: Long) {
            if (service.sessionGuard.isCurrent(epoch)) service.scheduleIdleCheck()
        }
    }
}
