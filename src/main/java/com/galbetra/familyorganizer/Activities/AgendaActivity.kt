/*
 * Serves as the view for AgendaPresenter: it hosts a scrolling agenda list and a month calendar as
 * two fragments in one container, and forwards lifecycle, menu, enter-animation and rating-dialog
 * events to the presenter. The presenter pushes data back through the add and change methods. Each
 * of these edits agendaDateDataList or calendarMonthDataList, then tells the matching fragment
 * which range changed, so adapter notifications describe the list as it now is. Fragments are
 * found by tag on every call. When one is not attached, updates to it are skipped and queries
 * return -1 or 0. The activity also launches the event detail, birthday, system calendar and
 * rating screens.
 */
package com.galbetra.familyorganizer.Activities

import android.content.ContentUris
import android.content.Intent
import android.content.res.TypedArray
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Fragments.AgendaCalendarFragment
import com.galbetra.familyorganizer.Fragments.AgendaListFragment
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Models.AgendaDateDataInterface
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.CalendarMonthDataModel
import com.galbetra.familyorganizer.Presenter.AgendaPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.SLViewUtils
import java.util.Date
import java.util.LinkedHashMap

class AgendaActivity : AppCompatActivity() {

    lateinit var agendaPresenter: AgendaPresenter
    lateinit var handler: Handler
    var menu: Menu? = null
    /**
     * Request codes that tell the new-event and edit-event launches of CalendarDetailActivity
     * apart.
     */
    private val RESULT_NEW_EVENT = 10
    private val RESULT_EDIT_EVENT = 11

    var calendarViewDisplayDate = Date()
    /**
     * A LinkedHashMap keeps family members in insertion order when iterated.
     */
    var familyMemberMap: Map<String, FamilyMember> = LinkedHashMap()
    var inMonthMode = true
    /**
     * These two lists are cleared and refilled in place, never reassigned, so the same list
     * instances stay in use for the whole activity.
     */
    var calendarMonthDataList: MutableList<CalendarMonthDataModel> = arrayListOf()
    var agendaDateDataList: MutableList<AgendaDateDataInterface> = arrayListOf()
    var dayPosition = 0
    /**
     * Filled in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var displayMetrics: DisplayMetrics

    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agenda)
        setSupportActionBar(findViewById(R.id.agendaToolbar))
        // The action bar title is blanked, and the activity title is shown in the layout's own
        // TextView instead.
        supportActionBar?.setTitle("")
        findViewById<TextView>(R.id.agendaTitleTextView).text = title
        displayMetrics = DisplayMetrics()
        // getMetrics writes the screen size and density into the object passed in.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        agendaPresenter = AgendaPresenter(this)
        handler = Handler(Looper.getMainLooper())
        // commit() schedules the transaction rather than running it at once, so tag lookups can
        // still return null for a short time. Every lookup below tolerates that.
        initFragments()
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
        // The presenter is told last, after the presenter, the handler and the fragment
        // transaction are all set up.
        agendaPresenter.notifyPresenterOfOnCreate()
    }

    override fun onResume() {
        super.onResume()
        agendaPresenter.notifyPresenterOfOnResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Back navigation triggered from a view click
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }


    // Fragments
    private fun initFragments() {
        supportFragmentManager.beginTransaction().run {
            // replace() empties the container and adds the list. The calendar is then added to the
            // same container on top of it. The tags given here are the keys that every later
            // lookup uses.
            replace(R.id.fragmentContainer, AgendaListFragment(), "list_fragment")
            add(R.id.fragmentContainer, AgendaCalendarFragment(), "calendar_fragment")
            commit()
        }
    }

    fun getActionBarSize(): Float {
        // Resolves the theme's actionBarSize attribute as a pixel dimension. It falls back to 0
        // when the theme does not define it. recycle() returns the TypedArray to the framework
        // pool.
        val styledAttributes: TypedArray = theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        val size = styledAttributes.getDimension(0, 0F)
        styledAttributes.recycle()
        return size
    }

    // Event Activities
    fun startNewEventDialog(event: Schedule) {
        val intent = Intent(this, CalendarDetailActivity::class.java)
        intent.putExtra("schedule", event)
        // The same detail activity handles both new and edit modes, selected by this eventtype
        // extra together with the request code.
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        startActivityForResult(intent, RESULT_NEW_EVENT)
    }

    fun startEditEventDialog(event: Schedule) {
        val intent = Intent(this, CalendarDetailActivity::class.java)
        intent.putExtra("schedule", event)
        intent.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        startActivityForResult(intent, RESULT_EDIT_EVENT)
    }

    // Birthday Activity
    fun startBirthdayDialog(member: FamilyMember) {
        val intent = Intent(this, BirthdayActivity::class.java)
        intent.putExtra("family_member", member)
        startActivity(intent)
    }

    // Events
    fun startViewAndroidSchedule(androidSchedule: AndroidSchedule) {
        // Builds a content URI such as .../events/42 from the event ID. The begin and end times go
        // along in epoch milliseconds so the correct occurrence is opened.
        val uri: Uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, androidSchedule.eventID)
        val intent = Intent(Intent.ACTION_VIEW).setData(uri)
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, androidSchedule.originalStartGMT.time)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, androidSchedule.originalEndGMT.time)
        // The intent is started only if some app can handle it. Otherwise nothing happens and no
        // ActivityNotFoundException is thrown.
        if (SLViewUtils.doesImplicitActivityExist(applicationContext, intent)) startActivity(intent)
    }

    // AgendaPresenter Methods/Calls
    fun setTitleText(text: String) {
        findViewById<TextView>(R.id.agendaTitleTextView).text = text
    }

    fun scrollToPositionInAgendaList(position: Int) {
        val fragment = supportFragmentManager.findFragmentByTag("list_fragment")
        if (fragment is AgendaListFragment) {
            fragment.scrollToPosition(position)
        }
    }

    fun setPositionInAgendaCalendar(position: Int) {
        val fragment = supportFragmentManager.findFragmentByTag("calendar_fragment")
        if (fragment is AgendaCalendarFragment) {
            fragment.setPosition(position)
        }
    }

    fun scrollToPositionInAgendaCalendar(position: Int) {
        val fragment = supportFragmentManager.findFragmentByTag("calendar_fragment")
        if (fragment is AgendaCalendarFragment) {
            fragment.scrollToPosition(position)
        }
    }

    /**
     * Returns -1 when the calendar fragment is not attached, so callers have to check for it
     * before using the value as an index.
     */
    fun getCurrentCalendarMonthPosition(): Int {
        val fragment = supportFragmentManager.findFragmentByTag("calendar_fragment")
        return if (fragment is AgendaCalendarFragment) {
            fragment.getOutterRecyclerPosition()
        } else {
            // Error value
            -1
        }
    }

    fun setPositionInAgendaList(position: Int) {
        val fragment = supportFragmentManager.findFragmentByTag("list_fragment")
        if (fragment is AgendaListFragment) {
            fragment.setPosition(position)
        }
    }

    /**
     * The diff must have been computed from the old contents of agendaDateDataList to newDataList.
     * If it was not, the dispatched notifications won't match the adapter's data. When the list
     * fragment is missing, the data is not replaced either.
     */
    fun changeInitialAgendaListData(newDataList: List<AgendaDateDataInterface>, diffResult: DiffUtil.DiffResult) {
        val fragment = supportFragmentManager.findFragmentByTag("list_fragment")
        if (fragment is AgendaListFragment) {
            agendaDateDataList.clear()
            agendaDateDataList.addAll(newDataList)
            diffResult.dispatchUpdatesTo(fragment.adapter as RecyclerView.Adapter<*>)
        }
    }

    fun changeInitialCalendarData(newDataList: List<CalendarMonthDataModel>, diffResult: DiffUtil.DiffResult) {
        val fragment = supportFragmentManager.findFragmentByTag("calendar_fragment")
        if (fragment is AgendaCalendarFragment) {
            // The calendar is hidden before its data is swapped and then faded back in, so the
            // jump in content is not seen.
            fragment.setCalendarAlpha(0F)
            calendarMonthDataList.clear()
            calendarMonthDataList.addAll(newDataList)
            diffResult.dispatchUpdatesTo(fragment.outterRecyclerAdapter as RecyclerView.Adapter<*>)
            fragment.fadeInCalendar()
        }
    }

    fun addBeforeDataToListAdapter(newDataList: List<AgendaDateDataInterface>) {
        // The new items are prepended even if the fragment is absent. The fragment only needs the
        // count, because the inserted range always starts at index 0.
        agendaDateDataList.addAll(0, newDataList)
        val fragment = supportFragmentManager.findFragmentByTag("list_fragment")
        if (fragment is AgendaListFragment) {
            fragment.agendaDateBeforeDataInsert(newDataList.size)
        }
    }

    fun addBeforeDataToCalendarAdapter(newDataList: List<CalendarMonthDataModel>) {
        calendarMonthDataList.addAll(0, newDataList)
        val fragment = supportFragmentManager.findFragmentByTag("calendar_fragment")
        if (fragment is AgendaCalendarFragment) {
            fragment.calendarOutterRecyclerBeforeDataInsert(newDataList.size)
        }
    }

    fun addAfterDataToListAdapter(newDataList: List<AgendaDateDataInterface>) {
        // The old size is read before addAll because it is the start of the inserted range. For
        // example, 30 existing entries plus 12 new ones means an insert at position 30 with a
        // count of 12.
        val size = agendaDateDataList.size
        agendaDateDataList.addAll(newDataList)
        val fragment = supportFragmentManager.findFragmentByTag("list_fragment")
        if (fragment is AgendaListFragment) {
            fragment.agendaDateAfterDataInsert(size, newDataList.size)
        }
    }

    fun addAfterDataToCalendarAdapter(newDataList: List<CalendarMonthDataModel>) {
        val size = calendarMonthDataList.size
        calendarMonthDataList.addAll(newDataList)
        val fragment = supportFragmentManager.findFragmentByTag("calendar_fragment")
        if (fragment is AgendaCalendarFragment) {
            fragment.calendarOutterRecyclerAfterDataInsert(size, newDataList.size)
        }
    }

    /**
     * Only passes the position to the list fragment. Neither list is changed here.
     */
    fun informRemovalOfDataFromCalendarAdapter(position: Int) {
        val fragment = supportFragmentManager.findFragmentByTag("list_fragment")
        if (fragment is AgendaListFragment) {
            fragment.agendaDateDataRemove(position)
        }
    }

    fun getFirstVisibleAgendaListPosition(): Int {
        val fragment = supportFragmentManager.findFragmentByTag("list_fragment")
        return if (fragment is AgendaListFragment) {
            // RecyclerView also returns -1 when no item is fully visible, so -1 can mean either a
            // missing fragment or an empty view.
            fragment.layoutManager.findFirstCompletelyVisibleItemPosition()
        } else {
            // Error Value
            -1
        }
    }

    // Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_agenda, menu)
        // The inflated menu is kept so its items can be reached after creation.
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Only the agenda action item goes to the presenter. Everything else is handled by the
        // default handling.
        return if (id == R.id.menu_agenda_action) {
            agendaPresenter.notifyPresenterOfToolbarButtonClick()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    val calendarRecyclerViewChildCount: Int
        get() {
            val fragment = supportFragmentManager.findFragmentByTag("calendar_fragment")
            return if (fragment is AgendaCalendarFragment) {
                // Counts the views currently laid out, which can be fewer than the number of
                // months in calendarMonthDataList.
                fragment.outterRecyclerView.childCount
            } else {
                0
            }
        }

    val calendarLinearLayoutItemCount: Int
        get() {
            val fragment = supportFragmentManager.findFragmentByTag("calendar_fragment")
            return if (fragment is AgendaCalendarFragment) {
                // The layout manager reports the adapter's item count, or 0 when the fragment is
                // missing.
                fragment.linearLayoutManager.itemCount
            } else {
                0
            }
        }

    // Activity transition override methods
    override fun finish() {
        super.finish()
        // Called after super.finish() so this exit slide replaces the default close animation,
        // mirroring the slide set in onCreate.
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    // Animation completion
    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        // Lets the presenter wait until the entry slide has finished before it continues.
        agendaPresenter.notifyPresenterOfEnterAnimationCompleted()
    }

    // Rating Dialog
    fun showRateDialog() {
        val builder = AlertDialog.Builder(this, R.style.RateAlertDialog)
        builder.run {
            setTitle(getString(R.string.rate_title))
            setMessage(getString(R.string.rate_message))
            // Back presses and outside taps do not dismiss the dialog, so it closes only through
            // one of the two buttons, each of which notifies the presenter.
            setCancelable(false)
            setPositiveButton(R.string.rate_positive) { dialog, which ->
                agendaPresenter.notifyPresenterOfRatePositive()
                dialog.dismiss()
            }
            setNegativeButton(R.string.rate_negative) { dialog, which ->
                agendaPresenter.notifyPresenterOfRateNegative()
                dialog.dismiss()
            }
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    fun startGoogleRateActivity() {
        SLViewUtils.startGoogleRateActivity(this)
    }

    fun notifyViewToSetProgressBarVisibility(visibility: Int) {
        // visibility is a View constant such as View.VISIBLE or View.GONE.
        findViewById<ProgressBar>(R.id.agendaProgressBar).visibility = visibility
    }

}
