/*
 * Base for editor layers: it holds the shared LayerData and the matrices built from it, and leaves
 * drawing, hit testing and the response to colour changes to subclasses. updateTransform must run
 * before inverse or mirrorTransform are read, since nothing else here fills them.
 */
package com.vallenex.tunnellwp.editor.layers

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF

import net.teltanex.facepaint.layers.LayerData

abstract class Layer(val layerData: LayerData = LayerData()) {
    val transform = Matrix()
    val inverse = Matrix()
    val origin = PointF()
    val size = PointF(1f, 1f)
    protected val mirrorTransform = Matrix()
    /**
     * Updated whenever color is assigned, along with a call to the onColorChanged hook.
     */
    var lastColorChangeTime = System.currentTimeMillis()

    var color: Int
        get() = layerData.color
        set(value) {
            layerData.color = value
            lastColorChangeTime = System.currentTimeMillis()
            onColorChanged()
        }

    var id: Long
        get() = layerData.id
        set(value) {
            layerData.id = value
        }

    abstract fun draw(canvas: Canvas, paint: Paint)

    abstract fun intersectsLocalSpace(x: Float, y: Float): Boolean

    fun intersectsLocalSpace(point: PointF): Boolean = intersectsLocalSpace(point.x, point.y)

    abstract fun intersectsCanvasSpace(x: Float, y: Float): Boolean

    fun intersectsCanvasSpace(point: PointF): Boolean = intersectsCanvasSpace(point.x, point.y)

    abstract fun onColorChanged()

    /**
     * Points are scaled, then rotated about origin, then moved so that origin lands on
     * translation. inverse maps canvas points back to layer pixels for hit tests.
     */
    fun updateTransform() {
        transform.reset()
        transform.preTranslate(
            layerData.translation.x - origin.x,
            layerData.translation.y - origin.y
        )
        transform.preRotate(layerData.rotation, origin.x, origin.y)
        transform.preScale(layerData.scale.x, layerData.scale.y, origin.x, origin.y)
        transform.invert(inverse)
        // Builds a copy reflected across x = 0 by negating translation x, rotation and x scale. It
        // is rebuilt only while mirror is set; otherwise it keeps its last value.
        if (layerData.mirror) {
            mirrorTransform.reset()
            mirrorTransform.preTranslate(
                -layerData.translation.x - origin.x,
                layerData.translation.y - origin.y
            )
            mirrorTransform.preRotate(-layerData.rotation, origin.x, origin.y)
            mirrorTransform.preScale(-layerData.scale.x, layerData.scale.y, origin.x, origin.y)
        }
    }

    /**
     * Ignores rotation, so this is not the width of the on-canvas bounding box.
     */
    fun getScaledWidth() = size.x * layerData.scale.x

    fun getScaledHeight() = size.y * layerData.scale.y

    abstract fun copy(): Layer
    companion object {
        /**
         * System.nanoTime counts from an arbitrary point, not wall-clock time.
         */
        fun generateId(): Long = System.nanoTime()
    }
}
