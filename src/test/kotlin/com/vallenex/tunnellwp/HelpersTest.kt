/*
 * Checks small rules on objects built inside each test under Robolectric. It covers how
 * DirectionalSeekbar turns a touch position into progress and how UndoRedoCache moves states
 * between its undo and redo sides. It also covers point-to-segment distance, shape lookup, the
 * linear FOV map and bitmap sample sizes. The seekbar helper returns a laid-out bar and a list
 * that gathers every value the listener reports, so checks compare whole sequences.
 */
package com.vallenex.tunnellwp

import android.graphics.BitmapFactory
import android.graphics.PointF
import android.view.MotionEvent
import com.vallenex.tunnellwp.math.Segment
import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.utils.BitmapHelper
import com.vallenex.tunnellwp.utils.UndoRedoCache
import com.vallenex.tunnellwp.views.DirectionalSeekbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The small rules that the settings, the renderer and the editor rest on. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * A 20 px thumb insets the 420 px track by half a thumb at each end, which gives the 10..410
     * span the tests rely on.
     */
    private fun seekbar(directional: Boolean): Pair<DirectionalSeekbar, MutableList<Float>> {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.useDirectional, directional.toString())
            .addAttribute(R.attr.thumbSize, "20px").build()
        val bar = DirectionalSeekbar(RuntimeEnvironment.getApplication(), attrs)
        val progress = mutableListOf<Float>()
        bar.setListener { progress.add(it) }
        layOut(bar, 420, 100)
        return bar to progress
    }

    @Test
    fun seekbarMapsTouchesToProgress() {
        // the bar runs from x 10 to 410: -1..1 directional (snapping to 0 near the centre), 0..1 plain
        val (directional, d) = seekbar(true)
        // Traced: x 315 is 305 of 400 px, or 0.7625, and directional mode maps that to 2 * 0.7625
        // - 1 = 0.525. x 225 gives 0.075 and snaps to 0. x 0 and x 500 clamp to -1 and 1.
        listOf(0f, 215f, 225f, 315f, 500f).forEach { touch(directional, MotionEvent.ACTION_DOWN, it, 90f) }
        assertEquals(listOf(-1f, 0f, 0f, 0.525f, 1f), d)
        val (plain, p) = seekbar(false)
        // Plain mode: x 110 is 100 of 400 px, so 0.25.
        listOf(0f, 110f, 500f).forEach { touch(plain, MotionEvent.ACTION_DOWN, it, 90f) }
        assertEquals(listOf(0f, 0.25f, 1f), p)
        // a touch on the upper half of the label moves nothing
        touch(plain, MotionEvent.ACTION_DOWN, 110f, 1f)
        assertEquals(3, p.size)
    }

    @Test
    fun undoRedoCacheDropsRedoOnANewSave() {
        val cache = UndoRedoCache<String>()
        cache.save("a")
        cache.save("b")
        // Undo hands back the latest saved state and moves it to the redo side, so undo, redo and
        // undo all return b here.
        assertEquals("b", cache.undo())
        assertEquals("b", cache.redo())
        assertEquals("b", cache.undo())
        // A new save empties the redo side, and undo then pops c, then a, then returns null when
        // nothing is left.
        cache.save("c")
        assertFalse(cache.canRedo)
        assertNull(cache.redo())
        assertEquals("c", cache.undo())
        assertEquals("a", cache.undo())
        assertNull(cache.undo())
    }

    @Test
    fun segmentDistanceUsesTheNearestPoint() {
        val segment = Segment().apply { p0.set(0f, 0f); p1.set(4f, 0f) }
        // (1, 3) projects inside the segment, so the distance is 3 and the squared distance 9.
        // (-3, 4) lies before p0 and (7, 4) lies past p1, so both measure to the nearer end: 5,
        // and 3² + 4² = 25.
        assertEquals(9f, segment.dst2(PointF(1f, 3f)))
        assertEquals(5f, segment.dst(PointF(-3f, 4f)))
        assertEquals(25f, segment.dst2(PointF(7f, 4f)))
    }

    @Test
    fun shapesFovAndSampleSizes() {
        assertEquals(R.raw.heart_tunnel_obj, Prefs.getShape(4).resourceId)
        try {
            // An index past the list throws rather than clamping to the last shape.
            Prefs.getShape(Prefs.SHAPES.size)
            throw AssertionError("no shape past the list")
        } catch (expected: IndexOutOfBoundsException) {
        }
        assertEquals(Prefs.MIN_FOV + Prefs.FOV_RANGE * 0.25f, TunnelRenderer.map(0.25f, 0f, 1f, Prefs.MIN_FOV, Prefs.MAX_FOV))
        val options = BitmapFactory.Options().apply { outWidth = 4000; outHeight = 3000 }
        // A 4000x3000 source asked for at 1000x1000 is halved once. A request at the source size
        // gives 1, so there is no downsampling.
        assertEquals(2, BitmapHelper.calculateInSampleSize(options, 1000, 1000))
        assertEquals(1, BitmapHelper.calculateInSampleSize(options, 4000, 3000))
    }
}
