/*
 * Builds the rounded hint card that sits above the mic button: up to two lines of text with a
 * REPLACE label beneath them. Tapping REPLACE goes through OverlayClickListener, which removes
 * hideRunnable from this bubble's main-looper handler and hands the text field to onReplace.
 * OverlayController shows and hides the card and, in hideHint, clears its text and cancels
 * hideRunnable. The card starts GONE, so it takes no space in the layout until it is shown.
 */
package overlay;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevex.voice.R;
import com.belnevex.voice.audio.StateCallback;
import com.belnevex.voice.service.VoiceOverlayService;

import tasks.DelayedRunnable;

public final class VoiceHintBubble extends LinearLayout {
    public final StateCallback onReplace;
    public final ActionRunner callback;
    public final Handler handler;
    public final TextView textView;
    /**
     * The string passed on by REPLACE; it is a separate field from textView's displayed text,
     * starts empty and is emptied again by hideHint.
     */
    public String text;
    public final DelayedRunnable hideRunnable;

    public VoiceHintBubble(VoiceOverlayService context, StateCallback onReplace, ActionRunner callback) {
        super(context);
        this.onReplace = onReplace;
        this.callback = callback;
        textView = new TextView(context);
        TextView replaceButton = new TextView(context);
        this.text = "";
        // Bound to the main looper, so runnables posted to it run on the UI thread whichever
        // thread posts them.
        this.handler = new Handler(Looper.getMainLooper());
        // A kind-11 DelayedRunnable bound to this bubble; both the REPLACE tap and the
        // controller's hideHint remove it from handler before acting.
        this.hideRunnable = new DelayedRunnable(this, 11);
        setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(12);
        setPadding(padding, padding, padding, padding);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(dpToPx(16));
        gradientDrawable.setColor(context.getColor(R.color.hint_bg));
        gradientDrawable.setStroke(dpToPx(1), context.getColor(R.color.hint_border));
        setBackground(gradientDrawable);
        setElevation(dpToPx(8));
        textView.setTextColor(context.getColor(R.color.hint_text));
        textView.setTextSize(13.0f);
        // Longer hints are cut off after two lines so the card stays compact above the button.
        textView.setMaxLines(2);
        replaceButton.setText("REPLACE");
        replaceButton.setTextColor(context.getColor(R.color.blue_active_end));
        replaceButton.setTextSize(14.0f);
        // Centres the label inside its padded pill.
        replaceButton.setGravity(Gravity.CENTER);
        replaceButton.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        GradientDrawable replaceBackground = new GradientDrawable();
        replaceBackground.setCornerRadius(dpToPx(8));
        replaceBackground.setColor(context.getColor(R.color.mic_idle_ring));
        replaceButton.setBackground(replaceBackground);
        replaceButton.setOnClickListener(new OverlayClickListener(this));
        addView(textView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An 8 dp top margin separates the label from the text above it.
        layoutParams.topMargin = dpToPx(8);
        addView(replaceButton, layoutParams);
        setVisibility(View.GONE);
    }

    /**
     * Uses the same truncating density conversion as the controller; at density 1.5, 12 dp gives
     * 18 px.
     */
    public final int dpToPx(final int n) {
        return (int)(n * this.getResources().getDisplayMetrics().density);
    }

}
