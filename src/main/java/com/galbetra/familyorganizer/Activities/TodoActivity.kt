package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.galbetra.familyorganizer.Adapters.ToDoRecyclerViewAdapter
import com.galbetra.familyorganizer.Adapters.ToDoViewPagerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Presenter.TodoPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.utils.CustomViewPager
import com.galbetra.familyorganizer.utils.SLViewUtils

class TodoActivity : AppCompatActivity() {

    lateinit var toDoPresenter: TodoPresenter
    lateinit var todoAdapter: ToDoRecyclerViewAdapter
    lateinit var todoCompletedAdapter: ToDoRecyclerViewAdapter
    private lateinit var slideUp: Animation
    private lateinit var slideDown: Animation
    var pinnedPosition = 0
    var familyMemberMap: Map<String, FamilyMember> = LinkedHashMap<String, FamilyMember>()
    /**
     * Request codes that tell a new-item launch from an edit launch; onActivityResult only passes
     * results to super.
     */
    private val RESULT_NEW_TODO = 10
    private val RESULT_EDIT_TODO = 11
    var listsInstantiated = false
    /**
     * Read only in onCreateOptionsMenu, so changing it later has no effect until the menu is
     * created again.
     */
    var optionsMenuVisible = false
    /**
     * Null until onCreateOptionsMenu runs, which is why tabSelected reaches the share item through
     * ?. calls.
     */
    var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_todo)
        val myToolbar = findViewById<View>(R.id.toDoToolbar) as Toolbar
        setSupportActionBar(myToolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The toolbar's own title is disabled, so the activity title is copied into the layout's
        // TextView instead.
        findViewById<TextView>(R.id.toDoTitleTextView).text = title

        // Created before setUpTabs, which reads tabOnColor and tabOffColor from the presenter.
        toDoPresenter = TodoPresenter(this)

        findViewById<CustomViewPager>(R.id.toDoViewPager).adapter = ToDoViewPagerAdapter(this)

        todoAdapter = ToDoRecyclerViewAdapter(this)
        todoCompletedAdapter = ToDoRecyclerViewAdapter(this)

        slideUp = AnimationUtils.loadAnimation(this, R.anim.animator_slide_up)
        slideDown = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)

        setUpTabs()
        // Slides in from the right; finish plays the opposite pair when leaving.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
        // Called last so the presenter sees the views, adapters and tabs already in place.
        toDoPresenter.notifyPresenterOfOnCreate()
    }

    override fun onResume() {
        super.onResume()
        toDoPresenter.notifyPresenterOfOnResume()
    }

    private fun setUpTabs() {
        // The !! on getTabAt(0) and getTabAt(1) throw unless the pager adapter supplies at least
        // two pages.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<CustomViewPager>(R.id.toDoViewPager))
        findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.setIcon(R.drawable.todo_tab_off)
        // Tab 0 starts in the on color and tab 1 in the off color, matching the pager's initial
        // page 0.
        findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.icon!!.setColorFilter(toDoPresenter.tabOnColor, PorterDuff.Mode.SRC_IN)

        findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.setIcon(R.drawable.completed_tab_off)
        findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.icon!!.setColorFilter(toDoPresenter.tabOffColor, PorterDuff.Mode.SRC_IN)

        // The base listener switches the pager page; each override calls super first and then
        // forwards the tab to the presenter.
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(findViewById<View>(R.id.toDoViewPager) as CustomViewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                toDoPresenter.notifyPresenterOfTabSelected(tab)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {
                super.onTabUnselected(tab)
                toDoPresenter.notifyPresenterOfTabUnselected(tab)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                super.onTabReselected(tab!!)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Takes a View so it can serve as a layout click handler; it runs the standard back behaviour.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun onFabPressed(v: View) {
        toDoPresenter.notifyPresenterOfFabPressed()
    }

    /**
     * Example: selecting position 1 (completed) hides the fab and the share item; any other
     * position shows both again and reloads the open list through the presenter.
     */
    fun tabSelected(tab: TabLayout.Tab) {
        tab.icon!!.setColorFilter(toDoPresenter.tabOnColor, PorterDuff.Mode.SRC_IN)
        if(tab.position == 1) {
            toDoPresenter.notifyPresenterOfTodoCompletedTabClicked()
            hideFab()
            menu?.findItem(R.id.menu_share)?.setVisible(false)
        } else {
            toDoPresenter.notifyPresenterOfTodoTabClicked()
            showFab()
            menu?.findItem(R.id.menu_share)?.setVisible(true)
        }
    }

    fun tabUnselected(tab: TabLayout.Tab) {
        tab.icon!!.setColorFilter(toDoPresenter.tabOffColor, PorterDuff.Mode.SRC_IN)
    }

    fun hideFab() {
        // The slide animation starts before the view is set to GONE.
        findViewById<ImageView>(R.id.fabToDo).startAnimation(slideDown)
        findViewById<ImageView>(R.id.fabToDo).visibility = View.GONE
    }

    fun showFab(){
        findViewById<ImageView>(R.id.fabToDo).startAnimation(slideUp)
        findViewById<ImageView>(R.id.fabToDo).visibility = View.VISIBLE
    }

    fun startNewToDoDialog(todo: Todo) {
        val i = Intent(this, TodoDialogActivity::class.java)
        i.putExtra("todo", todo)
        i.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        startActivityForResult(i, RESULT_NEW_TODO)
    }

    fun startEditToDoDialog(todo: Todo) {
        val i = Intent(this, TodoDialogActivity::class.java)
        i.putExtra("todo", todo)
        i.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        startActivityForResult(i, RESULT_EDIT_TODO)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_checklist_item, menu)
        // Hides the first inflated item when the flag is false; the menu reference is stored
        // either way.
        if (optionsMenuVisible == false) {
            menu.getItem(0).isVisible = false
        }
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_share -> {
                toDoPresenter.notifyPresenterOfShareClick()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun sendEmail() {
        // ACTION_SENDTO with a bare mailto: URI narrows the handlers to email apps; the
        // presenter's HTML body is converted to styled text.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "To-dos")
        emailIntent.putExtra(
            Intent.EXTRA_TEXT,
            Html.fromHtml(toDoPresenter.getEmailBody())
        )

        // Bypass the passcode activity
        StartApp.mustBypassPasscodeActivity = true


        // The chooser opens only when some activity resolves the intent; otherwise the method
        // silently does nothing, although the bypass flag is already set.
        if (SLViewUtils.doesImplicitActivityExist(applicationContext, emailIntent)) {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."))
        }
    }

//----------- Recycler Show/Hide ----------------------------------------------------------------

    private fun showTodoRecycler() {
        // Relies on the pager's child at index 0 being the open page; if that child does not exist
        // yet, the ?. calls make this a no-op.
        val v = findViewById<CustomViewPager>(R.id.toDoViewPager).getChildAt(0)
        v?.findViewById<RecyclerView>(R.id.todoRecycler)?.visibility = View.VISIBLE
        v?.findViewById<ImageView>(R.id.blankToDoImage)?.visibility = View.GONE
        v?.findViewById<TextView>(R.id.blankToDoText)?.visibility = View.GONE
    }

    private fun hideTodoRecycler() {
        val v = findViewById<CustomViewPager>(R.id.toDoViewPager).getChildAt(0)
        // INVISIBLE rather than GONE, so the recycler keeps its layout space while the placeholder
        // shows.
        v?.findViewById<RecyclerView>(R.id.todoRecycler)?.visibility = View.INVISIBLE
        v?.findViewById<ImageView>(R.id.blankToDoImage)?.visibility = View.VISIBLE
        v?.findViewById<TextView>(R.id.blankToDoText)?.visibility = View.VISIBLE
    }

    private fun showTodoRecyclerCompleted() {
        // Same toggling as for the open page, but on the pager child at index 1.
        val v = findViewById<CustomViewPager>(R.id.toDoViewPager).getChildAt(1)
        v?.findViewById<RecyclerView>(R.id.todoRecycler)?.visibility = View.VISIBLE
        v?.findViewById<ImageView>(R.id.blankToDoImage)?.visibility = View.GONE
        v?.findViewById<TextView>(R.id.blankToDoText)?.visibility = View.GONE
    }

    private fun hideTodoRecyclerCompleted() {
        val v = findViewById<CustomViewPager>(R.id.toDoViewPager).getChildAt(1)
        v?.findViewById<RecyclerView>(R.id.todoRecycler)?.visibility = View.INVISIBLE
        v?.findViewById<ImageView>(R.id.blankToDoImage)?.visibility = View.VISIBLE
        v?.findViewById<TextView>(R.id.blankToDoText)?.visibility = View.VISIBLE
    }

//------------ Recycler Adapter Methods ---------------------------------------------------------

    fun todoChangeData(newDataList: List<Todo>) {
        // The adapter receives its own mutable copy of the list and is fully refreshed before the
        // pin position is recomputed, so the presenter works from the new data.
        todoAdapter.list = newDataList.toMutableList()
        todoAdapter.notifyDataSetChanged()
        pinnedPosition = toDoPresenter.calculateBottomPinPosition()
        checkEmptyTodoList()
    }

    fun todoChangeCompletedData(newDataList: List<Todo>) {
        todoCompletedAdapter.list = newDataList.toMutableList()
        todoCompletedAdapter.notifyDataSetChanged()
        checkEmptyTodoCompletedList()
    }

    fun checkEmptyTodoList() {
        // Example: an empty list shows the blank image and text; one or more items shows the
        // recycler.
        if(todoAdapter.list.size == 0) {
            hideTodoRecycler()
        } else {
            showTodoRecycler()
        }
    }

    fun checkEmptyTodoCompletedList() {
        if(todoCompletedAdapter.list.size == 0) {
            hideTodoRecyclerCompleted()
        } else {
            showTodoRecyclerCompleted()
        }
    }


    /**
     * Forwarded only after the framework's onPause has run.
     */
    override fun onPause() {
        super.onPause()
        toDoPresenter.notifyPresenterOfOnPause()
    }

    override fun finish() {
        // The exit transition is set right after super.finish so it replaces the default one.
        super.finish()
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        // Lets the presenter act only once the entry slide has finished.
        toDoPresenter.notifyPresenterOfEnterAnimationCompleted()
    }
    
    fun showRateDialog()   {
        val builder = AlertDialog.Builder(this, R.style.RateAlertDialog)
        builder.setTitle(getString(R.string.rate_title))
        builder.setMessage(getString(R.string.rate_message))
        // Not cancelable, so the dialog closes only through one of its two buttons, each of which
        // tells the presenter the choice before dismissing.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.rate_positive) { dialog, _ ->
            toDoPresenter.notifyPresenterOfRatePositive()
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.rate_negative) { dialog, _ ->
            toDoPresenter.notifyPresenterOfRateNegative()
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }
    
    fun startGoogleRateActivity() {
        // Delegates to the shared helper, passing this screen as the Activity.
        SLViewUtils.startGoogleRateActivity(this as Activity)
    }

    fun enableTabs() {
        findViewById<TabLayout>(R.id.tabs).visibility = View.VISIBLE
        // Shows the tab strip and turns pager swiping on by passing false to disableScroll.
        findViewById<CustomViewPager>(R.id.toDoViewPager).disableScroll(false)
    }

    fun notifyViewToNotifyOfCompletedTodoItemRemoved(completedIndex: Int) {
        todoCompletedAdapter.notifyItemRemoved(completedIndex)
    }

    fun notifyViewToNotifyOfTodoItemRemoved(todoIndex: Int) {
        todoAdapter.notifyItemRemoved(todoIndex)
    }

}
