/*
 * Manages a floating accessibility-overlay window that stacks a hint bubble above a mic button in
 * the bottom-end corner. show() builds and adds the window once, and hide() removes it and clears
 * the view references and flags. setVisible() and hideHint() change the visible and processing
 * flags, and updateLayout() turns those flags into position, opacity and touchability. The window
 * is added fully transparent and untouchable, and it appears only while visible or processing is
 * true. Its vertical offset comes from the mic_offset_dp preference, clamped to 24..200 dp, plus
 * extraOffset, plus a 96 dp lift while processing.
 */
package overlay;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.PrefsProvider;
import app.voice2.VoicePreferences;

import com.belnevex.voice.audio.StateCallback;
import com.belnevex.voice.service.VoiceOverlayService;

import kotlin.ranges.RangesKt;

public final class OverlayController {

    public final VoiceOverlayService context;
    /**
     * Null until show() succeeds, and null again after hide(); every use is null-checked.
     */
    public VoiceButton bubble;
    public LinearLayout rootLayout;
    /**
     * Last value requested through setVisible(); updateLayout() shows the window when this flag or
     * processing is true.
     */
    public boolean visible;
    /**
     * While true, the window is shown even if visible is false and is lifted an extra 96 dp;
     * hideHint() and hide() clear it.
     */
    public boolean processing;
    public VoiceHintBubble hint;
    public final WindowManager windowManager;
    /**
     * Stops show() from adding a second window; hide() clears it, and so does an
     * IllegalArgumentException from updateViewLayout.
     */
    public boolean attached;
    public final VoiceOverlayService service;
    /**
     * Uptime in milliseconds of the last successful show(); hide() does not reset it.
     */
    public long shownAtMillis = 0;
    /**
     * Extra pixels, not dp, added to the window's y in updateLayout(); hide() resets it to 0.
     */
    public int extraOffset = 0;

    public OverlayController(VoiceOverlayService context, WindowManager windowManager, VoiceOverlayService service) {
        this.context = context;
        this.windowManager = windowManager;
        this.service = service;
    }

    public final void show() {
        // Returns at once while attached, so repeated calls never add a second window.
        if (this.attached) {
            return;
        }
        final VoiceOverlayService context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.END);
        linearLayout.setClickable(false);
        linearLayout.setFocusable(false);
        linearLayout.setClipChildren(false);
        linearLayout.setClipToPadding(false);
        // The hint gets a kind-1 StateCallback as its REPLACE handler and a kind-0 ActionRunner
        // that calls back into this controller's hideHint().
        final VoiceHintBubble voiceHintBubble = new VoiceHintBubble(context, new StateCallback(this, 1), new ActionRunner(this, 0));
        voiceHintBubble.setVisibility(View.GONE);
        final VoiceButton voiceButton = new VoiceButton(context, service);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.gravity = Gravity.END;
        // An 8 dp bottom margin separates the hint from the button below it, and both children
        // align to the end edge.
        hintParams.bottomMargin = dpToPx(8);
        linearLayout.addView(voiceHintBubble, hintParams);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        linearLayout.addView(voiceButton, buttonParams);
        linearLayout.setOnApplyWindowInsetsListener(new ImeInsetsListener(this));
        // Any failure while reading preferences or adding the window is logged and returns before
        // the fields are set, which leaves attached false so a later show() can try again.
        try {
            final WindowManager windowManager = this.windowManager;
            final VoicePreferences preferences = PrefsProvider.getPreferences(context);

            // The window never takes focus and starts untouchable, so touches reach the app
            // beneath until updateLayout() clears FLAG_NOT_TOUCHABLE.
            final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSLUCENT);
            windowParams.gravity = Gravity.BOTTOM | Gravity.END;
            // With gravity BOTTOM|END, x and y are distances from the end and bottom edges; y is
            // clamped the same way as in updateLayout(), so a stored 10 becomes 24 dp and a stored
            // 500 becomes 200 dp.
            windowParams.x = dpToPx(16);
            windowParams.y = dpToPx(RangesKt.coerceIn(preferences.prefs.getInt("mic_offset_dp", 24), 24, 200));
            // Alpha 0 keeps the new window invisible until updateLayout() sets it to 1.
            windowParams.alpha = 0.0f;
            windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            windowManager.addView(linearLayout, windowParams);
        }
        catch (Exception ex) {
            Log.e("OverlayController", "Failed to add overlay window", ex);
            return;
        }
        // These fields are assigned only after addView succeeds, so a failed add leaves rootLayout
        // null and updateLayout() then does nothing.
        this.rootLayout = linearLayout;
        this.bubble = voiceButton;
        this.hint = voiceHintBubble;
        this.attached = true;
        this.shownAtMillis = SystemClock.uptimeMillis();
        // The button stays hidden until setVisible(true); a window added again after a detach
        // starts hidden too, so that call is not skipped as unchanged.
        this.visible = false;
        voiceButton.setVisibility(View.INVISIBLE);
    }

    public final void hide() {
        // An IllegalArgumentException from removeView, which is thrown when the view is not
        // attached to the window manager, is ignored so hide() also works after a lost window.
        if (this.rootLayout != null) {
            try {
                this.windowManager.removeView(this.rootLayout);
            } catch (IllegalArgumentException ex) { }
        }
        // Clearing the references and flags means the next show() rebuilds the views from scratch.
        this.rootLayout = null;
        this.bubble = null;
        this.hint = null;
        this.attached = false;
        this.visible = false;
        this.processing = false;
        this.extraOffset = 0;
    }

    /**
     * Multiplies by the display density and truncates toward zero; at density 2.75, 16 dp gives 44
     * px and 8 dp gives 22 px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Clears processing, cancels the hint's pending hideRunnable, hides the hint and empties its
     * text, then recomputes the window so that it loses the 96 dp lift and turns transparent
     * unless visible is set.
     */
    public final void hideHint() {
        this.processing = false;
        final VoiceHintBubble hint = this.hint;
        if (hint != null) {
            hint.handler.removeCallbacks(hint.hideRunnable);
            hint.setVisibility(View.GONE);
            hint.text = "";
        }
        this.updateLayout();
    }

    /**
     * Switches the button between VISIBLE and INVISIBLE (not GONE, so it keeps its space in the
     * layout) and then recomputes the window; before show() it only records the flag.
     */
    public final void setVisible(final boolean visible) {
        if (visible == this.visible) {
            return;
        }
        this.visible = visible;
        if (visible) {
            final VoiceButton bubble = this.bubble;
            if (bubble != null) {
                bubble.setVisibility(View.VISIBLE);
            }
        }
        else {
            final VoiceButton bubble = this.bubble;
            if (bubble != null) {
                bubble.setVisibility(View.INVISIBLE);
            }
        }
        this.updateLayout();
    }

    /**
     * Recomputes y, x, touchability and alpha from the current flags and pushes them to the window
     * manager only when at least one of them changed.
     */
    public final void updateLayout() {
        final LinearLayout rootLayout = this.rootLayout;
        if (rootLayout != null) {
            final ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
            WindowManager.LayoutParams windowParams;
            // Does nothing before show() or when the root's params are not window params.
            if (layoutParams instanceof WindowManager.LayoutParams) {
                windowParams = (WindowManager.LayoutParams)layoutParams;
            }
            else {
                windowParams = null;
            }
            if (windowParams != null) {
                // The preference is read again on every call, so a changed offset takes effect at
                // the next update.
                final int offsetPx = this.dpToPx(RangesKt.coerceIn(PrefsProvider.getPreferences(context).prefs.getInt("mic_offset_dp", 24), 24, 200));
                // Example at density 2: a stored 40 gives 80 px, and with processing and
                // extraOffset 10 the result is y = 10 + 80 + 192 = 282.
                final int y = this.extraOffset + offsetPx + (this.processing ? this.dpToPx(96) : 0);
                final int x = this.dpToPx(16);
                final boolean shown = this.visible || this.processing;
                final float alpha = shown ? 1.0f : 0.0f;
                int flags;
                if (shown) {
                    // Clearing FLAG_NOT_TOUCHABLE accepts touches; setting it when hidden lets them
                    // pass through.
                    flags = (windowParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                else {
                    flags = (windowParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                // Returning early on identical values avoids a needless updateViewLayout call.
                if (windowParams.y == y && windowParams.x == x && windowParams.flags == flags) {
                    if (windowParams.alpha == alpha) {
                        return;
                    }
                }
                windowParams.y = y;
                windowParams.x = x;
                windowParams.flags = flags;
                windowParams.alpha = alpha;
                try {
                    this.windowManager.updateViewLayout(rootLayout, windowParams);
                }
                catch (IllegalArgumentException ex) {
                    // The window manager no longer holds the view, so attached is cleared and a
                    // later show() adds a new window; rootLayout still points at the old one until
                    // then.
                    this.attached = false;
                }
            }
        }
    }
}
