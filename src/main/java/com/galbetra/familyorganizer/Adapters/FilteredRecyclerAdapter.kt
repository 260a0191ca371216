package com.galbetra.familyorganizer.Adapters

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Activities.MainSearchActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.ShoppingListItem
import com.galbetra.familyorganizer.Model2.Sticky
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.SearchDataInterface
import com.galbetra.familyorganizer.Models.SearchDateHeaderModel
import com.galbetra.familyorganizer.Models.SearchTextHeaderModel
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.SLUtils
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Holds the activity for its presenter, familyMemberMap and walletCategoryMap, and as the context
 * for colors and profile photo binding. The holders are inner classes so their init blocks can
 * call dataModelClickListener.
 */
class FilteredRecyclerAdapter(val activity: MainSearchActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list every adapter position indexes into: item count, view type, binding and click
     * handling all read it at call time. Replacing or editing it without notifying the
     * RecyclerView leaves positions pointing at the wrong items.
     */
    var filteredList: MutableList<SearchDataInterface> = ArrayList()
    var completeList: List<SearchDataInterface> = ArrayList()
    val red = ContextCompat.getColorStateList(activity, R.color.mainTodoRed)
    private val gray = ContextCompat.getColorStateList(activity, R.color.gray)
    private val todoGray = ContextCompat.getColorStateList(activity, R.color.gray2)
    private val white = ContextCompat.getColorStateList(activity, R.color.colorWhite)


    /**
     * Chooses the layout by the runtime class of the item at position. The returned constant is
     * the key that onCreateViewHolder and onBindViewHolder switch on, so a new model type needs a
     * constant and a branch in all three methods. An item of any other class yields -1.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            filteredList[position] is Schedule -> VIEW_TYPE_SCHEDULE
            filteredList[position] is Todo -> VIEW_TYPE_TODO
            filteredList[position] is Journal -> VIEW_TYPE_JOURNAL
            filteredList[position] is Sticky -> VIEW_TYPE_STICKY
            filteredList[position] is WalletTransaction -> VIEW_TYPE_WALLET
            filteredList[position] is Recipe -> VIEW_TYPE_RECIPE
            filteredList[position] is AndroidSchedule -> VIEW_TYPE_ANDROID_CALENDAR
            filteredList[position] is ShoppingListItem -> VIEW_TYPE_CHECKLIST_ITEM
            filteredList[position] is SearchTextHeaderModel -> VIEW_TYPE_TEXT_HEADER
            filteredList[position] is SearchDateHeaderModel -> VIEW_TYPE_DATE_HEADER
            else -> -1
        }
    }

    /**
     * Builds the holder for a view type; each holder looks up its child views once and, for
     * clickable rows, attaches its click listener in its init block, so binding never has to set
     * listeners.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            VIEW_TYPE_SCHEDULE -> ViewHolderSchedule(parent.inflate(R.layout.item_main_event, false)) // Dataholder Schedule
            VIEW_TYPE_TODO -> ViewHolderTodo(parent.inflate(R.layout.item_main_todo, false)) //Dataholder Todo
            VIEW_TYPE_JOURNAL -> ViewHolderJournal(parent.inflate(R.layout.item_main_journal, false)) //Dataholder Journal
            VIEW_TYPE_STICKY -> ViewHolderSticky(parent.inflate(R.layout.item_main_sticky, false)) //Dataholder Sticky
            VIEW_TYPE_WALLET -> ViewHolderWallet(parent.inflate(R.layout.item_main_wallet, false))  //Dataholder Wallet
            VIEW_TYPE_RECIPE -> ViewHolderRecipe(parent.inflate(R.layout.item_search_recipe, false))  //Dataholder Recipe
            VIEW_TYPE_CHECKLIST_ITEM -> ViewHolderCheckListItem(parent.inflate(R.layout.item_search_checklist_items, false))
            VIEW_TYPE_TEXT_HEADER -> ViewHolderTextHeader(parent.inflate(R.layout.item_search_text_header, false))
            VIEW_TYPE_DATE_HEADER -> ViewHolderDateHeader(parent.inflate(R.layout.item_search_date_header, false))
            // Device calendar events get their own layout and holder, separate from app schedules.
            VIEW_TYPE_ANDROID_CALENDAR -> ViewHolderAndroidSchedule(parent.inflate(R.layout.item_main_android_schedule, false))
            else -> ViewHolderSchedule(parent.inflate(R.layout.item_entry_end_journal, false))
        }
    }

    /**
     * Dispatches on the holder's own view type rather than re-reading the item. Each bind method
     * then checks both the holder class and the item class, so a mismatch leaves the row
     * untouched. A holder of type -1 matches no branch and is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            VIEW_TYPE_SCHEDULE -> bindScheduleViewHolder(holder, position)
            VIEW_TYPE_TODO -> bindTodoViewHolder(holder, position)
            VIEW_TYPE_JOURNAL -> bindJournalViewHolder(holder, position)
            VIEW_TYPE_STICKY -> bindStickyViewHolder(holder, position)
            VIEW_TYPE_WALLET -> bindWalletViewHolder(holder, position)
            VIEW_TYPE_RECIPE -> bindRecipeViewHolder(holder, position)
            VIEW_TYPE_CHECKLIST_ITEM -> bindCheckListItemViewHolder(holder, position)
            VIEW_TYPE_TEXT_HEADER -> bindTextViewHolder(holder, position)
            VIEW_TYPE_DATE_HEADER -> bindDateViewHolder(holder, position)
            VIEW_TYPE_ANDROID_CALENDAR -> bindAndroidScheduleViewHolder(holder, position)
        }

    }

    /**
     * Row count equals the size of filteredList; header items count as rows too.
     */
    override fun getItemCount(): Int {
        return filteredList.size
    }

    /**
     * Returns a listener that, on tap, reads the holder's current adapter position and forwards
     * the item there to the presenter method for that holder's class. Because the position is read
     * at click time, a listener attached once in a holder's init stays correct after the holder is
     * recycled for another item.
     */
    fun dataModelClickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            // NO_POSITION (-1) means the holder is not currently tied to an item, for example
            // while its row is being removed; indexing filteredList with it would throw, so the
            // tap is ignored.
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
            // Header holders have no branch here and never receive this listener, so header rows
            // do not react to taps.
            when {
                viewHolder is ViewHolderSchedule -> {
                    activity.presenter.notifyPresenterOfScheduleItemClick(filteredList[viewHolder.adapterPosition])
                }
                viewHolder is ViewHolderTodo -> {
                    activity.presenter.notifyPresenterOfTodoItemClick(filteredList[viewHolder.adapterPosition])
                }
                viewHolder is ViewHolderJournal -> {
                    activity.presenter.notifyPresenterOfJournalItemClick(filteredList[viewHolder.adapterPosition])
                }
                viewHolder is ViewHolderSticky -> {
                    activity.presenter.notifyPresenterOfStickyItemClick(filteredList[viewHolder.adapterPosition])
                }
                viewHolder is ViewHolderWallet -> {
                    activity.presenter.notifyPresenterOfWalletItemClick(filteredList[viewHolder.adapterPosition])
                }
                viewHolder is ViewHolderRecipe -> {
                    activity.presenter.notifyPresenterOfRecipeItemClick(filteredList[viewHolder.adapterPosition])
                }
                viewHolder is ViewHolderCheckListItem -> {
                    activity.presenter.notifyPresenterOfCheckListItemClick(filteredList[viewHolder.adapterPosition])
                }
                viewHolder is ViewHolderAndroidSchedule -> {
                    activity.presenter.notifyPresenterOfAndroidScheduleItemClick(filteredList[viewHolder.adapterPosition])
                }
            }
        }
    }


    /**
     * Row for a device calendar event with name, start and end text, filled by
     * bindAndroidScheduleViewHolder; the container is the tap target.
     */
    inner class ViewHolderAndroidSchedule(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val eventName: TextView = itemView.findViewById(R.id.androidScheduleName) // Text component holding the Event name.
        val eventStartTime: TextView = itemView.findViewById(R.id.androidScheduleStartTime) // Text component holding the Event start time.
        val eventEndTime: TextView = itemView.findViewById(R.id.androidScheduleEndTime) // Text component holding the End time.
        val eventColorIndicator: ImageView = itemView.findViewById(R.id.androidScheduleColorImageView) // View component indicating color.
        val scheduleContainer: RelativeLayout = itemView.findViewById(R.id.androidScheduleContainer)

        init {
            // The holder stores itself as the item view's tag, so code holding only the view can
            // get back to its holder.
            itemView.tag = this
            scheduleContainer.setOnClickListener(dataModelClickListener(this))
        }
    }
    /**
     * Row for an app schedule: name, a subtext line for location or notes, start and end times, up
     * to four divided profile photos and a color indicator tinted from the schedule's color
     * scheme.
     */
    inner class ViewHolderSchedule(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val eventName: TextView = itemView.findViewById(R.id.eventName) // Text component holding the Event name.
        val eventSubtext: TextView = itemView.findViewById(R.id.eventSubtext) //Text component holding the events Subtext.
        val eventLocation: ImageView = itemView.findViewById(R.id.locationImageView) // Image component holding location icon
        val eventStartTime: TextView = itemView.findViewById(R.id.startTime) // Text component holding the Event start time.
        val eventEndTime: TextView = itemView.findViewById(R.id.endTime) // Text component holding the End time.
        val eventColorIndicator: View = itemView.findViewById(R.id.colorIndicator) // View component indicating color.
        val imageContainer: View = itemView.findViewById(R.id.imageContainer) // Image component holding profile image.
        val imageOne: ImageView = itemView.findViewById(R.id.userOne) // Image component holding profile image.
        val imageTwo: ImageView = itemView.findViewById(R.id.userTwo) // Image component holding profile image.
        val imageThree: ImageView = itemView.findViewById(R.id.userThree) // Image component holding profile image.
        val imageFour: ImageView = itemView.findViewById(R.id.userFour) // Image component holding profile image.
        val dividerLeft: View = itemView.findViewById(R.id.centerHorzLeft) // View component divider.
        val dividerRight: View = itemView.findViewById(R.id.centerHorzRight) // View component divider.
        val dividerMiddle: View = itemView.findViewById(R.id.centerVert) // View component divider.
        val eventContainer: RelativeLayout = itemView.findViewById(R.id.eventLayout)  // relative layout for the view holder


        init {
            itemView.tag = this
            eventContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    inner class ViewHolderTodo(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val todoName: TextView = itemView.findViewById(R.id.todoName) // Text component holding the Todo job.
        val todoDate: TextView = itemView.findViewById(R.id.todoDate) // Text component holding the Todo due date.
        val todoCheckBox: CheckBox = itemView.findViewById(R.id.todoCheckBox) // Checkbox component indicating completed todo.
        val todoStrikethroughImageView: ImageView = itemView.findViewById(R.id.todoStrikeThrough) // ImageView component holding check mark
        val imageContainer = itemView.findViewById<View>(R.id.todoLayoutInclude) // Include Layout holding profile photos
        val imageOne: ImageView = itemView.findViewById(R.id.userOne) // Image component holding profile image.
        val imageTwo: ImageView = itemView.findViewById(R.id.userTwo) // Image component holding profile image.
        val imageThree: ImageView = itemView.findViewById(R.id.userThree) // Image component holding profile image.
        val imageFour: ImageView = itemView.findViewById(R.id.userFour) // Image component holding profile image.
        val dividerLeft: View = itemView.findViewById(R.id.centerHorzLeft) // View component divider.
        val dividerRight: View = itemView.findViewById(R.id.centerHorzRight) // View component divider.
        val dividerMiddle: View = itemView.findViewById(R.id.centerVert) // View component divider.
        val todoContainer: RelativeLayout = itemView.findViewById(R.id.todoContainer)  // relative layout for the view holder

        init {
            itemView.tag = this
            todoCheckBox.isFocusable = false
            todoCheckBox.isFocusableInTouchMode = false
            todoCheckBox.isClickable = false
            todoContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Row for a journal entry: text, time, and an optional rounded thumbnail whose progress bar is
     * hidden once the image arrives.
     */
    inner class ViewHolderJournal(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val journalEntryText : TextView = itemView.findViewById(R.id.journalEntryText)
        val journalTime : TextView = itemView.findViewById(R.id.journalTime)
        val journalThumbnail : ImageView = itemView.findViewById(R.id.journalImage)
        val journalRoundedContainer = itemView.findViewById<CardView>(R.id.journalRoundedContainer)
        val journalContainer : RelativeLayout = itemView.findViewById(R.id.journalContainer)
        val journalProgressBar : ProgressBar = itemView.findViewById(R.id.journalProgressBar)

        init {
            itemView.tag = this
            journalContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Row for a sticky note, showing only its note text.
     */
    inner class ViewHolderSticky(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val stickText: TextView = itemView.findViewById(R.id.stickText)  // Text component holding the sticky text.
        val stickyContainer: RelativeLayout = itemView.findViewById(R.id.stickyContainer)

        init {
            itemView.tag = this
            stickyContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Row for a wallet transaction: category name, date, currency sign, the amount split into
     * dollar and cent text views, and profile photos.
     */
    inner class ViewHolderWallet(view: View) : RecyclerView.ViewHolder(view) {
        val walletName: TextView = view.findViewById(R.id.walletName) // Text component holding the Wallet name.
        val walletDate: TextView = view.findViewById(R.id.walletDate) // Text component holding the Wallet date.
        val dollarSign : TextView = view.findViewById(R.id.dollarSign) // Text component holding the dollar symbol.
        val walletDollar: TextView = view.findViewById(R.id.walletDollar) // Text component holding dollar signs.
        val walletCents: TextView = view.findViewById(R.id.walletCents) // Text component holding cent signs.
        val imageContainer = view.findViewById<View>(R.id.walletInclude) // Include Layout holding profile photos
        val imageOne: ImageView = view.findViewById(R.id.userOne) // Image component holding profile image.
        val imageTwo: ImageView = view.findViewById(R.id.userTwo) // Image component holding profile image.
        val imageThree: ImageView = view.findViewById(R.id.userThree) // Image component holding profile image.
        val imageFour: ImageView = view.findViewById(R.id.userFour) // Image component holding profile image.
        val dividerLeft: View = view.findViewById(R.id.centerHorzLeft) // View component divider.
        val dividerRight: View = view.findViewById(R.id.centerHorzRight) // View component divider.
        val dividerMiddle: View = view.findViewById(R.id.centerVert) // View component divider.
        val walletContainer: RelativeLayout = view.findViewById(R.id.walletContainer)  // relative layout for the view holder

        init {
            view.tag = this
            walletContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Row for a recipe: name, five star image views set by setRating, and a photo filled
     * asynchronously.
     */
    inner class ViewHolderRecipe(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recipeTextView : TextView = itemView.findViewById(R.id.recipeName)
        val recipeStarOneImageView : ImageView = itemView.findViewById(R.id.recipeStarOne)
        val recipeStarTwoImageView : ImageView = itemView.findViewById(R.id.recipeStarTwo)
        val recipeStarThreeImageView : ImageView = itemView.findViewById(R.id.recipeStarThree)
        val recipeStarFourImageView : ImageView = itemView.findViewById(R.id.recipeStarFour)
        val recipeStarFiveImageView : ImageView = itemView.findViewById(R.id.recipeStarFive)
        val recipePhotoImageView : ImageView = itemView.findViewById(R.id.recipePhoto)
        val recipeContainer : RelativeLayout = itemView.findViewById(R.id.recipeContainer)

        init {
            itemView.tag = this
            recipeContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Row for a shopping checklist item: name, optional description, checkbox, and a
     * strike-through image for completed items.
     */
    inner class ViewHolderCheckListItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView : TextView = itemView.findViewById(R.id.checklistItemName)
        val strikethoughImageView : ImageView = itemView.findViewById(R.id.strikeThrough)
        val checkbox : CheckBox = itemView.findViewById(R.id.checkListCheckbox)
        val descriptionTextView : TextView = itemView.findViewById(R.id.checklistItemDescription)
        val checklistContainer : RelativeLayout = itemView.findViewById(R.id.checklistContainer)

        init {
            itemView.tag = this
            checklistContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Header row with plain text; no click listener is attached.
     */
    inner class ViewHolderTextHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView : TextView = itemView.findViewById(R.id.textHeader)

        init {
            itemView.tag = this
        }
    }

    /**
     * Header row showing a formatted date; no click listener is attached.
     */
    inner class ViewHolderDateHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTextView : TextView = itemView.findViewById(R.id.dateTextHeader)

        init {
            itemView.tag = this
        }
    }


    /**
     * Fills a schedule row from a Schedule item. Each view whose visibility can change is set in
     * every branch, because a recycled holder keeps the visibility left by its previous item.
     */
    private fun bindScheduleViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = filteredList[position]
        val familyMemberMap = activity.familyMemberMap
        if (holder is ViewHolderSchedule) {
            if (dataModel is Schedule) {
                holder.eventName.text = dataModel.scheduleName
                // Subtext shows the location, else the notes
                when {
                    // Location wins over notes: with location "Gym" and notes "Bring towel" the
                    // subtext shows "Gym" with the location icon; with an empty or null location
                    // it shows the notes without the icon; with neither, both views are hidden.
                    // The == true comparison treats null as empty.
                    dataModel.location?.isNotEmpty() == true -> {
                        holder.eventSubtext.text = dataModel.location
                        holder.eventSubtext.visibility = View.VISIBLE
                        holder.eventLocation.visibility = View.VISIBLE
                    }
                    dataModel.notes?.isNotEmpty() == true -> {
                        holder.eventSubtext.text = dataModel.notes
                        holder.eventSubtext.visibility = View.VISIBLE
                        holder.eventLocation.visibility = View.GONE
                    }
                    else -> {
                        holder.eventSubtext.visibility = View.GONE
                        holder.eventLocation.visibility = View.GONE
                    }
                }

                //Check all day or not
                if (dataModel.allDay == 1) {
                    // An allDay value of 1 hides the end time and puts a fixed label in the start
                    // slot; any other value shows both times.
                    holder.eventEndTime.visibility = View.GONE
                    holder.eventStartTime.text = "All Day"
                } else {
                    holder.eventEndTime.visibility = View.VISIBLE
                    // Events that span more than one day show month-and-day strings for both ends;
                    // same-day events show only clock times formatted by CgUtils.timeFormat2.
                    if (!DateUtility.areSameDay(dataModel.startGMT, dataModel.endGMT)) {
                        holder.eventStartTime.text = DateUtility.agendaMonthDayString(dataModel.startGMT)
                        holder.eventEndTime.text = DateUtility.agendaMonthDayString(dataModel.endGMT)
                    } else {
                        holder.eventStartTime.text = CgUtils.timeFormat2.format(dataModel.startGMT)
                        holder.eventEndTime.text = CgUtils.timeFormat2.format(dataModel.endGMT)
                    }
                }

                //Images
                val profilesToDisplay = dataModel.memberIds.filter { familyMemberMap.containsKey(it) }.map { familyMemberMap[it]!! }
                // profilesToDisplay keeps only member ids present in the activity's
                // familyMemberMap, which is why the !! lookups cannot fail; memberIds [1, 2, 7]
                // with only 1 and 2 in the map yields two profiles. The helper spreads them over
                // the four image views and three dividers.
                DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer, holder.imageOne, holder.imageTwo,
                        holder.imageThree, holder.imageFour, holder.dividerLeft,
                        holder.dividerRight, holder.dividerMiddle, profilesToDisplay, activity)

                //Color indicator
                holder.eventColorIndicator.backgroundTintList = getScheduleColorStateList(dataModel.colorScheme.toInt())
            }
        }
    }

    private fun bindTodoViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = filteredList[position]
        if (holder is ViewHolderTodo) {
            if (dataModel is Todo) {
                val familyMemberMap = activity.familyMemberMap
                val today = Date()
                holder.todoName.text = dataModel.toDoName
                if (dataModel.completedGMT == null) {
                    holder.todoStrikethroughImageView.visibility = View.INVISIBLE
                    holder.todoName.setTextColor(white)
                    if (dataModel.dueGMT.before(today)) {
                        holder.todoDate.setTextColor(red)
                    } else {
                        holder.todoDate.setTextColor(todoGray)
                    }
                    holder.todoDate.text = DateUtility.dateStringForTodoNotCompletedOnMain(dataModel.dueGMT, dataModel.notes)
                } else {
                    holder.todoStrikethroughImageView.visibility = View.VISIBLE
                    holder.todoName.setTextColor(gray)
                    holder.todoDate.text = DateUtility.dateStringForTodoCompleted(dataModel.completedGMT)
                    holder.todoDate.setTextColor(todoGray)
                }
                // The checkbox mirrors completedGMT; since it cannot be clicked, this assignment
                // is what sets its state in this adapter.
                holder.todoCheckBox.isChecked = dataModel.completedGMT != null

                //Profile Image Views
                val profilesToDisplay = dataModel.memberIds.filter { familyMemberMap.containsKey(it) }.map { familyMemberMap[it]!! }
                // Same member filtering and four-slot photo layout as schedule rows.
                DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer, holder.imageOne, holder.imageTwo,
                        holder.imageThree, holder.imageFour, holder.dividerLeft,
                        holder.dividerRight, holder.dividerMiddle, profilesToDisplay, activity)
            }
        }
    }

    /**
     * Fills a journal row. Text and time are set at once; the thumbnail loads asynchronously only
     * when journalImageName is not blank.
     */
    private fun bindJournalViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = filteredList[position]
        if (holder is ViewHolderJournal) {
            if (dataModel is Journal) {
                holder.journalEntryText.text = dataModel.journalContent
                holder.journalTime.text = DateUtility.smallTimeString(dataModel.dateGMT)

                // isNotBlank means a name made only of spaces counts as no image.
                if(dataModel.journalImageName.isNotBlank()){
                    // Load the thumbnail if the entry has an image
                    val weakHolder = WeakReference(holder)
                    // getJournalThumbnail reports through the listener. The result is posted to
                    // the main looper so the view changes run on the UI thread, whichever thread
                    // calls onCompleted.
                    DBDataSource.getInstance(StartApp.INSTANCE.applicationContext).getJournalThumbnail(dataModel, object : BitmapLoadListener {
                        override fun onCompleted(image: Bitmap?) {
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                // By the time the post runs the holder may be gone or recycled for
                                // another row. getOrNull returns null for NO_POSITION (-1) or a
                                // position past the end, and === checks that the position still
                                // holds the same Journal object that started the load, so a late
                                // bitmap is not drawn into another entry's row.
                                weakHolder.get()?.takeIf { filteredList.getOrNull(it.adapterPosition) === dataModel }?.apply {
                                    // The thumbnail card is made visible only when the image
                                    // arrives, and the progress bar is hidden at the same moment.
                                    journalRoundedContainer.visibility = View.VISIBLE
                                    journalThumbnail.setImageBitmap(image)
                                    journalProgressBar.visibility = View.GONE
                                    val params = holder.journalContainer.layoutParams
                                    // With a thumbnail, the text container's width is set to wrap
                                    // its content.
                                    params.width = RelativeLayout.LayoutParams.WRAP_CONTENT
                                    journalContainer.layoutParams = params
                                }
                            }
                        }

                        override fun onFailure(error: String?) {

                        }
                    })
                } else {
                    // Without an image the thumbnail card is hidden and the text container is
                    // stretched to full width; both are set here because the holder may previously
                    // have shown an entry with a thumbnail.
                    holder.journalRoundedContainer.visibility = View.GONE
                    val params = holder.journalContainer.layoutParams
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT
                    holder.journalContainer.layoutParams = params
                }
            }
        }
    }

    /**
     * Sets only the note text; sticky rows have no other state to reset.
     */
    private fun bindStickyViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = filteredList[position]
        if (holder is ViewHolderSticky) {
            if (dataModel is Sticky) {
                holder.stickText.text = dataModel.note
            }
        }
    }


    /**
     * Fills a wallet row from a WalletTransaction, taking the category name from the activity's
     * walletCategoryMap.
     */
    private fun bindWalletViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = filteredList[position]
        val familyMemberMap = activity.familyMemberMap
        if (holder is ViewHolderWallet) {
            if (dataModel is WalletTransaction) {
                val walletTransaction = dataModel
                // The category map is read from the activity on each bind, so changes to it show
                // on the next rebind of the row.
                val walletCategoryMap = activity.walletCategoryMap
                // The name comes from the category map and is set only when the category is
                // present. Otherwise walletName is cleared.
                if (walletCategoryMap.containsKey(dataModel.category)) {
                    holder.walletName.text = activity.walletCategoryMap[walletTransaction.category]?.categoryName
                } else {
                    holder.walletName.text = ""
                }
                holder.walletDate.text = DateUtility.dateStringForWallet(walletTransaction.dateGMT)
                // Expenses use the negative currency symbol from SLUtils; other transactions use
                // the plain current symbol.
                if (walletTransaction.isExpense) {
                    holder.dollarSign.text = SLUtils.getCurrentNegativeCurrencySymbol()
                } else {
                    holder.dollarSign.text = SLUtils.currentCurrencySymbol
                }
                // The amount is converted to Double and split by DateDataGenerator into a dollar
                // string and a cent string, shown in walletDollar and walletCents.
                val pair = DateDataGenerator.generateDollarAndCentString(walletTransaction.amount.toDouble())
                holder.walletDollar.text = pair.first
                holder.walletCents.text = pair.second


                //Profile Images
                val profilesToDisplay = walletTransaction.memberIds.filter { familyMemberMap.containsKey(it) }.map { familyMemberMap[it]!! }
                DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer, holder.imageOne, holder.imageTwo,
                        holder.imageThree, holder.imageFour, holder.dividerLeft,
                        holder.dividerRight, holder.dividerMiddle, profilesToDisplay, activity)
            }
        }
    }


    /**
     * Fills a device calendar row with the same all-day and same-day time rules as
     * bindScheduleViewHolder, without subtext or profile photos.
     */
    fun bindAndroidScheduleViewHolder(holder: RecyclerView.ViewHolder, position: Int){
        val dataModel = filteredList[position]
        if(holder is ViewHolderAndroidSchedule){
            if(dataModel is AndroidSchedule){
                holder.eventName.text = dataModel.scheduleName
                //Check all day or not
                if (dataModel.allDay == 1) {
                    holder.eventEndTime.visibility = View.GONE
                    holder.eventStartTime.text = "All Day"
                } else {
                    holder.eventEndTime.visibility = View.VISIBLE
                    if (!DateUtility.areSameDay(dataModel.startGMT, dataModel.endGMT)) {
                        holder.eventStartTime.text = DateUtility.agendaMonthDayString(dataModel.startGMT)
                        holder.eventEndTime.text = DateUtility.agendaMonthDayString(dataModel.endGMT)
                    } else {
                        holder.eventStartTime.text = CgUtils.timeFormat2.format(dataModel.startGMT)
                        holder.eventEndTime.text = CgUtils.timeFormat2.format(dataModel.endGMT)
                    }
                }
            }
        }
    }


    /**
     * Fills a recipe row: name, stars from starRating, and a circular photo loaded asynchronously.
     */
    private fun bindRecipeViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = filteredList[position]
        if (holder is ViewHolderRecipe) {
            if (dataModel is Recipe) {
                holder.recipeTextView.text = dataModel.recipeName
                // starRating is converted with toInt before the star images are chosen.
                setRating(dataModel.starRating.toInt(), holder)

                // Get picture
                val weakHolder = WeakReference(holder)
                // A recipe thumbnail is requested for every recipe, with no check for an image
                // name. The photo is cleared on bind; only a non-null bitmap for the item the row
                // still shows leads to a UI update.
                holder.recipePhotoImageView.setImageDrawable(null)
                DBDataSource.getInstance(StartApp.INSTANCE.applicationContext).getRecipeThumbnail(dataModel, object : BitmapLoadListener {
                    override fun onCompleted(image: Bitmap?) {
                        // The circular drawable is built inside the callback before posting, so
                        // only setting it on the ImageView runs on the main thread.
                        val drawable = if(image == null) null else image.getCircularDrawable(StartApp.INSTANCE.applicationContext)
                        if (drawable != null) {
                            val handler = Handler(Looper.getMainLooper())
                            handler.post {
                                // Same staleness check as journal thumbnails: the drawable is set
                                // only if the holder still exists and its current position holds
                                // this exact Recipe object.
                                weakHolder.get()?.takeIf { filteredList.getOrNull(it.adapterPosition) === dataModel }?.let {
                                    it.recipePhotoImageView.setImageDrawable(drawable)
                                }
                            }
                        }
                    }

                    override fun onFailure(error: String?) {

                    }
                })
            }
        }
    }


    /**
     * Sets the five star images so the first starRating of them use the presenter's onStarDrawable
     * and the rest offStarDrawable; a rating of 3 gives on, on, on, off, off. A value outside 0..5
     * matches no branch and leaves the images from the holder's previous binding.
     */
    private fun setRating(starRating: Int, holder: ViewHolderRecipe) {
        when (starRating) {
            5 -> {
                holder.recipeStarOneImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarTwoImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarThreeImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarFourImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarFiveImageView.setImageDrawable(activity.presenter.onStarDrawable)

            }
            4 -> {
                holder.recipeStarOneImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarTwoImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarThreeImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarFourImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarFiveImageView.setImageDrawable(activity.presenter.offStarDrawable)
            }
            3 -> {
                holder.recipeStarOneImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarTwoImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarThreeImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarFourImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarFiveImageView.setImageDrawable(activity.presenter.offStarDrawable)
            }
            2 -> {
                holder.recipeStarOneImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarTwoImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarThreeImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarFourImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarFiveImageView.setImageDrawable(activity.presenter.offStarDrawable)
            }
            1 -> {
                holder.recipeStarOneImageView.setImageDrawable(activity.presenter.onStarDrawable)
                holder.recipeStarTwoImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarThreeImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarFourImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarFiveImageView.setImageDrawable(activity.presenter.offStarDrawable)
            }
            0 -> {
                holder.recipeStarOneImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarTwoImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarThreeImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarFourImageView.setImageDrawable(activity.presenter.offStarDrawable)
                holder.recipeStarFiveImageView.setImageDrawable(activity.presenter.offStarDrawable)
            }
        }
    }

    /**
     * Fills a checklist row; a non-null completedGMT marks the item done.
     */
    private fun bindCheckListItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = filteredList[position]
        if (holder is ViewHolderCheckListItem) {
            if (dataModel is ShoppingListItem) {
                holder.nameTextView.text = dataModel.itemName
                val isChecked = dataModel.completedGMT != null
                holder.checkbox.isChecked = isChecked
                // Completed items show the strike-through; open ones hide it with INVISIBLE,
                // keeping its space in the layout.
                if (isChecked) {
                    holder.strikethoughImageView.visibility = View.VISIBLE
                } else {
                    holder.strikethoughImageView.visibility = View.INVISIBLE
                }
                // If the description is empty set it to GONE
                checkForDescription(holder.descriptionTextView, dataModel.itemDescription)
            }
        }
    }

    /**
     * Only an exactly empty string hides the description. Any other value, including blank text,
     * makes the view visible and becomes its text; visibility is set on both paths because the
     * holder may be recycled.
     */
    private fun checkForDescription(textView: TextView, itemDescription: String?) {
        if (itemDescription == "") {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = itemDescription
        }
    }

    /**
     * Formats the header's date with DateUtility.eventShortDateString.
     */
    private fun bindDateViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = filteredList[position]
        if (holder is ViewHolderDateHeader) {
            if (dataModel is SearchDateHeaderModel) {
                holder.dateTextView.text = DateUtility.eventShortDateString(dataModel.date)
            }
        }
    }

    /**
     * Shows the header model's headerText as it is.
     */
    private fun bindTextViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = filteredList[position]
        if (holder is ViewHolderTextHeader) {
            if (dataModel is SearchTextHeaderModel) {
                holder.textView.text = dataModel.headerText
            }
        }
    }

    /**
     * Picks the presenter's color state list for a schedule color scheme. An index inside the
     * array is used directly; anything else, such as -1 or the array size, falls back to entry 0,
     * so the array needs at least one entry.
     */
    private fun getScheduleColorStateList(value: Int): ColorStateList {
        val colorStateListArray = activity.presenter.scheduleColorStateList
        return if (value >= 0 && value < colorStateListArray.size) {
            // Valid array index
            colorStateListArray[value]
        } else {
            // Invalid array index
            colorStateListArray[0]
        }
    }

    /**
     * View-type keys shared by getItemViewType, onCreateViewHolder and onBindViewHolder. Each must
     * stay distinct and none may be -1, which getItemViewType returns for unknown items.
     */
    companion object {
        const val VIEW_TYPE_SCHEDULE = 0
        const val VIEW_TYPE_TODO = 1
        const val VIEW_TYPE_JOURNAL = 2
        const val VIEW_TYPE_STICKY = 3
        const val VIEW_TYPE_WALLET = 4
        const val VIEW_TYPE_RECIPE = 5
        const val VIEW_TYPE_CHECKLIST_ITEM = 6
        const val VIEW_TYPE_TEXT_HEADER = 7
        const val VIEW_TYPE_DATE_HEADER = 8
        const val VIEW_TYPE_ANDROID_CALENDAR = 9
    }
}
