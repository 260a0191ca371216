/*
 * Hosts a search screen that passes lifecycle events, keyboard height changes, icon clicks, query
 * submits and container clicks to a MainSearchPresenter, which drives the screen back through the
 * public view methods. Results are shown by a FilteredRecyclerAdapter that holds a complete list
 * and a separate filtered list. Filter editing runs in FilterSearchActivity through
 * startActivityForResult. The screen ends when completeActivity sets an OK result and finish plays
 * a fade-out.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Adapters.FilteredRecyclerAdapter
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.FilterSearch
import com.galbetra.familyorganizer.Model2.TagToken
import com.galbetra.familyorganizer.Model2.WalletCategory
import com.galbetra.familyorganizer.Models.SearchDataInterface
import com.galbetra.familyorganizer.Presenter.MainSearchPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.KeyboardHeightObserver
import com.galbetra.familyorganizer.utils.KeyboardHeightProvider

import java.util.LinkedHashMap

class MainSearchActivity : AppCompatActivity() {
    /**
     * Set first in onCreate, because every listener and the keyboard observer call into it.
     */
    lateinit var presenter : MainSearchPresenter
    lateinit var handler: Handler

    /**
     * LinkedHashMap keeps insertion order when these maps are iterated.
     */
    var familyMemberMap : MutableMap<String, FamilyMember> = LinkedHashMap<String, FamilyMember>()
    var walletCategoryMap : MutableMap<String, WalletCategory> = LinkedHashMap<String, WalletCategory>()
    var tokensMap : MutableMap<String, TagToken> = LinkedHashMap<String, TagToken>()
    lateinit var filterSearch : FilterSearch
    lateinit var filteredRecyclerAdapter : FilteredRecyclerAdapter

    /**
     * Starts true, and onActivityResult is the one place in this class that changes it.
     */
    var filterEditSuccess = true

    /**
     * Request code shared by showFilterSearchActivity and onActivityResult, so both must use this
     * value.
     */
    private val EDIT_FILTERS: Int = 20

    companion object {
        val RETURN_SELECTED_DATE = "return_selected_date"
        val RETURN_SELECTED_ID = "return_selected_id"
        val RETURN_DATA_MODEL_TYPE = "return_selected_data_model_type"
    }

    private var keyboardHeightProvider: KeyboardHeightProvider? = null

    /**
     * Attached in onResume and detached in onPause, so heights reach the presenter only while the
     * activity is resumed.
     */
    val keyboardHeightObserver = object : KeyboardHeightObserver {
        override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
            presenter.notifyPresenterOfKeyboardHeightChanged(height)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_search)

        presenter = MainSearchPresenter(this)

        keyboardHeightProvider = KeyboardHeightProvider(this)
        // start the keyboard height provider once the layout has been posted
        findViewById<RelativeLayout>(R.id.searchLayout).post {
            // Skips starting the provider if the activity began finishing before the posted block
            // ran.
            if(!isFinishing) {
                keyboardHeightProvider!!.start()
            }
        }

        initRecycler()
        initListeners()
        handler = Handler(Looper.getMainLooper())

        overridePendingTransition(R.anim.fade_in_short, 0)
        // Sent last, once the recycler, listeners and handler exist, so the presenter may call any
        // view method.
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onPause() {
        super.onPause()
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
    }

    override fun onResume() {
        super.onResume()
        keyboardHeightProvider?.setKeyboardHeightObserver(keyboardHeightObserver)

        presenter.notifyPresenterOfOnResumeCompleted()
    }

    private fun initRecycler() {
        findViewById<RecyclerView>(R.id.filterRecyclerView).layoutManager = LinearLayoutManager(this)
        filteredRecyclerAdapter = FilteredRecyclerAdapter(this)
        findViewById<RecyclerView>(R.id.filterRecyclerView).adapter = filteredRecyclerAdapter
    }

    private fun initListeners() {

        // Finds the SearchView's internal magnifier icon by appcompat's search_mag_icon id; the
        // cast throws if that view is not an ImageView.
        val searchIcon = findViewById<SearchView>(R.id.searchView).findViewById<View>(R.id.search_mag_icon)
        (searchIcon as ImageView).setOnClickListener {
            presenter.notifyPresenterOfIconClick()
        }

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                presenter.notifyPresenterOfSearchPerformed(query)
                // Returning false lets the SearchView also run its default submit action, while
                // text changes below are not passed on.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }
        })

        findViewById<LinearLayout>(R.id.keyboardContainer).setOnClickListener {
            presenter.notifyPresenterOfFilterContainerClicked()
        }

    }

    fun setFilterText(text: String) {
        findViewById<TextView>(R.id.filterText).text = text
    }

    fun animateKeyboardContainer(height:Int) {

        // The cast needs keyboardContainer's parent to be a RelativeLayout. The bottom margin
        // lifts the container above the keyboard; for example, a height of 600 gives margins (0,
        // 0, 0, 600).
        val params = findViewById<LinearLayout>(R.id.keyboardContainer).layoutParams as RelativeLayout.LayoutParams
        params.setMargins(0, 0, 0, height)
        findViewById<LinearLayout>(R.id.keyboardContainer).layoutParams = params
        findViewById<LinearLayout>(R.id.keyboardContainer).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_short))
        findViewById<LinearLayout>(R.id.keyboardContainer).visibility = View.VISIBLE
    }

    fun hideKeyboardContainer() {
        findViewById<LinearLayout>(R.id.keyboardContainer).visibility = View.GONE
    }

    /**
     * Hides the container, then closes the soft keyboard for the window that holds view; flags 0
     * set no hide conditions.
     */
    fun hideInputMethod(view: View) {
        hideKeyboardContainer()
        val imm : InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showFilterSearchActivity(filterSearch: FilterSearch) {
        val intent = Intent(this, FilterSearchActivity::class.java)
        // FilterSearchActivity must read this exact key to get the filter.
        intent.putExtra("filter search", filterSearch)
        startActivityForResult(intent, EDIT_FILTERS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result data and RESULT_OK are not read here.
        if (requestCode == EDIT_FILTERS) {
            // A cancelled filter edit marks the edit as unsuccessful.
            if (resultCode == Activity.RESULT_CANCELED) {
                filterEditSuccess = false
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    fun changeCompleteList(list :List<SearchDataInterface>) {
        // The adapter is not notified, so rows change only after changeFilteredList or
        // clearFilteredList.
        filteredRecyclerAdapter.completeList = list
    }

    fun changeFilteredList(list : List<SearchDataInterface>) {
        // toMutableList copies the list, so clearFilteredList empties the adapter's copy and not
        // the caller's list.
        filteredRecyclerAdapter.filteredList = list.toMutableList()
        filteredRecyclerAdapter.notifyDataSetChanged()
    }

    fun clearFilteredList() {
        filteredRecyclerAdapter.filteredList.clear()
        filteredRecyclerAdapter.notifyDataSetChanged()
    }

    fun hideRecycler() {
        // Swaps the list for the empty-state text, and showRecycler reverses both.
        findViewById<RecyclerView>(R.id.filterRecyclerView).visibility = View.GONE
        findViewById<TextView>(R.id.emptyListTextView).visibility = View.VISIBLE
    }

    fun showRecycler() {
        findViewById<RecyclerView>(R.id.filterRecyclerView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.emptyListTextView).visibility = View.GONE
    }

    fun showSpinner() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    fun hideSpinner() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    fun completeActivity(intent : Intent) {
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the fade-out replaces the default exit animation on every
        // finish path, including completeActivity.
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the provider created in onCreate.
        keyboardHeightProvider?.close()
    }

    fun animateSearchView() {
        // Passing false lets each animation keep its own interpolator. Both run together, so the
        // frame fades in as it slides in from the top.
        val animations = AnimationSet(false)
        animations.addAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_short))

        animations.addAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_top))
        findViewById<FrameLayout>(R.id.searchViewFrameLayout).startAnimation(animations)
    }
}
