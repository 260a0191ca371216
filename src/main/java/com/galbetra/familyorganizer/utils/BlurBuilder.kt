package com.galbetra.familyorganizer.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Blurs a scaled-down copy of a bitmap with three box-blur passes, which come close to a Gaussian
 * blur. radius is in pixels of the scaled-down copy, up to 25 as with RenderScript.
 */
object BlurBuilder {

    private const val BITMAP_SCALE = 0.4f
    private const val MAX_RADIUS = 25f
    private const val PASSES = 3

    /**
     * A blurred picture of what the activity's window shows now. Call it on the main thread after
     * the window has been laid out.
     */
    fun blur(activity: Activity, radius: Float): Bitmap {
        val view = activity.window.decorView
        val screenshot = Bitmap.createBitmap(max(view.width, 1), max(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screenshot))
        return blur(activity, screenshot, radius)
    }

    /**
     * A new bitmap, BITMAP_SCALE times the size of image; image is left as it is.
     */
    fun blur(context: Context, image: Bitmap, radius: Float): Bitmap {
        val width = max((image.width * BITMAP_SCALE).roundToInt(), 1)
        val height = max((image.height * BITMAP_SCALE).roundToInt(), 1)
        val scaled = Bitmap.createScaledBitmap(image, width, height, true)
        val output = scaled.copy(Bitmap.Config.ARGB_8888, true)

        val pixels = IntArray(width * height)
        output.getPixels(pixels, 0, width, 0, 0, width, height)
        // Three passes of radius r spread about as far as one Gaussian of radius 3r.
        val passRadius = max((radius.coerceIn(0f, MAX_RADIUS) / PASSES).roundToInt(), 1)
        val buffer = IntArray(pixels.size)
        repeat(PASSES) {
            boxBlur(pixels, buffer, width, height, passRadius, true)
            boxBlur(buffer, pixels, width, height, passRadius, false)
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height)
        return output
    }

    /**
     * One pass along the rows (horizontal) or the columns, from source into target. Each output
     * pixel is the mean of the 2 * radius + 1 pixels around it, with the edge pixels repeated
     * past the border.
     */
    private fun boxBlur(source: IntArray, target: IntArray, width: Int, height: Int, radius: Int, horizontal: Boolean) {
        val lineCount = if (horizontal) height else width
        val lineLength = if (horizontal) width else height
        val step = if (horizontal) 1 else width
        val window = 2 * radius + 1

        for (line in 0 until lineCount) {
            val start = if (horizontal) line * width else line
            val last = start + (lineLength - 1) * step
            var a = 0
            var r = 0
            var g = 0
            var b = 0
            for (i in -radius..radius) {
                val pixel = source[start + i.coerceIn(0, lineLength - 1) * step]
                a += pixel ushr 24
                r += (pixel shr 16) and 0xFF
                g += (pixel shr 8) and 0xFF
                b += pixel and 0xFF
            }
            for (i in 0 until lineLength) {
                target[start + i * step] = ((a / window) shl 24) or ((r / window) shl 16) or ((g / window) shl 8) or (b / window)

                val outgoing = source[max(start + (i - radius) * step, start)]
                val incoming = source[minOf(start + (i + radius + 1) * step, last)]
                a += (incoming ushr 24) - (outgoing ushr 24)
                r += ((incoming shr 16) and 0xFF) - ((outgoing shr 16) and 0xFF)
                g += ((incoming shr 8) and 0xFF) - ((outgoing shr 8) and 0xFF)
                b += (incoming and 0xFF) - (outgoing and 0xFF)
            }
        }
    }
}
