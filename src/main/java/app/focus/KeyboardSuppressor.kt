package app.focus

import C0.b_2
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.belnevex.voice.service.VoiceOverlayService
import r.d0_2

/** Holds a [delegate] whose role depends on [kind]: an animation spec for the spec methods,
 *  or a [VoiceOverlayService] whose soft keyboard is shown or hidden. */
class KeyboardSuppressor : r.s_2, d0_2 {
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

    constructor(source: b_2) {
        kind = 1
        delegate = q.f_2(q.i.a, source)
    }

    constructor(first: Float, second: Float, vector: r.r_2?) {
        kind = 5
        // Without a vector, this falls back to a kind-3 instance built from the same two floats.
        val spec = if (vector != null) Z1.m_2(first, second, vector) else KeyboardSuppressor(first, second)
        delegate = X0.t_2(spec)
    }

    constructor(first: Float, second: Float) {
        kind = 3
        delegate = r.A_2(first, second, 0.01f)
    }

    override fun a(): Boolean {
        // Fails fast unless delegate is an X0.t_2; the result is always false.
        delegate as X0.t_2
        return false
    }

    /**
     * Requires delegate to be the VoiceOverlayService; show mode 0 returns the soft keyboard to
     * automatic behaviour.
     */
    fun disableSuppression() {
        (delegate as VoiceOverlayService).softKeyboardController.setShowMode(0)
        Log.i("KeyboardSuppressor", "Keyboard suppress disabled")
    }

    override fun c(start: r.r_2, end: r.r_2, velocity: r.r_2): Long {
        return (delegate as X0.t_2).c(start, end, velocity)
    }

    fun enableSuppression() {
        val softKeyboardController = (delegate as VoiceOverlayService).softKeyboardController
        // Show mode 1 hides the soft keyboard; the logged flag says whether the system accepted
        // it.
        Log.i("KeyboardSuppressor", "Keyboard suppress enabled ok=" + softKeyboardController.setShowMode(1))
    }

    override fun f(playTime: Long, start: r.r_2, end: r.r_2, velocity: r.r_2): r.r_2 {
        return (delegate as X0.t_2).f(playTime, start, end, velocity)
    }

    /** Already-true state when loading has finished, otherwise a state flipped by the registered callback. */
    fun loadedState(): State<Boolean> {
        val instance = X0.i.a()
        // Already loaded, so no callback is registered.
        if (instance.b() == 1) {
            return y0.j_2(true)
        }
        val state: MutableState<Boolean> = mutableStateOf(false)
        instance.g(Z0.c_2(state, this))
        return state
    }

    override fun get(index: Int): r.z_2 {
        // index is ignored; kind 3 holds an r.A_2, and other kinds must hold an r.z_2.
        return when (kind) {
            3 -> delegate as r.A_2
            else -> delegate as r.z_2
        }
    }

    override fun h(playTime: Long, start: r.r_2, end: r.r_2, velocity: r.r_2): r.r_2 {
        return (delegate as X0.t_2).h(playTime, start, end, velocity)
    }

    override fun l(start: r.r_2, end: r.r_2, velocity: r.r_2): r.r_2 {
        return (delegate as X0.t_2).l(start, end, velocity)
    }
}
