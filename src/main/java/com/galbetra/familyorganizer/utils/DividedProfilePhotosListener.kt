/*
 * Takes a first bitmap, then loads the attachments of the second, third and fourth family members
 * one after another, and hands all four bitmaps to FourProfilePhotosLoadListener together with the
 * four image views and three dividers. Each load is started only from the previous load's
 * onCompleted, so the bitmaps are carried forward in nested closures in member order.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember

internal class DividedProfilePhotosListener(private val context: Context, private val memberList: List<FamilyMember>,
                                            private val imageContainer: View, private val imageViewOne: ImageView,
                                            private val imageViewTwo: ImageView, private val imageViewThree: ImageView,
                                            private val imageViewFour: ImageView, private val dividerLeft: View,
                                            private val dividerRight: View, private val dividerMiddle: View) : BitmapLoadListener {

    override fun onFailure(error: String?) {}

    /**
     * memberList must hold at least four entries; indices 1 to 3 are read here with no size check.
     */
    override fun onCompleted(firstBitmap: Bitmap?) {
        DBDataSource.getInstance(context.applicationContext).getFamilyMemberAttachment(
                memberList[1], object : BitmapLoadListener {
            override fun onCompleted(secondBitmap: Bitmap?) {
                DBDataSource.getInstance(context.applicationContext).getFamilyMemberAttachment(
                        memberList[2], object : BitmapLoadListener {
                    override fun onCompleted(thirdBitmap: Bitmap?) {
                        DBDataSource.getInstance(context.applicationContext).getFamilyMemberAttachment(
                                memberList[3], FourProfilePhotosLoadListener(imageContainer, imageViewOne, imageViewTwo,
                                imageViewThree, imageViewFour, dividerLeft, dividerRight, dividerMiddle, firstBitmap, context, secondBitmap, thirdBitmap))
                    }

                    // A failure at any step ends the chain, so FourProfilePhotosLoadListener is
                    // never constructed.
                    override fun onFailure(error: String?) {}
                })
            }

            override fun onFailure(error: String?) {}
        })
    }
}
