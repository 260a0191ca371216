/*
 * Shows family members as checkboxes in the filter search screen and reports each toggle to the
 * activity's presenter. Each checkbox's background is the member's profile picture, which
 * DBDataSource loads asynchronously; the default picture shows until the load finishes. Callers
 * replace familyMemberList to change what is shown. Each holder gets its check listener once, in
 * init. The listener reads holder.familyMember when it fires, so it always reports the member
 * currently bound.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.FilterSearchActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.utils.BitmapLoadListener

import java.lang.ref.WeakReference

class LargeIconFamilyAdapter(val activity: FilterSearchActivity) : RecyclerView.Adapter<LargeIconFamilyAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val mMemberCheckBox: CheckBox = itemView.findViewById(R.id.horizontalRecyclerCheckBox)
        var familyMember: FamilyMember? = null
        var memberString: String? = null

        init {
            mMemberCheckBox.setOnCheckedChangeListener(checkChangedListener(this))
        }
    }

    val mContext: Context = activity.applicationContext
    val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    var familyMemberList: List<FamilyMember> = mutableListOf<FamilyMember>()

    /**
     * The checkbox and the bound member come from the holder, so a recycled holder reports
     * whichever member it now shows.
     */
    fun checkChangedListener(holder: ViewHolder): CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        activity.presenter.notifyPresenterOfCheckBoxClick(holder.mMemberCheckBox, isChecked, holder.familyMember)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.item_large_icon_family, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = familyMemberList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val member =
            familyMemberList[position]
        // This is set before the load and before isChecked, so the listener and the stale-result
        // check both see this member.
        holder.familyMember =
            member
        val profileImageName: String? = member.profileImageName

        // Resets a recycled holder so it never shows the previous member's picture while loading
        // or when this member has none.
        holder.mMemberCheckBox.setBackgroundResource(R.drawable.profile_default_female)
        // A null or blank name skips the load and keeps the default picture.
        if (!profileImageName.isNullOrBlank()) {
            // Held weakly so a slow load does not keep the holder alive.
            val reference = WeakReference<ViewHolder>(holder)
            val db = DBDataSource.getInstance(holder.itemView.context.applicationContext)
            db.getFamilyMemberAttachment(
                member,
                object : BitmapLoadListener {
                    override fun onCompleted(bitmap: Bitmap?) {
                        reference.get()?.let {
                            Handler(Looper.getMainLooper()).post {
                                // Identity check that drops the result once the holder has been
                                // rebound to another member.
                                if (it.familyMember !== member) return@post
                                // A null bitmap clears the background rather than restoring the
                                // default.
                                it.mMemberCheckBox.background = bitmap?.let { bmp ->
                                    val context: Context = it.itemView.context.applicationContext
                                    getCircularDrawable(bmp, context)
                                }
                            }
                        }
                    }

                    // A failed load leaves the default picture in place.
                    override fun onFailure(error: String?) {

                    }

                }

            )
        }
        // The listener is already attached, so this call reaches the presenter whenever the
        // recycled checkbox's state differs from isIncluded.
        holder.mMemberCheckBox.isChecked = familyMemberList[position].isIncluded
        holder.memberString = familyMemberList[position]._id
    }
}
