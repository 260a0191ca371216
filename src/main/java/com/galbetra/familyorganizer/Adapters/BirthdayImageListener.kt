package com.galbetra.familyorganizer.Adapters

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.utils.BitmapLoadListener

import java.lang.ref.WeakReference

/**
 * Holds the holder weakly so a slow load does not retain it. The image is applied on the main
 * thread, and a null bitmap clears it. A result is dropped once the holder shows another member.
 */
class BirthdayImageListener(private val weakHolder: WeakReference<MainInnerRecyclerAdapter.ViewHolderBirthday>, private val member: FamilyMember) : BitmapLoadListener {
    override fun onCompleted(bitmap: Bitmap?) {
        weakHolder.get()?.let {
            Handler(Looper.getMainLooper()).post {
                if (it.userImageView.tag !== member) return@post
                it.userImageView.setImageDrawable(bitmap?.let { bmp ->
                    getCircularDrawable(bmp, it.itemView.context.applicationContext)
                })
            }
        }
    }

    override fun onFailure(error: String?) {}
}
