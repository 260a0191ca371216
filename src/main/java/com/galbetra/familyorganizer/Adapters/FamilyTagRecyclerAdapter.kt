/*
 * Shows one check box per family member for the wallet search, using each member's profile picture
 * as the box background and the member's isIncluded flag as the checked state. Pictures load
 * asynchronously through DBDataSource, and a weak holder reference plus a check of the member at
 * the holder's current position keep stale results off reused rows. User toggles go to the
 * fragment's walletSearchPresenter with the member and position, while the onBind flag silences
 * the listener during binding's own change to the checked state.
 */
package com.galbetra.familyorganizer.Adapters

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Fragments.WalletSearchFragment
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.BitmapLoadListener

import java.lang.ref.WeakReference

// family member check boxes used by the wallet search
class FamilyTagRecyclerAdapter(val activity: WalletActivity, val fragment: WalletSearchFragment) : RecyclerView.Adapter<FamilyTagRecyclerAdapter.ViewHolder>() {
    /**
     * Indexed by adapter position in binding, in the load callback and in the check listener.
     */
    var familyMemberList: List<FamilyMember> = ArrayList()
    // set while binding so check changes made by the adapter don't reach the presenter
    var onBind = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_small_icon_family, false))
    }

    /** Loads the member's picture as the check box background if the holder is still around */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val imageName = familyMemberList[position].profileImageName
        val member = familyMemberList[position]
        // Reset to the default picture first, so a reused holder never keeps another member's
        // image.
        holder.mMemberCheckBox.setBackgroundResource(R.drawable.profile_default_female)
        if (!imageName.isNullOrBlank()) {
            // Held weakly so a pending load does not keep the holder alive; if the holder has been
            // collected, the result is dropped.
            val holderReference = WeakReference(holder)
            DBDataSource.getInstance(holder.itemView.context.applicationContext).getFamilyMemberAttachment(familyMemberList[position], object : BitmapLoadListener {
                override fun onCompleted(bitmap: Bitmap?) {
                    val innerHolder = holderReference.get() ?: return
                    // getOrNull returns null for NO_POSITION (-1) or an index past the list end,
                    // so a detached or rebound holder does not receive this member's bitmap.
                    Handler(Looper.getMainLooper()).post { if (familyMemberList.getOrNull(innerHolder.adapterPosition) === member) innerHolder.mMemberCheckBox.setBackground(bitmap?.getCircularDrawable(innerHolder.itemView.context.applicationContext)) }
                }

                // On failure the default background stays.
                override fun onFailure(error: String?) {}
            })
        }
        // Setting isChecked fires the listener when the state changes; the flag brackets that call
        // so the presenter sees only toggles made by the user.
        onBind = true
        holder.mMemberCheckBox.isChecked = familyMemberList[position].isIncluded
        onBind = false
    }

    override fun getItemCount(): Int {
        return familyMemberList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mMemberCheckBox: CheckBox

        init {
            mMemberCheckBox = itemView.findViewById(R.id.familyCheckBox)
            mMemberCheckBox.setOnCheckedChangeListener(checkChangedListener(this))
        }
    }

    fun checkChangedListener(holder: ViewHolder):
            CompoundButton.OnCheckedChangeListener {
        // Ignores changes made during binding and changes on a holder that has no position; the
        // position is read when the change happens.
        return CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (!onBind && holder.adapterPosition != RecyclerView.NO_POSITION) fragment.walletSearchPresenter
                    .notifyPresenterOfCheckBoxClick(holder.mMemberCheckBox, isChecked, familyMemberList[holder.adapterPosition], holder.adapterPosition)
        }
    }
}
