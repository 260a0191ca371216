/*
 * Middle step of the three-photo chain: it keeps the first bitmap passed in from
 * ThreeProfilePhotosFetchListener, receives the second through onCompleted, and requests the third
 * member's attachment with a ThreeProfilePhotosLoadListener that will draw all three.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember

class ThreeProfilePhotosSecondFetchListener(private val context: Context, private val memberList: List<FamilyMember>, private val imageContainer: View, private val imageViewOne: ImageView, private val imageViewTwo: ImageView, private val imageViewThree: ImageView, private val imageViewFour: ImageView, private val dividerLeft: View, private val dividerRight: View, private val dividerMiddle: View, private val firstBitmap: Bitmap?) : BitmapLoadListener {
    override fun onFailure(error: String?) {
    }

    override fun onCompleted(bitmap: Bitmap?) {
        // Second photo is loaded; fetch the third member's photo
        val dbDataSource = DBDataSource.getInstance(context.applicationContext)
        // Requires at least three members. Arguments are positional: firstBitmap comes before
        // context, and this callback's bitmap becomes secondBitmap, matching the load listener's
        // constructor order.
        dbDataSource.getFamilyMemberAttachment(memberList[2], ThreeProfilePhotosLoadListener( imageContainer,
                imageViewOne,
                imageViewTwo,
                imageViewThree,
                imageViewFour,
                dividerLeft,
                dividerRight,
                dividerMiddle,
                firstBitmap,
                context,
                bitmap))
    }
}
