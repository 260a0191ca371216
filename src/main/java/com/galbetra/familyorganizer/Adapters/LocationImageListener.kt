package com.galbetra.familyorganizer.Adapters

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.getDrawable
import com.galbetra.familyorganizer.utils.BitmapLoadListener

import java.lang.ref.WeakReference

/**
 * Weak reference and main-thread post, as for the other image listeners. This uses getDrawable,
 * not the circular variant. A null bitmap clears the background. A result is dropped once the
 * holder shows another member.
 */
class LocationImageListener(private val weakHolder: WeakReference<MainInnerRecyclerAdapter.ViewHolderLocation>, private val member: FamilyMember) : BitmapLoadListener {
    override fun onCompleted(bitmap: Bitmap?) {
        weakHolder.get()?.let {
            Handler(Looper.getMainLooper()).post {
                if (it.roundedMemberImage.tag !== member) return@post
                it.roundedMemberImage.background = bitmap?.let { bmp ->
                    val context = it.itemView.context.applicationContext
                    getDrawable(bmp, context)
                }
            }
        }
    }
    override fun onFailure(error: String?) {}
}
