/*
 * Runs one of two actions chosen by an int kind, casting the untyped callback to match. Kind 0
 * calls hideHint() on an OverlayController; every other kind raises a MutableIntState by one. A
 * callback of the wrong type for its kind fails with ClassCastException at invoke time, not at
 * construction.
 */
package overlay;

import androidx.compose.runtime.MutableIntState;

import app.cleanup.Action;

import kotlin.Unit;

public final class ActionRunner implements Action {
    public final Object callback;
    public final int kind;

    public ActionRunner(Object callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                ((OverlayController) this.callback).hideHint();
                return Unit.INSTANCE;
            }
            default:
                MutableIntState mutableIntState = (MutableIntState) this.callback;
                mutableIntState.setIntValue(mutableIntState.getIntValue() + 1);
                return Unit.INSTANCE;
        }
    }
}
