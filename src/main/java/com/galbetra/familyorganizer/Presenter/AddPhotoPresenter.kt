/*
 * Loads the background photos that the database returns as deleted, sorts them newest first, gives
 * each named one a drawable resource URI (or a fallback bitmap), and hands the list to the
 * activity's adapter. Taps toggle a selection flag on the photo models held in that adapter list.
 * The check action then saves every selected photo with markDeleted set to 0 and a fresh creation
 * date, returns the saved ids to the caller and closes the activity, so
 * notifyPresenterOfOnCreateCompleted must fill the adapter before any click is handled.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.galbetra.familyorganizer.Activities.AddPhotoActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.R
import java.io.FileNotFoundException
import java.util.Date

class AddPhotoPresenter         (val activity: AddPhotoActivity){

    val dbDataSource = DBDataSource.getInstance(activity.applicationContext)

    fun notifyPresenterOfOnCreateCompleted(){
        setupBackgroundPhotos()
    }

    private fun setupBackgroundPhotos(){
        // Sorted descending by createdGMT so the most recently created photo sits at index 0 of
        // the adapter list.
        val newBackgroundPhotoList = dbDataSource.allBackgroundPhotosDeleted
        newBackgroundPhotoList.sortByDescending{it.createdGMT}
        newBackgroundPhotoList.forEach {

            if (it.imageName != "") {
                val imageString = String.format("android.resource://%s/drawable/%s", activity.applicationContext.packageName, it.imageName)
                val uri = Uri.parse(imageString)
                try {
                    it.setStockPhotoUri(uri)
                }catch (ex: FileNotFoundException){
                    it.setDrawable(BitmapFactory.decodeResource(activity.resources, R.drawable.photo1))
                }
            }
        }
        activity.adapter.backgroundPhotoList = newBackgroundPhotoList
        activity.adapter.notifyDataSetChanged()
    }

    fun notifyPresenterOfImageClick(position: Int, isSelected: Boolean){
        // position indexes the adapter's current list, so it must come from the same list set in
        // setupBackgroundPhotos.
        val backgroundPhoto: BackgroundPhoto = activity.adapter.backgroundPhotoList[position] as BackgroundPhoto
        backgroundPhoto.setSelected(isSelected)
    }

    fun notifyPresenterOfCheckClick(){
        val backgroundPhotoList = activity.adapter.backgroundPhotoList
        val idList = arrayListOf<String>()
        backgroundPhotoList.forEach {
            if (it.isSelected()){
                it.setSelected(false)
                it.markDeleted = 0
                it.createdGMT = Date()
                idList.add(it._id)
                dbDataSource.saveModel(it)
            }
        }
        // The result is set only when at least one photo was selected; with none, the activity
        // finishes without setting a result, and the ids travel as a String array under "new
        // ingredient".
        if (idList.isNotEmpty()){
            val returnIntent = Intent()
            val idArray = idList.toTypedArray()
            returnIntent.putExtra("new ingredient",idArray)
            activity.setResult(Activity.RESULT_OK,returnIntent)
        }
        activity.finish()
    }
}
