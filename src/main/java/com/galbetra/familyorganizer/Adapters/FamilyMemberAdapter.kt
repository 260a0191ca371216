/*
 * Shows family members in a RecyclerView with a single row layout, filling each row with the
 * member's name, birthday, time left until the next birthday, and a profile picture. When the
 * activity reports a logged-in, verified user, the first row is styled in purple with bold text,
 * and later rows for members not yet invited show an invite button. Pictures load asynchronously
 * through DBDataSource and are applied only if the holder still shows the same member, which works
 * because each bind stores the member on its holder. Row taps and invite taps are forwarded to the
 * activity and its presenter.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.FamilyActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.CgUtils

import java.util.Calendar
import java.util.Date

/**
 * An adapter for family members to be used in the family page
 */
class FamilyMemberAdapter(val familyActivity: FamilyActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning a new list does not notify RecyclerView here; the row count, binding and invite
     * taps all index into whatever list is current.
     */
    var dataList: List<FamilyMember> = ArrayList()

    /**
     * Circular version of the default profile bitmap, built once in init and shared by every row
     * as the placeholder.
     */
    val defaultDrawable: Drawable
    /**
     * Loaded once in init; the purple icon and colour style the first row, and the gray ones style
     * every other row.
     */
    val birthdayDefaultIcon: Drawable?
    val birthdaySelectedIcon: Drawable?
    val darkGray: ColorStateList?
    val gray: ColorStateList?
    val purple: ColorStateList?
    /** Only family member rows exist, so every position uses the same view type */
    override fun getItemViewType(position: Int): Int {
        return if (dataList[position] is FamilyMember) {
            VIEW_TYPE_FAMILY_MEMBER
        } else VIEW_TYPE_FAMILY_MEMBER
    }

    /**
     * Reads the member from the holder at tap time, so it follows the latest bind; a tap before
     * any bind, while the member is still null, does nothing.
     */
    fun clickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            val familyViewHolder = viewHolder as? ViewHolderFamilyMember
            val familyMember: FamilyMember = familyViewHolder?.familyMember ?: return@OnClickListener
            familyActivity.notifyPresenterOfEditFamilyMember(familyMember)
        }
    }

    /**
     * Both branches inflate the same layout, so every view type gets a ViewHolderFamilyMember.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_FAMILY_MEMBER) {
            val view = parent.inflate(R.layout.recycler_family, false)
            ViewHolderFamilyMember(view)
        } else {
            ViewHolderFamilyMember(parent.inflate(R.layout.recycler_family, false))
        }
    }

    /** Bind the view holder based on view type */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_FAMILY_MEMBER) {
            bindFamilyMemberViewHolder(holder, position)
        }
    }

    fun bindFamilyMemberViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val familyMember = dataList[position]
        if (holder is ViewHolderFamilyMember) {
            val holder = holder
            val name = holder.name
            name.text = familyMember.memberName
            // An empty birthday string hides the cake icon and clears both texts, so a recycled
            // row keeps no previous member's birthday.
            if (familyMember.birthdayString() == "") {
                holder.bdayIcon.visibility = View.GONE
                holder.bday.text = ""
                holder.remaining.text = ""
            } else {
                holder.bdayIcon.visibility = View.VISIBLE
                holder.bday.text = familyMember.birthdayString()
                holder.remaining.setText(calculateRemaining(familyMember.birthday))
            }
            // Both branches set every colour, icon and font because holders are reused: a row that
            // was once first must be reset to gray when it is bound to a later position.
            if (position == 0 && familyActivity.isLoggedInAndEmailVerified) {
                holder.bday.setTextColor(purple)
                holder.bdayIcon.setImageDrawable(birthdaySelectedIcon)
                holder.name.setTextColor(purple)
                holder.remaining.setTextColor(purple)
                setTextViewFont(holder.name, "quicksand_bold.ttf")
            } else {
                holder.bday.setTextColor(darkGray)
                holder.bdayIcon.setImageDrawable(birthdayDefaultIcon)
                holder.name.setTextColor(gray)
                holder.remaining.setTextColor(darkGray)
                setTextViewFont(holder.name, "quicksand_regular.ttf")
            }

            /** Members that are not invited yet show the invite button instead of the remaining time */
            if (familyMember.isInvited == false && position != 0 && familyActivity.isLoggedInAndEmailVerified) {
                holder.remaining.text = ""
                holder.invite.visibility = View.VISIBLE
            } else {
                holder.invite.visibility = View.GONE
            }
            // Reset to the placeholder and hide the spinner first, so a recycled row never shows
            // the previous member's picture while the new one loads or when there is none.
            holder.familyImageView.setImageDrawable(defaultDrawable)
            holder.imageProgressBar.visibility = View.GONE
            if (!familyMember.profileImageName.isNullOrBlank()) {
                holder.imageProgressBar.visibility = View.VISIBLE
                DBDataSource.getInstance(holder.itemView.context.applicationContext).getFamilyMemberAttachment(familyMember, object : BitmapLoadListener {
                    override fun onCompleted(bitmap: Bitmap?) {
                        // Posting keeps view changes on the main thread and defers them past the
                        // assignment of holder.familyMember below; if the holder has since been
                        // rebound to another member, the identity check fails and the result is
                        // dropped.
                        Handler(Looper.getMainLooper()).post {
                            val familyViewHolder = holder as ViewHolderFamilyMember
                            if (familyViewHolder.familyMember !== familyMember) return@post
                            familyViewHolder.imageProgressBar.visibility = View.GONE
                            familyViewHolder.familyImageView.setImageDrawable(bitmap?.getCircularDrawable(holder.itemView.context.applicationContext))
                        }
                    }

                    override fun onFailure(error: String?) {
                        Handler(Looper.getMainLooper()).post {
                            if (holder.familyMember !== familyMember) return@post
                            holder.imageProgressBar.visibility = View.GONE
                        }
                    }
                })
            }
            // Assigned after the load starts but before any posted callback can run; the load
            // callbacks and the click listener compare against this value.
            holder.familyMember = familyMember
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    inner class ViewHolderFamilyMember(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.nameTextView)
        val bday: TextView = itemView.findViewById(R.id.bdayTextView)
        val remaining: TextView
        var familyMember: FamilyMember? = null
        val familyImageView: ImageView = itemView.findViewById(R.id.familyImageView)
        val bdayIcon: ImageView
        val invite: TextView
        val imageProgressBar: ProgressBar = itemView.findViewById(R.id.imageProgressBar)

        init {
            // The default picture is set when the holder is created and again on each bind.
            familyImageView.setImageDrawable(defaultDrawable)
            bdayIcon = itemView.findViewById(R.id.iconImageView)
            remaining = itemView.findViewById(R.id.remainingTextView)
            invite = itemView.findViewById(R.id.invite)
            itemView.setOnClickListener(clickListener(this))
            // Looks up the member by the holder's current adapter position in dataList at tap
            // time, and ignores taps while the holder has no position.
            invite.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) familyActivity.familyPresenter.notifyPresenterOfInviteClicked(dataList[adapterPosition]) }
        }
    }

    /**
     * Moves the birthday into the current year and checks month and day for today; otherwise it
     * rolls the date into next year if it has already passed, then reports months, or days when
     * the month count is 0 or 1. For example, with today 10 March and a birthday of 5 January, the
     * date becomes 5 January next year; with a birthday of 20 April and a month count of 1, day 20
     * is past day 10, so the result is "(in 1 month)".
     */
    fun calculateRemaining(dob: Date): String {
        val today = Calendar.getInstance()
        val nextBirthday = dob.getCalendarInstance()
        nextBirthday[Calendar.YEAR] = today[Calendar.YEAR]
        return if (getMonth(today) == getMonth(nextBirthday) && getDay(today) == getDay(nextBirthday)) {
            "(Today!)"
        } else {
            if (nextBirthday.time.compareTo(today.time) < 0) {
                // birthday already passed this year, so count towards next year's
                nextBirthday.add(Calendar.YEAR, 1)
            }
            val months = CgUtils.getNumMonthsBetweenTwoDates(nextBirthday.time, today.time)
            if (months == 0 || months == 1) {
                // In one month OR less than a month/same month
                if (months == 1 && getDay(nextBirthday) > getDay(today)) return "(in 1 month)"
                // Reached when the month count is 0, or 1 with the birthday's day of month not
                // after today's; a count of exactly one day uses the singular.
                val days = CgUtils.getNumDaysBetweenTwoDates(nextBirthday.time, today.time)
                if (days == 1L) "(in $days day)" else "(in $days days)"
            } else "(in $months months)"
        }
    }

    /**
     * Loads the font from the assets fonts folder on every call; if loading throws, the exception
     * is dropped and the text view keeps its current typeface.
     */
    fun setTextViewFont(textView: TextView, string: String) {
        try {
            textView.setTypeface(Typeface.createFromAsset(familyActivity.resources.assets, "fonts/$string"))
        } catch (e: Exception) {
        }

    }

    /**
     * Fills the shared drawables and colours once for each adapter from the activity's resources;
     * holders read defaultDrawable in their own init, which runs only when rows are created.
     */
    init {
        val defaultBitmap = BitmapFactory.decodeResource(familyActivity.resources, R.drawable.profile_default_female)
        defaultDrawable = defaultBitmap.getCircularDrawable(familyActivity.applicationContext)
        birthdayDefaultIcon = familyActivity.getDrawable(R.drawable.cake)
        birthdaySelectedIcon = familyActivity.getDrawable(R.drawable.cake_purple)
        darkGray = ContextCompat.getColorStateList(familyActivity, R.color.darkGrayColor)
        gray = ContextCompat.getColorStateList(familyActivity, R.color.gray)
        purple = ContextCompat.getColorStateList(familyActivity, R.color.colorFamilyPurpleAccent)
    }

    companion object {
        val VIEW_TYPE_FAMILY_MEMBER = 0
    }
}
