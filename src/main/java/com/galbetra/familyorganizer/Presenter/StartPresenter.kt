package com.galbetra.familyorganizer.Presenter

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.animation.Animation
import com.galbetra.familyorganizer.Activities.MainActivity
import com.galbetra.familyorganizer.Activities.StartActivity
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.Sticky
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.LocationMainModel
import com.galbetra.familyorganizer.Models.MainDayModel
import com.galbetra.familyorganizer.Models.StickyMainModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.changeStatusBarColor
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import org.joda.time.LocalDate
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

class StartPresenter(val startActivity: StartActivity) {

    // Local data source
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(startActivity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance(startActivity.applicationContext)
    val authSource: AuthSource = AuthSource.getInstance()

    fun notifyPresenterOfOnResume() {
        // Check if we are able to bypass the splash screen
        // We must do this because this activity is finished once the passcode activity is
        // started after returning from the background
        // This allows us to let the passcode activity know if it was successful so we can bypass
        // processing the splash screen after successful entry
        if (startActivity.bypassPasscode) {
            // Now, process a delayed notification of splash screen completed
            notifyPresenterOfSplashScreenCompleted()
        } else {
            // Normal OnResume processing. Let the splash screen take over
            val handler = Handler()
            // Waits one second before the splash animation starts.
            handler.postDelayed({
              processSplashScreen()
            }, 1 * 1000L)
        }
    }

    fun findNextActivity(): Int {
        // Check first to see if the passcode option is on
        if (localDataSource.passcodeSelection && !startActivity.bypassPasscode) {
            // Passcode option is on and we haven't yet bypassed passcode entry
            return PASSCODE_ACTIVITY
        }
        // The create-member flag wins over the setup flag. A user who has passed both goes to
        // Main.
        if (localDataSource.hasPassedInitialCreateMember) {
                // Has been through the 'find' activity, go straight to Main
                return MAIN_ACTIVITY
            } else if (localDataSource.hasPassedInitialSetup) {
                return INITIAL_CREATE_ACTIVITY
            }

            return INITIAL_SETUP_ACTIVITY
    }

    fun loadNextActivity() {
        // There is no else branch, and all four return codes of findNextActivity are covered. Only
        // the passcode branch keeps this activity open, because the passcode result comes back to
        // it.
        when (findNextActivity()) {

            PASSCODE_ACTIVITY -> {
                // Start the passcode activity
                startActivity.startPasscodeActivity()
            }

            MAIN_ACTIVITY -> {
                // Finally, start the MainActivity and finish
                startActivity.startMainActivity()
                // This activity is no longer necessary and should only be displayed
                // once when the whole app is started up
                startActivity.finish()
            }

            INITIAL_CREATE_ACTIVITY -> {
                startActivity.startInitialCreateMemberActivity()
                // This activity is no longer necessary and should only be displayed
                // once when the whole app is started up
                startActivity.finish()
            }

            INITIAL_SETUP_ACTIVITY -> {
                startActivity.startInitialSetupActivity()
                // This activity is no longer necessary and should only be displayed
                // once when the whole app is started up
                startActivity.finish()
            }
        }
    }

    fun notifyPresenterOfSuccessfulPasscode() {
        // Since passcode was successful, we should be able to bypass it from now on
        // The only way for this to be reset is to start the app again from a killed state.
        // Then the user will not be able to get into the calendar until the passcode is entered
        startActivity.bypassPasscode = true
    }

    fun notifyPresenterOfCanceledPasscode() {
        // The only way to go from here is to finish the activity (and the app)
        // This will allow the user to open the app again and get another chance to
        // enter the passcode
        startActivity.finish()
    }

    fun processSplashScreen() {

        // Change the color of the statusbar to match the color of the logo background
        changeStatusBarColor(startActivity, R.color.colorPrimaryCalendar)

        // Now, display the splash screen to the user
        startActivity.displaySplashScreen(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                // When the splash screen ends, it will notify the presenter
                notifyPresenterOfSplashScreenCompleted()
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }
        })
    }

    private fun notifyPresenterOfSplashScreenCompleted() {

        // The flag is only read here. Both branches end the same way, but on the patch path the
        // sync and the next step run inside the callback, so they start only once the image patch
        // has finished.
        if (!localDataSource.sharedPreferences.getBoolean("PATCH_110_KEY", false)) {
            // Last thing to do is patch the images on disk
            dbDataSource.applyPatchImages {
                // We are done loading, now we can check for pending writes
                dbDataSource.beginUploadPendingSync()

                if (isPreloadNeeded()) {
                    preloadData()
                } else {
                    // After finishing patching the images, lets start finish the
                    // splash screen and go the the next activity
                    startDelayedNextActivityStart()
                }
            }
        } else {
            // We are done loading, now we can check for pending writes
            dbDataSource.beginUploadPendingSync()

            if (isPreloadNeeded()) {
                preloadData()
            } else {
                // Finish the splash screen and go to the next activity
                startDelayedNextActivityStart()
            }
        }

    }

    fun isPreloadNeeded(): Boolean {
        // Preloading happens only on the way to Main, so a pending passcode screen is never
        // preceded by a preload.
        return findNextActivity() == MAIN_ACTIVITY
    }

    private fun loadInitialBackgroundData(date: Date) {
        // Run the preloading process for all future processing...
        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
            .execute(DataLoaderInitialRunnable(WeakReference<StartPresenter>(this), date))
    }

    fun preloadData(){

        // The preload covers only the current date.
        val startDate= Date()
        loadInitialBackgroundData(startDate)
    }

    private fun createEmptyDayModelAroundDate(date: Date): ArrayList<MainDayModel> {


        val backgroundPhotoList = DateDataGenerator.setupBackgroundPhotos(
            startActivity.applicationContext,
            dbDataSource
        )

        // Shared statically with MainActivity so it reuses the same photo list.
        MainActivity.backgroundPhotosList = backgroundPhotoList


        val cal = Calendar.getInstance()

        var currentDayModel: MainDayModel
        val mainDayModelList = ArrayList<MainDayModel>()


        cal.time = date
        cal.add(Calendar.DATE, 0)

        var backgroundPhotoIndex =
            DateDataGenerator.calculateBackgroundPhotoIndex(cal.time, backgroundPhotoList)
        // The index must be valid for the list. An empty photo list would throw here. The returned
        // list holds exactly one model, for the given date.
        currentDayModel = MainDayModel(cal.time, backgroundPhotoList[backgroundPhotoIndex])

        mainDayModelList.add(currentDayModel)

        cal.add(Calendar.DATE, 1)

        return mainDayModelList


    }

    private fun populateDayModelItems(mainDayModelList: List<MainDayModel>) {
        for (currentDayModel in mainDayModelList) {
            populateDayModelItems(currentDayModel)
        }
    }

    private fun populateDayModelItems(currentDayModel: MainDayModel?) {
        if (currentDayModel != null) {

            var currentDate = currentDayModel.date


            // Keyed by member id. The same values feed the birthday and location lists, and the
            // map is used to order memberIds.
            val familyMemberWithoutBitmapMap = dbDataSource.allfamilyMembersWithoutBitmaps

            // Get Family Member List specific to current date being processed
            var relevantFamilyMemberList = getRelevantFamilyMemberListForDate(
                    currentDate,
                    familyMemberWithoutBitmapMap.values.toList()
                )

            // For location data
            // Get Family Member Location List specific to current date being processed
            var relevantFamilyMemberLocationList = getRelevantFamilyMemberLocationListForDate(
                currentDate,
                familyMemberWithoutBitmapMap.values.toList()
            )

            currentDayModel.dataModelItemList.clear()

            // Add the current daily weather to the model but only if the
            // current date being processed is no more than 5 days from the current date
            if (localDataSource.isWeatherFeatureOn && currentDate.compareTo(
                    CgUtils.addDaysToDate(
                        Date(), 5)) <= 0) {
                val dailyWeather = dbDataSource.getDailyWeather(currentDate)

                currentDayModel.dataModelItemList.add(dailyWeather)
            }

            if (relevantFamilyMemberList.isNotEmpty()) {
                currentDayModel.dataModelItemList.addAll(relevantFamilyMemberList)
            }

            // Add the scheduled items to the current date cell
            val todaySchedules = ArrayList<Schedule>()
            val scheduledList = dbDataSource.getScheduleOn(currentDate)
            todaySchedules.addAll(scheduledList)

            for(schedule in todaySchedules){
                // Ids missing from the map or with no ordering give a null key. Kotlin sorts nulls
                // first, so such ids end up ahead of the ordered ones. The sort is stable.
                schedule.memberIds.sortBy {
                    familyMemberWithoutBitmapMap [it]?.ordering?.toInt()
                }
            }


            // Add the scheduled items to the current date cell
            currentDayModel.dataModelItemList.addAll(todaySchedules)

            // Add the Todo items to the current date cell
            val todayTodos = ArrayList<Todo>()
            val todayTodosList = dbDataSource.getTodoOn(currentDate)
            todayTodos.addAll(todayTodosList)

            for(todoItem in todayTodos){
                todoItem.memberIds.sortBy {
                    familyMemberWithoutBitmapMap [it]?.ordering?.toInt()
                }
            }

            // Add the todo items to the current date cell
            currentDayModel.dataModelItemList.addAll(todayTodos)

            // Add the Journal items to the current date cell ( needs sorting )
            val todayJournals = dbDataSource.getJournalsWithThumbnails(currentDate)
            // Journals are ordered by dateGMT, with created_at breaking ties.
            todayJournals.sortWith(compareBy<Journal> { it.dateGMT }.thenBy{it.created_at})
            currentDayModel.dataModelItemList.addAll(todayJournals)


            // Add the sticky (sticky) items to the current date cell ( need sorting )
            // Cannot add all because need to process Sticky Main Model to include Sticky
            val todaySticky = dbDataSource.getStickyOn(currentDate)
            // Stickies are ordered by order, highest first, then by dateGMT ascending.
            todaySticky.sortWith(compareByDescending<Sticky>{it.order.toInt()}.thenBy{it.dateGMT})

            for (sticky in todaySticky){
                // convert sticky model to a sticky main model
                // so it can be with index and last index flag
                val stickyMainModel= StickyMainModel()
                // Wrapped so the list item can carry the index and last-index flags.
                stickyMainModel.sticky=sticky
                currentDayModel.dataModelItemList.add(stickyMainModel)
            }

            // Add the wallet items to the current date cell

            val todayWalletList = ArrayList<WalletTransaction>()
            val walletList = dbDataSource.getWalletOn(currentDate)
            todayWalletList.addAll(walletList)


            for(walletTransaction in todayWalletList){
                walletTransaction.memberIds.sortBy {
                    familyMemberWithoutBitmapMap [it]?.ordering?.toInt()
                }
            }


            // Add the wallet items to the current date cell
            currentDayModel.dataModelItemList.addAll(todayWalletList)

            // location

                for (familyMember in relevantFamilyMemberLocationList) {
                    val locationMainModel =
                        LocationMainModel(
                            familyMember
                        )

                    currentDayModel.dataModelItemList.add(locationMainModel)
                }



        }
    }

    private fun getRelevantFamilyMemberListForDate(
        date: Date,
        allFamilyMembers: List<FamilyMember>
    ) : List<FamilyMember>{
        val memberList = ArrayList<FamilyMember>()

        // Create calendar based on date
        val dateCalendar = getCalendarInstance(date)

        // Create calendar based on "today"
        val nowCalendar = Calendar.getInstance()

        // Check each family member birthdate to see if it matches the date we are processing
        for(familyMember in allFamilyMembers){
            if(familyMember.birthday!=null) {
                val birthDateCalendar = getCalendarInstance(familyMember.birthday!!)
                val yearTurned = getYear(birthDateCalendar)
                val nowYear = getYear(nowCalendar)

                // Was the current family member born before today
                // and birthdate month matches the current date being processed
                // and birthdate day matches the current date being processed
                if (
                    yearTurned < nowYear &&
                    getMonth(birthDateCalendar) == getMonth(dateCalendar) &&
                    getDay(birthDateCalendar) == getDay(dateCalendar)
                ) {
                    memberList.add(familyMember)
                }
            }
        }


        // Sort by birthday

        memberList.sortBy{it.birthday}

        return memberList

    }

    private fun getRelevantFamilyMemberLocationListForDate(
        localDate: Date,
        allFamilyMembers: List<FamilyMember>
    ) : List<FamilyMember>{
        val memberList = ArrayList<FamilyMember>()

        // Only return location data if the user has opted to allow it and the date is today's date
        if(  localDataSource.showMembersLocation &&
            LocalDate.now().compareTo(LocalDate(localDate)) == 0) {
            val currentFamilyMember = dbDataSource.selectedFamilyMemberWithoutBitmap

            // Check each family member location date to see if it matches the date we are processing
            for (familyMember in allFamilyMembers) {
                // The selected member is left out of their own location list. The comparison uses
                // equals.
                if (familyMember != currentFamilyMember &&
                    familyMember.locationSharingAllowed() &&
                    familyMember.hasLocationData()) {
                    // If we got here, we have a valid family member to add to our list
                        // Get the family members location date and compare it to the localDate
                        val dateOfLocationData = LocalDate(familyMember.locationDate)

                    // Make sure the date is today
                    if (LocalDate.now().compareTo(dateOfLocationData) == 0) {
                        memberList.add(familyMember)
                    }
                }
            }
        }

        return memberList

    }

    fun startDelayedNextActivityStart() {
        // Posts on the main looper explicitly, because this can be reached from the patch
        // callback, whatever thread that callback runs on.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            loadNextActivity()
        }, 1 * 1000L)
    }

    /**
     * Holds the presenter weakly so the background task does not keep it or its activity alive. If
     * it has been collected, run does nothing and no next screen is started.
     */
    class DataLoaderInitialRunnable(
        val startPresenterWeakReference: WeakReference<StartPresenter>,
        val date: Date
    ) : Runnable {

        override fun run() {
            val startPresenter = startPresenterWeakReference.get()
            if (startPresenter != null) {

                val mainDayModelList = startPresenter.createEmptyDayModelAroundDate(date)
                // Population runs on the background executor thread, before MainActivity is
                // started.
                startPresenter.populateDayModelItems(mainDayModelList)

                val intent = Intent(
                    startPresenter.startActivity.applicationContext
                    , MainActivity::class.java
                )

                // The list is handed over statically before the intent is sent, so MainActivity
                // can read it when it sees the "preloaded_data" flag.
                MainActivity.preloadedMainDayModelList = mainDayModelList
                intent.putExtra("preloaded_data", true)

                startPresenter.startActivity.startActivityWithIntent(intent)

                // Make sure to finish the Splash Screen now that we have started the preloading
                startPresenter.startActivity.finish()
            }
        }
    }

    /**
     * Return codes of findNextActivity. They must stay distinct so the when in loadNextActivity
     * can tell them apart.
     */
    companion object {
        const val PASSCODE_ACTIVITY = 0
        const val MAIN_ACTIVITY = 1
        const val INITIAL_CREATE_ACTIVITY = 2
        const val INITIAL_SETUP_ACTIVITY = 3
    }

}
