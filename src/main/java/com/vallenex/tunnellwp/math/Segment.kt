/*
 * Holds a segment as two mutable endpoints and measures point distances to it. Results are worked
 * out in private scratch points, so no objects are made per call. dst2 and dst project the point
 * onto the segment's line and clamp the projection to the endpoints.
 */
package com.vallenex.tunnellwp.math

import android.graphics.PointF

/**
 * A line segment from point 0 to point 1
 */
class Segment {
    /**
     * The endpoints are public PointFs; callers set them in place.
     */
    val p0 = PointF()
    val p1 = PointF()
    private val _center = PointF()
    private val v = PointF()
    private val w = PointF()
    private val pB = PointF()

    /**
     * Returns the same internal instance each time, and the next call overwrites it, so copy it if
     * it must be kept.
     */
    fun getCenter(): PointF {
        _center.set(p0)
        _center.lerp(p1, .5f)
        return _center
    }

    /**
     * c1 = (point - p0)·(p1 - p0) and c2 = |p1 - p0|²; for p0 (0,0), p1 (10,0) and point (4,3): c1
     * = 40, c2 = 100, b = 0.4, projection (4,0), result 9.
     */
    fun dst2(point: PointF): Float {
        v.set(p1)
        v.sub(p0)
        w.set(point)
        w.sub(p0)
        val c1 = w.dot(v)
        val c2 = v.dot(v)

        // A projection before p0 gives c1 <= 0; a zero-length segment has c1 = 0 and so lands here
        // too, which keeps c2 = 0 from being a divisor.
        if (c1 <= 0) {
            return p0.dst2(point)
        }
        // c1 >= c2 means the projection lies past p1.
        if (c2 <= c1) {
            return p1.dst2(point)
        }

        // projection of the point onto the segment
        val b = c1 / c2

        // v is scaled in place here; that is harmless because v is not read again in this call.
        pB.set(p0)
        pB.add(v.scl(b))

        return pB.dst2(point)
    }

    /**
     * Same projection as dst2 with a square root on the result; the example above gives 3.
     */
    fun dst(point: PointF): Float {
        v.set(p1)
        v.sub(p0)
        w.set(point)
        w.sub(p0)
        val c1 = w.dot(v)
        val c2 = v.dot(v)

        if (c1 <= 0) {
            return p0.dst(point)
        }
        if (c2 <= c1) {
            return p1.dst(point)
        }

        // projection of the point onto the segment
        val b = c1 / c2

        pB.set(p0)
        pB.add(v.scl(b))

        return pB.dst(point)
    }
}
