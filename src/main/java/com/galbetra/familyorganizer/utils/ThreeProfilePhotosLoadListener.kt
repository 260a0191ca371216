/*
 * Ends the three-photo chain: it holds the first and second bitmaps from construction and receives
 * the third through onCompleted. A main-thread task then shows three image views, hides the
 * fourth, shows the right and middle dividers while hiding the left one, and fills the views in
 * member order.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.galbetra.familyorganizer.getDrawable

class ThreeProfilePhotosLoadListener(private val imageContainer: View, private val imageViewOne: ImageView, private val imageViewTwo: ImageView, private val imageViewThree: ImageView, private val imageViewFour: ImageView, private val dividerLeft: View, private val dividerRight: View, private val dividerMiddle: View, private val firstBitmap: Bitmap?, private val context: Context, private val secondBitmap: Bitmap?) : BitmapLoadListener {
    override fun onFailure(error: String?) {
    }

    override fun onCompleted(bitmap: Bitmap?) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            imageContainer.visibility = View.VISIBLE
            imageViewOne.visibility = View.VISIBLE
            imageViewTwo.visibility = View.VISIBLE
            imageViewThree.visibility = View.VISIBLE
            imageViewFour.visibility = View.GONE
            dividerLeft.visibility = View.GONE
            dividerRight.visibility = View.VISIBLE
            dividerMiddle.visibility = View.VISIBLE
            imageViewOne.setImageDrawable(firstBitmap?.getDrawable(context))
            imageViewTwo.setImageDrawable(secondBitmap?.getDrawable(context))
            // The bitmap from this callback goes to the third view, so member index 2 must keep
            // arriving here if the chain is reordered.
            imageViewThree.setImageDrawable(bitmap?.getDrawable(context))
        })
    }
}
