package com.galbetra.familyorganizer.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * Clips a view's drawing to a rectangle with rounded corners and strokes a border along its edge.
 */
class CanvasRounder(private val cornerRadius: Float, strokeColor: Int, private val borderThickness: Float) {

    private val clipPath = Path()
    private val borderRect = RectF()

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = strokeColor
        strokeWidth = borderThickness
    }

    fun updateSize(currentWidth: Int, currentHeight: Int) {
        clipPath.reset()
        clipPath.addRoundRect(
            RectF(0f, 0f, currentWidth.toFloat(), currentHeight.toFloat()),
            cornerRadius, cornerRadius, Path.Direction.CW
        )
        // A stroke is centred on its line, so the border is inset by half its width to stay
        // inside the clip.
        val inset = borderThickness / 2
        borderRect.set(inset, inset, currentWidth - inset, currentHeight - inset)
    }

    fun round(canvas: Canvas, draw: (Canvas) -> Unit) {
        val save = canvas.save()
        canvas.clipPath(clipPath)
        draw(canvas)
        canvas.restoreToCount(save)

        if (borderThickness > 0) {
            val borderRadius = (cornerRadius - borderThickness / 2).coerceAtLeast(0f)
            canvas.drawRoundRect(borderRect, borderRadius, borderRadius, borderPaint)
        }
    }
}
