package com.galbetra.familyorganizer.Adapters

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import com.galbetra.familyorganizer.getDrawable
import com.galbetra.familyorganizer.utils.BitmapLoadListener

import java.lang.ref.WeakReference

/**
 * Weak reference and main-thread post, as for the other image listeners. This uses getDrawable,
 * not the circular variant. A null bitmap clears the background.
 */
class LocationImageListener(private val weakHolder: WeakReference<MainInnerRecyclerAdapter.ViewHolderLocation>) : BitmapLoadListener {
    override fun onCompleted(bitmap: Bitmap?) {
        weakHolder.get()?.let {
            Handler(Looper.getMainLooper()).post {
                it.roundedMemberImage.background = bitmap?.let { bmp ->
                    val context = it.itemView.context.applicationContext
                    getDrawable(bmp, context)
                }
            }
        }
    }
    override fun onFailure(error: String?) {}
}
