/*
 * Shows a scrolling list of weeks in landscape, where each row is one WeekLandscapeModel laid out
 * as seven day columns. Binding a row fills each column's header, its month marker and its own
 * nested list of that day's entries. Each row's ViewHolder builds seven inner adapters once, and
 * binding only swaps their data lists. Taps on a column's date area or list area go to the
 * activity's presenter with that column's date. Callers fill weekLandscapeModelList and then
 * notify the adapter of the change.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.MainLandscapeActivity
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.Models.WeekLandscapeModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateUtility

/**
 * Holds the owning activity so binding code and every inner adapter can reach its presenter.
 * ViewHolder is an inner class, so each holder can use this same activity to build its inner
 * adapters and layout managers.
 */
class LandscapeOutterRecyclerAdapter(val activity: MainLandscapeActivity): RecyclerView.Adapter<LandscapeOutterRecyclerAdapter.ViewHolder>() {

    /**
     * Backing list of weeks, with one row per element. It is a public mutable var, so code that
     * replaces or edits it must call a notify method on this adapter. Otherwise getItemCount and
     * onBindViewHolder read the new contents while the RecyclerView still shows the old rows.
     */
    var weekLandscapeModelList = mutableListOf<WeekLandscapeModel>()

    /**
     * Every row uses the same week layout, so viewType is ignored. All per-day views and nested
     * lists are wired once in the ViewHolder's init, not here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // The item_landscape_week layout must contain every id that ViewHolder looks up. A missing
        // id or a view of the wrong class makes the cast in ViewHolder fail as soon as a row is
        // created.
        val inflatedView = parent.inflate(R.layout.item_landscape_week, false)
        return ViewHolder(inflatedView)
    }

    /**
     * The row count is the number of weeks in the list; an empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return weekLandscapeModelList.size
    }

    /**
     * The seven blocks below are identical except for the index 0 to 6 and the matching holder
     * fields. Index i of dateArray and index i of arrayOfSingleDayLists must describe the same
     * day. Both must have at least seven entries, or binding throws IndexOutOfBoundsException.
     * Each block sets its views in every branch because holders are reused for other weeks.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The model is captured by the click lambdas below. A reused holder's listeners therefore
        // point to the week bound last, not to the week it showed before.
        val currentModel = weekLandscapeModelList[position]

        // The month marker appears only on a day whose date value is 1. For a week with date
        // values 29, 30, 31, 1, 2, 3, 4, only the fourth column (index 3) shows it. A week with no
        // such value shows no marker at all.
        if(currentModel.dateArray[0].date == 1) {
            holder.dayOneMonthImageView.visibility = View.VISIBLE
            holder.dayOneMonthTextView.visibility = View.VISIBLE
            holder.dayOneMonthTextView.text = DateUtility.landscapeMonthString(currentModel.dateArray[0])
        }
        else {
            // Hiding is explicit because the holder may have shown a marker for an earlier week.
            // GONE also removes the marker's space from the layout, whereas INVISIBLE would keep
            // it.
            holder.dayOneMonthImageView.visibility = View.GONE
            holder.dayOneMonthTextView.visibility = View.GONE
        }

        // Setting the listener replaces the one from the previous bind, so each tap reports only
        // this week's date.
        holder.dayOneDateContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[0])
        }

        // The list area reports the same date as the header, so tapping anywhere in the column
        // selects that day.
        holder.dayOneRecyclerContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[0])
        }

        // The header text is rebuilt from the date on every bind, whether or not the marker is
        // visible.
        holder.dayOneDateHeaderTextView.text = DateUtility.landscapeDateHeader(currentModel.dateArray[0])

        // The inner adapter is the same object for the holder's whole life; only its data list is
        // swapped here.
        holder.dayOneInnerAdapter.dataModelList = currentModel.arrayOfSingleDayLists[0]
        // The whole list was replaced, so the inner adapter redraws all its rows instead of
        // updating single positions.
        holder.dayOneInnerAdapter.notifyDataSetChanged()

        // Same steps as the first column, using index 1.
        if(currentModel.dateArray[1].date == 1) {
            holder.dayTwoMonthImageView.visibility = View.VISIBLE
            holder.dayTwoMonthTextView.visibility = View.VISIBLE
            holder.dayTwoMonthTextView.text = DateUtility.landscapeMonthString(currentModel.dateArray[1])
        }
        else {
            holder.dayTwoMonthImageView.visibility = View.GONE
            holder.dayTwoMonthTextView.visibility = View.GONE
        }

        holder.dayTwoDateContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[1])
        }

        holder.dayTwoRecyclerContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[1])
        }

        holder.dayTwoDateHeaderTextView.text = DateUtility.landscapeDateHeader(currentModel.dateArray[1])

        holder.dayTwoInnerAdapter.dataModelList = currentModel.arrayOfSingleDayLists[1]
        holder.dayTwoInnerAdapter.notifyDataSetChanged()

        // Same steps again with index 2, the third column.
        if(currentModel.dateArray[2].date == 1) {
            holder.dayThreeMonthImageView.visibility = View.VISIBLE
            holder.dayThreeMonthTextView.visibility = View.VISIBLE
            holder.dayThreeMonthTextView.text = DateUtility.landscapeMonthString(currentModel.dateArray[2])
        }
        else {
            holder.dayThreeMonthImageView.visibility = View.GONE
            holder.dayThreeMonthTextView.visibility = View.GONE
        }

        holder.dayThreeDateContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[2])
        }

        holder.dayThreeRecyclerContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[2])
        }

        holder.dayThreeDateHeaderTextView.text = DateUtility.landscapeDateHeader(currentModel.dateArray[2])

        holder.dayThreeInnerAdapter.dataModelList = currentModel.arrayOfSingleDayLists[2]
        holder.dayThreeInnerAdapter.notifyDataSetChanged()

        // Index 3, the fourth column, follows the same pattern.
        if(currentModel.dateArray[3].date == 1) {
            holder.dayFourMonthImageView.visibility = View.VISIBLE
            holder.dayFourMonthTextView.visibility = View.VISIBLE
            holder.dayFourMonthTextView.text = DateUtility.landscapeMonthString(currentModel.dateArray[3])
        }
        else {
            holder.dayFourMonthImageView.visibility = View.GONE
            holder.dayFourMonthTextView.visibility = View.GONE
        }

        holder.dayFourDateContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[3])
        }

        holder.dayFourRecyclerContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[3])
        }

        holder.dayFourDateHeaderTextView.text = DateUtility.landscapeDateHeader(currentModel.dateArray[3])

        holder.dayFourInnerAdapter.dataModelList = currentModel.arrayOfSingleDayLists[3]
        holder.dayFourInnerAdapter.notifyDataSetChanged()

        // Index 4, the fifth column, follows the same pattern.
        if(currentModel.dateArray[4].date == 1) {
            holder.dayFiveMonthImageView.visibility = View.VISIBLE
            holder.dayFiveMonthTextView.visibility = View.VISIBLE
            holder.dayFiveMonthTextView.text = DateUtility.landscapeMonthString(currentModel.dateArray[4])
        }
        else {
            holder.dayFiveMonthImageView.visibility = View.GONE
            holder.dayFiveMonthTextView.visibility = View.GONE
        }

        holder.dayFiveDateContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[4])
        }

        holder.dayFiveRecyclerContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[4])
        }

        holder.dayFiveDateHeaderTextView.text = DateUtility.landscapeDateHeader(currentModel.dateArray[4])

        holder.dayFiveInnerAdapter.dataModelList = currentModel.arrayOfSingleDayLists[4]
        holder.dayFiveInnerAdapter.notifyDataSetChanged()

        // Index 5, the sixth column, follows the same pattern.
        if(currentModel.dateArray[5].date == 1) {
            holder.daySixMonthImageView.visibility = View.VISIBLE
            holder.daySixMonthTextView.visibility = View.VISIBLE
            holder.daySixMonthTextView.text = DateUtility.landscapeMonthString(currentModel.dateArray[5])
        }
        else {
            holder.daySixMonthImageView.visibility = View.GONE
            holder.daySixMonthTextView.visibility = View.GONE
        }

        holder.daySixDateContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[5])
        }

        holder.daySixRecyclerContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[5])
        }

        holder.daySixDateHeaderTextView.text = DateUtility.landscapeDateHeader(currentModel.dateArray[5])

        holder.daySixInnerAdapter.dataModelList = currentModel.arrayOfSingleDayLists[5]
        holder.daySixInnerAdapter.notifyDataSetChanged()

        // The last column, index 6, is the highest index read. This is why dateArray and
        // arrayOfSingleDayLists need at least seven entries.
        if(currentModel.dateArray[6].date == 1) {
            holder.daySevenMonthImageView.visibility = View.VISIBLE
            holder.daySevenMonthTextView.visibility = View.VISIBLE
            holder.daySevenMonthTextView.text = DateUtility.landscapeMonthString(currentModel.dateArray[6])
        }
        else {
            holder.daySevenMonthImageView.visibility = View.GONE
            holder.daySevenMonthTextView.visibility = View.GONE
        }

        // As in the other columns, the date and list containers both send dateArray[6] to the
        // presenter.
        holder.daySevenDateContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[6])
        }

        holder.daySevenRecyclerContainer.setOnClickListener {
            activity.presenter.notifyPresenterOfDateClick(currentModel.dateArray[6])
        }

        // The header for the seventh day comes from DateUtility, like the other six.
        holder.daySevenDateHeaderTextView.text = DateUtility.landscapeDateHeader(currentModel.dateArray[6])

        // The seventh inner adapter takes the last day list, and the notify call below refreshes
        // it.
        holder.daySevenInnerAdapter.dataModelList = currentModel.arrayOfSingleDayLists[6]
        holder.daySevenInnerAdapter.notifyDataSetChanged()
    }

    /**
     * Each holder looks up its views once when it is created, and bind reuses them. The inner
     * adapters are created as field initializers, so they already exist when init attaches them to
     * the nested lists.
     */
    inner class ViewHolder(item: View): RecyclerView.ViewHolder(item) {
        /**
         * These lookups use a non-null cast. A missing id or a view of another class throws during
         * holder creation instead of failing later during binding.
         */
        val dayOneMonthImageView = itemView.findViewById(R.id.dayOneDateImageView) as ImageView
        val dayOneMonthTextView = itemView.findViewById(R.id.dayOneDateTextView) as TextView
        val dayOneDateHeaderTextView = itemView.findViewById(R.id.dayOneDateHeaderTextView) as TextView
        val dayOneDateContainer = itemView.findViewById(R.id.dayOneDateContainer) as CoordinatorLayout

        val dayTwoMonthImageView = itemView.findViewById(R.id.dayTwoDateImageView) as ImageView
        val dayTwoMonthTextView = itemView.findViewById(R.id.dayTwoDateTextView) as TextView
        val dayTwoDateHeaderTextView = itemView.findViewById(R.id.dayTwoDateHeaderTextView) as TextView
        val dayTwoDateContainer =  itemView.findViewById(R.id.dayTwoDateContainer) as CoordinatorLayout

        val dayThreeMonthImageView = itemView.findViewById(R.id.dayThreeDateImageView) as ImageView
        val dayThreeMonthTextView = itemView.findViewById(R.id.dayThreeDateTextView) as TextView
        val dayThreeDateHeaderTextView = itemView.findViewById(R.id.dayThreeDateHeaderTextView) as TextView
        val dayThreeDateContainer = itemView.findViewById(R.id.dayThreeDateContainer) as CoordinatorLayout

        val dayFourMonthImageView = itemView.findViewById(R.id.dayFourDateImageView) as ImageView
        val dayFourMonthTextView = itemView.findViewById(R.id.dayFourDateTextView) as TextView
        val dayFourDateHeaderTextView = itemView.findViewById(R.id.dayFourDateHeaderTextView) as TextView
        val dayFourDateContainer = itemView.findViewById(R.id.dayFourDateContainer) as CoordinatorLayout

        val dayFiveMonthImageView = itemView.findViewById(R.id.dayFiveDateImageView) as ImageView
        val dayFiveMonthTextView = itemView.findViewById(R.id.dayFiveDateTextView) as TextView
        val dayFiveDateHeaderTextView = itemView.findViewById(R.id.dayFiveDateHeaderTextView) as TextView
        val dayFiveDateContainer = itemView.findViewById(R.id.dayFiveDateContainer) as CoordinatorLayout

        val daySixMonthImageView = itemView.findViewById(R.id.daySixDateImageView) as ImageView
        val daySixMonthTextView = itemView.findViewById(R.id.daySixDateTextView) as TextView
        val daySixDateHeaderTextView = itemView.findViewById(R.id.daySixDateHeaderTextView) as TextView
        val daySixDateContainer = itemView.findViewById(R.id.daySixDateContainer) as CoordinatorLayout

        val daySevenMonthImageView =  itemView.findViewById(R.id.daySevenDateImageView) as ImageView
        val daySevenMonthTextView = itemView.findViewById(R.id.daySevenDateTextView) as TextView
        val daySevenDateHeaderTextView = itemView.findViewById(R.id.daySevenDateHeaderTextView) as TextView
        val daySevenDateContainer = itemView.findViewById(R.id.daySevenDateContainer) as CoordinatorLayout

        /**
         * These are declared without a value and assigned in init. The type declared here is what
         * lets the generic findViewById calls there infer RelativeLayout.
         */
        val dayOneRecyclerContainer: RelativeLayout
        val dayTwoRecyclerContainer: RelativeLayout
        val dayThreeRecyclerContainer: RelativeLayout
        val dayFourRecyclerContainer: RelativeLayout
        val dayFiveRecyclerContainer: RelativeLayout
        val daySixRecyclerContainer: RelativeLayout
        val daySevenRecyclerContainer: RelativeLayout


        /**
         * Each day has its own nested RecyclerView. They are filled through the inner adapters
         * below, not by onBindViewHolder directly.
         */
        val dayOneRecycler: RecyclerView
        val dayTwoRecycler: RecyclerView
        val dayThreeRecycler: RecyclerView
        val dayFourRecycler: RecyclerView
        val dayFiveRecycler: RecyclerView
        val daySixRecycler: RecyclerView
        val daySevenRecycler: RecyclerView

        /**
         * There are seven separate adapter instances, one per column. A shared adapter would make
         * every column show the same day list.
         */
        val dayOneInnerAdapter = LandscapeInnerRecyclerAdapter(activity)
        val dayTwoInnerAdapter = LandscapeInnerRecyclerAdapter(activity)
        val dayThreeInnerAdapter = LandscapeInnerRecyclerAdapter(activity)
        val dayFourInnerAdapter = LandscapeInnerRecyclerAdapter(activity)
        val dayFiveInnerAdapter = LandscapeInnerRecyclerAdapter(activity)
        val daySixInnerAdapter = LandscapeInnerRecyclerAdapter(activity)
        val daySevenInnerAdapter = LandscapeInnerRecyclerAdapter(activity)


        /**
         * The order matters: each recycler must be found before its layout manager and adapter are
         * set. Each adapter field is already built because field initializers run before this
         * block.
         */
        init {

            // The containers are only looked up here; their click listeners are set on each bind
            // so that they carry the current week's dates.
            dayOneRecyclerContainer = itemView.findViewById(R.id.dayOneRecyclerContainer)
            dayTwoRecyclerContainer = itemView.findViewById(R.id.dayTwoRecyclerContainer)
            dayThreeRecyclerContainer = itemView.findViewById(R.id.dayThreeRecyclerContainer)
            dayFourRecyclerContainer = itemView.findViewById(R.id.dayFourRecyclerContainer)
            dayFiveRecyclerContainer = itemView.findViewById(R.id.dayFiveRecyclerContainer)
            daySixRecyclerContainer = itemView.findViewById(R.id.daySixRecyclerContainer)
            daySevenRecyclerContainer = itemView.findViewById(R.id.daySevenRecyclerContainer)

            // Each nested list gets its own LinearLayoutManager, because a layout manager can
            // serve only one RecyclerView. LinearLayoutManager lays items out vertically by
            // default, so a day's entries stack top to bottom.
            dayOneRecycler = itemView.findViewById(R.id.dayOneRecycler)
            dayOneRecycler.layoutManager = LinearLayoutManager(activity)
            dayOneRecycler.adapter = dayOneInnerAdapter

            dayTwoRecycler = itemView.findViewById(R.id.dayTwoRecycler)
            dayTwoRecycler.layoutManager = LinearLayoutManager(activity)
            dayTwoRecycler.adapter = dayTwoInnerAdapter

            dayThreeRecycler = itemView.findViewById(R.id.dayThreeRecycler)
            dayThreeRecycler.layoutManager = LinearLayoutManager(activity)
            dayThreeRecycler.adapter = dayThreeInnerAdapter

            dayFourRecycler = itemView.findViewById(R.id.dayFourRecycler)
            dayFourRecycler.layoutManager = LinearLayoutManager(activity)
            dayFourRecycler.adapter = dayFourInnerAdapter

            dayFiveRecycler = itemView.findViewById(R.id.dayFiveRecycler)
            dayFiveRecycler.layoutManager = LinearLayoutManager(activity)
            dayFiveRecycler.adapter = dayFiveInnerAdapter

            daySixRecycler = itemView.findViewById(R.id.daySixRecycler)
            daySixRecycler.layoutManager = LinearLayoutManager(activity)
            daySixRecycler.adapter = daySixInnerAdapter

            daySevenRecycler = itemView.findViewById(R.id.daySevenRecycler)
            daySevenRecycler.layoutManager = LinearLayoutManager(activity)
            daySevenRecycler.adapter = daySevenInnerAdapter

            // Each nested list gets its own listener object. These objects override none of the
            // scroll callbacks, so scrolling keeps the RecyclerView's default handling.
            dayOneRecycler.setOnScrollListener(object : RecyclerView.OnScrollListener() {})
            dayTwoRecycler.setOnScrollListener(object : RecyclerView.OnScrollListener() {})
            dayThreeRecycler.setOnScrollListener(object : RecyclerView.OnScrollListener() {})
            dayFourRecycler.setOnScrollListener(object : RecyclerView.OnScrollListener() {})
            dayFiveRecycler.setOnScrollListener(object : RecyclerView.OnScrollListener() {})
            daySixRecycler.setOnScrollListener(object : RecyclerView.OnScrollListener() {})
            daySevenRecycler.setOnScrollListener(object : RecyclerView.OnScrollListener() {})
        }


    }

}
