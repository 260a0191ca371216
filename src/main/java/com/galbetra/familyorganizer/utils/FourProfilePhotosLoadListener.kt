/*
 * Completes a four-photo row: the first three bitmaps are captured at construction and the fourth
 * arrives through onCompleted. Once it arrives, a task posted to the main thread shows the
 * container, all four image views and all three dividers, then fills the views in order from first
 * to fourth.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.galbetra.familyorganizer.getDrawable

class FourProfilePhotosLoadListener(private val imageContainer: View, private val imageViewOne: ImageView, private val imageViewTwo: ImageView, private val imageViewThree: ImageView, private val imageViewFour: ImageView, private val dividerLeft: View, private val dividerRight: View, private val dividerMiddle: View, private val firstBitmap: Bitmap?, private val context: Context, private val secondBitmap: Bitmap?, private val thirdBitmap: Bitmap?) : BitmapLoadListener {
    override fun onFailure(error: String?) {
    }

    override fun onCompleted(bitmap: Bitmap?) {
        val handler = Handler(Looper.getMainLooper())
        // Posting to the main looper keeps every view change on the UI thread, whichever thread
        // delivers the callback.
        handler.post(Runnable {
            imageContainer.visibility = View.VISIBLE
            imageViewOne.visibility = View.VISIBLE
            imageViewTwo.visibility = View.VISIBLE
            imageViewThree.visibility = View.VISIBLE
            imageViewFour.visibility = View.VISIBLE
            dividerLeft.visibility = View.VISIBLE
            dividerRight.visibility = View.VISIBLE
            dividerMiddle.visibility = View.VISIBLE
            // A null bitmap gives a null drawable through the safe call, which clears that view
            // rather than throwing.
            imageViewOne.setImageDrawable(firstBitmap?.getDrawable(context))
            imageViewTwo.setImageDrawable(secondBitmap?.getDrawable(context))
            imageViewThree.setImageDrawable(thirdBitmap?.getDrawable(context))
            imageViewFour.setImageDrawable(bitmap?.getDrawable(context))
        })
    }

}
