/*
 * Ends the two-photo chain: the first bitmap comes from construction and the second through
 * onCompleted. A task posted to the main looper shows the container and the first two image views,
 * hides the other two views and the side dividers, keeps only the middle divider, and sets both
 * drawables.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.galbetra.familyorganizer.getDrawable

class TwoProfilePhotosLoadListener(private val imageContainer: View, private val imageViewOne: ImageView, private val imageViewTwo: ImageView, private val imageViewThree: ImageView, private val imageViewFour: ImageView, private val dividerLeft: View, private val dividerRight: View, private val dividerMiddle: View, private val firstBitmap: Bitmap?, private val context: Context) : BitmapLoadListener {
    override fun onFailure(error: String?) {
    }

    override fun onCompleted(bitmap: Bitmap?) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            imageContainer.visibility = View.VISIBLE
            imageViewOne.visibility = View.VISIBLE
            imageViewTwo.visibility = View.VISIBLE
            imageViewThree.visibility = View.GONE
            imageViewFour.visibility = View.GONE
            dividerLeft.visibility = View.GONE
            dividerRight.visibility = View.GONE
            dividerMiddle.visibility = View.VISIBLE
            imageViewOne.setImageDrawable(firstBitmap?.getDrawable(context))
            // Either bitmap may be null; the safe call then clears that view's image rather than
            // throwing.
            imageViewTwo.setImageDrawable(bitmap?.getDrawable(context))
        })
    }
}
