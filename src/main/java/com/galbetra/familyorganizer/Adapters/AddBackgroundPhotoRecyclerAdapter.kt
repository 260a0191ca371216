/*
 * Shows stock background photos in a three-column grid and lets the user toggle a checkmark
 * overlay on each one. Each cell gets a third of the screen height and about a third of its width,
 * with margins chosen by column. Binding reads the selection state from the model. A tap flips the
 * overlay directly and reports the position and new state to activity.presenter. Photos with no
 * stock URI stay in the list but are hidden.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.AddPhotoActivity
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.inflate
import com.squareup.picasso.Picasso

class AddBackgroundPhotoRecyclerAdapter(var activity: AddPhotoActivity): RecyclerView.Adapter<AddBackgroundPhotoRecyclerAdapter.PhotoViewHolder>() {

  var backgroundPhotoList: List<BackgroundPhoto> = ArrayList()
  var defaultMargin = dpToPixels(4, activity).toInt()
  /**
   * This is a third of the screen width minus one and a half margins, so the three cells and their
   * margins fit in one row. For example, with a width of 1080 and a margin of 12, it gives 360 -
   * 18 = 342.
   */
  val imageWidth = (activity.displayMetrics.widthPixels / 3  - defaultMargin * 1.5).toInt()
  val imageHeight = activity.displayMetrics.heightPixels / 3


  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
    return PhotoViewHolder(parent.inflate(R.layout.list_item_add_photo, false))
  }

  override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
    val photo = backgroundPhotoList[position]

    if(photo.getStockPhotoUri() != null){
      // The cast throws if the image view's parent in list_item_add_photo is not a RelativeLayout.
      val params = holder.photoImageView.layoutParams as RelativeLayout.LayoutParams
      params.height = imageHeight
      params.width = imageWidth

      // This maps the position to its column. Positions 0, 3, 6 give 1 (left column, right margin
      // only). Positions 1, 4 give 2 (middle column, left margin plus 1.5 right). Positions 2, 5
      // give 0 (right column, left margin only).
      val pos = (position + 1) % 3

      if(pos == 0) {
        params.setMargins(defaultMargin, params.topMargin,0, params.bottomMargin)
      }else if(pos == 2){
        params.setMargins(defaultMargin, params.topMargin,(defaultMargin * 1.5).toInt(), params.bottomMargin)
      }else{
        params.setMargins(0, params.topMargin,defaultMargin, params.bottomMargin)
      }

      holder.photoImageView.layoutParams = params

      Picasso.with(activity).load(photo.getStockPhotoUri()).noFade().fit().centerInside().into(holder.photoImageView)

      // The overlay is always reset from the model because a recycled holder keeps the previous
      // item's visibility.
      if (photo.isSelected()) {
        holder.selectedImageView.visibility = View.VISIBLE
      } else {
        holder.selectedImageView.visibility = View.GONE
      }
      holder.itemView.visibility = View.VISIBLE
    }else{
      // The hidden item still counts in getItemCount, so later positions keep their index in
      // backgroundPhotoList.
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

    var photoImageView : ImageView
    var selectedImageView : ImageView
    var animFadeOut: Animation?
    var animFadeIn: Animation?

    init {

      photoImageView = itemView.findViewById(R.id.addPhotoGalleryImageView)
      selectedImageView = itemView.findViewById(R.id.selectedImageView)

      // Animations are loaded once per holder and reused on every tap.
      animFadeOut = AnimationUtils.loadAnimation(activity.applicationContext, android.R.anim.fade_out)
      animFadeIn = AnimationUtils.loadAnimation(activity.applicationContext, android.R.anim.fade_in)
      animFadeIn?.duration = 400
      animFadeOut?.duration = 400

      itemView.setOnClickListener {
        // This ignores taps while the item is being removed or laid out, when it has no adapter
        // position.
        if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
        // The overlay is toggled first, and its resulting visibility is sent as the new selected
        // state. The presenter must update isSelected to match, or a rebind will undo the toggle.
        setVisibilityAndAnimateImageView()
        if (selectedImageView.visibility == View.VISIBLE) {
          activity.presenter.notifyPresenterOfImageClick(adapterPosition, true)
        } else {
          activity.presenter.notifyPresenterOfImageClick(adapterPosition, false)
        }
      }
    }

    private fun setVisibilityAndAnimateImageView() {

      if (selectedImageView.visibility == View.VISIBLE) {
        selectedImageView.startAnimation(animFadeOut)
        selectedImageView.visibility = View.GONE
      } else {
        selectedImageView.startAnimation(animFadeIn)
        selectedImageView.visibility = View.VISIBLE
      }
    }
  }
}
