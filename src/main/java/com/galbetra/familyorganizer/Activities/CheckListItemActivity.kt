/*
 * Shows a checklist of shopping items in a RecyclerView and passes lifecycle, menu, fab and back
 * events to a CheckListItemPresenter. The presenter calls back into public methods here to replace
 * or remove rows, show or hide the fab, open SimpleDialogActivity or send an email. onCreate
 * builds the adapter before it creates the presenter, so presenter callbacks find the list ready.
 * The adapter also gets drag-to-reorder support through ItemTouchHelper.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Adapters.CheckListItemRecyclerViewAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Model2.ShoppingListItem
import com.galbetra.familyorganizer.Presenter.CheckListItemPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.utils.OnStartDragListener
import com.galbetra.familyorganizer.utils.SimpleItemTouchHelperCallback
import kotlinx.android.synthetic.main.activity_check_list_item.*

@Suppress("DEPRECATION")
class CheckListItemActivity: AppCompatActivity(), OnStartDragListener {

    lateinit var adapter: CheckListItemRecyclerViewAdapter
    lateinit var  presenter: CheckListItemPresenter
    private lateinit var touchHelper: ItemTouchHelper
    // Request code passed to startActivityForResult when the email chooser opens.
    private val EMAIL_INTENT: Int = 22

    var isFromMain: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_list_item)
        setSupportActionBar(checkListItemToolbar)
        supportActionBar?.title = ""

        // Must run before the presenter is created, because notifyPresenterOfOnCreateCompleted may
        // call changeData and that uses the lateinit adapter.
        initRecyclerView()

        presenter = CheckListItemPresenter(this)
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    private fun initRecyclerView(){
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = CheckListItemRecyclerViewAdapter(this)
        recyclerView.adapter = adapter

        // The callback works on the adapter, and touchHelper must be assigned before onStartDrag
        // runs or the lateinit access throws.
        val itemTouchHeplerCallback = SimpleItemTouchHelperCallback(adapter)
        touchHelper = ItemTouchHelper(itemTouchHeplerCallback)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    // Implements OnStartDragListener by handing the holder to touchHelper so a manual drag begins.
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper.startDrag(viewHolder)

    }
    override fun onResume() {
        super.onResume()
        presenter.notifyPresenterOfOnResumeCompleted()
    }

    fun startEditActivity(shoppingListItem: ShoppingListItem){
        val intent = Intent(this, SimpleDialogActivity::class.java).apply {
            putExtra("eventtype", AppConstants.EventType.editEvent.value)
            putExtra("base model item", shoppingListItem)
        }
        startActivity(intent)
    }

    // Same target and extras as startEditActivity; only the event type value differs.
    fun startNewShoppingItemActivity(shoppingListItem: ShoppingListItem){
        val intent = Intent(this, SimpleDialogActivity::class.java).apply {
            putExtra("eventtype", AppConstants.EventType.newEvent.value)
            putExtra("base model item", shoppingListItem)
        }
        startActivity(intent)
    }

    // The View parameter fits the signature of android:onClick handlers.
    fun onFabPressed(v: View){
        presenter.notifyPresenterOfFabPressed();
    }

    fun onBackPressed(v: View){
        onBackPressed()
    }

    fun showFab(){
        fabCheckListItem.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animator_slide_up))
        fabCheckListItem.visibility = View.VISIBLE
    }

    fun hideFab(){
        fabCheckListItem.startAnimation(AnimationUtils.loadAnimation(this, R.anim.animator_slide_down))
        // INVISIBLE keeps the fab's layout space, unlike GONE.
        fabCheckListItem.visibility = View.INVISIBLE
    }

    fun changeData(newDataList:List<ShoppingListItem>){
        // Copies into a mutable list so notifyViewOfListItemRemoval can call removeAt, and the
        // caller's list stays untouched.
        adapter.list = newDataList.toMutableList()
        notifyOfListChange()
    }

    fun notifyOfListChange(){
        recyclerView.adapter?.notifyDataSetChanged()
        // An empty list hides the RecyclerView and shows the emptyList placeholder instead.
        if (adapter.list.size > 0 ){
            emptyList.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }else{
            emptyList.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // The presenter hears of the back press before super runs, and super then finishes the
        // activity, which leads into finish below.
        presenter.notifyPresenterOfOnBackPressed()
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater:MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_checklist_item,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            R.id.menu_share -> {presenter.notifyPresenterOfShareClick(); true}
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun sendEmail(){
        // Uri.encode percent-encodes the subject and body so spaces or an ampersand cannot break
        // the mailto query, e.g. "A & B" becomes "A%20%26%20B".
        val uriText = "mailto:?subject="+ Uri.encode(presenter.getEmailTitle()) + "&body=" + Uri.encode(presenter.getEmailBody())
        val uri = Uri.parse(uriText)

        val sendIntent = Intent(Intent.ACTION_SENDTO)
        sendIntent.data = uri
        // Set before the chooser starts, so the flag is already true when this activity leaves the
        // foreground.
        StartApp.mustBypassPasscodeActivity = true
        startActivityForResult(Intent.createChooser(sendIntent, "Send mail..."), EMAIL_INTENT)
    }

    override fun finish() {
        super.finish()
        // The presenter is notified only after super.finish has run.
        presenter.notifyPresenterOfFinish()
    }

    fun notifyViewOfListItemRemoval(index: Int){
        // The index must be within 0 until size, or removeAt throws IndexOutOfBoundsException.
        // notifyItemRemoved updates just that row instead of rebinding the whole list.
        adapter.list.removeAt(index)
        adapter.notifyItemRemoved(index)
    }
}
