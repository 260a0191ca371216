package com.galbetra.familyorganizer.Adapters

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.utils.BitmapLoadListener

import java.lang.ref.WeakReference

/**
 * Holds the holder weakly so a slow load does not retain it. The image is applied on the main
 * thread, and a null bitmap clears it.
 */
class BirthdayImageListener(private val weakHolder: WeakReference<MainInnerRecyclerAdapter.ViewHolderBirthday>) : BitmapLoadListener {
    override fun onCompleted(bitmap: Bitmap?) {
        weakHolder.get()?.let {
            Handler(Looper.getMainLooper()).post {
                it.userImageView.setImageDrawable(bitmap?.let { bmp ->
                    getCircularDrawable(bmp, it.itemView.context.applicationContext)
                })
            }
        }
    }

    override fun onFailure(error: String?) {}
}
