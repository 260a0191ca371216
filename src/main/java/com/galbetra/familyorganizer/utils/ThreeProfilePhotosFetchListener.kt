/*
 * Starts a three-photo load: it receives the first member's bitmap, then asks the data source for
 * the second member's attachment and hands the views, plus that bitmap, to
 * ThreeProfilePhotosSecondFetchListener. No view is changed here; the views are only carried along
 * to the final listener in the chain.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember

class ThreeProfilePhotosFetchListener(private val context: Context, private val memberList: List<FamilyMember>, private val imageContainer: View, private val imageViewOne: ImageView, private val imageViewTwo: ImageView, private val imageViewThree: ImageView, private val imageViewFour: ImageView, private val dividerLeft: View, private val dividerRight: View, private val dividerMiddle: View) : BitmapLoadListener {
    override fun onFailure(error: String?) {
    }

    override fun onCompleted(bitmap: Bitmap?) {
        // First photo is loaded; fetch the second member's photo
        val dbDataSource = DBDataSource.getInstance(context.applicationContext)
        // memberList must hold at least two entries here, or the index throws; the first bitmap
        // travels along as the last argument.
        dbDataSource.getFamilyMemberAttachment(memberList[1], ThreeProfilePhotosSecondFetchListener(context,
                memberList,
                imageContainer,
                imageViewOne,
                imageViewTwo,
                imageViewThree,
                imageViewFour,
                dividerLeft,
                dividerRight,
                dividerMiddle,
                bitmap))
    }
}
