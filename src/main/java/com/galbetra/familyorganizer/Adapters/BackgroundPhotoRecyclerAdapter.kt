/*
 * Lays out background photos in a three-column grid. Each cell is a third of the screen wide,
 * minus a margin share, and a third of the screen high. init computes these sizes once from the
 * activity's display metrics. Binding sets each cell's margins by its column. Photos with a stock
 * URI load through Picasso; the others show the bitmap from getDrawable. A tap on a photo reports
 * the holder's adapter position to the activity's presenter.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.PhotoActivity
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.inflate
import com.squareup.picasso.Picasso

class BackgroundPhotoRecyclerAdapter constructor(var photoActivity: PhotoActivity) : RecyclerView.Adapter<BackgroundPhotoRecyclerAdapter.PhotoViewHolder>() {
    var backgroundPhotoList: MutableList<BackgroundPhoto> = ArrayList()
    /**
     * Fixed at construction, so a later change in display metrics does not resize the cells.
     */
    val imageWidth: Int
    val imageHeight: Int
    var defaultMargin = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = parent.inflate(R.layout.list_item_background_photo, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val backgroundPhoto = backgroundPhotoList[position]
        holder.itemView.alpha = 1.0f
        if (backgroundPhoto != null) {
            val layoutParams = holder.photoImageView.layoutParams as RecyclerView.LayoutParams
            layoutParams.height = imageHeight
            layoutParams.width = imageWidth
            // Margins depend on the photo's column in the three-column grid
            val rem = (position + 1) % 3
            if (rem == 0) {
                layoutParams.setMargins(defaultMargin, layoutParams.topMargin,
                        0, layoutParams.bottomMargin)
            } else if (rem == 2) {
                layoutParams.setMargins(defaultMargin, layoutParams.topMargin,
                        (defaultMargin * 1.5).toInt(), layoutParams.bottomMargin)
            } else {
                layoutParams.setMargins(0, layoutParams.topMargin, defaultMargin, layoutParams.bottomMargin)
            }
            holder.photoImageView.layoutParams = layoutParams
            if (backgroundPhoto.getStockPhotoUri() != null) {
                val backgroundUri = backgroundPhoto.getStockPhotoUri()
                Picasso.with(photoActivity).load(backgroundUri).noFade().fit().centerInside().into(holder.photoImageView)
                // Resets translation and alpha that a recycled item view may still carry, so the
                // photo shows at its normal place and fully opaque.
                holder.itemView.translationX = 0f
                holder.itemView.translationY = 0f
                holder.itemView.alpha = 1f
            } else {
                // In this branch getStockPhotoUri returned null, so the photo's own bitmap is
                // shown.
                holder.photoImageView.setImageBitmap(backgroundPhoto.getDrawable())
            }
            holder.itemView.visibility = View.VISIBLE
        } else {
            holder.itemView.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return backgroundPhotoList.size
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var photoImageView: ImageView

        /**
         * adapterPosition is read when the tap happens, so the presenter gets the item's current
         * position.
         */
        val photoItemViewClickListener: View.OnClickListener = View.OnClickListener { photoActivity.photoActivityPresenter.notifyPresenterOfPhotoClick(adapterPosition) }

        init {
            photoImageView = itemView.findViewById(R.id.photoGalleryImageView)
            photoImageView.setOnClickListener(photoItemViewClickListener)
        }
    }

    init {
        // Worked example: at density 2, 4dp is 8px. On a 1080×1920 screen, the width is 1080/3 =
        // 360 (integer division), then 360 − 12 = 348. The height is 1920/3 = 640.
        defaultMargin = 4.dpToPixels(photoActivity).toInt()
        imageWidth = ((photoActivity.displayMetrics.widthPixels / 3 - defaultMargin * 1.5).toInt())
        imageHeight = photoActivity.displayMetrics.heightPixels / 3
    }
}
