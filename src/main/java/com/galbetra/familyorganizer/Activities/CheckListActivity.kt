/*
 * Shows the user's shopping lists in a RecyclerView and acts as a passive view for
 * CheckListPresenter. Lifecycle events, FAB taps and dialog button choices are forwarded to the
 * presenter. The presenter then calls back into methods such as changeData, showFab and the
 * display*Dialog methods. Creating or editing a list opens CheckListDialogActivity for a result,
 * and opening a list starts CheckListItemActivity. onStartDrag hands a view holder to the
 * ItemTouchHelper built in initRecycler, so dragging only works once initRecycler has run.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Adapters.CheckListRecyclerViewAdapter
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.Presenter.CheckListPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.OnStartDragListener
import com.galbetra.familyorganizer.utils.SLViewUtils
import com.galbetra.familyorganizer.utils.SimpleItemTouchHelperCallback

class CheckListActivity : AppCompatActivity(), OnStartDragListener {
    lateinit var adapter: CheckListRecyclerViewAdapter
    lateinit var presenter: CheckListPresenter
    /**
     * Set only by onActivityResult when a NEW_ITEM request returns RESULT_OK with data. It stays
     * null until then, and each later successful result overwrites it.
     */
    var resultShoppingList: ShoppingList? = null
    /**
     * Both startCreateNewListActivity and startEditCheckListActivity use this same request code,
     * so onActivityResult cannot tell a create result from an edit result.
     */
    private val NEW_ITEM = 1
    private lateinit var touchHelper: ItemTouchHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checklist)

        setSupportActionBar(findViewById<Toolbar>(R.id.checkListToolbar))
        // The toolbar's built-in title is blanked, and the activity title is shown in the layout's
        // own TextView instead.
        if (supportActionBar != null) {
            supportActionBar!!.title = ""
        }
        findViewById<TextView>(R.id.checkListTitleTextView).text = title

        // The adapter must exist before the presenter is notified below, because changeData and
        // displayEmptyTextIfNeeded read it whenever the presenter calls them.
        initRecycler()

        presenter = CheckListPresenter(this)
        // Entry slides in from the right; finish plays the mirrored pair so the exit slides the
        // other way.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()
        presenter.notifyPresenterOfOnResume()
    }

    private fun initRecycler() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        adapter = CheckListRecyclerViewAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // The callback wraps the adapter, so touch gestures handled by ItemTouchHelper are
        // reported to the adapter.
        val callback = SimpleItemTouchHelperCallback(adapter)
        touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerView))
    }


    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper.startDrag(viewHolder)
    }


    /**
     * The View parameter gives the method the signature needed for an XML onClick handler. It goes
     * through the normal back handling, which ends in the overridden finish and its exit
     * animation.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun onFabPressed(v: View) {
        presenter.notifyPresenterOfFabPressed()
    }

    fun startCreateNewListActivity(shoppingList: ShoppingList) {
        val intent = Intent(this, CheckListDialogActivity::class.java)
        intent.putExtra("SHOPPINGLIST", shoppingList)
        // IS_NEW_ENTRY is set only here; startEditCheckListActivity sends the same list without
        // it.
        intent.putExtra("IS_NEW_ENTRY", true)
        startActivityForResult(intent, NEW_ITEM)
    }

    fun startCheckListItemActivity(shoppingList: ShoppingList) {
        // The presenter hears about the access before the item screen is started.
        presenter.notifyPresenterOfListItemAccess(shoppingList)
        val intent = Intent(this, CheckListItemActivity::class.java)
        val bundle = Bundle()
        //pass clicked item to item activity
        bundle.putParcelable("SHOPPINGLIST", shoppingList)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result, another request code or missing data leaves resultShoppingList
        // unchanged.
        if (requestCode == NEW_ITEM && resultCode == Activity.RESULT_OK && data != null) {
            resultShoppingList = data.getParcelableExtra("result position")
        }
    }

    fun displayEmptyListDialog() {
        val dialog = AlertDialog.Builder(this)
            .create()
        dialog.setTitle("Add Something!")
        dialog.setMessage("Please add at least one item to this shopping list.")
        dialog.setButton(
            "OK"
        ) { di, _ -> di.cancel() }
        dialog.show()
    }

    fun displayUnCheckItemsDialog(shoppingList: ShoppingList) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Uncheck All Items in '" + shoppingList.shoppingListName + "'?")
        // Each confirm button closes the dialog first and then notifies the presenter; Cancel only
        // closes it.
        builder.setPositiveButton("Uncheck All") { di, _ ->
            di.cancel()
            presenter.notifyPresenterOfUnCheckAllButtonClick(shoppingList)
        }
        builder.setNegativeButton("Cancel") { di, _ -> di.cancel() }
        val deleteDialog = builder.create()
        deleteDialog.show()
    }

    fun displayCheckAllItemsDialog(shoppingList: ShoppingList) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Check All Items in '" + shoppingList.shoppingListName + "'?")
        builder.setPositiveButton("Check All") { di, _ ->
            di.cancel()
            presenter.notifyPresenterOfCheckAllButtonClick(shoppingList)
        }
        builder.setNegativeButton("Cancel") { di, _ -> di.cancel() }
        val deleteDialog = builder.create()
        deleteDialog.show()
    }

    fun displayEmptyTextIfNeeded() {
        // This reads the adapter's current list, so it must be called after the list is replaced,
        // as changeData does.
        if(adapter.list.isEmpty()) hideRecycler()
        else displayRecycler()
    }

    fun changeData(newDataList: List<ShoppingList>) {
        // The adapter gets its own mutable copy, so its changes never touch the caller's list.
        // Passing an empty list leads to hideRecycler, which shows the emptyList placeholder
        // instead.
        adapter.list = newDataList.toMutableList()
        adapter.notifyDataSetChanged()
        displayEmptyTextIfNeeded()
    }

    private fun displayRecycler() {
        findViewById<LinearLayout>(R.id.emptyList).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
    }

    private fun hideRecycler() {
        findViewById<LinearLayout>(R.id.emptyList).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
    }

    fun showFab() {
        findViewById<ImageView>(R.id.fabCheckList).startAnimation(AnimationUtils.loadAnimation(this, R.anim.animator_slide_up))
        findViewById<ImageView>(R.id.fabCheckList).visibility = View.VISIBLE
    }

    fun hideFab() {
        findViewById<ImageView>(R.id.fabCheckList).startAnimation(AnimationUtils.loadAnimation(this, R.anim.animator_slide_down))
        // INVISIBLE rather than GONE keeps the FAB's layout space while it is hidden.
        findViewById<ImageView>(R.id.fabCheckList).visibility = View.INVISIBLE
    }

    fun startEditCheckListActivity(shoppingList: ShoppingList) {
        val intent = Intent(this, CheckListDialogActivity::class.java)
        intent.putExtra("SHOPPINGLIST", shoppingList)
        startActivityForResult(intent, NEW_ITEM)
    }

    /**
     * Every exit path, including onBackPressed above, plays the reverse of the entry slide.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        // The presenter is told once the enter transition has finished playing.
        presenter.notifyPresenterOfEnterAnimationCompleted()
    }

    fun showRateDialog() {
        val builder = AlertDialog.Builder(this, R.style.RateAlertDialog)
        builder.setTitle(getString(R.string.rate_title))
        builder.setMessage(getString(R.string.rate_message))
        // The dialog cannot be dismissed by back or outside taps. The user must pick one of the
        // two buttons, and each one notifies the presenter before dismissing.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.rate_positive) { dialog, _ ->
            presenter.notifyPresenterOfRatePositive()
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.rate_negative) { dialog, _ ->
            presenter.notifyPresenterOfRateNegative()
            dialog.dismiss()
        }
        builder.create().show()
    }

    fun startGoogleRateActivity() {
        SLViewUtils.startGoogleRateActivity(this)
    }

    fun notifyViewToNotifyOfItemRemoval(index: Int) {
        // Only the adapter animation is triggered here; the entry must already have been removed
        // from adapter.list by the caller.
        adapter.notifyItemRemoved(index)
    }
}
