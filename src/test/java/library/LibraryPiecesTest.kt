/*
 * Tests small library pieces directly: span-style merging and equality, a colour's vector form,
 * the scroll-capture target in MainActivity's Compose view, value-keyed cache keys, a CA index,
 * bounded binary searches, two-dimensional springs and small callbacks. Only the scroll-capture
 * test launches an activity, pumping the main looper until the capture reports. The last test
 * leaves WalkTalkState.lastTranscript set.
 */
package library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.os.CancellationSignal
import android.view.ScrollCaptureSession
import android.view.ScrollCaptureTarget
import android.view.Surface
import android.view.ViewGroup
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FloatSpringSpec
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cleanup.ErrorCallback
import app.focus.KeyboardSuppressor
import app.focus.ValueSupplier
import app.geometry.ToRectLambda
import app.text.SpanStyle
import com.belnevex.voice.audio.WalkTalkState
import com.belnevex.voice.ui.MainActivity
import font.FontWeightType
import graphics.BrushType
import graphics.PackedColor
import graphics.vectorcache.ImageVectorKey
import graphics.vectorcache.ThemeKey
import lanrevan.LanreVanProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import security.trust.TrustedCaIndex
import style.BrushForeground
import testing.TestEnv
import tree.NodeTree
import units.SizeUnit
import util.binarySearchInts
import util.binarySearchLongs
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

@RunWith(AndroidJUnit4::class)
class LibraryPiecesTest {
    /**
     * Packs a unit tag of 1 in the high 32 bits and the float's raw bits in the low 32: sp(14f) is
     * 0x1_41600000, printed as 14.0.sp.
     */
    private fun sp(value: Float) = (1L shl 32) or (value.toRawBits().toLong() and 0xffffffffL)

    /**
     * Every field but colour, size and weight is null, unspecified or 0.
     */
    private fun span(color: Long, size: Long, weight: FontWeightType?) =
        SpanStyle(color, size, weight, null, null, null, null, SizeUnit.UNSPECIFIED, null, null, null, PackedColor.UNSPECIFIED, null, null, 0)

    @Test
    fun spanStylesMergeCompareHashAndPrint() {
        val red = Color.Red.value.toLong()
        val base = span(red, sp(14f), FontWeightType(400))
        // The merged-in style sets only the size, so the result keeps red and weight 400 and takes
        // 20 sp.
        val merged = base.merge(span(PackedColor.UNSPECIFIED, sp(20f), null))
        assertEquals(span(red, sp(20f), FontWeightType(400)), merged)
        assertEquals(span(red, sp(20f), FontWeightType(400)).hashCode(), merged.hashCode())
        assertNotEquals(base, merged)
        assertTrue(base === base.merge(null))
        assertTrue(merged.toString().startsWith("SpanStyle(color=${Color.Red}, brush=null, alpha=1.0, fontSize=20.0.sp"))

        // A brush over a colour wins, taking the base's alpha where its own is unspecified; a
        // colour over a brush leaves the brush.
        val gradient = object : BrushType() {}
        // This constructor takes a foreground instead of a colour; NaN leaves its alpha
        // unspecified.
        val brushed = base.merge(SpanStyle(BrushForeground(gradient, Float.NaN), sp(20f), null, null, null, null, null,
            SizeUnit.UNSPECIFIED, null, null, null, PackedColor.UNSPECIFIED, null, null, null, null))
        assertEquals(BrushForeground(gradient, 1f), brushed.foreground)
        assertEquals(BrushForeground(gradient, 1f), brushed.merge(span(Color.Blue.value.toLong(), sp(20f), null)).foreground)
    }

    @Test
    fun aColourBecomesItsOklabVector() {
        // ToRectLambda.INSTANCE is called on the packed colour; the cast throws unless it returns
        // a Vector4.
        val vector = ToRectLambda.INSTANCE(PackedColor(Color.Red.value.toLong())) as animation.Vector4
        assertEquals(1f, vector.v1, 0.001f)
        assertEquals(0.628f, vector.v2, 0.005f)
        assertEquals(0.225f, vector.v3, 0.005f)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theScrollCaptureTargetIsTheScrollableHomeColumnAndDrawsIt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val targets = mutableListOf<ScrollCaptureTarget>()
            scenario.onActivity { activity ->
                val compose = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
                LanreVanProvider().provideLanreVanTarget(compose, NodeTree((compose as ViewRootForTest).semanticsOwner), AndroidUiDispatcher.Main) { targets += it }
                val bounds = targets.single().scrollBounds!!
                assertTrue(bounds.width() in 1..compose.width && bounds.height() in 1..compose.height)
            }
            // One image request: one canvas locked, drawn with the column's content, and posted.
            val bounds = targets.single().scrollBounds!!
            val image = Bitmap.createBitmap(bounds.width(), 100, Bitmap.Config.ARGB_8888)
            val (locked, posted) = mutableListOf<Canvas>() to mutableListOf<Canvas>()
            // Both overrides draw into one bitmap and record each canvas locked and posted.
            val surface = object : Surface() {
                override fun lockHardwareCanvas() = Canvas(image).also { locked += it }
                override fun unlockCanvasAndPost(canvas: Canvas) { posted += canvas }
            }
            val area = Rect(0, 0, bounds.width(), 100)
            var reported: Rect? = null
            // Point() puts the session at the origin; the consumer stores the rectangle the
            // capture reports.
            targets.single().callback.onScrollCaptureImageRequest(ScrollCaptureSession(surface, bounds, Point()), CancellationSignal(), area) { reported = it }
            // Waits by idling the main looper, where work dispatched through
            // AndroidUiDispatcher.Main runs.
            TestEnv.awaitMain { reported != null }
            // Pairs compare both at once: the whole area was reported and exactly one canvas was
            // posted.
            assertEquals(area to 1, reported to posted.size)
            assertEquals(locked, posted)
            val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
            // A non-transparent pixel shows the column's content reached the strip.
            assertTrue(pixels.any { android.graphics.Color.alpha(it) != 0 })
        }
    }

    @Test
    fun vectorCacheKeysCompareByValue() {
        val key = ImageVectorKey(Icons.Filled.Add, 3)
        assertEquals(ImageVectorKey(Icons.Filled.Add, 3), key)
        assertEquals("ImageVectorEntry(imageVector=${Icons.Filled.Add}, configFlags=3)", key.toString())
        val theme = TestEnv.context.theme
        assertEquals(ThemeKey(theme), ThemeKey(theme))
        // The hash is the theme's hash times 31 plus a fixed second term, so equal themes give
        // equal keys.
        assertEquals(theme.hashCode() * 31 + 2131165263, ThemeKey(theme).hashCode())
    }

    @Test
    fun caCertificatesAreIndexedBySubject() {
        val factory = CertificateFactory.getInstance("X.509")
        // Both roots are PEM test resources parsed as X.509; a missing one fails at the !!.
        val (a, b) = listOf("a", "b").map { javaClass.getResourceAsStream("/certs/root-$it.pem")!!.use(factory::generateCertificate) as X509Certificate }
        val index = TrustedCaIndex(a, b, a)
        // Certificates are grouped into sets per subject principal, so the duplicate a appears
        // once.
        assertEquals(setOf(a), index.certsByPrincipal[a.subjectX500Principal])
        assertEquals(2, index.certsByPrincipal.size)
        assertEquals(TrustedCaIndex(b, a), index)
    }

    @Test
    fun binarySearchesGiveIndexOrInsertionPoint() {
        val ints = intArrayOf(1, 3, 7, 9)
        assertEquals(2, binarySearchInts(ints, 4, 7))
        // Read as a search of the first n elements: 5 is absent from [1, 3, 7] and would go at
        // index 2, so -(2) - 1 = -3.
        assertEquals(-3, binarySearchInts(ints, 3, 5))
        assertEquals(-4, binarySearchInts(ints, 3, 9))
        assertEquals(-1, binarySearchLongs(longArrayOf(5L, 8L), 2, 1L))
    }

    @Test
    fun springSpecsAnimateEachDimension() {
        val start = AnimationVector2D(0f, 10f)
        val end = AnimationVector2D(100f, 10f)
        // Zero start velocity; start and end share v2 = 10, so only v1 moves from 0 to 100.
        val still = AnimationVector2D(0f, 0f)
        // Each spring settles to within about its visibility threshold (0.01 by default, 0.5 given).
        for ((spec, threshold) in listOf(KeyboardSuppressor(1f, 400f, null) to 0.01f, KeyboardSuppressor(1f, 400f, AnimationVector2D(0.5f, 0.5f)) to 0.5f)) {
            val duration = spec.getDurationNanos(start, end, still)
            assertTrue(duration > 0)
            assertEquals(start, spec.getValueFromNanos(0, start, end, still))
            // At the computed end, v1 must lie within 1.1 times the threshold of 100, e.g. within
            // 0.55 for the 0.5 spec.
            assertEquals(100f, (spec.getValueFromNanos(duration, start, end, still) as AnimationVector2D).v1, threshold * 1.1f)
            assertEquals(false, spec.isInfinite)
        }
        assertTrue(KeyboardSuppressor(1f, 400f).get(1) is FloatSpringSpec)
    }

    @Test
    fun smallCallbacksDoTheirOneJob() {
        var undone = 0
        ErrorCallback { undone++ }.invoke(IllegalStateException())
        assertEquals(1, undone)
        // Set first because ValueSupplier(2) returns this shared transcript, which stays set after
        // the test.
        WalkTalkState.lastTranscript = "note"
        // Index 0 supplies true, index 1 a MutableState holding false and index 2 the last
        // transcript.
        assertEquals(listOf(true, false, "note"), listOf(ValueSupplier(0)(), (ValueSupplier(1)() as MutableState<*>).value, ValueSupplier(2)()))
    }
}
