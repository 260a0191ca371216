/*
 * Shows the mixed items of one weekly list, each in its own row layout: every entry of a sorted
 * list is matched by runtime type to a view type, then to a layout and holder, then to a bind
 * method that fills that holder's views. Each holder gets one click listener when it is created.
 * At click time that listener finds the item at the holder's current adapter position and passes
 * it to the matching notify method on the activity's presenter. Tint lists and color strings come
 * from the presenter and wallet category names from the activity's map. Journal thumbnails load
 * asynchronously and are applied on the main thread only if the holder still shows the same
 * journal.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.MainLandscapeActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.rand
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.Sticky
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.Models.SortedDataModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.SLUtils

import java.lang.ref.WeakReference
import java.util.Random

/**
 * For the weekly inner recyclerview
 * Responsible for inflating each different type of information view in recyclerview
 */
class LandscapeInnerRecyclerAdapter(val activity: MainLandscapeActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every count, type, bind and click lookup reads this list directly, so positions and view
     * types always refer to its current contents. Nothing in this class calls a notify method when
     * it is replaced.
     */
    var dataModelList: List<SortedDataModel> = ArrayList()  //contains all objects

    /**
     * Each known view type inflates its own row layout without attaching it to the parent, and
     * wraps it in the holder whose init block finds that layout's views by id.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_SCHEDULE) {
            val newView = parent.inflate(R.layout.item_weekly_schedule, false)
            ViewHolderSchedule(newView)
        } else if (viewType == VIEW_TYPE_TODO) {
            val newView = parent.inflate(R.layout.item_weekly_todo, false)
            ViewHolderTodo(newView)
        } else if (viewType == VIEW_TYPE_JOURNAL) {
            val newView = parent.inflate(R.layout.item_weekly_journal, false)
            ViewHolderJournal(newView)
        } else if (viewType == VIEW_TYPE_STICKY) {
            val newView = parent.inflate(R.layout.item_weekly_sticky, false)
            ViewHolderSticky(newView)
        } else if (viewType == VIEW_TYPE_WALLET) {
            val newView = parent.inflate(R.layout.item_weekly_wallet, false)
            ViewHolderWallet(newView)
        } else if (viewType == VIEW_TYPE_ANDROID_SCHEDULE) {
            val newView = parent.inflate(R.layout.item_weekly_android_schedule, false)
            ViewHolderAndroidSchedule(newView)
        } else if (viewType == VIEW_TYPE_BIRTHDAY) {
            val newView = parent.inflate(R.layout.item_weekly_birthday, false)
            ViewHolderBirthday(newView)
        } else {
            // The -1 that getItemViewType returns for an unmatched item also lands here.
            val newView = parent.inflate(R.layout.item_weekly_schedule, false)
            ViewHolderSchedule(newView) // Unknown types fall back to a schedule holder
        }
    }

    /**
     * Dispatches on the holder's own view type rather than on the item. A holder from the fallback
     * branch carries type -1, matches no branch and is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = holder.itemViewType
        if (viewType == VIEW_TYPE_WALLET) {
            bindWalletViewHolder(holder, position)
        } else if (viewType == VIEW_TYPE_SCHEDULE) {
            bindScheduleViewHolder(holder, position)
        } else if (viewType == VIEW_TYPE_TODO) {
            bindTodoViewHolder(holder, position)
        } else if (viewType == VIEW_TYPE_JOURNAL) {
            bindJournalViewHolder(holder, position)
        } else if (viewType == VIEW_TYPE_STICKY) {
            bindStickyViewHolder(holder, position)
        } else if (viewType == VIEW_TYPE_ANDROID_SCHEDULE) {
            bindAndroidScheduleViewHolder(holder, position)
        } else if (viewType == VIEW_TYPE_BIRTHDAY) {
            bindBirthdayViewHolder(holder, position)
        }

    }

    /**
     * Checks the item's runtime class in a fixed order and returns the first match, so an object
     * matching several checks gets the earliest type in this chain.
     */
    override fun getItemViewType(position: Int): Int {
        // Stays -1 only when no check matches, and onCreateViewHolder then falls back to a
        // schedule holder.
        var toRet = -1
        if (dataModelList[position] is Schedule) {
            return VIEW_TYPE_SCHEDULE
        } else if (dataModelList[position] is Todo) {
            return VIEW_TYPE_TODO
        } else if (dataModelList[position] is Journal) {
            return VIEW_TYPE_JOURNAL
        } else if (dataModelList[position] is Sticky) {
            return VIEW_TYPE_STICKY
        } else if (dataModelList[position] is WalletTransaction) {
            return VIEW_TYPE_WALLET
        } else if (dataModelList[position] is AndroidSchedule) {
            return VIEW_TYPE_ANDROID_SCHEDULE
        } else if (dataModelList[position] is FamilyMember) {
            return VIEW_TYPE_BIRTHDAY
        }
        return toRet
    }

    override fun getItemCount(): Int {
        return dataModelList.size
    }

    /**
     * Based on the type of viewholder, we retrieve the same index object
     */
    fun dataModelClickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        // The listener is built once per holder but reads adapterPosition only when clicked, so it
        // keeps pointing at the right item after the holder is recycled or items move.
        return View.OnClickListener { view ->
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
            // Each branch casts the item at the holder's position to the type its presenter method
            // takes. The cast holds because getItemViewType picked this holder's class from that
            // same item's type.
            if (viewHolder is ViewHolderAndroidSchedule) {
                activity.presenter.notifyPresenterOfAndroidScheduleItemClick(dataModelList[viewHolder.adapterPosition] as DataModelInterface)
            } else if (viewHolder is ViewHolderSchedule) {
                activity.presenter.notifyPresenterOfScheduleItemClick(
                    dataModelList[viewHolder.adapterPosition] as BaseModel)
            } else if (viewHolder is ViewHolderTodo) {
                activity.presenter.notifyPresenterOfTodoItemClick(
                    dataModelList[viewHolder.adapterPosition] as BaseModel)
            } else if (viewHolder is ViewHolderJournal) {
                activity.presenter.notifyPresenterOfJournalItemClick(
                    dataModelList[viewHolder.adapterPosition] as BaseModel)
            } else if (viewHolder is ViewHolderSticky) {
                activity.presenter.notifyPresenterOfStickyItemClick(
                    dataModelList[viewHolder.adapterPosition] as BaseModel)
            } else if (viewHolder is ViewHolderWallet) {
                activity.presenter.notifyPresenterOfWalletItemClick(
                    dataModelList[viewHolder.adapterPosition] as BaseModel)
            } else if (viewHolder is ViewHolderBirthday) {
                activity.presenter.notifyPresenterOfBirthdayItemClick(
                    dataModelList[viewHolder.adapterPosition] as BaseModel)
            }
        }
    }

    /**
     * Binds the viewholder with a birthday model
     * @param holder
     * @param position
     */
    fun bindBirthdayViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every bind method re-checks both the holder class and the item class, so a mismatched
        // pair leaves the views untouched instead of throwing.
        val dataModel = dataModelList[position]

        if (holder is ViewHolderBirthday && dataModel is FamilyMember) {
            // For a member named Ann this gives the five characters A, n, n, apostrophe and s,
            // each wrapped in its own colored font tag.
            val birthdayString = dataModel.memberName + "'s"
            holder.userNameBirthdayTextView.text = getHtmlBirthdayString(birthdayString)
            // Reads the view's current text as a plain string and colors it again, so each bind
            // gives the fixed label a new random set of colors.
            holder.birthdayTextView.text = getHtmlBirthdayString(holder.birthdayTextView
                .text.toString())
        }
    }

    /**
     * Binds the viewholder with a android schedule model
     * @param holder
     * @param position
     */
    fun bindAndroidScheduleViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]

        if (holder is ViewHolderAndroidSchedule && dataModel is AndroidSchedule) {
            holder.eventName.text = dataModel.scheduleName
            // The color code from the item is used directly as a single-color tint, with no lookup
            // through the presenter's lists.
            holder.eventColorIndicator.setBackgroundTintList(ColorStateList.valueOf(dataModel.colorCode))
        }
    }

    /**
     * Binds the viewholder with a schedule model
     * @param holder
     * @param position
     */
    fun bindScheduleViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]

        if (holder is ViewHolderSchedule && dataModel is Schedule) {
            holder.eventName.text = dataModel.scheduleName
            // An allDay value of 1 shows the fixed label. Any other value formats the start time
            // from startGMT.
            if (dataModel.allDay == 1) {
                holder.eventStartTime.text = "All-Day"
            } else {
                holder.eventStartTime.text = (DateUtility.smallTimeString(dataModel.startGMT))
            }
            // The color scheme is turned into an index into the presenter's schedule tint lists.
            // Out-of-range values are clamped inside getScheduleColorStateList.
            holder.eventColorIndicator.setBackgroundTintList(getScheduleColorStateList(dataModel.colorScheme.toInt()))
        }
    }

    /**
     * Binds the viewholder with a todo model
     * @param holder
     * @param position
     */
    fun bindTodoViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]

        if (holder is ViewHolderTodo && dataModel is Todo) {
            holder.todoName.text = dataModel.toDoName
            holder.todoColorIndicator.setBackgroundTintList(activity.presenter.todoBlue)
        }
    }

    /**
     * Binds the viewholder with a journal model
     * @param holder
     * @param position
     */
    fun bindJournalViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]

        if (holder is ViewHolderJournal && dataModel is Journal) {
            holder.journalTime.text = DateUtility.smallTimeString(dataModel.dateGMT)

            // An empty content string hides the text view. Otherwise the view is shown again,
            // because a recycled holder may still be hidden from an earlier empty entry.
            if (dataModel.journalContent == "") {
                holder.journalEntryText.visibility = View.GONE
            } else {
                holder.journalEntryText.visibility = View.VISIBLE
                holder.journalEntryText.text = dataModel.journalContent
            }

            holder.journalColorIndicator.setBackgroundTintList(activity.presenter.journalYellow)

            // The tag records which journal this holder is bound to now. The load callback
            // compares against it by identity before touching the views.
            holder.journalThumbnail.tag = dataModel
            if (dataModel.journalImageName != null) {
                // The old bitmap is cleared and the spinner shown at once, so a recycled holder
                // never shows another entry's image while the load runs.
                holder.journalThumbnail.setImageDrawable(null)
                holder.progressBar.visibility = View.VISIBLE

                // The callback holds the holder only weakly, so a pending load does not keep the
                // holder alive, and a holder that is gone is skipped.
                val reference = WeakReference<ViewHolderJournal>(holder)
                DBDataSource.getInstance(StartApp.INSTANCE.applicationContext)
                        .getJournalThumbnail(dataModel, object : BitmapLoadListener {
                            override fun onCompleted(bitmap: Bitmap?) {
                                // Every view change from the load result is posted to the main
                                // looper, whatever thread delivers onCompleted.
                                Handler(Looper.getMainLooper()).post {
                                    val weakReference = reference.get()
                                    // If the holder was rebound to another journal before the
                                    // bitmap came back, its tag no longer matches and this stale
                                    // result is dropped.
                                    if (null != weakReference && weakReference.journalThumbnail.tag === dataModel) {
                                        weakReference.progressBar.visibility = View.GONE
                                        // The rounded container is shown only here, when a
                                        // matching bitmap arrives.
                                        weakReference.journalRoundedContainer.visibility = View.VISIBLE
                                        weakReference.journalThumbnail.setImageBitmap(bitmap)
                                    }
                                }
                            }

                            override fun onFailure(errorMessage: String) {

                            }
                        })

            } else {
                // Entries without an image name hide the whole thumbnail card, with no database
                // request.
                holder.journalRoundedContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Binds the viewholder with a sticky model
     * @param holder
     * @param position
     */
    fun bindStickyViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]

        if (holder is ViewHolderSticky && dataModel is Sticky) {
            holder.stickText.text = dataModel.note
            holder.stickyColorIndicator.setBackgroundTintList(activity.presenter.stickyYellow)
        }
    }

    /**
     * Binds the viewholder with a wallet model
     * @param holder
     * @param position
     */
    fun bindWalletViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]

        if (holder is ViewHolderWallet && dataModel is WalletTransaction) {
            // The category name is set only when the map has the transaction's category. Otherwise
            // the text view is cleared.
            if (activity.walletCategoryMap.containsKey(dataModel.category)) {
                // The non-null assertion is covered by the containsKey check just above it.
                holder.walletCategory.text = activity.walletCategoryMap.get(dataModel.category)!!.categoryName
            } else {
                holder.walletCategory.text = ""
            }
            // Expense transactions use the negative currency symbol and all other transactions the
            // plain one, as provided by SLUtils.
            if (dataModel.isExpense) {
                holder.dollarSign.text = SLUtils.getCurrentNegativeCurrencySymbol()
            } else {
                holder.dollarSign.text = SLUtils.currentCurrencySymbol
            }
            // The amount is converted to Double and split into dollar and cent strings, which are
            // then joined with a dot.
            val (stringValueOfDollar, stringValueOfCent) = DateDataGenerator.generateDollarAndCentString(dataModel.amount.toDouble())
            holder.walletAmount.text =
                "${stringValueOfDollar}.${stringValueOfCent}"
            holder.walletColorIndicator.setBackgroundTintList(activity.presenter.walletGreen)
        }
    }

    /**
     * Builds an html string from the param, assigning a random color to each character
     * @param birthdayString
     * @return
     */
    private fun getHtmlBirthdayString(birthdayString: String): Spanned {
        // Builds one font element per character, each with its own color, and parses the whole
        // string once at the end.
        val toRet = StringBuilder()
        val colorStringValues = activity.presenter.listOfColorStringValues

        for (i in 0 until birthdayString.length) {
            // Each character gets a new Random draw from the presenter's color strings, so
            // neighbouring characters can get the same color.
            val coloredString = String.format("<font color='%s'>%s</font>",
                colorStringValues[Random().rand(0, colorStringValues.size)], birthdayString[i])
            toRet.append(coloredString)
        }

        // The characters are inserted into the HTML as they are, without escaping, before parsing.
        return Html.fromHtml(toRet.toString())
    }

    /**
     * Maps a color scheme index to a tint. Any value below 0, or at or above the list size, falls
     * back to the first entry: for example 9 with six tints returns entry 0.
     */
    private fun getScheduleColorStateList(value: Int): ColorStateList? {
        val listOfScheduleColors = activity.presenter.scheduleColorStateList

        if (value < 0 || value >= listOfScheduleColors.size)
            return listOfScheduleColors[0]

        return listOfScheduleColors[value]
    }

    /* ===================================================================== */
    // Subclass ViewHolders
    /* ===================================================================== */

    inner class ViewHolderAndroidSchedule(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val eventName: TextView             // Contains name of event
        val eventColorIndicator: View       // Contains color indicator
        val eventContainer: RelativeLayout

        /**
         * Each holder stores itself as its row's tag and puts the shared click listener on its
         * inner container, not on the whole row.
         */
        init {
            eventName = this.itemView.findViewById(R.id.androidScheduleName)
            eventColorIndicator = this.itemView.findViewById(R.id.androidScheduleColorIndicator)
            itemView.setTag(this)
            eventContainer = this.itemView.findViewById(R.id.androidEventLayout)
            eventContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Same structure as the other holders, plus a start-time view whose text switches between the
     * all-day label and a formatted time.
     */
    inner class ViewHolderSchedule(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val eventName: TextView             // Contains name of event
        val eventStartTime: TextView        // Contains start time of this event
        val eventColorIndicator: View       // Contains color indicator
        val eventContainer: RelativeLayout

        init {
            eventName = this.itemView.findViewById(R.id.scheduleName)
            eventStartTime = this.itemView.findViewById(R.id.scheduleTime)
            eventColorIndicator = itemView.findViewById(R.id.scheduleColorIndicator)
            itemView.setTag(this)
            eventContainer = this.itemView.findViewById(R.id.eventLayout)
            eventContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * The birthday label view has no text set in bindBirthdayViewHolder before it is recolored, so
     * it shows whatever text it already holds.
     */
    inner class ViewHolderBirthday(view: View) : RecyclerView.ViewHolder(view) {
        val userNameBirthdayTextView: TextView
        val birthdayTextView: TextView
        val eventContainer: RelativeLayout

        init {
            userNameBirthdayTextView = itemView.findViewById(R.id.userNameBirthdayTextView)
            birthdayTextView = itemView.findViewById(R.id.birthdayTextView)
            itemView.setTag(this)
            eventContainer = itemView.findViewById(R.id.birthdayLayout)
            eventContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    inner class ViewHolderTodo(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val todoName: TextView
        val todoColorIndicator: View
        val todoContainer: RelativeLayout

        init {
            todoName = itemView.findViewById(R.id.todoName)
            todoColorIndicator = itemView.findViewById(R.id.todoColorIndicator)
            itemView.setTag(this)
            todoContainer = itemView.findViewById(R.id.todoLayout)
            todoContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Holds text, time, thumbnail, card, indicator and spinner views. bindJournalViewHolder
     * changes the visibility of the text, card and spinner on each bind.
     */
    inner class ViewHolderJournal(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val journalEntryText: TextView
        val journalTime: TextView
        val journalThumbnail: ImageView
        val journalRoundedContainer: CardView
        val journalColorIndicator: View
        val journalContainer: ConstraintLayout
        val progressBar: ProgressBar

        init {
            journalEntryText = itemView.findViewById(R.id.journalName)
            journalTime = itemView.findViewById(R.id.journalTime)
            journalThumbnail = itemView.findViewById(R.id.journalImage)
            journalRoundedContainer = itemView.findViewById(R.id.journalRoundedContainer)
            journalColorIndicator = itemView.findViewById(R.id.journalColorIndicator)
            itemView.setTag(this)
            journalContainer = itemView.findViewById(R.id.journalLayout)
            journalContainer.setOnClickListener(dataModelClickListener(this))
            // The spinner is looked up after the listener is set. This is fine because the
            // listener touches no view fields.
            progressBar = itemView.findViewById(R.id.journalWeeklyProgressBar)
        }
    }

    /**
     * Holds the note text, the container that receives clicks, and the tint indicator.
     */
    inner class ViewHolderSticky(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val stickText: TextView
        val stickyContainer: RelativeLayout
        val stickyColorIndicator: View

        init {
            stickText = itemView.findViewById(R.id.stickyNote)
            itemView.setTag(this)
            stickyContainer = itemView.findViewById(R.id.stickyLayout)
            stickyContainer.setOnClickListener(dataModelClickListener(this))
            stickyColorIndicator = itemView.findViewById(R.id.stickyColorIndicator)
        }
    }

    /**
     * Looks its views up through the constructor parameter, which is the same view as itemView.
     */
    inner class ViewHolderWallet(view: View) : RecyclerView.ViewHolder(view) {
        val walletCategory: TextView
        val dollarSign: TextView
        val walletAmount: TextView
        val walletColorIndicator: View
        val walletContainer: RelativeLayout

        init {
            walletCategory = view.findViewById(R.id.walletCategory)
            dollarSign = view.findViewById(R.id.dollarSign)
            walletAmount = view.findViewById(R.id.walletAmount)
            walletColorIndicator = itemView.findViewById(R.id.walletColorIndicator)
            view.setTag(this)
            walletContainer = view.findViewById(R.id.walletLayout)
            walletContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * The values must stay distinct, because getItemViewType returns them, RecyclerView groups
     * recycled holders by them, and both creation and binding dispatch on them.
     */
    companion object {

        /* ===================================================================== */
        // View types
        /* ===================================================================== */
        val VIEW_TYPE_SCHEDULE = 0
        val VIEW_TYPE_TODO = 1
        val VIEW_TYPE_JOURNAL = 2
        val VIEW_TYPE_STICKY = 3
        val VIEW_TYPE_WALLET = 5
        val VIEW_TYPE_ANDROID_SCHEDULE = 6
        val VIEW_TYPE_BIRTHDAY = 7
    }
}
