/*
 * Acts as a passive view for wallet search: it sets up three lists (vertical results, horizontal
 * family tags, horizontal keyboard tags) and passes key presses, search actions, focus changes,
 * lifecycle events and queries on to WalletSearchPresenter. The presenter then calls back into the
 * public setters to fill lists, totals and visibility. The host must be a WalletActivity, because
 * every activity access casts to it. The fragment registers itself as that activity's
 * walletSearchListener and reads the activity's search field and tag adapter. Setters that use
 * requireView work only while the inflated view exists, that is from onCreateView until the view
 * is destroyed.
 */
package com.galbetra.familyorganizer.Fragments

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.Adapters.FamilyTagRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.KeyboardTagRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.WalletHistoryRecyclerAdapter
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.TagToken
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Presenter.WalletSearchPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.KeyboardHeightObserver
import com.galbetra.familyorganizer.utils.WalletSearchViewListener

class WalletSearchFragment : Fragment(), KeyboardHeightObserver, WalletSearchViewListener {

    var completeList: List<WalletTransaction> = ArrayList()
    var completeTagList: MutableList<TagToken> = ArrayList()

    lateinit var keyboardTagRecyclerAdapter: KeyboardTagRecyclerAdapter
    lateinit var familyTagRecyclerAdapter: FamilyTagRecyclerAdapter
    lateinit var searchRecyclerView: RecyclerView
    lateinit var recyclerAdapter: WalletHistoryRecyclerAdapter
    lateinit var walletSearchPresenter: WalletSearchPresenter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The presenter is created before anything else, because onActivityCreated, onResume and
        // every listener below call into it; it gets this fragment as its view.
        walletSearchPresenter = WalletSearchPresenter(this)

        (activity as WalletActivity).walletSearchListener = this

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.wallet_search_fragment, container, false)
        initRecyclers(rootView)
        initTextListener()

        return rootView
    }

    private fun initTextListener() {
        (activity as WalletActivity).getSearchViewEditText().setOnKeyListener { _, keyCode, event ->

            if (event.action != KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DEL -> {
                        walletSearchPresenter.notifyPresenterOfBackspacePressed()
                    }
                }
            }

            // Returning false leaves the key unconsumed, so the EditText still handles it and
            // deletes the character as usual.
            false
        }

        (activity as WalletActivity).getSearchViewEditText().setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Only the search action is consumed here; any other editor action returns false
                // and falls through to default handling.
                walletSearchPresenter.notifyPresenterOfIMEDoneClickForTagEditText(v)
                true
            } else {
                false
            }
        }
    }

    private fun initRecyclers(rootView: View) {
        // The results list under this id is laid out vertically; its adapter is attached last,
        // after the tag lists are set up.
        searchRecyclerView = rootView.findViewById(R.id.horizontalSummaryViewPager) as RecyclerView
        searchRecyclerView.setLayoutManager(
            LinearLayoutManager(
                activity?.applicationContext,
                RecyclerView.VERTICAL,
                false
            )
        )

        var familyTagRecyclerView: RecyclerView =
            rootView.findViewById(R.id.familyTagRecycler) as RecyclerView
        familyTagRecyclerView.setLayoutManager(
            LinearLayoutManager(
                activity?.applicationContext,
                RecyclerView.HORIZONTAL,
                false
            )
        )
        // Both tag adapters receive the host activity and this fragment.
        familyTagRecyclerAdapter =
            FamilyTagRecyclerAdapter(activity as WalletActivity, this)

        rootView.findViewById<RecyclerView>(R.id.familyTagRecycler).adapter =
            familyTagRecyclerAdapter

        recyclerAdapter = WalletHistoryRecyclerAdapter(activity as WalletActivity)

        var keyBoardTagRecycler: RecyclerView =
            rootView.findViewById(R.id.keyboardTagRecycler) as RecyclerView
        keyBoardTagRecycler.setLayoutManager(
            LinearLayoutManager(
                activity,
                RecyclerView.HORIZONTAL,
                false
            )
        )
        keyboardTagRecyclerAdapter =
            KeyboardTagRecyclerAdapter(activity as WalletActivity, this)

        rootView.findViewById<RecyclerView>(R.id.keyboardTagRecycler).adapter =
            keyboardTagRecyclerAdapter

        searchRecyclerView.setAdapter(recyclerAdapter)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        walletSearchPresenter.notifyPresenterOfOnCreateComplete()
    }

    override fun onResume() {
        super.onResume()
        walletSearchPresenter.notifyPresenterOfOnResume()
    }

    fun updateModelListData(modelList: List<WalletTransaction>) {
        // The whole list is swapped and every row is redrawn, so even a one-item change costs a
        // full rebind.
        recyclerAdapter.list = modelList
        recyclerAdapter.notifyDataSetChanged()
    }

    fun startSearch(query: String) {
        // A submitted query goes to notifyPresenterOfQueryReceived, while setCurrentQuery sends
        // in-progress text to a separate presenter method.
        walletSearchPresenter.notifyPresenterOfQueryReceived(query)
    }

    fun setCurrentQuery(currentQuery: String) {
        walletSearchPresenter.notifyPresenterOfQueryChanged(currentQuery)
    }

    fun setTotalText(text: String) {
        // The total is spread over four TextViews (label, dollar sign, dollars, cents); each
        // setter writes one of them, and requireView throws IllegalStateException if no view
        // exists.
        requireView().findViewById<TextView>(R.id.summaryMonth).text = text
    }

    fun setTotalDollarSignText(text: String) {
        requireView().findViewById<TextView>(R.id.summaryDollarSign).text = text
    }

    fun setTotalDollarText(text: String) {
        requireView().findViewById<TextView>(R.id.summaryDollars).text = text
    }

    fun setTotalCentText(text: String) {
        requireView().findViewById<TextView>(R.id.summaryCents).text = text
    }

    fun setKeyboardContainerVisibility(visibility: Int) {
        // The visibility argument is a View constant such as View.VISIBLE or View.GONE.
        requireView().findViewById<LinearLayout>(R.id.keyboardTagContainer).visibility = visibility
    }

    fun setFamilyTagRecyclerVisibility(visibility: Int) {
        requireView().findViewById<RecyclerView>(R.id.familyTagRecycler).visibility = visibility
    }

    fun setOverlayContainerVisibility(visibility: Int) {
        requireView().findViewById<RelativeLayout>(R.id.overlayContainer).visibility = visibility
    }

    fun getSearchViewTagList(): MutableList<TagToken> {
        // The list lives in the activity's search view tag adapter, so changes made to it show
        // only after updateTagAdapter.
        return (activity as WalletActivity).searchViewTagAdapter.list
    }

    fun getSearchView(): SearchView {
        return (activity as WalletActivity).getSearchView()
    }

    fun updateTagAdapter() {
        (activity as WalletActivity).searchViewTagAdapter.notifyDataSetChanged()
    }

    fun clearTagAdapter() {
        (activity as WalletActivity).searchViewTagAdapter.list.clear()
        updateTagAdapter()
    }

    fun setRecyclerVisibility(isVisible: Boolean) {
        // The results list and the no-results text are always set to opposite states, so exactly
        // one of them is visible.
        if (isVisible) {
            requireView().findViewById<RecyclerView>(R.id.horizontalSummaryViewPager).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.noResultsTextView).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.horizontalSummaryViewPager).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.noResultsTextView).visibility = View.VISIBLE
        }
    }

    fun changeKeyboardTagList(list: List<TagToken>) {
        // toMutableList builds a new list, so later changes to the caller's list do not reach this
        // adapter.
        keyboardTagRecyclerAdapter.list = list.toMutableList()
        keyboardTagRecyclerAdapter.notifyDataSetChanged()
    }

    fun updateKeyboardTagAdapter() {
        // Redraws the keyboard tags without replacing their list.
        keyboardTagRecyclerAdapter.notifyDataSetChanged()
    }

    fun changeFamilyTagList(list: MutableList<FamilyMember>) {
        // The caller's list object is stored as it is, unlike changeKeyboardTagList, so later
        // edits to it appear after a notify.
        familyTagRecyclerAdapter.familyMemberList = list
        familyTagRecyclerAdapter.notifyDataSetChanged()
    }

    fun notifyOfFamilyTagListItemChange(adapterPosition: Int) {
        // Only the row at adapterPosition is rebound.
        familyTagRecyclerAdapter.notifyItemChanged(adapterPosition)
    }

    fun animateAndDestroyFragment() {
        // The presenter is told first, while the fragment is still attached. If fragmentManager is
        // null, the fragment is not removed, and commit schedules the removal rather than running
        // it at once.
        walletSearchPresenter.notifyPresenterOfDestroyRequest()
        fragmentManager?.beginTransaction()
            ?.remove(this)
            ?.commit()
    }

    override fun onKeyboardHeightChanged(
        height: Int,
        orientation: Int
    ) {
        // A height of 0 leaves the margin untouched, so the container keeps its last bottom
        // margin. For example, a height of 840 sets margins (0, 0, 0, 840) and raises the
        // container by 840 pixels.
        if (height != 0) {
            // Lift the tag container above the soft keyboard
            val params : RelativeLayout.LayoutParams = requireView().findViewById<LinearLayout>(R.id.keyboardTagContainer)?.layoutParams as  RelativeLayout.LayoutParams
            params.setMargins(0,0,0,height)
            requireView().findViewById<LinearLayout>(R.id.keyboardTagContainer)?.layoutParams = params
        }

    }

    /**
     * Focus changes on the activity's search view arrive here because onCreateView registered this
     * fragment as walletSearchListener.
     */
    override fun onSearchViewFocus() {
        walletSearchPresenter.notifyPresenterOfFocusGained()
    }

    override fun onSearchViewLostFocus() {
        walletSearchPresenter.notifyPresenterOfFocusLost()
    }

    fun getSearchString(): String {
        // The text is read live from the activity's EditText each time, not from any state kept in
        // this fragment.
        return (activity as WalletActivity).getSearchViewEditText().text.toString()
    }
}
