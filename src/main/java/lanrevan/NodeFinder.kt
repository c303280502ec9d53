package lanrevan

import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.CancellationSignal
import android.view.ScrollCaptureCallback
import android.view.ScrollCaptureSession
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.unit.IntRect
import graphics.RectConversions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.function.Consumer

/**
 * Scroll capture of one scrollable node: each requested area is scrolled into view through the
 * node's scroll-by-offset action and drawn from the host [view] into the session's surface, and
 * the node is scrolled back when capture ends.
 */
class NodeFinder(
    private val node: SemanticsNode,
    private val bounds: IntRect,
    private val scope: CoroutineScope,
    private val provider: LanreVanProvider,
    private val view: View,
) : ScrollCaptureCallback {
    private var scrolled = 0f

    override fun onScrollCaptureSearch(signal: CancellationSignal, onReady: Consumer<Rect>) =
        onReady.accept(RectConversions.scrollBoundsOf(bounds))

    override fun onScrollCaptureStart(session: ScrollCaptureSession, signal: CancellationSignal, onReady: Runnable) {
        provider.isCapturing.value = true
        scrolled = 0f
        onReady.run()
    }

    override fun onScrollCaptureImageRequest(
        session: ScrollCaptureSession,
        signal: CancellationSignal,
        captureArea: Rect,
        onComplete: Consumer<Rect>,
    ) {
        scope.launch {
            scrollBy(captureArea.top - scrolled)
            // The area is relative to the node; the host view shows it at the node's place in
            // the view, less what is scrolled off above.
            val origin = node.boundsInRoot
            val canvas = session.surface.lockHardwareCanvas()
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            canvas.translate(-(origin.left + captureArea.left), -(origin.top + captureArea.top - scrolled))
            view.draw(canvas)
            session.surface.unlockCanvasAndPost(canvas)
            onComplete.accept(captureArea)
        }
    }

    override fun onScrollCaptureEnd(onReady: Runnable) {
        scope.launch {
            scrollBy(-scrolled)
            provider.isCapturing.value = false
            onReady.run()
        }
    }

    private suspend fun scrollBy(delta: Float) {
        val action = node.config[SemanticsActions.ScrollByOffset]
        scrolled += action(Offset(0f, delta)).y
    }
}
