/*
 * Contract for each gizmo handle: hit-test a screen point, apply a drag, recompute screen
 * geometry, and draw.
 */
package com.vallenex.tunnellwp.editor.gizmo

import android.graphics.Canvas
import android.graphics.PointF

abstract class Handle(protected val gizmo: Gizmo) {
    abstract fun touchDown(point: PointF): Boolean

    abstract fun scroll(prev: PointF, current: PointF, distanceX: Float, distanceY: Float): Boolean

    abstract fun updateTransform()

    abstract fun draw(canvas: Canvas)
}
