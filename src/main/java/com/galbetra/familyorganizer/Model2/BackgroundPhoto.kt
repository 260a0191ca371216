/*
 * Describes one background photo document: creation time, image name, thumbnail path and a
 * deletion marker are the fields Jackson reads and writes. Beside them it holds runtime-only state
 * that Jackson skips: linked BackgroundPhotoData, a stock photo Uri, full and blurred bitmaps, a
 * selection flag and two input streams. Each runtime field is private and has a plain getter and
 * setter that store the value as given, with no checks. docType gives the fixed type string for
 * this document.
 */
package com.galbetra.familyorganizer.Model2

import android.graphics.Bitmap
import android.net.Uri

import com.fasterxml.jackson.annotation.JsonIgnore

import java.io.InputStream
import java.util.Date

class BackgroundPhoto : BaseModel() {
    var  createdGMT: Date = Date()
    var imageName: String = ""
    var thumbnailPath: String = ""
    /**
     * Defaults to 0.
     */
    var markDeleted: Number  = 0

    @JsonIgnore
    private var backgroundPhotoData: BackgroundPhotoData? = null
    @JsonIgnore
    private var stockPhotoUri: Uri? = null

    @JsonIgnore
    private var drawable: Bitmap? = null

    @JsonIgnore
    private var blurDrawable: Bitmap? = null

    @JsonIgnore
    private var isSelected: Boolean = false

    /**
     * Both streams are only stored here; nothing in this class opens, reads or closes them, so
     * whoever sets them must close them.
     */
    @JsonIgnore
    private var blurInputStream: InputStream? = null

    @JsonIgnore
    private var photoInputStream: InputStream? = null

    override fun docType(): String {
     return "DOC_TYPE_BACKGROUND_PHOTO"
    }

    fun getBackgroundPhotoData(): BackgroundPhotoData? {
        return backgroundPhotoData
    }

    fun setBackgroundPhotoData(backgroundPhotoData: BackgroundPhotoData?) {
        this.backgroundPhotoData = backgroundPhotoData
    }

    fun getStockPhotoUri(): Uri? {
        return stockPhotoUri
    }

    fun setStockPhotoUri(stockPhotoUri: Uri?) {
        this.stockPhotoUri = stockPhotoUri
    }

    fun getDrawable(): Bitmap? {
        return drawable
    }

    fun setDrawable(drawable: Bitmap?) {
        this.drawable = drawable
    }

    fun getBlurDrawable(): Bitmap? {
        return blurDrawable
    }

    fun setBlurDrawable(blurDrawable: Bitmap?) {
        this.blurDrawable = blurDrawable
    }
    /**
     * The selection flag starts false and changes only through setSelected.
     */
    fun isSelected():Boolean{
        return isSelected
    }
    fun setSelected(selected:Boolean){
        this.isSelected = selected
    }
    fun getBlurInputStream(): InputStream? {
        return blurInputStream
    }

    fun setBlurInputStream(blurInputStream: InputStream?) {
        this.blurInputStream = blurInputStream
    }

    fun getPhotoInputStream(): InputStream? {
        return photoInputStream
    }

    fun setPhotoInputStream(photoInputStream: InputStream?) {
        this.photoInputStream = photoInputStream
    }

    companion object {
        /**
         * A shared constant string; nothing in this class reads it.
         */
        val ATTACHMENT_BLUR_BACKGROUND_NAME = "imageDataBlur"
    }

}
