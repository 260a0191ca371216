/*
 * Drives a search screen that loads the user's organizer items once per filter and then answers
 * text queries against that in-memory list. A filter read from preferences starts
 * DataLoaderSearchList on a background executor. The loader queries the database, hands the
 * complete list to the activity and posts onLoadCompleted to the activity's handler. A query typed
 * while a load runs is held in savedQuery and applied when the load ends; otherwise
 * getMergedResults filters the complete list at once into header-grouped results. Item clicks end
 * the activity with a result intent naming the item's type, id and, for dated items, its date.
 */
package com.galbetra.familyorganizer.Presenter

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.galbetra.familyorganizer.Activities.MainSearchActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FilterSearch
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
import com.galbetra.familyorganizer.Models.SortedDataModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.LoadListener

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts as the LoadListener for its own loads. loadingAtomicBoolean and savedQuery are shared
 * between the search handlers and the loader. notifyPresenterOfOnCreateCompleted must run before
 * filter text or merging reads the activity's maps.
 */
class MainSearchPresenter(val activity: MainSearchActivity) : LoadListener {

    val localDataSource = LocalDataSource.getInstance(activity.applicationContext)

    val dbDataSource = DBDataSource.getInstance(activity)


    val scheduleColorStateList = DateDataGenerator.generateFamilyOrganizerColorStateListArray(activity)

    var onStarDrawable = activity.getDrawable(R.drawable.recipe_star_on)
    var offStarDrawable = activity.getDrawable(R.drawable.recipe_star_off)
    /**
     * True while a background load runs. It is set by compareAndSet in
     * notifyPresenterOfOnResumeCompleted and cleared by the loader, so at most one load runs at a
     * time.
     */
    val loadingAtomicBoolean = AtomicBoolean(false)
    /**
     * An empty string means no pending query. Otherwise it holds a query typed during a load,
     * which onLoadCompleted applies once and then resets.
     */
    var savedQuery = ""

    /**
     * Caches member, wallet-category and tag maps on the activity. generateFilterText,
     * getMergedResults and containsTag read these maps, so this must run before any search or
     * filter text is built.
     */
    fun notifyPresenterOfOnCreateCompleted() {
        activity.familyMemberMap = dbDataSource.allFamilyMembersAndBitmapFromCompletedProfiles
        activity.walletCategoryMap = dbDataSource.walletCategoriesAsMap
        activity.tokensMap = dbDataSource.allTagTokensMapById
    }

    /**
     * When filterEditSuccess is false, the resume only sets it to true and does not reload. Every
     * later resume reads the filter from preferences and starts a load if none is running. Focus
     * request and search animation happen on both paths.
     */
    fun notifyPresenterOfOnResumeCompleted() {
        if (!activity.filterEditSuccess) {
            activity.filterEditSuccess = true
        } else {
            val filterSearchPrefString = localDataSource.filterSearch
            // Any parse failure falls back to a default FilterSearch, so a load still starts.
            try {
                activity.filterSearch = Gson().fromJson<FilterSearch>(filterSearchPrefString, FilterSearch::class.java)
            } catch (e: Exception) {
                activity.filterSearch = FilterSearch()
            }

            // Only the caller that flips the flag from false to true starts a load. If a load is
            // already running, no second load starts for this filter.
            if (loadingAtomicBoolean.compareAndSet(false, true)) {
                // The presenter is passed through a WeakReference, so the queued task does not
                // hold it strongly.
                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                    .execute(DataLoaderSearchList(WeakReference(this), activity.filterSearch))
            }
            activity.setFilterText(generateFilterText())
            activity.findViewById<SearchView>(R.id.searchView).requestFocus()
        }
        activity.findViewById<SearchView>(R.id.searchView).requestFocus()
        activity.animateSearchView()
    }

    /**
     * Runs after each load completes. A query saved during the load is merged against the fresh
     * complete list and cleared, so it is applied once. The spinner is hidden whether or not a
     * query was pending.
     */
    override fun onLoadCompleted() {
        if (savedQuery != "") {
            val mergedList = getMergedResults(activity.filteredRecyclerAdapter.completeList, savedQuery)
            savedQuery = ""
            activity.changeFilteredList(mergedList)
            if (activity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) {
                activity.hideSpinner()
            }
            // With no matches the recycler is hidden; otherwise it is shown only if it is not
            // already visible.
            if (mergedList.size == 0){
                activity.hideRecycler()
            }
            else{
                if (activity.findViewById<RecyclerView>(R.id.filterRecyclerView).visibility != View.VISIBLE) {
                    activity.showRecycler()
                }
            }
            // The search is finished, so focus leaves the search view and the keyboard is
            // dismissed.
            activity.findViewById<SearchView>(R.id.searchView).clearFocus()
            activity.hideInputMethod(activity.findViewById<SearchView>(R.id.searchView))
        }
        if (activity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) {
            activity.hideSpinner()
        }
    }

    /**
     * A height of zero means the keyboard closed. If focus had moved to a RelativeLayout, the
     * filtered list is empty and the empty-list message is not showing, the screen closes instead
     * of staying blank. Any other close only hides the keyboard container.
     */
    fun notifyPresenterOfKeyboardHeightChanged(keyboardHeight: Int) {
        if (keyboardHeight != 0) {
            activity.animateKeyboardContainer(keyboardHeight)
        } else {
            if (activity.currentFocus is RelativeLayout
                && activity.filteredRecyclerAdapter.filteredList.isEmpty()
                && activity.findViewById<TextView>(R.id.emptyListTextView).visibility != View.VISIBLE) {

                // Skips finish when the activity is already finishing.
                if (!activity.isFinishing) {
                    activity.finish()
                }
            } else {
                activity.hideKeyboardContainer()
            }
        }
    }


    /**
     * Builds a comma-separated summary. It lists member names in the filter's order, skipping ids
     * missing from familyMemberMap, then the date range, then each checked category label. Every
     * part ends in ", " and the date part is always appended, so deleting the last two characters
     * always removes a trailing separator. Example: member Ann with only calendar checked gives
     * "Ann,  S - E, " plus the calendar label, where S and E are the digitDate strings.
     */
    private fun generateFilterText(): String {
        val startDate = activity.filterSearch.startDate
        val endDate = activity.filterSearch.endDate
        val startDateString = DateUtility.digitDate(startDate)
        val endDateString = DateUtility.digitDate(endDate)
        val sb = StringBuilder()
        if (activity.filterSearch.familyMemberIDList.isNotEmpty()) {
            for (fmID in activity.filterSearch.familyMemberIDList) {
                if (activity.familyMemberMap.containsKey(fmID)) {
                    val fm = activity.familyMemberMap[fmID]
                    sb.append("${fm?.memberName}, ")
                }
            }
        }
        sb.append(" $startDateString - $endDateString, ")
        if (activity.filterSearch.calendarCheck) {
            sb.append("${activity.getString(R.string.filtering_calendar)}, ")
        }
        if (activity.filterSearch.todoCheck) {
            sb.append("${activity.getString(R.string.filtering_todo)}, ")
        }
        if (activity.filterSearch.recipesCheck) {
            sb.append("${activity.getString(R.string.filtering_recipes)}, ")
        }
        if (activity.filterSearch.checklistCheck) {
            sb.append("${activity.getString(R.string.filtering_checklists)}, ")
        }
        if (activity.filterSearch.stickyNotesCheck) {
            sb.append("${activity.getString(R.string.filtering_sticky)}, ")
        }
        if (activity.filterSearch.journalCheck) {
            sb.append("${activity.getString(R.string.filtering_journals)}, ")
        }
        if (activity.filterSearch.walletCheck) {
            sb.append("${activity.getString(R.string.filtering_wallet)}, ")
        }
        sb.delete(sb.length - 2, sb.length)
        return sb.toString()
    }


    private fun getCompleteListFromDb(filterSearch: FilterSearch): MutableList<SearchDataInterface> {
        val startDate = filterSearch.startDate
        val endDate = filterSearch.endDate

        val dateList = ArrayList<SearchDataInterface>()
        val dateSortedList = ArrayList<SearchDataInterface>()
        // Used only to order each item's memberIds by the member's ordering value. An id with no
        // member or no ordering gets a null key, which sortBy places first.
        val familyMemberMap = dbDataSource.getAllfamilyMembersWithoutBitmaps()

        if (filterSearch.checklistCheck) {
            val shoppingList = dbDataSource.getAllShoppingListItems()
            if (shoppingList.size != 0) {
                dateList.addAll(shoppingList)
            }
        }
        if (filterSearch.recipesCheck) {
            val recipeList = dbDataSource.getAllRecipe()
            if (recipeList.size != 0) {
                recipeList.sortBy { it.created_at }
                dateList.addAll(recipeList)
            }
        }
        if (filterSearch.calendarCheck) {
            val calendarHeaderModelList = ArrayList<SearchDataInterface>()
            // Android calendar entries are added regardless of the member filter.
            val androidCalendarList = getAndroidScheduleList(startDate, endDate)
            calendarHeaderModelList.addAll(androidCalendarList)
            if (filterSearch.familyMemberIDList.isEmpty()) {
                val list: ArrayList<Schedule> = ArrayList()
                val calendarHeaderModels = dbDataSource.getScheduleBetweenDates(startDate, endDate)
                list.addAll(calendarHeaderModels)
                for (item in list) {
                    val memberIds = item.memberIds
                    // Sorts each schedule's memberIds in place, so members keep the same order
                    // across items.
                    memberIds.sortBy { familyMemberMap[it]?.ordering?.toInt() }
                }
                calendarHeaderModelList.addAll(list)

            } else {
                val list: ArrayList<Schedule> = ArrayList()
                val calendarHeaderModels = dbDataSource.getScheduleBetweenDatesWithFamilyMembers(startDate, endDate, filterSearch.familyMemberIDList)
                list.addAll(calendarHeaderModels)
                for (item in list) {
                    val memberIds = item.memberIds
                    memberIds.sortBy { familyMemberMap[it]?.ordering?.toInt() }
                }
                calendarHeaderModelList.addAll(list)
            }

            dateSortedList.addAll(calendarHeaderModelList)
        }
        if (filterSearch.todoCheck) {
            val todoHeaderModelList = ArrayList<SearchDataInterface>()
            if (filterSearch.familyMemberIDList.isEmpty()) {
                val list: ArrayList<Todo> = ArrayList()
                val todoHeaderModels = dbDataSource.getTodoBetweenDates(startDate, endDate)
                list.addAll(todoHeaderModels)
                for (item in list) {
                    val memberIds = item.memberIds
                    // Same in-place member ordering as for schedules.
                    memberIds.sortBy { familyMemberMap[it]?.ordering?.toInt() }
                }
                todoHeaderModelList.addAll(list)

            } else {
                val list: ArrayList<Todo> = ArrayList()
                val todoHeaderModels = dbDataSource.getTodoBetweenDatesWithFamilyMembers(startDate, endDate, filterSearch.familyMemberIDList)
                list.addAll(todoHeaderModels)
                for (item in list) {
                    val memberIds = item.memberIds
                    memberIds.sortBy { familyMemberMap[it]?.ordering?.toInt() }
                }
                todoHeaderModelList.addAll(list)
            }

            dateSortedList.addAll(todoHeaderModelList)
        }
        if (filterSearch.stickyNotesCheck) {
            val stickyNotesList = dbDataSource.getStickysBetweenDates(startDate, endDate)
            dateSortedList.addAll(stickyNotesList)
        }
        if (filterSearch.journalCheck) {
            val journalsList = dbDataSource.getJournalsBetweenDatesWithOnlyImageAttachment(startDate, endDate)
            dateSortedList.addAll(journalsList)
        }
        if (filterSearch.walletCheck) {
            val walletHeaderModelList = ArrayList<SearchDataInterface>()
            if (filterSearch.familyMemberIDList.isEmpty()) {
                val list: ArrayList<WalletTransaction> = ArrayList()
                val walletHeaderModels = dbDataSource.getWalletBetween(startDate, endDate)
                list.addAll(walletHeaderModels)
                for (item in list) {
                    val memberIds = item.memberIds
                    // Same in-place member ordering as for schedules.
                    memberIds.sortBy { familyMemberMap[it]?.ordering?.toInt() }
                }
                walletHeaderModelList.addAll(list)

            } else {
                val list: ArrayList<WalletTransaction> = ArrayList()
                val walletHeaderModels = dbDataSource.getWalletBetweenWithFamilyMembers(startDate, endDate, filterSearch.familyMemberIDList)
                list.addAll(walletHeaderModels)

                for (item in list) {
                    val memberIds = item.memberIds
                    memberIds.sortBy { familyMemberMap[it]?.ordering?.toInt() }
                }
                walletHeaderModelList.addAll(list)
            }

            dateSortedList.addAll(walletHeaderModelList)
        }

        // by day first, then by search order within the day, then by exact time
        dateSortedList.sortWith(
            compareBy<SearchDataInterface> { CgUtils.midnight((it as SortedDataModel).getSortedDate()) }
                .thenBy { (it as SortedDataModel).getSearchOrder() }
                .thenBy { (it as SortedDataModel).getSortedDate() })
        // Appending the sorted block after the undated items keeps checklist and recipe entries
        // ahead of every dated item. The comparator above casts each dated item to
        // SortedDataModel, so each item added to dateSortedList must implement it.
        dateList.addAll(dateSortedList)

        return dateList
    }

    /**
     * Reads Android calendar events only from the calendar ids stored in localDataSource, for the
     * given date range.
     */
    private fun getAndroidScheduleList(startDate: Date, endDate: Date): List<AndroidSchedule> {
        return dbDataSource.getAndroidScheduleBetweenDates(localDataSource.calIDSet, startDate, endDate)
    }

    /**
     * Moves focus to the search layout first, so the search view loses focus before the filter
     * screen opens.
     */
    fun notifyPresenterOfFilterContainerClicked() {
        activity.findViewById<RelativeLayout>(R.id.searchLayout).requestFocus()
        activity.showFilterSearchActivity(activity.filterSearch)
    }


    /**
     * Empty queries are ignored. While a load runs, the query is only stored and a spinner is
     * shown, and onLoadCompleted applies it later. Otherwise results are built at once and
     * savedQuery is cleared again.
     */
    fun notifyPresenterOfSearchPerformed(q: String) {
        if (q != "") {
            savedQuery = q //hold this query and merge the search result with completeList once it is done loading.

            // The loader clears the flag before onLoadCompleted is posted. A query arriving in
            // that gap runs here against the new list, and onLoadCompleted then finds savedQuery
            // empty.
            if (!loadingAtomicBoolean.get()) {

                val mergedList = getMergedResults(activity.filteredRecyclerAdapter.completeList, q)
                savedQuery = ""
                activity.changeFilteredList(mergedList)
                if (mergedList.size == 0){
                    activity.hideRecycler()
                }
                else{
                    if (activity.findViewById<RecyclerView>(R.id.filterRecyclerView).visibility != View.VISIBLE) {
                        activity.showRecycler()
                    }
                }
                activity.findViewById<SearchView>(R.id.searchView).clearFocus()
                activity.hideInputMethod(activity.findViewById<SearchView>(R.id.searchView))
            }else{
                activity.hideRecycler()
                activity.showSpinner()
            }
        }
    }

    /**
     * Builds the display list in three sections. A "Checklist items" header precedes shopping
     * items whose name contains the query, and a "Recipes" header precedes matching recipes. Then
     * one date header appears for each day of the filter range that has matches. Matching is a
     * case-insensitive substring test on lowercased text, and a section with no matches gets no
     * header.
     */
    private fun getMergedResults(completeList: List<SearchDataInterface>, query: String): List<SearchDataInterface> {
        val lowercaseQuery = query.lowercase();
        val finalList = ArrayList<SearchDataInterface>()
        val checklistSearchLists: List<ShoppingListItem> = completeList.filterIsInstance<ShoppingListItem>().filter { s -> s.itemName.lowercase().contains(lowercaseQuery) }
        if (checklistSearchLists.isNotEmpty()) {
            finalList.add(SearchTextHeaderModel("Checklist items"))
            finalList.addAll(checklistSearchLists)
        }
        val recipeItems: List<Recipe> = completeList.filterIsInstance<Recipe>().filter { s -> s.recipeName.lowercase().contains(lowercaseQuery) }
        if (recipeItems.isNotEmpty()) {
            finalList.add(SearchTextHeaderModel("Recipes"))
            finalList.addAll(recipeItems)
        }
        // Only SortedDataModel items are grouped by day, and an item dated outside the filter
        // range ends up in no group.
        val dateModelsToSearch: List<SortedDataModel> = completeList.filterIsInstance<SortedDataModel>()
        if (dateModelsToSearch.isNotEmpty()){
            // The calendar is advanced before each day's comparison but the first, and a negative
            // numberOfDays (end before start) yields no date groups at all. Every match is found
            // by scanning the whole dated list once per day, so cost grows with days times items.
            var cal = getCalendarInstance(activity.filterSearch.startDate)
            // The loop below is inclusive. Example: if calculateDaysBetween returns 2 for a range
            // starting on the 1st, the 1st, 2nd and 3rd are each scanned.
            val numberOfDays = DateUtility.calculateDaysBetween(activity.filterSearch.startDate, activity.filterSearch.endDate)
            if (numberOfDays >= 0) {
                // step through the filter range day by day, grouping matches under a date header
                for (i in 0..numberOfDays) {
                    if (i > 0) cal.add(Calendar.DAY_OF_MONTH, 1)
                    val filteredList = dateModelsToSearch.filter { DateUtility.areSameDay(it.getSortedDate(), cal.time) }
                    val dateSearchList = ArrayList<SearchDataInterface>()
                    for (item in filteredList) {
                        // A type not listed here matches nothing and is dropped.
                        when (item) {
                            is Schedule -> {
                                // A schedule matches on its name, notes or location.
                                if (item.scheduleName.lowercase().contains(lowercaseQuery) || item.notes.lowercase().contains(lowercaseQuery) || item.location.lowercase().contains(lowercaseQuery)) {
                                    dateSearchList.add(item)
                                }
                            }
                            is Journal -> {
                               if (item.journalContent.lowercase().contains(lowercaseQuery)) {
                                    dateSearchList.add(item)
                                }
                            }
                            is Todo -> {
                                if (item.toDoName.lowercase().contains(lowercaseQuery) || item.notes.lowercase().contains(lowercaseQuery)) {
                                    dateSearchList.add(item)
                                }
                            }
                            is Sticky -> {
                                if (item.note.lowercase().contains(lowercaseQuery)) {
                                    dateSearchList.add(item)
                                }
                            }
                            is WalletTransaction -> {
                                // A wallet item matches on its category's name when the category
                                // is in walletCategoryMap, and otherwise on any of its tag names.
                                if(activity.walletCategoryMap.containsKey(item.category) && activity.walletCategoryMap[item.category]!!.categoryName.lowercase().contains(lowercaseQuery)) {
                                    dateSearchList.add(item)
                                }
                                else if(containsTag(lowercaseQuery, item.tags)){
                                    dateSearchList.add(item)
                                }
                            }
                            is AndroidSchedule -> {
                                // Android calendar entries match on their name only.
                                if (item.scheduleName.lowercase().contains(lowercaseQuery)) {
                                    dateSearchList.add(item)
                                }
                            }
                        }
                    }
                    if (dateSearchList.isNotEmpty()) {
                        // The header takes month, day and year from cal, which is on the day being
                        // scanned.
                        finalList.add(SearchDateHeaderModel(getMonth(cal), getDay(cal), getYear(cal)))
                        // sortBy is stable, so items with equal search order keep the time order
                        // they had in the complete list.
                        dateSearchList.sortBy { (it as SortedDataModel).getSearchOrder() }
                        finalList.addAll(dateSearchList)
                    }
                }
            }
        }
        return finalList
    }

    /**
     * Returns true at the first tag id whose token name contains the query. Ids missing from
     * tokensMap are skipped, and an empty tag list gives false.
     */
    private fun containsTag(lowercaseQuery: String, tags: List<String>): Boolean {
        for (tagId in tags){
            if(activity.tokensMap.containsKey(tagId) && activity.tokensMap[tagId]!!.tagName.lowercase().contains(lowercaseQuery)){
                return true
            }
        }
        return false
    }

    /**
     * A checklist result returns the item's shoppingList value as the selected id and carries no
     * date. Any other type is ignored, as in each click handler below.
     */
    fun notifyPresenterOfCheckListItemClick(searchDataInterface: SearchDataInterface) {
        if (searchDataInterface is ShoppingListItem) {
            val returnIntent = Intent()
            returnIntent.putExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Checklists.ordinal)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_ID, searchDataInterface.shoppingList)
            activity.completeActivity(returnIntent)
        }
    }

    /**
     * A recipe result carries its _id and no date.
     */
    fun notifyPresenterOfRecipeItemClick(searchDataInterface: SearchDataInterface) {
        if (searchDataInterface is Recipe) {
            val returnIntent = Intent()
            returnIntent.putExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Recipes.ordinal)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_ID, searchDataInterface._id)
            activity.completeActivity(returnIntent)
        }
    }

    fun notifyPresenterOfWalletItemClick(searchDataInterface: SearchDataInterface) {
        if (searchDataInterface is WalletTransaction) {
            val returnIntent = Intent()
            returnIntent.putExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Wallet.ordinal)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_ID, searchDataInterface._id)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_DATE, searchDataInterface.dateGMT)
            activity.completeActivity(returnIntent)
        }
    }

    fun notifyPresenterOfStickyItemClick(searchDataInterface: SearchDataInterface) {
        if (searchDataInterface is Sticky) {
            val returnIntent = Intent()
            returnIntent.putExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.StickyNotes.ordinal)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_ID, searchDataInterface._id)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_DATE, searchDataInterface.dateGMT)
            activity.completeActivity(returnIntent)
        }
    }

    fun notifyPresenterOfJournalItemClick(searchDataInterface: SearchDataInterface) {
        if (searchDataInterface is Journal) {
            val returnIntent = Intent()
            returnIntent.putExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Journal.ordinal)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_ID, searchDataInterface._id)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_DATE, searchDataInterface.dateGMT)
            activity.completeActivity(returnIntent)
        }
    }

    fun notifyPresenterOfTodoItemClick(searchDataInterface: SearchDataInterface) {
        if (searchDataInterface is Todo) {
            val returnIntent = Intent()
            returnIntent.putExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Todo.ordinal)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_ID, searchDataInterface._id)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_DATE, searchDataInterface.dueGMT)
            activity.completeActivity(returnIntent)
        }
    }

    fun notifyPresenterOfScheduleItemClick(searchDataInterface: SearchDataInterface) {
        if (searchDataInterface is Schedule) {
            val returnIntent = Intent()
            returnIntent.putExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.Schedule.ordinal)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_ID, searchDataInterface._id)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_DATE, searchDataInterface.startGMT)
            activity.completeActivity(returnIntent)
        }
    }

    /**
     * Android calendar entries return their eventID as the selected id, with the start date.
     */
    fun notifyPresenterOfAndroidScheduleItemClick(searchDataInterface: SearchDataInterface) {
        if (searchDataInterface is AndroidSchedule) {
            val returnIntent = Intent()
            returnIntent.putExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, AppConstants.DataModelType.AndroidSchedule.ordinal)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_ID, searchDataInterface.eventID)
            returnIntent.putExtra(MainSearchActivity.RETURN_SELECTED_DATE, searchDataInterface.startGMT)
            activity.completeActivity(returnIntent)
        }
    }

    /**
     * Hides the soft keyboard with the search view's window token, then finishes. Nothing happens
     * when the search view is absent.
     */
    fun notifyPresenterOfIconClick() {
        if (activity.findViewById<SearchView>(R.id.searchView) != null) {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(activity.findViewById<SearchView>(R.id.searchView).windowToken, 0)
            activity.finish()
        }
    }

    /**
     * Runs on a background executor and holds the presenter only weakly. If the presenter has been
     * collected, the load does nothing.
     */
    class DataLoaderSearchList(val mainSearchPresenterWeakReference: WeakReference<MainSearchPresenter>, val filterSearch: FilterSearch) : Runnable {
        override fun run() {
            val mainSearchPresenter = mainSearchPresenterWeakReference.get()
            if (mainSearchPresenter != null) {

                val dateList = mainSearchPresenter.getCompleteListFromDb(filterSearch)
                // The complete list is handed over before the flag is cleared, so a search that
                // sees the flag cleared already uses the new list.
                mainSearchPresenter.activity.changeCompleteList(dateList)
                mainSearchPresenter.loadingAtomicBoolean.set(false)

                // onLoadCompleted changes views, so it is posted to the activity's handler and
                // skipped once the activity is finishing.
                mainSearchPresenter.activity.handler.post {
                    if (!mainSearchPresenter.activity.isFinishing) {
                        mainSearchPresenter.onLoadCompleted()
                    }
                }
            }
        }
    }

}
