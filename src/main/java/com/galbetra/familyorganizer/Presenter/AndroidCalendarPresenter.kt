/*
 * Drives a screen for choosing which device calendars are shown and which calendar is the "from"
 * calendar. On resume it restores the show-all or hide-all label from LocalDataSource, loads
 * calendars from the database into the list and into a spinner prefixed by two synthetic entries,
 * and reselects the stored calendar id. Item taps toggle single ids in LocalDataSource.calIDSet,
 * while the state text, after a fade, fills that set with every listed id or empties it. Spinner
 * picks either open the create-calendar dialog or store the chosen id, with -1 for none;
 * LocalDataSource holds all of this selection state.
 */
package com.galbetra.familyorganizer.Presenter

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Spinner
import com.galbetra.familyorganizer.Activities.AndroidCalendarActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Models.AndroidCalendarModel
import com.galbetra.familyorganizer.R

class AndroidCalendarPresenter( val androidCalendarActivity: AndroidCalendarActivity            ){

    val dbDataSource = DBDataSource.getInstance(androidCalendarActivity.applicationContext)
    val localDataSource:LocalDataSource = LocalDataSource.getInstance(androidCalendarActivity.applicationContext)

    fun notifyPresenterOfOnResume(){


        val isAllCalendarInShownState = localDataSource.isAllCalendarInShownState
        setAllCalendarShownStateAndUI(isAllCalendarInShownState)

        val androidCalendarList = dbDataSource.allAndroidCalendars
        androidCalendarActivity.calendarModelChangeData(androidCalendarList)

        // The spinner adapter must receive its data before setSpinnerPosition, which reads the
        // adapter's itemsList.
        val adapterSpinnerData = generateSpinnerListFromCalendarList(androidCalendarList)
        androidCalendarActivity.setAndroidCalendarSpinnerAdapterData(adapterSpinnerData)
        setSpinnerPosition()
    }

    /**
     * Result is [no calendar, create new calendar, then calendarList]; with two calendars the
     * spinner gets four entries and the first real one is at position 2. The synthetic entries
     * carry only a displayName and are recognised later by comparing it with the same string
     * resources.
     */
    private fun generateSpinnerListFromCalendarList(calendarList:List<AndroidCalendarModel>):List<AndroidCalendarModel> {
        val newList = mutableListOf<AndroidCalendarModel>()
        val noCalendarNode = AndroidCalendarModel()
        noCalendarNode.displayName = androidCalendarActivity.getString(R.string.no_calendar_spinner)
        newList.add(noCalendarNode)

        val createCalendarNode = AndroidCalendarModel()
        createCalendarNode.displayName = androidCalendarActivity.getString(R.string.create_new_calendar_spinner)
        newList.add(createCalendarNode)

        newList.addAll(calendarList)

        return newList
    }

    private fun setSpinnerPosition(){
        val androidCalendarSpinnerAdapter = androidCalendarActivity.androidCalendarSpinnerAdapter
        val spinnerDataList = androidCalendarSpinnerAdapter.itemsList
        val selectedCalId = localDataSource.selectedCalID

        val spinnerDataSize = spinnerDataList.size
        // Stays -1 when no entry matches the stored id, in which case the spinner position is left
        // untouched; the first match wins.
        var spinnerPosition = -1

        for (i in 0 until spinnerDataSize){
            if (selectedCalId == spinnerDataList[i].calID){
                spinnerPosition = i
                break
            }
        }

        if (spinnerPosition >= 0) {
            androidCalendarActivity.setSpinnerPosition(spinnerPosition)
        }
    }

    fun notifyPresenterOfFromFamilyContainerClick(){
        androidCalendarActivity.findViewById<Spinner>(R.id.fromCalendarSpinner).performClick()
    }

    fun notifyPresenterOfToFamilyContainerClick(){
        // Fades the state text from opaque to transparent in 200 ms and then reverses once, so the
        // change made in onAnimationRepeat happens while the text is invisible.
        val alphaAnimation = AlphaAnimation(1f,0f)
        alphaAnimation.duration = 200
        alphaAnimation.repeatCount = 1
        alphaAnimation.repeatMode = Animation.REVERSE

        alphaAnimation.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) {
                // The current state is read before setAllCalendarShownStateAndUI writes the
                // flipped value, so label and selection set both flip the same way.
                val isAllCalendarInShownState = localDataSource.isAllCalendarInShownState
                setAllCalendarShownStateAndUI(!isAllCalendarInShownState)
                changeAllCalendarStates(!isAllCalendarInShownState)
            }

            override fun onAnimationEnd(animation: Animation?) {
                //Do nothing here
            }

            override fun onAnimationStart(animation: Animation?) {
                //Do nothing here
            }

        })
        androidCalendarActivity.startCalendarStateTextViewAnimation(alphaAnimation)
    }

    /**
     * Both branches store the new flag; only the label differs, hide all when everything is shown
     * and show all otherwise.
     */
    private fun setAllCalendarShownStateAndUI(newIsAllCalendarInShownState:Boolean){
        if(newIsAllCalendarInShownState){
            androidCalendarActivity.setCalendarStateText(androidCalendarActivity.getString(R.string.hide_all_calendars))
            localDataSource.isAllCalendarInShownState = newIsAllCalendarInShownState
        }else {
            androidCalendarActivity.setCalendarStateText(androidCalendarActivity.getString(R.string.show_all_calendars))
            localDataSource.isAllCalendarInShownState = newIsAllCalendarInShownState
        }
    }

    /**
     * With true the set becomes every calID in the recycler list; with false it becomes empty, and
     * the whole set is replaced before the list is redrawn.
     */
    fun changeAllCalendarStates(isAllCalendarsAllSelected: Boolean){
        val newList = hashSetOf<Long>()
        if (isAllCalendarsAllSelected) {
            androidCalendarActivity.androidCalendarRecyclerAdapter.androidCalendarModelList.forEach { androidCalendarModel ->
                newList.add(androidCalendarModel.calID)
            }
        }
        localDataSource.calIDSet = newList
        androidCalendarActivity.notifyAdapterOfDataSetChange()
    }

    fun isAllCalendarsSelected():Boolean{
        val androidCalendarRecyclerAdapter = androidCalendarActivity.androidCalendarRecyclerAdapter
        val androidCalendarModelList = androidCalendarRecyclerAdapter.androidCalendarModelList
        val selectedAndroidCalendars = localDataSource.calIDSet
        var isAllCalendarSelected = false
        // Only the sizes are compared: three stored ids against three listed calendars returns
        // true.
        if (selectedAndroidCalendars.size >= androidCalendarModelList.size){
            isAllCalendarSelected = true
        }
        return isAllCalendarSelected
    }

    fun notifyPresenterOfItemClick(calendarModel: AndroidCalendarModel?, adapterPosition: Int){
        // A null model is ignored; after the toggle the label is recomputed, so selecting every
        // calendar by hand switches it to hide all.
        if (calendarModel != null) {
            processAndroidCalendarChangeRequest(calendarModel)
            setAllCalendarShownStateAndUI(isAllCalendarsSelected())
            androidCalendarActivity.notifyAdapterOfItemChange(adapterPosition)
        }

    }

    private fun processAndroidCalendarChangeRequest(calendarModel: AndroidCalendarModel) {
        // The set is read, toggled for this calID and written back through the setter so
        // LocalDataSource receives the change.
        val selectedCalIDSet = localDataSource.calIDSet
        val calID = calendarModel.calID

        if (!selectedCalIDSet.contains(calID)) {
            selectedCalIDSet.add(calID)
        } else {
            selectedCalIDSet.remove(calID)
        }
        localDataSource.calIDSet = selectedCalIDSet
    }

    fun notifyPresenterOfOnBackPressed(){
        androidCalendarActivity.finish()
    }

    fun notifyPresenterOfFromCalendarSpinnerItemSelected(position: Int){
        val selectedSpinnerItemModel = androidCalendarActivity.androidCalendarSpinnerAdapter.getItem(position)
        // The create entry is identified by its display text matching the string resource, not by
        // id.
        if (selectedSpinnerItemModel.displayName == androidCalendarActivity.getString(R.string.create_new_calendar_spinner)){
            androidCalendarActivity.startCreateNewCalendarDialog()
        }else {
            setCalendarDestinationAndSetSpinnerText(selectedSpinnerItemModel)
        }

    }

   private fun setCalendarDestinationAndSetSpinnerText(calendarModel: AndroidCalendarModel){
            if (calendarModel.displayName == androidCalendarActivity.getString(R.string.no_calendar_spinner)){
                // -1 records that no calendar is chosen, and the colour indicator is hidden.
                localDataSource.selectedCalID = -1
                androidCalendarActivity.setFromCalendarIndicatorVisibility(View.GONE)
                if (calendarModel.displayName != null){
                    androidCalendarActivity.setFromCalendarText(androidCalendarActivity.getString(R.string.no_calendar))
                }
            }else {
                // A real calendar stores its id, shows its colour indicator and, when present, its
                // name.
                localDataSource.selectedCalID = calendarModel.calID
                androidCalendarActivity.setFromCalendarIndicatorVisibility(View.VISIBLE)
                androidCalendarActivity.setFromCalendarIndicatorColor(calendarModel.colorId)
                val calendarDisplayName = calendarModel.displayName
                if (calendarDisplayName != null) {
                    androidCalendarActivity.setFromCalendarText(calendarDisplayName)
                }
            }
    }
}
