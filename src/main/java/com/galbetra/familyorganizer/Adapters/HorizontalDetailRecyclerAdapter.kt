/*
 * Shows each family member as a checkbox whose background is a circular profile photo, and
 * forwards checkbox changes to the presenter of the hosting activity. Binding first sets a shared
 * default circular drawable, then, for a non-blank profile image name, asks DBDataSource to load
 * the attachment. The callback posts to the main thread and applies the image only if the holder
 * still shows the same member. Each holder's listener is attached once at creation and reads
 * holder.familyMember when the change happens, so it reports the member bound last.
 * familyMemberList is a public mutable list, and no method here notifies the adapter when it
 * changes.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.CalendarDetailActivity
import com.galbetra.familyorganizer.Activities.TodoDialogActivity
import com.galbetra.familyorganizer.Activities.WalletDetailActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.utils.BitmapLoadListener

import java.lang.ref.WeakReference

class HorizontalDetailRecyclerAdapter(val activity: AppCompatActivity) : RecyclerView.Adapter<HorizontalDetailRecyclerAdapter.HorizontalDetailViewHolder>() {
    /**
     * Decoded and rounded once per adapter and shared by every holder as the placeholder
     * background. Because it is declared before the init block, it uses activity.resources rather
     * than mContext, which is not yet assigned at this point.
     */
    val defaultDrawable: Drawable = getCirclePhoto(BitmapFactory.decodeResource(activity.resources, R.drawable.profile_default_female))
    val mContext: Context
    val mInflater: LayoutInflater

    var familyMemberList = mutableListOf<FamilyMember>()


    inner class HorizontalDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Set on each bind; the image callback compares against it and the checkbox listener reads
        // it to learn which member the holder currently shows.
        var familyMember: FamilyMember? = null
        var memberString: String? = null
        val mMemberCheckBox: CheckBox = itemView.findViewById(R.id.horizontalRecyclerCheckBox)

        init {
            mMemberCheckBox.setOnCheckedChangeListener(checkChangedListener(this))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalDetailViewHolder {
        val view = mInflater.inflate(R.layout.item_horizontal_detail_recycler, parent, false)
        return HorizontalDetailViewHolder(view)
    }

    override fun getItemCount(): Int {
        return familyMemberList.size
    }

    override fun onBindViewHolder(holder: HorizontalDetailViewHolder, position: Int) {
        val familyMember = familyMemberList[position]
        holder.familyMember = familyMember

        // Weak reference so a pending image load does not keep the holder alive
        var reference = WeakReference(holder)

        holder.mMemberCheckBox.background = defaultDrawable

        familyMember.profileImageName?.let {
            if (it.isNotBlank()) {
                // Loads only for a non-blank profileImageName. When it is null or blank, the
                // checkbox keeps the default background.
                DBDataSource.getInstance(holder.itemView.context.applicationContext).getFamilyMemberAttachment(familyMember, object : BitmapLoadListener {
                    override fun onCompleted(bitmap: Bitmap?) {
                        val holder = reference.get()
                        if (holder != null) {
                            // Posting to the main looper keeps the view changes on the UI thread,
                            // whichever thread delivers the callback.
                            Handler(Looper.getMainLooper()).post {
                                val imageDrawable = bitmap?.let { bitmap ->
                                    getCircularDrawable(bitmap, holder.itemView.context.applicationContext)
                                }


                                // Identity check: a holder recycled for another member before the
                                // load finished keeps its new member's image. A null bitmap yields
                                // a null drawable, which clears the background.
                                if (holder.familyMember === familyMember) holder.mMemberCheckBox.background = imageDrawable

                            }


                        }
                    }

                    // Nothing happens on failure, so the default background set before the load
                    // stays.
                    override fun onFailure(message: String?) {

                    }
                })
            }
        }


        // Changing isChecked fires the listener attached in the holder's init; familyMember is
        // assigned above first, so that call reports the member being bound.
        holder.mMemberCheckBox.isChecked = familyMember.isIncluded
        holder.memberString = familyMember._id
    }

    /**
     * Dispatches on the runtime type of the host activity; for an activity of any other type the
     * change is not reported.
     */
    fun checkChangedListener(holder: HorizontalDetailViewHolder): CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (activity is CalendarDetailActivity) {
                activity.presenter.notifyPresenterOfFamilyItemClick(holder.mMemberCheckBox, isChecked, holder.familyMember)
            }
            if (activity is TodoDialogActivity) {
                activity.toDoPresenter.notifyPresenterOfFamilyItemClick(holder.mMemberCheckBox, isChecked, holder.familyMember)
            }
            if (activity is WalletDetailActivity) {
                activity.presenter.notifyPresenterOfFamilyItemClick(holder.mMemberCheckBox, isChecked, holder.familyMember)
            }
        }
    }

    private fun getCirclePhoto(photo: Bitmap): Drawable {
        val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.resources, photo)
        roundedBitmapDrawable.isCircular = true
        return roundedBitmapDrawable
    }

    /**
     * Kotlin runs this after the property initializers above, so mContext and mInflater are set
     * before any onCreateViewHolder call.
     */
    init {
        mContext = activity.applicationContext
        mInflater = LayoutInflater.from(mContext)
    }
}
