/*
 * A LinearLayout that passes both its own drawing and its children's drawing through a
 * CanvasRounder. The rounder is built from the RoundedCornersView styled attributes and is kept
 * informed of the view's size. Every constructor calls init, so the rounder exists before any size
 * change or draw reaches it.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.LinearLayout
import com.galbetra.familyorganizer.R

class RoundedLinearLayout : LinearLayout {

    private lateinit var canvasRounder: CanvasRounder

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // Defaults apply when attrs is null or an attribute is unset: radius 20 and border 5, both
        // used as pixel values, and colorWhite as the stroke.
        context.obtainStyledAttributes(attrs, R.styleable.RoundedCornersView, 0, 0).apply {
            // Attribute indices: 0 = corner radius, 1 = stroke color, 2 = border thickness
            val radius = getDimension(0, 20f)
            val strokeColor = getColor(1, context.getColor(R.color.colorWhite))
            val borderThickness = getDimension(2, 5f)

            // The TypedArray is recycled after its last read; reading from it afterwards is not
            // allowed.
            recycle()

            canvasRounder = CanvasRounder(radius, strokeColor, borderThickness)
        }
    }

    override fun onSizeChanged(currentWidth: Int, currentHeight: Int, oldWidth: Int, oldheight: Int) {
        super.onSizeChanged(currentWidth, currentHeight, oldWidth, oldheight)
        // Passes each new size on, so the rounder works with the current dimensions after every
        // layout change.
        canvasRounder.updateSize(currentWidth, currentHeight)
    }

    /**
     * The lambda performs the normal drawing inside round. A ViewGroup's draw itself calls
     * dispatchDraw, so children pass through both wrappers.
     */
    override fun draw(canvas: Canvas) = canvasRounder.round(canvas) { super.draw(canvas) }

    override fun dispatchDraw(canvas: Canvas) = canvasRounder.round(canvas) { super.dispatchDraw(canvas)  }
}
