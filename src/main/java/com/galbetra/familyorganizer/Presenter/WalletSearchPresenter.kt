/*
 * Drives a wallet search screen. It fills the fragment's total fields and its keyboard tag and
 * family member lists, keeps tag suggestions in step with the typed query and the chosen tags, and
 * on IME done filters every wallet transaction by comma-separated text, included family members
 * and chosen tags into a signed total. Most of the state lives in the fragment (completeList,
 * completeTagList, adapter lists, the search view tag list); this class changes those lists in
 * place and then asks the fragment to refresh. notifyPresenterOfOnResume must fill completeList
 * before a search can match anything, and the fragment view must exist whenever setGroupVisibility
 * runs.
 */
package com.galbetra.familyorganizer.Presenter

import android.animation.ObjectAnimator
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Fragments.WalletSearchFragment
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.SLUtils
import java.util.Date
import java.util.Locale

class WalletSearchPresenter (val walletSearchFragment: WalletSearchFragment) {

    val dbDataSource: DBDataSource

    init {
        // If the fragment is not attached yet, activity is null and getInstance receives null.
        dbDataSource = DBDataSource.getInstance(walletSearchFragment.activity?.applicationContext)
    }

    fun notifyPresenterOfOnCreateComplete(){
        walletSearchFragment.setTotalText("Total")
        walletSearchFragment.setTotalDollarSignText("$")
        walletSearchFragment.setTotalDollarText("0")
        walletSearchFragment.setTotalCentText("00")
        walletSearchFragment.setRecyclerVisibility(false)
        setupKeyboardTags()
        setupFamilyMembers()
        setGroupVisibility(View.VISIBLE)
    }

    private fun setupKeyboardTags(){
        var list = dbDataSource.allTagTokens
        // completeTagList is kept as the full source that notifyPresenterOfQueryChanged filters.
        walletSearchFragment.completeTagList = list

        walletSearchFragment.changeKeyboardTagList(list)
    }

    private fun setupFamilyMembers(){
        val map = dbDataSource.allFamilyMembersAndBitmapFromCompletedProfiles
        val list = map.values.toList().toMutableList()

        // The ordering field is used only when both members have one; in every other case the two
        // are compared by created_at.
        list.sortWith { a, b ->
            if (a.ordering != null && b.ordering != null) {
                (a.ordering as Int).compareTo(b.ordering as Int)
            } else {
                a.created_at.compareTo(b.created_at)
            }
        }
        walletSearchFragment.changeFamilyTagList(list)
    }

    fun notifyPresenterOfOnResume(){
        // Reloaded on every resume so a later search sees wallets added elsewhere.
        val list = dbDataSource.allWallets
        walletSearchFragment.completeList = list
    }

    fun notifyPresenterOfCheckBoxClick(checkBox: CheckBox, set: Boolean, familyMember: FamilyMember, position: Int) {
        // isIncluded is the flag that checkForFamilyMembersInclusion and the IME done handler read
        // later; the alpha dims excluded members to 0.5.
        familyMember.isIncluded = set
        if (set) checkBox.alpha = 1.0f else checkBox.alpha = 0.5f
    }

    private fun checkForFamilyMembersInclusion(list: MutableList<WalletTransaction>): MutableList<WalletTransaction>{
        val resultList = mutableListOf<WalletTransaction>()
        val workingFamilyMemberList = walletSearchFragment.familyTagRecyclerAdapter.familyMemberList.filter { it.isIncluded }

        // With no included members nothing is filtered and the same list object is returned.
        // Otherwise a transaction is kept if any included member's _id appears in its memberIds.
        if(workingFamilyMemberList.isEmpty()){ return list}
        for (wallet in list){
            val familyList = workingFamilyMemberList.filter { wallet.memberIds.contains(it._id) }
            if (familyList.isNotEmpty()) {
                resultList.add(wallet)
            }
        }
        return resultList
    }

    fun notifyPresenterOfQueryChanged(currentQuery: String){
        val completeList = walletSearchFragment.completeTagList
        val searchTags = walletSearchFragment.getSearchViewTagList()
        // Matching is a case-sensitive substring test, so query "fo" matches "food" but not
        // "Food"; tags already in the search view are left out of the suggestions.
        val list = completeList.filter  { it.tagName.contains(currentQuery) && !searchTags.contains(it) }
        walletSearchFragment.changeKeyboardTagList(list.toMutableList())
    }

    fun notifyPresenterOfFocusGained(){
        // setGroupVisibility dereferences the fragment view with !!, so it is called here only
        // when the view exists.
        if (walletSearchFragment.view != null) {
            setGroupVisibility(View.VISIBLE)
        }
    }

    fun notifyPresenterOfFocusLost(){
        setGroupVisibility(View.INVISIBLE)
    }

    companion object {
        /**
         * A distance in dp; dpToPixels converts it to pixels for the animation.
         */
        val TRANSLATION_VALUE = 150
        val ANIMATION_DURATION: Long = 250 // Animation duration in milliseconds
    }

    private fun setGroupVisibility(visibility: Int) {
        walletSearchFragment.setOverlayContainerVisibility(visibility)
        walletSearchFragment.setKeyboardContainerVisibility(visibility)
        handleFamilyRecyclerViewAnimationAndVisibility(visibility)
    }

    private fun handleFamilyRecyclerViewAnimationAndVisibility(visibility: Int){
        val familyRecyclerView = walletSearchFragment.view!!.findViewById<RecyclerView>(R.id.familyTagRecycler)
        // The recycler is always left VISIBLE. Hiding slides it to -150dp and showing slides it
        // back to +150dp, each over 250 ms from its current translationY. Any other value, such as
        // GONE, only makes it visible, with no animation.
        familyRecyclerView.visibility = View.VISIBLE

        when(visibility){
            View.VISIBLE -> {
                val context = walletSearchFragment.activity?.applicationContext
                // With a detached activity the context is null and no animation runs.
                context?.let {
                    val translationY = ObjectAnimator.ofFloat(familyRecyclerView, "translationY", 1f * dpToPixels(
                        TRANSLATION_VALUE, it))
                    translationY.duration = ANIMATION_DURATION
                    translationY.start()
                }
            }
            View.INVISIBLE -> {
                val context = walletSearchFragment.activity?.applicationContext
                context?.let {
                    val translationY = ObjectAnimator.ofFloat(familyRecyclerView, "translationY", -1f * dpToPixels(
                        TRANSLATION_VALUE, it))
                    translationY.duration = ANIMATION_DURATION
                    translationY.start()
                }
            }
        }
    }

    fun notifyPresenterOfKeyboardTagClick(position: Int){
        val tagList = walletSearchFragment.getSearchViewTagList()
        
        // The tapped token moves from the keyboard suggestions to the search view tags. Setting
        // lastUsedDate to now puts it first when a backspace later returns it to the keyboard
        // list, which is sorted newest first.
        val token = walletSearchFragment.keyboardTagRecyclerAdapter.list.get(position)
        token.lastUsedDate = Date()
        walletSearchFragment.keyboardTagRecyclerAdapter.list.remove(token)
        walletSearchFragment.keyboardTagRecyclerAdapter.notifyDataSetChanged()
        tagList.add(token)
        walletSearchFragment.updateTagAdapter()
    }

    fun notifyPresenterOfDestroyRequest(){
        walletSearchFragment.clearTagAdapter()
    }

    fun notifyPresenterOfBackspacePressed(){
        val keyboardTagList = walletSearchFragment.keyboardTagRecyclerAdapter.list
        val searchText =  walletSearchFragment.getSearchString()
        // Works only when the text field is empty. The first backspace selects the last tag; the
        // next one removes every selected tag.
        if (searchText == ""){
            val tagList = walletSearchFragment.getSearchViewTagList()

            //iterate through tags to gather relevant indexes to delete
            val indexList = mutableListOf<Int>()
            for (i in tagList.indices){
                if (tagList[i].isSelected) indexList.add(i)
            }
            var indicesRemoved = 0;
            for(index in indexList){
                // Each removal shrinks tagList, so this bound is checked against the current size
                // before every removeAt.
                if(index < tagList.count()) {
                    // Only tags with a non-empty _id that are not already suggested go back to the
                    // keyboard list.
                    if (tagList[index]._id != "" && !keyboardTagList.contains(tagList[index])) {
                        keyboardTagList.add(tagList[index])
                        tagList[index].isSelected = false
                        // Descending by lastUsedDate. Because of the rhs-then-lhs order,
                        // compareValues puts tokens with a null date last.
                        keyboardTagList.sortWith { lhs, rhs -> compareValues(rhs.lastUsedDate, lhs.lastUsedDate) }
                        walletSearchFragment.updateKeyboardTagAdapter()
                    }
                    tagList.removeAt(index)
                    indicesRemoved++
                }
            }
            //if no tags were removed above, it means the tags aren't selected and need to get selected
            //only the last tag needs to be selected here since it's the next deleted on another backspace
            if(indicesRemoved == 0){
                selectFromTagList()
            }
            walletSearchFragment.updateTagAdapter()
        }
    }

    private fun selectFromTagList(){
        val tagList = walletSearchFragment.getSearchViewTagList()
        if (tagList.isNotEmpty()){
            // Only the last tag is selected, since it is the one the next backspace removes.
            tagList[tagList.count() - 1].isSelected = true
            walletSearchFragment.updateTagAdapter()
        }
    }

    /**
     * With text, the pipeline is text filter, then members, then tags. With empty text but chosen
     * tags or members, it skips the text filter. With empty text and neither, nothing is updated
     * and the previous total and list stay on screen.
     */
    fun notifyPresenterOfIMEDoneClickForTagEditText(textView: TextView){
        walletSearchFragment.getSearchView().clearFocus()

        //get text from text field
        val searchText = textView.text.toString()
        //get array list
        val tagList = walletSearchFragment.getSearchViewTagList()
        val familyMemberList = walletSearchFragment.familyTagRecyclerAdapter.familyMemberList.filter { it.isIncluded }

        if (searchText != ""){
            val filteredList = andedFilteredSections(searchText, walletSearchFragment.completeList.toMutableList())

            val memberList = checkForFamilyMembersInclusion(filteredList.toMutableList())

            val tagFilteredList = compareListWithTagsForResult(memberList.toMutableList())

            // Expenses count as negative. For example, income 100 and an expense of 30 give 70.
            // amount!! throws if any matched transaction has a null amount.
            val result = tagFilteredList.map { wallet ->
                if (wallet.isExpense) wallet.amount!!.toDouble() * -1 else wallet.amount!!.toDouble()  // Make it negative if isExpense is true
            }.sum()

            updateTotalSummaryData(result)
            if(tagFilteredList.isEmpty()) {
                // An empty result hides the recycler and leaves the adapter's previous data
                // untouched.
                walletSearchFragment.setRecyclerVisibility(false) //set recycler visibility if resulting list is empty
            }else{
                walletSearchFragment.setRecyclerVisibility(true)
                walletSearchFragment.updateModelListData(tagFilteredList)
            }
        }else if (searchText == "" && (tagList.isNotEmpty() || familyMemberList.isNotEmpty())){
            val tagFilteredList = compareListWithTagsForResult(checkForFamilyMembersInclusion(walletSearchFragment.completeList.toMutableList()))

            val result = tagFilteredList.map { wallet ->
                if (wallet.isExpense) wallet.amount!!.toDouble() * -1 else wallet.amount!!.toDouble()  // Make it negative if isExpense is true
            }.sum()


            updateTotalSummaryData(result)
            if(tagFilteredList.isEmpty()) {
                walletSearchFragment.setRecyclerVisibility(false)
            }else{
                walletSearchFragment.setRecyclerVisibility(true)
                walletSearchFragment.updateModelListData(tagFilteredList)
            }
        }
    }

    private fun updateTotalSummaryData(value: Double){
        // A total of exactly zero gets the positive currency symbol.
        if (value < 0){
            walletSearchFragment.setTotalDollarSignText(SLUtils.getCurrentNegativeCurrencySymbol())
        }else {
            walletSearchFragment.setTotalDollarSignText(SLUtils.currentCurrencySymbol)
        }
        // The sign is in the currency symbol, so only the magnitude is formatted.
        val (dollarString, centsString) = DateDataGenerator.generateDollarAndCentString(Math.abs(value))
        walletSearchFragment.setTotalDollarText(dollarString)
        walletSearchFragment.setTotalCentText(centsString)
    }

    /**
     * The query is lowercased and split on commas, and a transaction is kept only if every piece
     * occurs in its amount and notes. Those are joined with no separator, stripped of commas,
     * trimmed and lowercased. For example, "50,rent" matches amount 1,500 with notes "Rent"
     * through "1500rent". Pieces are not trimmed, so "50, rent" needs " rent" with its leading
     * space. A null amount or null notes is formatted as the text "null".
     */
    private fun andedFilteredSections(filterString: String, walletList: MutableList<WalletTransaction>): ArrayList<WalletTransaction> {
        //remove commas for filtering
        val pattern = Regex(",")

        //new array list to hold result
        val filteredList = ArrayList<WalletTransaction>( walletList.size)
        // Limit 0 drops trailing empty pieces, so "rent," becomes just "rent"; an empty piece
        // inside the query, as in ",,rent", matches every string.
        val filteredSections = pattern.split(filterString.lowercase(Locale.getDefault()), 0)

        for (wallet in walletList) {
            val tempObjectString = String.format("%s%s", wallet.amount, wallet.notes)
            val tempobjString = pattern.replace(tempObjectString.trim(), "").lowercase(Locale.getDefault()) //convert to lowercase for comparison

            if (stringContainsArray(tempobjString, filteredSections)){
                filteredList.add(wallet)
            }
        }
        return filteredList
    }

    private fun stringContainsArray(compareString: String, filterArray: List<String>): Boolean{
        // An empty filter array returns true, so everything passes.
        for (index in filterArray.indices){
            if (!compareString.contains(filterArray[index])) return false
        }

        return true
    }

    private fun compareListWithTagsForResult(list: MutableList<WalletTransaction>): MutableList<WalletTransaction> {
        val resultList = mutableListOf<WalletTransaction>()
        val tagList = walletSearchFragment.getSearchViewTagList()
        // With no chosen tags the input list is returned unchanged. Otherwise a transaction is
        // kept if its tags contain the _id of any chosen tag, so tags combine with OR, unlike the
        // text pieces.
        if (tagList.isEmpty()) {
            return list
        }

        for (wallet in list) {
            val tagResults = tagList.filter {
                wallet.tags.contains(it._id)
            }
            if (tagResults.isNotEmpty()) {
                resultList.add(wallet)
            }
        }
        return resultList
    }

    fun notifyPresenterOfQueryReceived(query: String){

    }
}
