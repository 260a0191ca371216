/*
 * Shows family members as RecyclerView rows for InitialCreateMemberActivity, each with a name, a
 * circular profile picture and, when any birth-date field is set, a birthday line with the months
 * left until the next birthday. Rows are bound from dataList. Pictures load through DBDataSource
 * with a callback that moves to the main thread and drops results for a holder that now shows a
 * different member. A click on a row passes that holder's current member to the activity's
 * notifyPresenterOfEditFamilyMember. Members without a picture show the shared defaultDrawable
 * placeholder.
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

import com.galbetra.familyorganizer.Activities.InitialCreateMemberActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.inflate

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class InitialCreateMemberAdapter(val initialCreateMemberActivity: InitialCreateMemberActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the only view type the adapter produces, and both getItemViewType and
     * onCreateViewHolder resolve to it.
     */
    companion object {
        val VIEW_TYPE_FAMILY_MEMBER = 0
    }

    /**
     * Caches the row's views once per inflation; familyMember records which member the row shows
     * now, so clicks and late image callbacks can tell whether the row has been rebound.
     */
    inner class ViewHolderFamilyMember(itemView: View):RecyclerView.ViewHolder(itemView){
        val name: TextView = itemView.findViewById(R.id.nameTextView)
        val familyImageView: ImageView = itemView.findViewById(R.id.familyImageView)

        val birthdayIconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
        val birthdayTextView: TextView = itemView.findViewById(R.id.bdayTextView)
        val daysRemainingTextView: TextView = itemView.findViewById(R.id.remainingTextView)
        val imageProgressBar: ProgressBar = itemView.findViewById(R.id.imageProgressBar)
        var familyMember: FamilyMember? = null

        /**
         * The click listener is attached once per holder and reads familyMember when clicked, so
         * it follows rebinding without being reattached.
         */
        init {
            familyImageView.setImageDrawable(defaultDrawable)
            itemView.setOnClickListener(clickListener(this))
        }
    }

    /**
     * Decoded once per adapter and shared by every holder as the placeholder, set in init and
     * again on bind for members without a picture.
     */
    val defaultDrawable: Drawable = getCircularDrawable(BitmapFactory.decodeResource(initialCreateMemberActivity.resources, R.drawable.profile_default_female),initialCreateMemberActivity.applicationContext)

    /**
     * A click before any bind finds familyMember null and does nothing.
     */
    fun clickListener(viewHolder: RecyclerView.ViewHolder) = View.OnClickListener {
        if (viewHolder is ViewHolderFamilyMember) {
            viewHolder.familyMember?.let { initialCreateMemberActivity.notifyPresenterOfEditFamilyMember(it) }
        }
    }

    /**
     * Replacing this list does not notify the RecyclerView; getItemCount and binding read it
     * directly, so the caller has to signal the change.
     */
    var dataList: List<FamilyMember> = ArrayList()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_TYPE_FAMILY_MEMBER -> bindFamilyMemberViewHolder(holder, position)
        }
    }

    /**
     * Every position maps to VIEW_TYPE_FAMILY_MEMBER, and the lookup throws if the position is
     * outside dataList.
     */
    override fun getItemViewType(position: Int): Int {
        val familyMember = dataList[position]
        return if (familyMember is FamilyMember) VIEW_TYPE_FAMILY_MEMBER
        else VIEW_TYPE_FAMILY_MEMBER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_FAMILY_MEMBER) {
            val view = parent.inflate(R.layout.recycler_initial_family, false)
            return ViewHolderFamilyMember(view)
        }
        return ViewHolderFamilyMember(parent.inflate(R.layout.recycler_initial_family, false))
    }

    override fun getItemCount(): Int = dataList.count()

    fun bindFamilyMemberViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataList[position]
        if (holder is ViewHolderFamilyMember) {
            holder.name.text = item.memberName

            // ---- loading image from file ---
            val profileImageName = item.profileImageName
            // A null, empty or whitespace-only name skips the load and shows the placeholder.
            if (!profileImageName.isNullOrBlank()) {
                holder.imageProgressBar.visibility = View.VISIBLE
                val dataSource = DBDataSource.getInstance(holder.itemView.context.applicationContext)
                dataSource.getFamilyMemberAttachment(item, object : BitmapLoadListener {
                    override fun onCompleted(bitmap: Bitmap?) {
                        // Views may only be touched on the main thread. Posting also delays the
                        // check below until this bind has set holder.familyMember.
                        Handler(Looper.getMainLooper()).post {
                            // Identity check: if the holder was recycled for another member before
                            // the load finished, this picture is discarded.
                            if (holder.familyMember !== item) return@post
                            holder.imageProgressBar.visibility = View.GONE
                            // A null bitmap clears the image instead of restoring the placeholder.
                            holder.familyImageView.setImageDrawable(bitmap?.let { getCircularDrawable(it,holder.itemView.context.applicationContext) })
                        }
                    }

                    override fun onFailure(error: String?) {
                        Handler(Looper.getMainLooper()).post {
                            // On failure only the progress bar is hidden, and the holder keeps
                            // whatever image it already had.
                            if (holder.familyMember === item) holder.imageProgressBar.visibility = View.GONE
                        }
                    }
                })
            } else {
                holder.imageProgressBar.visibility = View.GONE
                holder.familyImageView.setImageDrawable(defaultDrawable)
            }

            // ---- UI ----
            holder.familyMember = item

            // ----- bday info -----
            if (item.dobDay != null && item.dobDay != 0 ||
                item.dobMonth != null && item.dobMonth != 0 ||
                item.dobYear != null && item.dobYear != 0) {
                // Reached when at least one of day, month or year is set and nonzero.
                holder.birthdayIconImageView.visibility = View.VISIBLE
                holder.birthdayTextView.visibility = View.VISIBLE
                holder.daysRemainingTextView.visibility = View.VISIBLE

                holder.birthdayTextView.text = item.birthdayString()


                holder.daysRemainingTextView.text = calculateRemaining(item.birthday)
            } else {
                holder.birthdayIconImageView.visibility = View.GONE
                holder.birthdayTextView.visibility = View.GONE
                holder.daysRemainingTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Counts whole-month steps from now until the next birthday is reached. Example: today is
     * March 10 and the birthday is May 20. The birthday becomes May 20 of this year, which is not
     * before today. Stepping gives April 10 (i=1) and May 10 (i=2), then June 10 passes it, so the
     * result is "(in 2 months)".
     */
    fun calculateRemaining(dob: Date) : String {
        val current = Calendar.getInstance()
        val birthday = getCalendarInstance(dob)
        if (current.getMonth() == birthday.getMonth() && current.getDay() == birthday.getDay()) {
            return "Happy Birthday!"
        }
        // Move the birthday to its next occurrence from now
        birthday.set(Calendar.YEAR, current.get(Calendar.YEAR))
        // A date already past this year moves to next year, so the loop below always counts
        // forward.
        if (birthday.before(current)) {
            birthday.add(Calendar.YEAR, 1)
        }
        var i = 0
        // The bound keeps the loop to at most 13 steps even if the break is never reached.
        while (i <= 12) {
            current.add(Calendar.MONTH, 1)
            if (current.time.compareTo(birthday.time) >= 0) {
                break
            }
            i++
        }
        return "(in " + i + " months)"
    }
}
