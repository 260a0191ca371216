/*
 * First step of the two-photo chain: the first member's bitmap arrives through onCompleted and is
 * forwarded, with the views, to a TwoProfilePhotosLoadListener created for the second member's
 * attachment request. Views are not changed at this step.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember

class TwoProfilePhotosFetchListener(private val context: Context, private val memberList: List<FamilyMember>, private val imageContainer: View, private val imageViewOne: ImageView, private val imageViewTwo: ImageView, private val imageViewThree: ImageView, private val imageViewFour: ImageView, private val dividerLeft: View, private val dividerRight: View, private val dividerMiddle: View) : BitmapLoadListener {
    override fun onFailure(error: String?) {
    }

    override fun onCompleted(bitmap: Bitmap?) {
        // First photo is loaded; fetch the second member's photo before showing both
        val dbDataSource = DBDataSource.getInstance(context.applicationContext)
        // Needs at least two members or memberList[1] throws; this callback's bitmap becomes the
        // load listener's firstBitmap, so it lands in imageViewOne.
        dbDataSource.getFamilyMemberAttachment(memberList[1], TwoProfilePhotosLoadListener( imageContainer,
                 imageViewOne,
                 imageViewTwo,
                 imageViewThree,
                 imageViewFour,
                 dividerLeft,
                 dividerRight,
                 dividerMiddle,
                bitmap, context))
    }
}
