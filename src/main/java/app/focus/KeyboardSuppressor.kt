package app.focus

import android.accessibilityservice.AccessibilityService
import android.util.Log
import androidx.compose.animation.core.AnimationConstants
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FloatAnimationSpec
import androidx.compose.animation.core.FloatSpringSpec
import androidx.compose.animation.core.FloatTweenSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorizedAnimationSpec
import androidx.compose.animation.core.VectorizedSpringSpec
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.emoji2.text.EmojiCompat
import com.belnevex.voice.service.VoiceOverlayService

/** Holds a [delegate] whose role depends on [kind]: an animation spec for the spec methods,
 *  or a [VoiceOverlayService] whose soft keyboard is shown or hidden. */
class KeyboardSuppressor : VectorizedAnimationSpec<AnimationVector> {
    val kind: Int
    var delegate: Any? = null

    /**
     * Kind 8 leaves delegate null until it is assigned.
     */
    constructor() {
        kind = 8
    }

    constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    constructor(source: Easing) {
        kind = 1
        delegate = FloatTweenSpec(AnimationConstants.DefaultDurationMillis, 0, source)
    }

    constructor(first: Float, second: Float, vector: AnimationVector?) {
        kind = 5
        // Without a vector, every dimension uses one spring built from the same two floats.
        delegate = VectorizedSpringSpec(first, second, vector)
    }

    constructor(first: Float, second: Float) {
        kind = 3
        delegate = FloatSpringSpec(first, second, Spring.DefaultDisplacementThreshold)
    }

    override val isInfinite: Boolean
        get() {
            // Fails fast unless delegate is a VectorizedSpringSpec; the result is always false.
            delegate as VectorizedSpringSpec<*>
            return false
        }

    /**
     * Requires delegate to be the VoiceOverlayService; SHOW_MODE_AUTO returns the soft keyboard to
     * automatic behaviour.
     */
    fun disableSuppression() {
        (delegate as VoiceOverlayService).softKeyboardController.setShowMode(AccessibilityService.SHOW_MODE_AUTO)
        Log.i("KeyboardSuppressor", "Keyboard suppress disabled")
    }

    override fun getDurationNanos(start: AnimationVector, end: AnimationVector, velocity: AnimationVector): Long {
        return (delegate as VectorizedSpringSpec<AnimationVector>).getDurationNanos(start, end, velocity)
    }

    fun enableSuppression() {
        val softKeyboardController = (delegate as VoiceOverlayService).softKeyboardController
        // SHOW_MODE_HIDDEN hides the soft keyboard; the logged flag says whether the system accepted
        // it.
        Log.i("KeyboardSuppressor", "Keyboard suppress enabled ok=" + softKeyboardController.setShowMode(AccessibilityService.SHOW_MODE_HIDDEN))
    }

    override fun getValueFromNanos(playTime: Long, start: AnimationVector, end: AnimationVector, velocity: AnimationVector): AnimationVector {
        return (delegate as VectorizedSpringSpec<AnimationVector>).getValueFromNanos(playTime, start, end, velocity)
    }

    /** Already-true state when loading has finished, otherwise a state flipped by the registered callback. */
    fun loadedState(): State<Boolean> {
        val instance = EmojiCompat.get()
        // Already loaded, so no callback is registered.
        if (instance.loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return FixedState(true)
        }
        val state: MutableState<Boolean> = mutableStateOf(false)
        instance.registerInitCallback(EmojiLoadCallback(state, this))
        return state
    }

    fun get(index: Int): FloatAnimationSpec {
        // index is ignored; kind 3 holds a FloatSpringSpec, and other kinds must hold a
        // FloatAnimationSpec.
        return when (kind) {
            3 -> delegate as FloatSpringSpec
            else -> delegate as FloatAnimationSpec
        }
    }

    override fun getVelocityFromNanos(playTime: Long, start: AnimationVector, end: AnimationVector, velocity: AnimationVector): AnimationVector {
        return (delegate as VectorizedSpringSpec<AnimationVector>).getVelocityFromNanos(playTime, start, end, velocity)
    }

    override fun getEndVelocity(start: AnimationVector, end: AnimationVector, velocity: AnimationVector): AnimationVector {
        return (delegate as VectorizedSpringSpec<AnimationVector>).getEndVelocity(start, end, velocity)
    }
}
