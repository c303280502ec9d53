/*
 * Handles a tap on the hint's REPLACE label: it first removes any pending hideRunnable from the
 * hint's handler, then passes the hint's current text to onReplace.
 */
package overlay;

import android.view.View;

public final class OverlayClickListener implements View.OnClickListener {
    public final VoiceHintBubble hintView;

    public OverlayClickListener(final VoiceHintBubble hintView) {
        this.hintView = hintView;
    }

    @Override
    public final void onClick(View view) {
        this.hintView.handler.removeCallbacks(this.hintView.hideRunnable);
        this.hintView.onReplace.invoke(this.hintView.text);
    }

}
