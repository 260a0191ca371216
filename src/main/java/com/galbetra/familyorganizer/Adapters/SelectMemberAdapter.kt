/*
 * Lists family members for SelectMemberActivity, showing each member's name and a circular profile
 * picture, and reports a tapped row back to the activity. Rows are bound from dataList by
 * position. Binding first shows a shared default drawable. If the member has a non-blank profile
 * image name, it then asks DBDataSource for the attachment and applies the result on the main
 * thread. Each holder records the member it was last bound to. Both the image callbacks and the
 * click listener read that field, so late images for a recycled row are dropped and a click
 * reports the row's current member.
 */
package com.galbetra.familyorganizer.Adapters

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.SelectMemberActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.BitmapLoadListener

class SelectMemberAdapter(val selectMemberActivity: SelectMemberActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows are read from this list by position; reassigning it calls no notify method here, so
     * refreshing the rows is left to the caller.
     */
    var dataList: List<FamilyMember> = mutableListOf()
    /**
     * Decoded and made circular once, when the adapter is built, then shared by every row as the
     * placeholder and the failure image.
     */
    val defaultDrawable: Drawable = BitmapFactory.decodeResource(selectMemberActivity.resources,
            R.drawable.profile_default_female).getCircularDrawable(selectMemberActivity.applicationContext)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            VIEW_TYPE_FAMILY_MEMBER -> bindFamilyMemberViewHolder(holder, position)
        }

    }

    override fun getItemViewType(position: Int) : Int {
        // Both branches yield VIEW_TYPE_FAMILY_MEMBER, so every row uses one view type and one
        // layout.
        return if (dataList[position] is FamilyMember) VIEW_TYPE_FAMILY_MEMBER else VIEW_TYPE_FAMILY_MEMBER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        return when(viewType) {
            VIEW_TYPE_FAMILY_MEMBER -> {
                view = parent.inflate(R.layout.recycler_select_member, false)
                ViewHolderFamilyMember(view)
            }
            else -> {
                view = parent.inflate(R.layout.recycler_select_member, false)
                ViewHolderFamilyMember(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    fun bindFamilyMemberViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val familyMember = dataList[position]
        (holder as? ViewHolderFamilyMember)?.let {
            it.name.text = familyMember.memberName
            // The default image shows until a load completes; the progress bar shows only while
            // a load runs.
            it.familyImageView.setImageDrawable(defaultDrawable)
            // Reset here because a recycled holder may still show the bar from an earlier load
            // whose callback was dropped.
            it.imageProgressBar.visibility = View.GONE
            familyMember.profileImageName?.let { profileImage ->
                if (!profileImage.isNullOrBlank()) {
                    // Each callback hides the progress bar again.
                    it.imageProgressBar.visibility = View.VISIBLE
                    DBDataSource.getInstance(holder.itemView.context.applicationContext).getFamilyMemberAttachment(familyMember, object : BitmapLoadListener {
                        override fun onCompleted(bitmap: Bitmap?) {
                            // Image views may only be touched on the main thread
                            Handler(Looper.getMainLooper()).post {
                                // By now the recycled holder may show another member; this
                                // reference check drops the result so it cannot overwrite that
                                // row.
                                if (holder.familyMember !== familyMember) return@post
                                holder.imageProgressBar.visibility = View.GONE
                                // A null bitmap clears the image rather than restoring the
                                // default, unlike onFailure.
                                holder.familyImageView.setImageDrawable(bitmap?.let {
                                    bitmap.getCircularDrawable(holder.itemView.context.applicationContext)
                                })
                            }
                        }
                        override fun onFailure(error: String) {
                            Handler(Looper.getMainLooper()).post {
                                if (holder.familyMember !== familyMember) return@post
                                holder.imageProgressBar.visibility = View.GONE
                                holder.familyImageView.setImageDrawable(defaultDrawable)
                            }
                        }
                    })
                }
            }
            // Assigned after the load starts, but the callbacks compare it only inside posted
            // blocks. Those blocks run after this bind on the main loop, so they see the new
            // value.
            it.familyMember = familyMember
        }
    }

    /**
     * The member is read at click time, not when the listener is made, so it follows rebinding;
     * before the first bind it is null and the click does nothing.
     */
    fun clickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            (viewHolder as? ViewHolderFamilyMember)?.familyMember?.let {
                selectMemberActivity.notifyPresenterOfSelectedFamilyMember(it)
            }
        }
    }

    /**
     * Inner so that init can reach the adapter's defaultDrawable and clickListener.
     */
    inner class ViewHolderFamilyMember(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val name: TextView = itemview.findViewById(R.id.nameTextView)
        val familyImageView: ImageView = itemview.findViewById(R.id.familyImageView)
        val imageProgressBar: ProgressBar = itemview.findViewById(R.id.imageProgressBar)
        var familyMember: FamilyMember? = null

        init {
            familyImageView.setImageDrawable(defaultDrawable)
            itemview.setOnClickListener(clickListener(this))
        }
    }

    companion object {
        val VIEW_TYPE_FAMILY_MEMBER = 0
    }
}
