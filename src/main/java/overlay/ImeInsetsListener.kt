/*
 * Reads the keyboard's bottom inset on each insets pass and stores it as the overlay controller's
 * extra offset. The overlay is re-laid out only when that inset changes enough.
 */
package overlay

import kotlin.math.abs

class ImeInsetsListener(val overlayController: OverlayController) : android.view.View.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(v: android.view.View, insets: android.view.WindowInsets): android.view.WindowInsets {
        val imeBottom = insets.getInsets(android.view.WindowInsets.Type.ime()).bottom
        // Re-layout only when the IME inset moves by more than 48px.
        if (abs(imeBottom - overlayController.extraOffset) > 48) {
            overlayController.extraOffset = imeBottom
            overlayController.updateLayout()
        }
        // The insets are returned as received, with nothing consumed.
        return insets
    }
}
