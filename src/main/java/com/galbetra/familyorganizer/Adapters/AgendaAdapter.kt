/*
 * Renders the agenda list held by AgendaActivity in a RecyclerView and answers a sticky-header
 * decoration's questions about which rows are headers. Each element's runtime type maps to one of
 * six view types. getItemViewType picks the type, onCreateViewHolder inflates the matching layout
 * and holder, and onBindViewHolder hands off to one bind method per type. The list is never stored
 * here: agendaDateDataList reads the activity's list on every access, so positions and types
 * follow whatever that list holds at call time. Each bind writes the position as a string tag on
 * the item view, and every holder's clicks go through clickListener to the activity's presenter.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.text.Html
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursingkotlin.utils.HeaderItemDecoration
import com.galbetra.familyorganizer.Activities.AgendaActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.getDrawable
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.rand
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Models.AgendaDateDataInterface
import com.galbetra.familyorganizer.Models.AgendaDateHeaderModel
import com.galbetra.familyorganizer.Models.AgendaEmptyHeaderModel
import com.galbetra.familyorganizer.Models.AgendaShowMoreModel
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Presenter.AgendaPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility

import kotlinx.android.synthetic.main.item_agenda_header.view.*
import kotlinx.android.synthetic.main.list_item_agenda_android_cal.view.*
import kotlinx.android.synthetic.main.list_item_agenda_birthday.view.*
import kotlinx.android.synthetic.main.list_item_agenda_event.view.*
import kotlinx.android.synthetic.main.list_item_agenda_show_more.view.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Random

class AgendaAdapter(private val activity: AgendaActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    HeaderItemDecoration.StickyHeaderInterface{

    /**
     * Holder wrapped around the floating header view that the decoration last bound; headerTapped
     * clicks its add button. It stays null until bindHeaderData first runs.
     */
    private var currentFloatingHeader: ViewHolderDateHeader? = null

    /**
     * Yesterday and tomorrow come from AgendaPresenter, while today is read once when the adapter
     * is built. The header labels compare against these three values, not against a fresh clock
     * read.
     */
    private val tomorrow: Calendar = AgendaPresenter.tomorrow
    private val today: Calendar = Calendar.getInstance()
    private val yesterday: Calendar = AgendaPresenter.yesterday

    /**
     * Reusable calendar for formatting headers that are not today, yesterday or tomorrow.
     * set(year, month, day) keeps the time fields from earlier use, but only the date is printed.
     */
    private var cal: Calendar = Calendar.getInstance()

//==================================================================================================
// CONSTANTS
//==================================================================================================

    companion object {

        // View type ids shared by getItemViewType and onCreateViewHolder; they must stay distinct,
        // because the number alone chooses the layout and the bind method.
        val VIEW_TYPE_DATE_HEADER = 0
        val VIEW_TYPE_SCHEDULE = 1
        val VIEW_TYPE_EMPTY_HEADER = 2
        val VIEW_TYPE_SHOW_MORE = 3
        val VIEW_TYPE_BIRTHDAY = 4
        val VIEW_TYPE_ANDROID_SCHEDULE = 5

    }

//==================================================================================================
// STICKY HEADER INTERFACE METHODS
//==================================================================================================

    override fun bindHeaderData(header: View, headerPosition: Int) {
        // Building a holder here also attaches clickListener to the header's add button, so
        // headerTapped can later report this header's dataItem.
        currentFloatingHeader = ViewHolderDateHeader(header)
        bindHolderDateHeader(header, headerPosition)
    }

    /**
     * Walks backward from itemPosition to the nearest header and returns 0 when none is found. For
     * [Header, Schedule, Schedule, Header, Schedule], item 2 checks 2, 1 and 0 and returns 0,
     * while item 4 checks 4 and 3 and returns 3. A negative input fails isHeader once, leaves the
     * loop and also returns 0.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var itemPositionLocal = itemPosition
        var headerPosition = 0

        do {
            if (this.isHeader(itemPositionLocal))
            {
                headerPosition = itemPositionLocal
                break
            }
            itemPositionLocal -= 1
        } while (itemPositionLocal >= 0)
        return headerPosition
    }

    override fun isHeader(itemPosition: Int): Boolean {
        // The range check makes positions outside the list return false instead of throwing.
        return if (itemPosition in 0 until agendaDateDataList.size)
        {
            agendaDateDataList[itemPosition] is AgendaDateHeaderModel
        } else
            false
    }

    override fun isSeeMore(itemPosition: Int): Boolean
    {
        // The list is indexed directly, so itemPosition must be a valid index.
        return agendaDateDataList[itemPosition] is AgendaShowMoreModel
    }

    override fun getHeaderLayout(headerPosition: Int): Int {
        // Every sticky header uses the same layout, whatever its position.
        return R.layout.item_agenda_header
    }

    override fun headerTapped() {
        // A tap on the floating header counts as a click on its add button. That click reaches the
        // date-header branch of clickListener, because the button is an ImageView. Before the
        // first bindHeaderData the safe call does nothing.
        currentFloatingHeader?.addButton?.performClick()
    }

//==================================================================================================
// BIND VIEW HOLDERS
//==================================================================================================

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch keys on holder.itemViewType, which is the number getItemViewType returned for
        // this position.
        when {
            holder.itemViewType == VIEW_TYPE_DATE_HEADER -> {
                val viewHolder = holder.itemView

                // The View overload wraps this item view in a fresh ViewHolderDateHeader. Its init
                // moves the add button's listener to that new holder, so a later tap reports the
                // dataItem set during this bind.
                bindHolderDateHeader(viewHolder, position)
            }
            holder.itemViewType == VIEW_TYPE_SCHEDULE -> bindHolderContent(holder as ViewHolderContent, position)
            holder.itemViewType == VIEW_TYPE_EMPTY_HEADER -> bindHolderEmptyHeader(holder as ViewHolderEmptyHeader, position)
            holder.itemViewType == VIEW_TYPE_SHOW_MORE -> bindHolderShowMore(holder as ViewHolderShowMore, position)
            holder.itemViewType == VIEW_TYPE_BIRTHDAY -> bindHolderBirthday(holder as ViewHolderBirthday, position)
            holder.itemViewType == VIEW_TYPE_ANDROID_SCHEDULE -> bindHolderAndroidSchedule(holder as ViewHolderAndroidSchedule, position)
        }
    }

//==================================================================================================
// BIND VIEWHOLDERS
//==================================================================================================

    private fun bindHolderBirthday(holder: ViewHolderBirthday, position: Int)
    {
        // The tag is written before the photo load starts, so the load callback can tell whether
        // this holder has since been recycled for another row.
        holder.itemView.tag = position.toString()
        // The entry in the member map for this member's _id is passed to the attachment loader. A
        // missing entry passes null.
        val imageDataMap = activity.familyMemberMap

        val dataObject = agendaDateDataList[position]

        if (dataObject is FamilyMember)
        {
            val appContext = holder.itemView.context.applicationContext

            // The photo is set when the load finishes, if the holder still shows this position.
            // A null bitmap or a failure leaves the image empty.
            holder.userPhoto.setImageDrawable(null)
            DBDataSource.getInstance(appContext).getFamilyMemberAttachment(imageDataMap[dataObject._id],
                object : BitmapLoadListener
                {
                    override fun onCompleted(bitmap: Bitmap?) {
                        // If the holder now shows another position, the bitmap is dropped so it
                        // cannot land on the wrong row.
                        if (holder.itemView.tag != position.toString()) return
                        val appContext = holder.itemView.context.applicationContext

                        // A null bitmap gives a null drawable, which leaves the photo empty.
                        val drawable = bitmap?.getDrawable(appContext)

                        holder.userPhoto.setImageDrawable(drawable)
                    }

                    override fun onFailure(error: String?) {
                    }

                })

            // This local today shadows the field and reads the clock again.
            val today = Calendar.getInstance()
            val dob = dataObject.getDobYear().toInt()

            // Age counts calendar years only, whether or not this year's birthday has passed. If
            // the birth year is seven years before the current year, yearsOld is 7 and the suffix
            // comes from DateUtility.getDateSuffix(7).
            val yearsOld = today.getYear() - dob

            val bdayString = "Happy $yearsOld${DateUtility.getDateSuffix(yearsOld)} Birthday!"

            val coloredString = getHtmlBirthdayString(bdayString)

            holder.textView.text = coloredString

            // The plain string is kept so the touch listener can recolor it later without
            // rebuilding it.
            holder.birthdayString = bdayString
        }
    }

    /**
     * Wraps each character in its own font element with a color index from rand over the
     * presenter's color list, then parses the result as HTML. Each call makes a new coloring, so
     * "Hi" becomes two font elements whose colors can differ between calls.
     */
    private fun getHtmlBirthdayString(birthdayString : String) : Spanned
    {
        val stringBuilder = StringBuilder()
        val colors = activity.agendaPresenter.listOfColorStringValues

        for (i in 0 until birthdayString.length)
        {
            // A new Random is created for each character.
            val colorCode = rand(Random(), 0, colors.size)
            val coloredText = String.format("<font color='%s'>%s</font>", colors[colorCode], birthdayString[i])
            stringBuilder.append(coloredText)
        }

        return Html.fromHtml(stringBuilder.toString())
    }

    private fun bindHolderEmptyHeader(holder: ViewHolderEmptyHeader, position: Int)
    {
        // An empty header shows no data, so only the position tag is set.
        holder.itemView.tag = position.toString()
    }

    private fun bindHolderShowMore(holder: ViewHolderShowMore, position: Int)
    {
        // When the row is not an AgendaShowMoreModel, date keeps whatever value the recycled
        // holder had before.
        holder.itemView.tag = position.toString()
        val object2 = agendaDateDataList[position]

        if (object2 is AgendaShowMoreModel)
        {
            // The stored date is what clickListener later passes to the presenter's show-more
            // calls.
            holder.date = object2.date
        }
    }

    /**
     * Overload for callers that have only a View, namely onBindViewHolder and bindHeaderData.
     */
    private fun bindHolderDateHeader(holder: View, position: Int) {
        val viewHolder = ViewHolderDateHeader(holder)
        bindHolderDateHeader(viewHolder, position)
    }

    //bind date header holder
    private fun bindHolderDateHeader(holder: ViewHolderDateHeader, position: Int)
    {
        //prepare date holder data
        val object1 = agendaDateDataList[position]

        // A row that is not an AgendaDateHeaderModel leaves the header views as they were.
        if (object1 is AgendaDateHeaderModel)
        {
            val dateHeaderDataItem = object1

            val dayOfMonth = dateHeaderDataItem.day
            val month = dateHeaderDataItem.month
            val year = dateHeaderDataItem.year

            //associate sub object with holder
            holder.itemView.tag = position.toString()
            holder.dataItem = dateHeaderDataItem

            //change date header based on whether it is tomorrow, yesterday, or today
            if (dayOfMonth == today.get(Calendar.DAY_OF_MONTH) &&
                month == today.get(Calendar.MONTH) &&
                year == today.get(Calendar.YEAR)) {

                holder.dateEvent.text = "Today"
                // Only today's header gets the primary calendar color; every other header is gray.
                holder.dateEvent.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryCalendar))

            } else if (dayOfMonth == yesterday.get(Calendar.DAY_OF_MONTH) &&
                month == yesterday.get(Calendar.MONTH) &&
                year == yesterday.get(Calendar.YEAR)) {

                holder.dateEvent.text = "Yesterday"
                holder.dateEvent.setTextColor(ContextCompat.getColor(activity, R.color.gray2))

            } else if (dayOfMonth == tomorrow.get(Calendar.DAY_OF_MONTH) &&
                month == tomorrow.get(Calendar.MONTH) &&
                year == tomorrow.get(Calendar.YEAR)) {

                holder.dateEvent.text = "Tomorrow"
                holder.dateEvent.setTextColor(ContextCompat.getColor(activity, R.color.gray2))

            } else {
                // The pattern uses the default locale and prints the abbreviated weekday,
                // abbreviated month and unpadded day. In English, month index 2 and day 5 give the
                // weekday followed by "Mar 5".
                cal.set(year, month, dayOfMonth)
                val date = cal.time

                val outDateFormat = SimpleDateFormat("EEE, MMM d")

                holder.dateEvent.text = outDateFormat.format(date).toString()
                holder.dateEvent.setTextColor(ContextCompat.getColor(activity, R.color.gray2))
            }
        }
    }

    private fun bindHolderAndroidSchedule(holder: ViewHolderAndroidSchedule, position : Int)
    {
        holder.itemView.tag = position.toString()

        // Both time labels are filled first, and the all-day and multi-day checks below may then
        // overwrite them.
        val itemObject = agendaDateDataList[position]

        if (itemObject is AndroidSchedule)
        {
            holder.eventName.text = itemObject.getScheduleName()

            holder.startTime.text = CgUtils.timeFormat2.format(itemObject.getStartGMT())
            holder.endTime.text = CgUtils.timeFormat2.format(itemObject.getEndGMT())

            // For an all-day event the end label is hidden and the start label reads "All Day".
            // The else branch makes the end label visible again, because a recycled holder may
            // have hidden it.
            if (itemObject.allDay == 1)
            {
                holder.endTime.visibility = View.GONE
                holder.startTime.text = "All Day"
            } else {
                holder.endTime.visibility = View.VISIBLE
            }

            // events spanning several days show their start and end dates instead of times
            if (!DateUtility.areSameDay(itemObject.getStartGMT(), itemObject.getEndGMT())) {
                holder.startTime.text = DateUtility.agendaMonthDayString(itemObject.getStartGMT())
                holder.endTime.text = DateUtility.agendaMonthDayString(itemObject.getEndGMT())
            }

            // colorCode is an int color, turned into a single-state tint for the dot.
            holder.dotIndicator.backgroundTintList = ColorStateList.valueOf(itemObject.colorCode)
        }
    }

    //bind event holder
    private fun bindHolderContent(holder: ViewHolderContent, position: Int) {
        //associate holder with list position
        holder.itemView.tag = position.toString()

        //prepare objects
        val familyMemberMap = activity.familyMemberMap
        val contentModel = agendaDateDataList[position]

        if (contentModel is Schedule) {
            //associate holder with object
            holder.dataItem = contentModel

            //populate event's title
            holder.eventName.text = contentModel.scheduleName

            //populate event's start and end time
            holder.startTime.text = CgUtils.timeFormat2.format(contentModel.startGMT)
            holder.endTime.text = CgUtils.timeFormat2.format(contentModel.endGMT)

            //populate event's subtext (location and note) - set visibility and location icon
            if (contentModel.location != null && contentModel.location!!.isNotEmpty()) {
                holder.subtext.text = contentModel.location
                holder.subtext.visibility = View.VISIBLE
                holder.locationImageView.visibility = View.VISIBLE
            } else if (contentModel.notes != null && contentModel.notes!!.isNotEmpty()) {
                holder.subtext.text = contentModel.notes
                holder.subtext.visibility = View.VISIBLE
                holder.locationImageView.visibility = View.GONE
            } else {
                holder.subtext.visibility = View.GONE
                holder.locationImageView.visibility = View.GONE
            }

            // Same all-day rule as the calendar-schedule row: the end label is hidden and the
            // start label reads "All Day".
            if (contentModel.allDay == 1) {
                holder.endTime.visibility = View.GONE
                holder.startTime.text = "All Day"
            } else {
                holder.endTime.visibility = View.VISIBLE
            }

            // events spanning several days show their start and end dates instead of times
            if (!DateUtility.areSameDay(contentModel.startGMT, contentModel.endGMT)) {
                holder.startTime.text = DateUtility.agendaMonthDayString(contentModel.startGMT)
                holder.endTime.text = DateUtility.agendaMonthDayString(contentModel.endGMT)
            }

            // Process member images
            val memberIds = contentModel.memberIds

            // Ids with no entry in the map are dropped, which keeps the !! on the next line from
            // failing; duplicates are kept.
            val uniqueList = memberIds.filter { familyMemberMap.containsKey(it) }
            val members = uniqueList.map { familyMemberMap[it]!! }

            // Members are passed in the order of memberIds, together with the four image views and
            // three dividers of the holder.
            DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer, holder.imageOne, holder.imageTwo,
                holder.imageThree, holder.imageFour, holder.dividerLeft, holder.dividerRight, holder.dividerMiddle,
                members, activity)

            // The presenter maps the schedule's colorScheme to the tint of the side color view.
            holder.colorView.backgroundTintList = activity.agendaPresenter
                .getScheduleColorStateList(contentModel.colorScheme)
        }
    }

//==================================================================================================
// OVERRIDE METHODS
//==================================================================================================

    //Override this method to create a ViewHolder object using our ViewHolder subclass
    //described below and then return it
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each view type inflates its own layout. The else branch gives an empty row, but
        // getItemViewType only returns the six ids.
        return when {
            viewType == VIEW_TYPE_DATE_HEADER ->
                ViewHolderDateHeader(parent.inflate(R.layout.item_agenda_header))
            viewType == VIEW_TYPE_EMPTY_HEADER ->
                ViewHolderEmptyHeader(parent.inflate(R.layout.item_agenda_empty))
            viewType == VIEW_TYPE_SCHEDULE ->
                ViewHolderContent(parent.inflate(R.layout.list_item_agenda_event))
            viewType == VIEW_TYPE_SHOW_MORE ->
                ViewHolderShowMore(parent.inflate(R.layout.list_item_agenda_show_more))
            viewType == VIEW_TYPE_BIRTHDAY ->
                ViewHolderBirthday(parent.inflate(R.layout.list_item_agenda_birthday))
            viewType == VIEW_TYPE_ANDROID_SCHEDULE ->
                ViewHolderAndroidSchedule(parent.inflate(R.layout.list_item_agenda_android_cal))
            else ->
                ViewHolderEmptyHeader(parent.inflate(R.layout.item_agenda_empty))
        }
    }

    //Override this method to check where the item is, and return either day header
    //event content view
    override fun getItemViewType(position: Int): Int {

        // The first matching type wins. An object of no listed type is treated as a date header,
        // and bindHolderDateHeader then leaves that row untouched because the object is not an
        // AgendaDateHeaderModel.
        return when {
            agendaDateDataList[position] is AgendaDateHeaderModel -> VIEW_TYPE_DATE_HEADER
            agendaDateDataList[position] is Schedule -> VIEW_TYPE_SCHEDULE
            agendaDateDataList[position] is AgendaEmptyHeaderModel -> VIEW_TYPE_EMPTY_HEADER
            agendaDateDataList[position] is AgendaShowMoreModel -> VIEW_TYPE_SHOW_MORE
            agendaDateDataList[position] is FamilyMember -> VIEW_TYPE_BIRTHDAY
            agendaDateDataList[position] is AndroidSchedule -> VIEW_TYPE_ANDROID_SCHEDULE
            else -> VIEW_TYPE_DATE_HEADER
        }
    }

    //Override this method and return the total item count for the RecyclerView
    override fun getItemCount(): Int {
        // Size is read from the activity's list each time, so that list must change only together
        // with the adapter's notify calls.
        return agendaDateDataList.size
    }

//==================================================================================================
// GET PRIVATE FIELDS
//==================================================================================================

    //fetch the list of items to populate this adapter
    private val agendaDateDataList: List<AgendaDateDataInterface>
        get() = activity.agendaDateDataList

//==================================================================================================
// VIEW HOLDER CLASSES
//==================================================================================================

    inner class ViewHolderContent(item: View) : RecyclerView.ViewHolder(item) {

        /**
         * Set during bind and read by clickListener for the edit callback. It is null until the
         * first bind.
         */
        var dataItem: Schedule? = null

        val eventName: TextView = itemView.eventName

        val startTime: TextView = itemView.startTime

        val endTime: TextView = itemView.endTime

        val subtext: TextView = itemView.eventSubtext

        val locationImageView: ImageView = itemView.locationImageView

        val imageContainer: RelativeLayout = itemView.image

        val imageOne: ImageView = itemView.userOne

        val imageTwo: ImageView = itemView.userTwo

        val imageThree: ImageView = itemView.userThree

        val imageFour: ImageView = itemView.userFour

        val dividerLeft: View = itemView.centerHorzLeft

        val dividerRight: View = itemView.centerHorzRight

        val dividerMiddle: View = itemView.centerVert

        val container: RelativeLayout = itemView.eventContainer

        val colorView: View = itemView.colorView

        init {
            // The listener is created once per holder and reads the holder's state only when a
            // click happens, so it always sees the latest bind.
            container.setOnClickListener(clickListener(this))
        }
    }

    inner class ViewHolderAndroidSchedule(item: View) : RecyclerView.ViewHolder(item) {

        val eventName : TextView = itemView.androidScheduleName

        val startTime : TextView = itemView.androidCalendarStartTime

        val endTime : TextView = itemView.androidCalendarEndTime

        val dotIndicator : ImageView = itemView.androidScheduleColorImageView

        val container: RelativeLayout = itemView.androidCalContainer

        init {
            // Clicks are reported with the AndroidSchedule at the holder's current adapter
            // position.
            container.setOnClickListener(clickListener(this))
        }
    }

    /**
     * Empty rows have no views or listeners of their own.
     */
    inner class ViewHolderEmptyHeader(item: View) : RecyclerView.ViewHolder(item)

    inner class ViewHolderShowMore(item: View) : RecyclerView.ViewHolder(item) {

        val text: TextView = itemView.text

        /**
         * Set by bindHolderShowMore; a null date makes a click do nothing.
         */
        var date: Date? = null

        var layout: LinearLayout = itemView.container

        init {
            // Clicks on the row's container decide between older and newer by the row's position.
            layout.setOnClickListener(clickListener(this))
        }
    }

    inner class ViewHolderBirthday(item: View) : RecyclerView.ViewHolder(item) {

        val textView: TextView = itemView.nameBirthday

        val userPhoto: ImageView = itemView.userPhotoBirthday

        val birthdayContainer: RelativeLayout = itemView.birthdayContainer

        /**
         * Empty until the first bind; the touch handler skips recoloring while it is empty.
         */
        var birthdayString: String = ""

        init {
            birthdayContainer.setOnClickListener(clickListener(this))
            // Pressing and releasing each recolor the text with fresh random colors. Returning
            // false leaves the event unconsumed, so the click listener still fires.
            birthdayContainer.setOnTouchListener { _, event ->

                when (event.getAction())
                {
                    MotionEvent.ACTION_DOWN -> {
                        if (birthdayString != "")
                        {
                            textView.text = this@AgendaAdapter.getHtmlBirthdayString(birthdayString)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (birthdayString != "")
                        {
                            textView.text = this@AgendaAdapter.getHtmlBirthdayString(birthdayString)
                        }
                    }

                }
                false
            }
        }
    }

    inner class ViewHolderDateHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set by bindHolderDateHeader and passed to the presenter when the add button is clicked.
         */
        var dataItem: AgendaDateHeaderModel? = null

        val dateEvent: TextView = itemView.agendaHeaderDate

        val addButton: ImageView = itemView.addEventBtn

        init {
            // Header holders rebuilt by the View overload and by bindHeaderData replace this
            // listener with one bound to the new holder.
            addButton.setOnClickListener(clickListener(this))
        }
    }

//==================================================================================================
// VIEW HOLDER CLICK LISTENERS
//==================================================================================================

    fun clickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        // One listener serves every holder type. The branches check the holder's class and the
        // clicked view's type, and at most one branch fires because the holder classes are
        // distinct.
        return View.OnClickListener {

            if (viewHolder is ViewHolderShowMore) {
                val viewHolderShowMore = viewHolder as ViewHolderShowMore
                val pos = viewHolderShowMore.adapterPosition

                // A show-more row at position 0, the top of the list, asks the presenter for older
                // items; one at any other position asks for newer items.
                if (pos == 0) {
                    if (viewHolderShowMore.date != null) {
                        activity.agendaPresenter
                            .notifyPresenterOfShowMoreOlder(viewHolderShowMore.date!!)
                    }
                } else {
                    if (viewHolderShowMore.date != null) {
                        activity.agendaPresenter
                            .notifyPresenterOfShowMoreNewer(viewHolderShowMore.date!!)
                    }
                }
            }

            if (viewHolder is ViewHolderDateHeader) {
                // Only the add button, an ImageView, triggers a new event for that header's date.
                // dataItem is passed as it is, which may be null.
                if (it is ImageView) {
                    val viewHolderDateHeader = viewHolder as ViewHolderDateHeader

                    activity.agendaPresenter.notifyPresenterOfNewEventClick(viewHolderDateHeader.dataItem)
                }
            }

            if (viewHolder is ViewHolderContent) {
                // The container is a RelativeLayout, so clicking anywhere on the event row opens
                // it for editing with the holder's last bound Schedule.
                if (it is RelativeLayout) {
                    val viewHolderContent = viewHolder as ViewHolderContent

                    activity.agendaPresenter.notifyPresenterOfEditEventClick(viewHolderContent.dataItem)
                }
            }

            if (viewHolder is ViewHolderBirthday) {
                // The NO_POSITION check avoids indexing -1 while a row is being removed. The cast
                // requires the row at that position to still be a FamilyMember.
                if (it is RelativeLayout && viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                    activity.agendaPresenter.notifyPresenterOfBirthdayClick((agendaDateDataList
                        [viewHolder.adapterPosition] as FamilyMember))
                }
            }

            if (viewHolder is ViewHolderAndroidSchedule) {
                if (it is RelativeLayout && viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                    // Same position guard as the birthday branch. The row at the current position
                    // must be an AndroidSchedule for the cast to succeed.
                    activity.agendaPresenter.notifyPresenterOfAndroidScheduleClick((agendaDateDataList
                        [viewHolder.adapterPosition] as AndroidSchedule))
                }
            }
        }
    }

//==================================================================================================
}
