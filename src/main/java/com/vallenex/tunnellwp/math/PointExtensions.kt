/*
 * Vector helpers on PointF for 2D math. Most of them change the receiver in place and return it,
 * so calls can be chained, as in `v.set(a).sub(b).nor()`. The two Matrix helpers share one
 * top-level scratch array: each call writes it, maps it and copies the result back before
 * returning.
 */
package com.vallenex.tunnellwp.math

import android.graphics.Matrix
import android.graphics.PointF

/**
 * Two-slot buffer (x, y) that mapPoint and mapVector reuse so that no array is made per call.
 */
private val tmp = FloatArray(2)

/**
 * Squared distance with no square root, good enough for comparing distances; (0,0) to (3,4) gives
 * 25.
 */
fun PointF.dst2(other: PointF): Float {
    val dx = x - other.x
    val dy = y - other.y
    return dx * dx + dy * dy
}

/**
 * Square root of dst2, taken in double and narrowed to float; (0,0) to (3,4) gives 5.
 */
fun PointF.dst(other: PointF): Float {
    return Math.sqrt(dst2(other).toDouble()).toFloat()
}

fun PointF.len2(): Float {
    return x * x + y * y
}

/**
 * Uses PointF.length(), so nor scales by the same length.
 */
fun PointF.len(): Float {
    return length()
}

/**
 * Moves the receiver toward other: t = 0 leaves it as is, t = 1 makes it equal to other, t = 0.5
 * gives the midpoint, and t outside 0..1 goes beyond the two points.
 */
fun PointF.lerp(other: PointF, t: Float): PointF {
    x += t * (other.x - x)
    y += t * (other.y - y)
    return this
}

fun PointF.add(other: PointF): PointF {
    x += other.x
    y += other.y
    return this
}

fun PointF.sub(other: PointF): PointF {
    x -= other.x
    y -= other.y
    return this
}

fun PointF.scl(s: Float): PointF {
    x *= s
    y *= s
    return this
}

/**
 * Scales each axis on its own; the parameters hide the fields, so `this.` is needed.
 */
fun PointF.scl(x: Float, y: Float): PointF {
    this.x *= x
    this.y *= y
    return this
}

/**
 * A zero-length vector is left unchanged rather than divided by zero; (3,4) becomes (0.6,0.8).
 */
fun PointF.nor(): PointF {
    val len = len()
    if (len != 0f) {
        scl(1 / len)
    }
    return this
}

/**
 * Applies the full matrix, translation included, and writes the result back into point.
 */
fun Matrix.mapPoint(point: PointF): PointF {
    tmp[0] = point.x
    tmp[1] = point.y
    mapPoints(tmp, 0, tmp, 0, 1)
    point.set(tmp[0], tmp[1])
    return point
}

/**
 * Matrix.mapVectors leaves out translation, so this suits directions and offsets, not positions.
 */
fun Matrix.mapVector(point: PointF): PointF {
    tmp[0] = point.x
    tmp[1] = point.y
    mapVectors(tmp, 0, tmp, 0, 1)
    point.set(tmp[0], tmp[1])
    return point
}

fun PointF.dot(other: PointF): Float {
    return x * other.x + y * other.y
}

fun PointF.dot(x: Float, y: Float): Float {
    return this.x * x + this.y * y
}
