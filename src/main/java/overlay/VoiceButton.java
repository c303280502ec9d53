/*
 * Draws a 64 dp circular mic button from two layers: a ring View whose oval stroke shows the
 * state, with the mic icon centred on top of it. Touches go to a MicTouchListener that holds this
 * button. updateBackground picks the ring colour, stroke width and alpha from the idle, recording
 * and processing flags, and setRecording and setProcessing each pass a mask that forces the other
 * state off. The button starts INVISIBLE, and OverlayController reveals it.
 */
package overlay;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnevex.voice.R;
import com.belnevex.voice.service.VoiceOverlayService;

public final class VoiceButton extends FrameLayout {

  public final View ringView;
  public final VoiceOverlayService service;
  public boolean active;

  public VoiceButton(VoiceOverlayService context, VoiceOverlayService service) {
    super(context);
    this.service = service;
    this.ringView = new View(context);
    ImageView imageView = new ImageView(context);
    int size = dpToPx(64);
    this.setLayoutParams(new FrameLayout.LayoutParams(size, size));
    ringView.setLayoutParams(new FrameLayout.LayoutParams(size, size));
    // The icon is 4dp smaller than the ring so the stroke stays visible, and centred.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
      size - dpToPx(4),
      size - dpToPx(4),
      Gravity.CENTER
    );
    imageView.setLayoutParams(lp);
    imageView.setImageResource(R.drawable.ic_mic);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    imageView.setContentDescription("Acme Dictation");
    MicTouchListener micTouchListener = new MicTouchListener(this);
    // Draws the first ring before the children are added; mask 6 clears both recording and
    // processing, so the ring starts in the idle colour at 2 dp.
    updateBackground(this, true, false, false, 6);
    // The ring is added first so that the icon draws above it.
    addView(ringView);
    addView(imageView);
    setClickable(true);
    setOnTouchListener(micTouchListener);
    setVisibility(View.INVISIBLE);
    // A 10 dp elevation sits above the hint bubble's 8 dp.
    setElevation(dpToPx(10));
  }

  public final int dpToPx(int dp) {
    return (int) (dp * getResources().getDisplayMetrics().density);
  }

  // Bit 2 of mask resets recording and bit 4 resets processing to false.
  public static void updateBackground(VoiceButton voiceButton, boolean idle, boolean recording, boolean processing, int mask) {
    if ((mask & 2) != 0) {
      recording = false;
    }
    if ((mask & 4) != 0) {
      processing = false;
    }
    // Recording wins over processing for the colour; either state gives a 3 dp stroke, and
    // otherwise the stroke is 2 dp.
    int color = recording ? voiceButton.getContext().getColor(R.color.mic_recording_ring) : processing ? voiceButton.getContext().getColor(R.color.mic_processing_ring) : voiceButton.getContext().getColor(R.color.mic_idle_ring);
    int dpToPx = voiceButton.dpToPx((recording || processing) ? 3 : 2);
    final GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setShape(GradientDrawable.OVAL);
    gradientDrawable.setColor(voiceButton.getContext().getColor(android.R.color.transparent));
    gradientDrawable.setStroke(dpToPx, color);
    voiceButton.ringView.setBackground(gradientDrawable);
    // The button dims to 0.92 alpha only when idle, recording and processing are all false; the
    // two setters never produce that case because they pass idle as the negation of their flag.
    boolean dimmed = true;
    if (idle || recording || processing) {
      dimmed = false;
    }
    voiceButton.setAlpha(dimmed ? 0.92F : 1.0F);
  }

  /**
   * setProcessing(true) shows the processing ring at 3 dp and full alpha, and false returns to the
   * idle ring; mask 2 always forces recording off.
   */
  public final void setProcessing(boolean active) {
    updateBackground(this, !active, false, active, 2);
  }

  /**
   * setRecording(true) shows the recording ring at 3 dp, and false returns to idle; mask 4 always
   * forces processing off.
   */
  public final void setRecording(boolean recording) {
    updateBackground(this, !recording, recording, false, 4);
  }

}
