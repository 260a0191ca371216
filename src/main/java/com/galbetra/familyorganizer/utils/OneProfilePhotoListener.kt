/*
 * Shows a single profile photo: when the bitmap arrives, a task posted to the main thread makes
 * the container and the first image view visible, hides the other three views and all dividers,
 * and sets the first view's drawable.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.galbetra.familyorganizer.getDrawable

class OneProfilePhotoListener(val imageContainer: View, val imageViewOne: ImageView, val imageViewTwo: ImageView, val imageViewThree: ImageView, val imageViewFour: ImageView, val dividerLeft: View, val dividerRight: View, val dividerMiddle: View, private val context: Context) : BitmapLoadListener {
    override fun onFailure(error: String?) {
    }


    override fun onCompleted(bitmap: Bitmap?) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            imageContainer.visibility = View.VISIBLE
            imageViewOne.visibility = View.VISIBLE
            imageViewTwo.visibility = View.GONE
            imageViewThree.visibility = View.GONE
            imageViewFour.visibility = View.GONE
            dividerLeft.visibility = View.GONE
            dividerRight.visibility = View.GONE
            dividerMiddle.visibility = View.GONE
            // If the bitmap is null the safe call passes null, so the view stays visible but
            // empty.
            imageViewOne.setImageDrawable(bitmap?.getDrawable(context))
        })
    }
}
