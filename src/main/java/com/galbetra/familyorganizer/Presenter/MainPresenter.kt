/*
 * Drives the main day-by-day screen of the activity it is built with. It answers that activity's
 * lifecycle, touch, click and picker callbacks, reads settings and the database, and pushes
 * results back through the activity's methods. Days are MainDayModel items in the outer adapter,
 * built in batches of five on a background executor and filled with weather, birthdays, schedules,
 * to-dos, journals, stickies, wallet entries and member locations, then handed over with a
 * DiffUtil result or an insert position. loadingAtomicBoolean lets one load run at a time: side
 * loads asked for meanwhile are dropped, and an initial load is parked in pendingInitialLoad until
 * the running one releases the flag on the UI thread. One-shot requests (a scroll date, a saved
 * date, a new sticky, a model to open) are stored on the activity by notify methods and consumed
 * on the next onResume or idle pull replication.
 */
package com.galbetra.familyorganizer.Presenter

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.couchbase.lite.replicator.Replication
import com.google.android.gms.ads.AdView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.galbetra.familyorganizer.Activities.MainActivity
import com.galbetra.familyorganizer.Activities.UpdateMessageActivity
import com.galbetra.familyorganizer.Adapters.MainInnerRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.MainOutterAdapterDiffUtil
import com.galbetra.familyorganizer.Adapters.MainOutterRecyclerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.GoogleApiManager
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Managers.PhotoMgr
import com.galbetra.familyorganizer.Managers.WeatherManager
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.DailyWeather
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.Model2.Sticky
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletCategory
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.AdModel
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.AppGlideModel
import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.Models.LocationMainModel
import com.galbetra.familyorganizer.Models.MainDayModel
import com.galbetra.familyorganizer.Models.StickyMainModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.AdMobManager
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.CustomTypefaceSpan
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.SLUtils
import com.galbetra.familyorganizer.utils.SLViewUtils
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getHour
import com.galbetra.familyorganizer.getMinutes
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import org.joda.time.LocalDate

/**
 * Holds the activity strongly for its whole life, so every view lookup and callback below goes
 * through this one instance; the nested loaders and callbacks reach the presenter only through a
 * WeakReference.
 */
class MainPresenter(val mainActivity: MainActivity) {
    companion object {
        /**
         * Besides limiting weather rows to days up to four days ahead, this is the offset
         * createEmptyDayModelLeftOfDate steps back, which with five days per batch makes a left
         * batch end exactly on its given date.
         */
        public const val FUTURE_WEATHER_DAYS_TO_DISPLAY = 4
        /**
         * Days each side batch adds: a left batch for date D covers D-4 through D, a right batch D
         * through D+4.
         */
        public const val DAYS_TO_RETRIEVE_PER_SIDE = 5
        /**
         * Added to the centre date in createEmptyDayModelAroundDate; at 0 the initial centre batch
         * holds the target day alone.
         */
        public const val INITIAL_DAYS_TO_RETRIEVE_PER_SIDE = 0
        /**
         * How close to either end of the loaded days a position may get before another batch is
         * requested; see isRightSideDataLoadNeeded and isLeftSideDataLoadNeeded for the
         * arithmetic.
         */
        public const val NUM_ITEMS_ON_SIDE_BEFORE_RELOAD = 3

        public const val DISPLAY_DATE_ANIMATION_DURATION: Long = 350

        public const val BEGIN_SEARCH_DELTA_Y = 600f

        /**
         * When today is more than four items away on an arrow click, the list first jumps to four
         * items short of today so the smooth scroll covers only that distance.
         */
        public const val ARROW_CLICK_SCROLL_DISTANCE = 4

        /**
         * Direction codes from determineDirectionOfScroll: right means the target date is later
         * than the day on screen, left earlier, none equal or no day shown yet.
         */
        public const val SCROLL_NONE = 0
        public const val SCROLL_LEFT = -1
        public const val SCROLL_RIGHT = 1
    }


    /**
     * Settings store, database and auth singletons are fetched once per presenter; the nested
     * runnables reach dbDataSource and the activity through the presenter.
     */
    val localDataSource = LocalDataSource.getInstance(mainActivity.applicationContext)
    val dbDataSource = DBDataSource.getInstance(mainActivity.applicationContext)
    val authSource = AuthSource.getInstance()
    /**
     * Assigned only inside the consent branch of notifyPresenterOfOnCreateComplete; a lateinit
     * read before that branch has run throws UninitializedPropertyAccessException.
     */
    private lateinit var consentInformation: ConsentInformation

    private val white = ContextCompat.getColorStateList(mainActivity, R.color.colorWhite)
    private val blue = ContextCompat.getColorStateList(
        mainActivity,
        R.color.colorPrimaryCalendar
    )
    private val todoGray = ContextCompat.getColorStateList(mainActivity, R.color.gray2)
    /**
     * red colours the date of an unchecked to-do whose due time has passed; gray colours a checked
     * to-do's name.
     */
    val red = ContextCompat.getColorStateList(mainActivity, R.color.mainTodoRed)
    val gray = ContextCompat.getColorStateList(mainActivity, R.color.gray)

    val scheduleColorStateList = DateDataGenerator.generateFamilyOrganizerColorStateListArray(mainActivity)

    /**
     * Option labels for the long-press bottom sheets, read once from string resources; each array
     * repeats the previous one and adds an option, in the order delete, move, maps.
     */
    val deleteOptionBottomSheetArray = arrayOf(
        mainActivity.getString(R.string.main_bottom_sheet_delete_option)
    )
    val deleteAndMoveOptionBottomSheetArray = arrayOf(
        mainActivity.getString(R.string.main_bottom_sheet_delete_option),
        mainActivity.getString(R.string.main_bottom_sheet_move_option)
    )
    val deleteAndMoveAndMapsOptionBottomSheetArray = arrayOf(
        mainActivity.getString(R.string.main_bottom_sheet_delete_option),
        mainActivity.getString(R.string.main_bottom_sheet_move_option),
        mainActivity.getString(R.string.main_bottom_sheet_maps_option)
    )

    /**
     * Seven fixed hex color strings, built once when the presenter is created.
     */
    val listOfColorStringValues = generateBirthdayColorStringList()

    /**
     * Set by whichever load starts first and cleared on the UI thread by
     * releaseLoadingFlagAndRunPendingLoad; while it is true a side load is skipped and an initial
     * load is parked.
     */
    val loadingAtomicBoolean = AtomicBoolean(false)
    /**
     * Written before DataLoaderInitialRunnable is queued and read by it on the executor; it only
     * matters when that load was asked to scroll to its date.
     */
    private var initialScrollDirection: Int = SCROLL_NONE

    private var shouldPromptUpdateNotice = false

    /**
     * Latest initial load requested while another load ran; a newer request overwrites an older
     * one, so only the last date survives. Volatile so a read on one thread sees a write made on
     * another.
     */
    @Volatile
    private var pendingInitialLoad: Pair<Date, Boolean>? = null

    /**
     * Builds a chooser for a support e-mail whose body starts with two blank lines and then
     * carries the app version, device maker and model, and SDK level, leaving room for the user to
     * write above them.
     */
    fun getEmailIntent(context: Context): Intent {
        val body = "\n\nApp Version: 1.1.13.20240830.1\n" + String.format("Device: %s %s", Build.MANUFACTURER, Build.MODEL) + "\n" + String.format(
            "OS Version: %s",
            Build.VERSION.SDK_INT
        )
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.putExtra(
            Intent.EXTRA_EMAIL, arrayOf(
                context.getString(R.string.email)
            )
        )
        emailIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            context.getString(R.string.subject)
        )
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        // This MIME type makes the chooser offer apps that handle e-mail messages rather than any
        // text sharer.
        emailIntent.type = "message/rfc822"

        return Intent.createChooser(emailIntent, "Send Email Using:")
    }

    fun startGoogleRateActivity() {
        SLViewUtils.startGoogleRateActivity(mainActivity)
    }

    /**
     * Plain-text share whose store link is built from the running package name, followed by a
     * second fixed link; the subject and body text are fixed English strings rather than
     * resources.
     */
    fun getSharingIntent(context: Context): Intent {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"

        // title
        sharingIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Check out Family Organizer"
        )

        // Body
        val googlePlayUrl =
            "https://play.google.com/store/apps/details?id=" + context.packageName
        val iosUrl = "http://apple.co/2aFo9KF"
        val body = String.format(
            "Check out this app:\n\nFamily Organizer for iOS\n%s\n\nFamily Organizer for Android\n%s",
            iosUrl,
            googlePlayUrl
        )
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body)
        return sharingIntent
    }

    /**
     * Opens the privacy page in whichever app handles ACTION_VIEW for that web address.
     */
    fun getPrivacyIntent(): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://www.appmaker.example/privacy")
        }
    }


    /**
     * Runs after the activity's onCreate: adjusts the layout, sets up tutorial and launch-count
     * state, installs replication listeners and, from the second launch on, starts the ad consent
     * flow when ads are shown.
     */
    fun notifyPresenterOfOnCreateComplete() {
        // Starts with an empty member map; onResume replaces it with members and their bitmaps
        // before any day is built.
        mainActivity.familyMemberMap = HashMap<String, FamilyMember>()

        val statusBarHeightInPx = localDataSource.statusBarHeightInPx
        // A stored height of 0 means none was measured, so the layout is left as is rather than
        // shifted for a transparent status bar.
        if (statusBarHeightInPx != 0) {
            mainActivity.statusBarHeight = statusBarHeightInPx
            mainActivity.setToFullscreenIfPossible()
            mainActivity.adjustLayoutsForTransparentStatusBar()
        }

        mainActivity.findViewById<TextView>(R.id.versionNumberTextView).text = "1.1.13.20240830.1"
        // The photo list lives on the MainActivity companion, so it is built by the first instance
        // only and reused by later ones until notifyPresenterOfBackgroundPhotosChanged replaces
        // it.
        if (MainActivity.backgroundPhotosList.isEmpty()) {
            MainActivity.backgroundPhotosList = DateDataGenerator.setupBackgroundPhotos(
                mainActivity.applicationContext,
                dbDataSource
            )
        }

        setTransitionAnimation()

        // Must run before the consent check below, because it increments the launch count that
        // check reads.
        processTutorialAndMainCountIfNeeded()
        // A notification date only becomes savedScrollToDate here; the jump happens when onResume
        // or the pull listener consumes it.
        processScrollToDateFromNotificationIfNeeded()

        shouldPromptUpdateNotice = true

        // Push replication events are ignored; only pull status affects this screen.
        dbDataSource.iPushListener = object : DBDataSource.ReplicationChangeListener {
            override fun onChange(event: Replication.ChangeEvent) {
            }
        }
        dbDataSource.iPullListener = object : DBDataSource.ReplicationChangeListener {
            override fun onChange(event: Replication.ChangeEvent) {
                // When pulled data has settled, the days are reloaded with the same date choice as
                // onResume: the current day, overridden by a pending scroll date, overridden in
                // turn by a saved date that turns scrolling off. Both pending values are cleared
                // as they are read.
                if (Replication.ReplicationStatus.REPLICATION_IDLE == event.status) {
                    var dateToDisplay = processDateToDisplay()
                    val scrollToDate = processScrollToDate()
                    var scrollDateEnabled = false

                    if (scrollToDate != null) {
                        dateToDisplay = scrollToDate
                        scrollDateEnabled = true
                    }

                    val savedDate = processSavedDate()
                    if (savedDate != null) {
                        dateToDisplay = savedDate
                        scrollDateEnabled = false
                    }
                    loadInitialBackgroundData(dateToDisplay, scrollDateEnabled)
                }
            }
        }

        // If the stored count was 0, processTutorialAndMainCountIfNeeded has already raised it to
        // 1 and this check fails; the next launch sees 2 and asks for consent.
        if (localDataSource.mustShowAds() && localDataSource.mainActivityCreateCount > 1) {
            val params: ConsentRequestParameters = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build()

            // Errors from the consent info update and from the form are both swallowed; the form
            // appears only when the platform reports that one is required.
            consentInformation = UserMessagingPlatform.getConsentInformation(mainActivity)
            consentInformation.requestConsentInfoUpdate(mainActivity , params, {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(mainActivity) { formError ->
                }
            }) { formError ->
            }
        }
    }

    private fun setTransitionAnimation() {
        // The fade is applied unless the starting intent passes false for this extra; a missing
        // extra counts as true.
        if (mainActivity.intent.getBooleanExtra("ANIMATION_NEEDED", true)) {
            mainActivity.overridePendingTransition(R.anim.fade_in_shorter, R.anim.fade_out_shorter)
        }
    }

    /**
     * Shows the built-in default image first and asks AdMob for a banner with the shared request;
     * the real banner replaces the image only when notifyPresenterOfBannerAdLoaded fires. With no
     * shared request the default image stays.
     */
    private fun processAdIfNeeded() {
        if (localDataSource.mustShowAds()) {
            displayDefaultAd()

            val adRequest = AdMobManager.adRequest
            adRequest?.let {
                mainActivity.findViewById<AdView>(R.id.adView)
                    .loadAd(adRequest)
            }
        } else {
            hideAllAds()
        }
    }

    /**
     * Called from the banner's load callback; swaps the default image for the loaded banner.
     */
    fun notifyPresenterOfBannerAdLoaded() {
        displayRealAd()
    }

    private fun hideAllAds() {
        mainActivity.findViewById<AdView>(R.id.adView).visibility = View.GONE
        mainActivity.findViewById<ImageView>(R.id.default7LAd).visibility = View.GONE
    }

    private fun displayDefaultAd() {
        mainActivity.findViewById<AdView>(R.id.adView).visibility = View.GONE
        mainActivity.findViewById<ImageView>(R.id.default7LAd).visibility = View.VISIBLE
    }

    private fun displayRealAd() {
        // Repeated load callbacks change nothing once the banner is already visible.
        if (mainActivity.findViewById<AdView>(R.id.adView).visibility != View.VISIBLE) {
            mainActivity.findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
            mainActivity.findViewById<ImageView>(R.id.default7LAd).visibility = View.GONE
        }
    }

    /**
     * Only a Date extra is taken; any other value, or none, leaves the saved scroll date
     * untouched.
     */
    private fun processScrollToDateFromNotificationIfNeeded() {
        val notificationDate = mainActivity.intent.getSerializableExtra("main_scroll_date")
        if (notificationDate is Date) {
            mainActivity.savedScrollToDate = notificationDate
        }
    }

    /**
     * Linear search with DateUtility.areEqual; returns the first matching index, or -1 when the
     * date is not among the models.
     */
    private fun findPositionOfDateInDayModels(
        date: Date,
        dayModelList: List<MainDayModel>
    ): Int {
        for (i in dayModelList.indices) {
            if (DateUtility.areEqual(dayModelList[i].date, date)) {
                return i
            }
        }

        return -1
    }

    /**
     * Builds the five days ending on the given date: for 10 June it steps back four days and
     * yields 6 to 10 June. Each day's photo is picked by indexing the shared list, so that list
     * must not be empty here.
     */
    private fun createEmptyDayModelLeftOfDate(date: Date): ArrayList<MainDayModel> {
        val backgroundPhotosList = MainActivity.backgroundPhotosList
        val calendar = Calendar.getInstance()
        val dayModels = ArrayList<MainDayModel>()

        calendar.time = date
        calendar.add(Calendar.DAY_OF_MONTH, -FUTURE_WEATHER_DAYS_TO_DISPLAY)
        for (i in 0 until DAYS_TO_RETRIEVE_PER_SIDE) {
            val correspondingBackgroundPosition =
                DateDataGenerator.calculateBackgroundPhotoIndex(calendar.time, backgroundPhotosList)
            dayModels.add(
                MainDayModel(
                    calendar.time,
                    backgroundPhotosList[correspondingBackgroundPosition]
                )
            )
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        return dayModels
    }

    /**
     * Builds the five days starting on the given date: 11 June yields 11 to 15 June.
     */
    private fun createEmptyDayModelRightOfDate(date: Date): List<MainDayModel> {
        val backgroundPhotosList = MainActivity.backgroundPhotosList
        val calendar = Calendar.getInstance()
        val dayModels = ArrayList<MainDayModel>()

        calendar.time = date
        for (i in 0 until DAYS_TO_RETRIEVE_PER_SIDE) {
            val correspondingBackgroundPosition =
                DateDataGenerator.calculateBackgroundPhotoIndex(calendar.time, backgroundPhotosList)
            dayModels.add(
                MainDayModel(
                    calendar.time,
                    backgroundPhotosList[correspondingBackgroundPosition]
                )
            )
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        return dayModels
    }

    /**
     * Yields a one-item list for the date shifted by INITIAL_DAYS_TO_RETRIEVE_PER_SIDE, which at 0
     * is the date itself; callers grow it with the side builders.
     */
    private fun createEmptyDayModelAroundDate(date: Date): ArrayList<MainDayModel> {
        val backgroundPhotosList = MainActivity.backgroundPhotosList
        val calendar = Calendar.getInstance()
        val dayModels = ArrayList<MainDayModel>()

        calendar.time = date
        calendar.add(Calendar.DAY_OF_MONTH, INITIAL_DAYS_TO_RETRIEVE_PER_SIDE)
        val correspondingBackgroundPosition =
            DateDataGenerator.calculateBackgroundPhotoIndex(calendar.time, backgroundPhotosList)
        dayModels.add(
            MainDayModel(
                calendar.time,
                backgroundPhotosList[correspondingBackgroundPosition]
            )
        )
        calendar.add(Calendar.DAY_OF_MONTH, 1)

        return dayModels
    }

    /**
     * Refreshes what the screen shows each time the activity resumes, starts the initial day load,
     * then may open a pending model dialog or an update notice.
     */
    fun notifyPresenterOfOnResume() {
        // Cleared so that a new pull-down can open search again; notifyPresenterOfPullDownChange
        // sets it when search opens.
        mainActivity.searchPullDownHasReachedMax = false
        mainActivity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)

        mainActivity.adjustPullDownImageViewAlphaFromPercent(0f)


        // Any non-empty stored location counts as a valid weather query.
        mainActivity.weatherHasValidQuery = localDataSource.weatherLocation != ""

        processAdIfNeeded()

        // Categories and members are reloaded before the day load, because populateDayModelItems
        // reads familyMemberMap to order member ids on each item.
        val walletCategoryList: MutableList<WalletCategory> = dbDataSource.walletCategories
        mainActivity.walletCategoryList = walletCategoryList

        val dbFamilyMembers = dbDataSource.getAllfamilyMembersAndBitmap()
        mainActivity.familyMemberMap = dbFamilyMembers

        // These set animation states and texts now; the badge and checklist move later, when
        // notifyPresenterOfRootLayoutDrawn applies the states.
        processOverdueTodoStateAndUpdateTextIfNeeded()
        processCheckListStateAndUpdateTextIfNeeded()
        processFABFilterButtonImage()

        processPremiumVisibility()

        // Date choice, in rising priority: the day on screen or now, a pending scroll date that
        // turns scrolling on, a saved date that turns it off. With a scroll date of 3 May and a
        // saved date of 1 May, 1 May loads without scrolling.
        var dateToDisplay = processDateToDisplay()
        var scrollDateEnabled = false

        val scrollToDate = processScrollToDate()
        if (scrollToDate != null) {
            dateToDisplay = scrollToDate
            scrollDateEnabled = true
        }

        val savedDate = processSavedDate()
        if (savedDate != null) {
            dateToDisplay = savedDate
            scrollDateEnabled = false
        }

        loadInitialBackgroundData(dateToDisplay, scrollDateEnabled)

        // A model picked elsewhere is opened once: the date is stored as savedDate so the next
        // resume or idle pull returns to it, and both request fields are reset.
        if (mainActivity.dataModelType != -1 && mainActivity.dataModelId != ""){
            mainActivity.savedDate = dateToDisplay
            openBaseModelDialog(mainActivity.dataModelType , mainActivity.dataModelId)
            mainActivity.dataModelType = -1
            mainActivity.dataModelId = ""
        }

        // Paired with the disable call in notifyPresenterOfOnPause.
        mainActivity.notifyViewToEnableOrientationListener()

        var isUpdateRequired: Boolean? = null
        // If remote config cannot be read the flag stays null and no update check follows.
        try {
            isUpdateRequired = Firebase.remoteConfig["REMOTE_CONFIG_UPDATE_REQUIRED"].asBoolean()
        } catch (e: Exception) {
        }

        if (isUpdateRequired == true ) {
            val sharedPreferences = LocalDataSource.getInstance(mainActivity).sharedPreferences
            val currentVersionString = sharedPreferences.getString("CURRENT_VERSION_STRING_KEY" , null)
            val updatedVersionString = Firebase.remoteConfig["REMOTE_CONFIG_UPDATE_REQUIRED_VERSION"].asString()
            // Version strings are compared part by part numerically, so "1.1.13" sorts after
            // "1.1.9". Nothing happens if either string is missing or empty.
            if (currentVersionString != null && updatedVersionString.isNotEmpty() && isVersionOlder(currentVersionString, updatedVersionString)){
                val intent = Intent(mainActivity , UpdateMessageActivity::class.java)
                intent.putExtra("UPDATE_TYPE_KEY" , 1)
                mainActivity.startActivity(intent)
            }
        }
    }

    /**
     * Returns true when current is lower than required. Parts are compared as numbers and a
     * missing or non-numeric part counts as 0, so 1.2 equals 1.2.0 and 1.2.beta sorts below 1.2.1;
     * equal strings give false.
     */
    private fun isVersionOlder(current: String, required: String): Boolean {
        val currentParts = current.split(".")
        val requiredParts = required.split(".")
        for (i in 0 until maxOf(currentParts.size, requiredParts.size)) {
            val c = currentParts.getOrNull(i)?.trim()?.toLongOrNull() ?: 0L
            val r = requiredParts.getOrNull(i)?.trim()?.toLongOrNull() ?: 0L
            if (c != r) return c < r
        }
        return false
    }

    /**
     * Records whether the overdue badge should show and sets its texts; a count of 0 or below only
     * marks the badge for hiding and leaves the old texts in place.
     */
    private fun processOverdueTodoStateAndUpdateTextIfNeeded(){
        val todoOverdueCount = dbDataSource.getCountOfOverdueToDos()
        if (todoOverdueCount <= 0) {
            mainActivity.todoAnimationState = AppConstants.AnimationState.Hide.ordinal
        } else {
            mainActivity.todoAnimationState = AppConstants.AnimationState.Show.ordinal
            mainActivity.setTodoOverDueBadgeText(todoOverdueCount.toString())

            val subTodoString = todoOverdueCount.toString()  + " " +  mainActivity.getString(R.string.navigation_drawer_todo_overdue)
            mainActivity.setTodoMenuItemSubText(subTodoString)
        }
    }

    /**
     * Coming back from the checklist screen hides the checklist UI now and marks it to show once
     * layout is drawn. Otherwise the list to show is compared with the one stored as the text
     * view's tag, and the UI is reset only for a different list or a changed item count; with
     * nothing to show the tag is cleared and the UI marked to hide.
     */
    private fun processCheckListStateAndUpdateTextIfNeeded() {
        if (mainActivity.fromCheckListItemActivity) {
            mainActivity.notifyViewToHideChecklistUI()
            mainActivity.checkListAnimationState = AppConstants.AnimationState.Show.ordinal
            mainActivity.fromCheckListItemActivity = false
        } else {
            val currentCheckList = getCurrentCheckListToDisplay()
            if (currentCheckList != null) {
                val currentTag = mainActivity.findViewById<TextView>(R.id.checkListItemTextView).tag
                var displayedChecklist: ShoppingList? = null
                if (currentTag is ShoppingList) {
                    displayedChecklist = currentTag
                }
                if (displayedChecklist == null || displayedChecklist._id != currentCheckList._id || (displayedChecklist._id == currentCheckList._id && displayedChecklist.itemCount != currentCheckList.itemCount)) {
                    mainActivity.checkListAnimationState = AppConstants.AnimationState.Show.ordinal
                    mainActivity.setDefaultCheckListUI(currentCheckList)
                }
            } else {
                mainActivity.checkListAnimationState = AppConstants.AnimationState.Hide.ordinal
                mainActivity.findViewById<TextView>(R.id.checkListItemTextView).tag = null
            }
        }
    }

    /**
     * Three drawer states: never subscribed, active and expired. An expiration equal to the
     * current instant matches none of them, and the drawer keeps what it showed before.
     */
    private fun processPremiumVisibility(){
        val expirationDate = localDataSource.premiumSubExpirationDate
        if(expirationDate == null){
            val tryPremiumTxt = mainActivity.getString(R.string.navigation_drawer_try_premium)
            mainActivity.setPremiumText(tryPremiumTxt)
            // A missing color resource falls back to a transparent list rather than passing null.
            mainActivity.setPremiumTextColor(ContextCompat.getColorStateList(mainActivity, R.color.white) ?: ColorStateList.valueOf(Color.TRANSPARENT))
            mainActivity.setPremiumTintAndSrc(0,R.drawable.premium_button_gradient)
            mainActivity.setPremiumMenuHeaderImageViewVisibility(View.GONE)
            mainActivity.setMenuHeaderImageViewVisibility(View.VISIBLE)
        } else if (expirationDate.after(Date())){
            val subscriptionTxt = mainActivity.getString(R.string.navigation_drawer_my_subscription)
            mainActivity.setPremiumText(subscriptionTxt)
            mainActivity.setPremiumTextColor(ContextCompat.getColorStateList(mainActivity, R.color.gray2) ?: ColorStateList.valueOf(Color.TRANSPARENT))
            mainActivity.setPremiumTintAndSrc(R.color.premiumGray , R.drawable.rounded_rectangle_30dp)
            mainActivity.setPremiumMenuHeaderImageViewVisibility(View.VISIBLE)
            mainActivity.setMenuHeaderImageViewVisibility(View.GONE)
        } else if (expirationDate.before(Date())){
            val subscriptionExpiredTxt = mainActivity.getString(R.string.navigation_drawer_subscription_expired)
            mainActivity.setPremiumText(subscriptionExpiredTxt)
            mainActivity.setPremiumTextColor(ContextCompat.getColorStateList(mainActivity, R.color.colorTogglePurple) ?: ColorStateList.valueOf(Color.TRANSPARENT))
            mainActivity.setPremiumTintAndSrc(R.color.premiumGray, R.drawable.rounded_rectangle_30dp)
            mainActivity.setPremiumMenuHeaderImageViewVisibility(View.GONE)
            mainActivity.setMenuHeaderImageViewVisibility(View.VISIBLE)
        }
    }

    /**
     * Resets each inner recycler to its default padding as the activity leaves the foreground, and
     * stops the orientation listener started in onResume.
     */
    fun notifyPresenterOfOnPause() {
        val bottomPadding = mainActivity.innerRecyclerBottomPadding
        mainActivity.notifyViewToUpdateViewHolderRecyclerToDefaults(bottomPadding)

        mainActivity.notifyViewToDisableOrientationListener()
    }

    /**
     * Date of the day currently shown, or the current time when no day is shown yet.
     */
    private fun processDateToDisplay(): Date {
        var dateToDisplay = Date()
        val currentModel = mainActivity.getMainOutterRecyclerItem()
        if (currentModel != null) {
            dateToDisplay = currentModel.date
        }

        return dateToDisplay
    }

    /**
     * One-shot read: a pending scroll date is returned and cleared, so a second call gives null.
     */
    private fun processScrollToDate(): Date? {
        val scrollToDate = mainActivity.savedScrollToDate
        if (scrollToDate != null) {
            mainActivity.savedScrollToDate = null
        }
        return scrollToDate
    }

    /**
     * Same one-shot read for the saved date, which onResume gives priority over a scroll date.
     */
    private fun processSavedDate(): Date? {
        val savedDate = mainActivity.savedDate
        if (savedDate != null) {
            mainActivity.savedDate = null
        }
        return savedDate
    }


    /**
     * Picks the most recently accessed checklist that is not completed and not empty, treating a
     * null count as not empty. The count found is stored on the returned list so the caller can
     * compare it with the list shown.
     */
    private fun getCurrentCheckListToDisplay(): ShoppingList? {
        val checkLists = dbDataSource.getAllShoppingLists()
        checkLists.sortWith(compareByDescending { it.listLastAccessed })

        for (shoppingList in checkLists) {
            val (itemCount, isCompleted) = dbDataSource.getShoppingListItemsCountAndIsCompleted(
                shoppingList
            )
            // For lists with counts 0, null and 4 in access order, the empty one is skipped and
            // the null-count one is returned if it is not completed.
            if ((itemCount == null || itemCount != 0) && !isCompleted) {
                shoppingList.itemCount = itemCount
                return shoppingList
            }
        }

        return null
    }

    /**
     * Immediate version of the overdue badge update, used after a to-do checkbox changes; it reads
     * the count from the database again.
     */
    private fun processOverDueTodoUi(animated: Boolean) {
        val todoOverdueCount = dbDataSource.getCountOfOverdueToDos()

        if (todoOverdueCount <= 0) {
            mainActivity.hideTodoOverdueBadgeUI(animated)
            mainActivity.hideTodoMenuItemSubTextView()
        } else {
            mainActivity.showTodoOverdueBadgeUIIfNeeded(animated)
            mainActivity.setTodoOverDueBadgeText(todoOverdueCount.toString())

            val subTodoString = todoOverdueCount.toString()  + " " +  mainActivity.getString(R.string.navigation_drawer_todo_overdue)
            mainActivity.showTodoMenuItemSubTextUI()
            mainActivity.setTodoMenuItemSubText(subTodoString)
        }
    }

    /**
     * With a filter member set, the button shows that member's photo as a circle with 6 px padding
     * and a white tint once the attachment loads, posted to the UI thread; a failed load changes
     * nothing. With no filter it gets the default icon, no padding and the blue tint.
     */
    private fun processFABFilterButtonImage() {
        val favoriteMemberId = localDataSource.filterMemberId
        if (favoriteMemberId != "") {
            val selectedFamilyMember = dbDataSource.getFamilyMemberFromDocumentId(favoriteMemberId)
            // A member without a picture leaves the button as it is.
            if (selectedFamilyMember.profileImageName != null) dbDataSource.getFamilyMemberAttachment(
                selectedFamilyMember,
                object : BitmapLoadListener {
                    override fun onCompleted(bitmap: Bitmap?) {
                        mainActivity.runOnUiThread {
                            mainActivity.findViewById<ImageView>(R.id.fabFilter)
                                .setImageDrawable(bitmap?.getCircularDrawable(mainActivity))
                            mainActivity.findViewById<ImageView>(R.id.fabFilter).setPadding(
                                6, 6, 6, 6
                            )
                            mainActivity.findViewById<ImageView>(R.id.fabFilter)
                                .backgroundTintList = white
                        }
                    }

                    override fun onFailure(error: String?) {
                    }
                })
        } else {

            mainActivity.findViewById<ImageView>(R.id.fabFilter)
                .setImageDrawable(mainActivity.getDrawable(R.drawable.filter_button))
            mainActivity.findViewById<ImageView>(R.id.fabFilter).setPadding(
                0, 0, 0, 0
            )
            mainActivity.findViewById<ImageView>(R.id.fabFilter)
                .backgroundTintList = blue
        }
    }

    /**
     * On create counts divisible by five (0, 5, 10, ...) at most one tutorial is shown: the first
     * not yet seen in the order all-set, rotate, calendar, search, marked seen at once. The count
     * is incremented on every call.
     */
    private fun processTutorialAndMainCountIfNeeded() {
        val mainCount = localDataSource.mainActivityCreateCount
        val displayTutorial = mainCount % 5 == 0
        if (displayTutorial) {
            val allSetSeen = localDataSource.tutorialAllSet
            val rotateSeen = localDataSource.tutorialRotation
            val searchSeen = localDataSource.tutorialSearch
            val calendarSeen = localDataSource.tutorialCalendar

            if (!allSetSeen) {
                val animationFadeIn =
                    AnimationUtils.loadAnimation(
                        mainActivity.applicationContext, android.R.anim.fade_in
                    )
                mainActivity.findViewById<RelativeLayout>(R.id.tutorialAllSetScreen).startAnimation(
                    animationFadeIn
                )
                mainActivity.findViewById<RelativeLayout>(R.id.tutorialAllSetScreen).visibility =
                    View.VISIBLE

                localDataSource.tutorialAllSet = true
            } else if (!rotateSeen) {
                val animationFadeIn =
                    AnimationUtils.loadAnimation(
                        mainActivity.applicationContext, android.R.anim.fade_in
                    )
                mainActivity.findViewById<RelativeLayout>(R.id.tutorialRotate).startAnimation(
                    animationFadeIn
                )
                mainActivity.findViewById<RelativeLayout>(R.id.tutorialRotate).visibility =
                    View.VISIBLE

                // The rotate hint keeps looping until it is hidden; see startRotateAnimation.
                startRotateAnimation()

                localDataSource.tutorialRotation = true
            } else if (!calendarSeen) {
                val animationFadeIn =
                    AnimationUtils.loadAnimation(
                        mainActivity.applicationContext, android.R.anim.fade_in
                    )
                mainActivity.findViewById<RelativeLayout>(R.id.tutorialCalendar).startAnimation(
                    animationFadeIn
                )
                mainActivity.findViewById<RelativeLayout>(R.id.tutorialCalendar).visibility =
                    View.VISIBLE

                localDataSource.tutorialCalendar = true
            } else if (!searchSeen) {
                val animationFadeIn =
                    AnimationUtils.loadAnimation(
                        mainActivity.applicationContext, android.R.anim.fade_in
                    )
                mainActivity.findViewById<RelativeLayout>(R.id.tutorialSearch).startAnimation(
                    animationFadeIn
                )
                mainActivity.findViewById<RelativeLayout>(R.id.tutorialSearch).visibility =
                    View.VISIBLE

                localDataSource.tutorialSearch = true
            }
        }

        localDataSource.mainActivityCreateCount = mainCount + 1
    }

    /**
     * Chains a fade-in, a 600 ms rotation that starts when the fade-in ends, and a fade-out after
     * both. fillAfter keeps the last frame; on end the image is hidden and the same set restarts
     * 100 ms later while the activity is not finishing, so it repeats until hideTutorialView
     * clears it.
     */
    private fun startRotateAnimation() {
        val rotate = AnimationUtils.loadAnimation(mainActivity.applicationContext, R.anim.rotate)
        val fadeIn =
            AnimationUtils.loadAnimation(mainActivity.applicationContext, android.R.anim.fade_in)
        val fadeOut =
            AnimationUtils.loadAnimation(mainActivity.applicationContext, android.R.anim.fade_out)

        val set = AnimationSet(false)
        set.addAnimation(fadeIn)
        rotate.duration = 600
        rotate.startOffset = fadeIn.getDuration()
        set.addAnimation(rotate)
        // The fade-out offset is the fade-in length plus 600 ms, so it begins right after the
        // rotation.
        fadeOut.startOffset = fadeIn.getDuration() + rotate.getDuration()
        set.addAnimation(fadeOut)

        set.fillAfter = true

        set.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                mainActivity.findViewById<ImageView>(R.id.tutorialRotationImageView).visibility =
                    View.INVISIBLE

                val handler = mainActivity.handler
                handler.postDelayed(Runnable {
                    if (!mainActivity.isFinishing) {
                        mainActivity.findViewById<ImageView>(R.id.tutorialRotationImageView)
                            .startAnimation(set)
                    }
                }, 100)
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })

        mainActivity.findViewById<ImageView>(R.id.tutorialRotationImageView).startAnimation(set)
    }


    /**
     * Fills every day, finds where dateToDisplay sits, diffs the new list against the adapter's
     * current list and hands both to the activity with that position. isGoingToExpand tells the
     * activity whether any day holds a sticky that is about to open.
     */
    private fun populateDayModelItemsAroundAndNotifyChange(
        dateToDisplay: Date,
        dayModelList: List<MainDayModel>,
        foregroundArrayIndex: Int
    ) {
        for (dayModel: MainDayModel in dayModelList) {
            populateDayModelItems(dayModel)
        }

        // -1 when dateToDisplay is not among the models.
        val newPosition = findPositionOfDateInDayModels(dateToDisplay, dayModelList)

        val diffCallback = MainOutterAdapterDiffUtil(dayModelList, mainActivity.mainOutterRecyclerAdapter.mMainDayModelList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        val isGoingToExpand = dayModelList.any { dayModel ->
            dayModel.dataModelItemList.any { dataModelInterface ->
                dataModelInterface is StickyMainModel && dataModelInterface.isGoingToExpand
            }
        }

        mainActivity.updateDayModelListDataAndPosition(
            diffResult, dayModelList, newPosition, foregroundArrayIndex, isGoingToExpand
        )
    }

    /**
     * Fills each day in the list in turn; an empty list does nothing.
     */
    private fun populateDayModelItems(mainDayModelList: List<MainDayModel>) {
        if (mainDayModelList.isNotEmpty()) {
            for (dayModel: MainDayModel in mainDayModelList) {
                populateDayModelItems(dayModel)
            }
        }
    }

    /**
     * True for indices 0 through lastIndex; for an empty list lastIndex is -1, so every position
     * gives false.
     */
    private fun isValidPosition(position: Int, list: List<Any>): Boolean {
        return position in 0..list.lastIndex
    }

    /**
     * Rebuilds one day's items in a fixed order: weather, birthdays, schedules, to-dos, journals,
     * stickies, a possible new sticky, wallet entries, member locations. With a filter member set,
     * birthdays, schedules, to-dos, wallet entries and locations are limited to that member, while
     * journals and stickies are not. A null day does nothing.
     */
    private fun populateDayModelItems(currentDayModel: MainDayModel?) {
        if (currentDayModel != null) {
            val date = currentDayModel.date

            val familyMemberListForDate = getRelevantFamilyMemberListForDate(date)
            val familyMemberLocationListForDate = getRelevantFamilyMemberLocationListForDate(date)
            val filterMemberId = localDataSource.filterMemberId

            // Cleared first so that a rebuild replaces the old items rather than adding to them.
            currentDayModel.dataModelItemList.clear()

            // The weather row is added for any day no later than four days from now, past days
            // included; at noon on 10 June the limit is noon on 14 June.
            if (localDataSource.isWeatherFeatureOn
                && date.compareTo(CgUtils.addDaysToDate(Date(), FUTURE_WEATHER_DAYS_TO_DISPLAY)) <= 0
            ) {
                currentDayModel.dataModelItemList.add(dbDataSource.getDailyWeather(date))
            }

            // filtered
            if (filterMemberId != "") {
                // add the filtered family member's birthday
                if (familyMemberListForDate.isNotEmpty()) {
                    for (familyMember: FamilyMember in familyMemberListForDate) {
                        if (familyMember._id == filterMemberId) {
                            currentDayModel.dataModelItemList.add(familyMember)
                        }
                    }
                }

                val scheduleAndAndroidScheduleList =
                    getSortedScheduleAndAndroidScheduleList(date, filterMemberId)
                currentDayModel.dataModelItemList.addAll(scheduleAndAndroidScheduleList)

                val toDoList = ArrayList<Todo>()
                toDoList.addAll(dbDataSource.getTodoOnFiltered(date, filterMemberId))
                // Member ids are ordered by each member's ordering; ids missing from
                // familyMemberMap give null, which sortBy puts first.
                toDoList.forEach { it.memberIds.sortBy { mainActivity.familyMemberMap[it]?.ordering?.toInt() } }
                currentDayModel.dataModelItemList.addAll(toDoList)

                val journals = dbDataSource.getJournalsWithThumbnails(date)
                // Journals go oldest first with ties broken by id; the stickies below go newest
                // first.
                journals.sortWith(compareBy<Journal> { it.dateGMT }.thenBy { it._id })
                currentDayModel.dataModelItemList.addAll(journals)

                val stickyList = dbDataSource.getStickyOn(date)
                stickyList.sortWith(compareByDescending<Sticky> { it.dateGMT }.thenBy { it._id })

                for (sticky: Sticky in stickyList) {
                    val stickyMainModel = StickyMainModel()
                    stickyMainModel.sticky = sticky
                    currentDayModel.dataModelItemList.add(stickyMainModel)
                }

                // A sticky requested by notifyPresenterOfNewStickyEdit is added once, to the day
                // whose date equals newStickyDate to the millisecond; it is flagged to expand and
                // its index is recorded for the view.
                if (mainActivity.mustInsertNewSticky && mainActivity.newStickyDate == date) {
                    mainActivity.mustInsertNewSticky = false
                    val stickyMainModel = StickyMainModel()
                    stickyMainModel.sticky.dateGMT = date
                    stickyMainModel.isGoingToExpand = true

                    currentDayModel.dataModelItemList.add(stickyMainModel)
                    currentDayModel.dataModelPositionOfNewSticky =
                        currentDayModel.dataModelItemList.size - 1
                }

                val walletList = ArrayList<WalletTransaction>()
                walletList.addAll(dbDataSource.getWalletOnFiltered(date, filterMemberId))
                walletList.forEach { it.memberIds.sortBy { mainActivity.familyMemberMap[it]?.ordering?.toInt() } }
                currentDayModel.dataModelItemList.addAll(walletList)

                for (familyMember: FamilyMember in familyMemberLocationListForDate) {
                    if (familyMember._id == filterMemberId) {
                        val locationMainModel = LocationMainModel(familyMember)
                        currentDayModel.dataModelItemList.add(locationMainModel)
                    }
                }
            } else {// filter is off - add all family members and schedule
                // Filter off: every birthday, schedule, to-do, wallet entry and shared location
                // for the day is added.
                currentDayModel.dataModelItemList.addAll(familyMemberListForDate)

                val scheduleAndAndroidScheduleList = getSortedScheduleAndAndroidScheduleList(date, null)
                currentDayModel.dataModelItemList.addAll(scheduleAndAndroidScheduleList)

                val toDoList = ArrayList<Todo>()
                val todoOnLocal = dbDataSource.getTodoOn(date)
                toDoList.addAll(todoOnLocal)
                toDoList.forEach { it.memberIds.sortBy { mainActivity.familyMemberMap[it]?.ordering?.toInt() } }
                currentDayModel.dataModelItemList.addAll(toDoList)

                val journals = dbDataSource.getJournalsWithThumbnails(date)
                journals.sortWith(compareBy<Journal> { it.dateGMT }.thenBy { it._id })
                currentDayModel.dataModelItemList.addAll(journals)

                val stickyList = dbDataSource.getStickyOn(date)
                stickyList.sortWith(compareByDescending<Sticky> { it.dateGMT }.thenBy { it._id })

                for (sticky: Sticky in stickyList) {
                    val stickyMainModel = StickyMainModel()
                    stickyMainModel.sticky = sticky
                    currentDayModel.dataModelItemList.add(stickyMainModel)
                }

                if (mainActivity.mustInsertNewSticky && mainActivity.newStickyDate == date) {
                    mainActivity.mustInsertNewSticky = false
                    val stickyMainModel = StickyMainModel()
                    stickyMainModel.sticky.dateGMT = date
                    stickyMainModel.isGoingToExpand = true

                    currentDayModel.dataModelItemList.add(stickyMainModel)
                    currentDayModel.dataModelPositionOfNewSticky =
                        currentDayModel.dataModelItemList.size - 1
                }

                val walletList = ArrayList<WalletTransaction>()
                walletList.addAll(dbDataSource.getWalletOn(date))
                walletList.forEach { it.memberIds.sortBy { mainActivity.familyMemberMap[it]?.ordering?.toInt() } }
                currentDayModel.dataModelItemList.addAll(walletList)

                for (familyMember: FamilyMember in familyMemberLocationListForDate) {
                    val locationMainModel = LocationMainModel(familyMember)
                    currentDayModel.dataModelItemList.add(locationMainModel)
                }
            }

            // A lone AdModel, or one that is the second of exactly two items, is removed from the
            // day.
            if (currentDayModel.dataModelItemList.size == 1 && currentDayModel.dataModelItemList.get(0) is AdModel) {
                currentDayModel.dataModelItemList.removeAt(0)
            } else if (currentDayModel.dataModelItemList.size == 2 && currentDayModel.dataModelItemList.get(1) is AdModel) {
                currentDayModel.dataModelItemList.removeAt(1)
            }
        }
    }

    /**
     * Members whose birthday has this day's month and day and who were born in an earlier year
     * than the current one, sorted by birth date so older members come first; members born this
     * year are left out.
     */
    private fun getRelevantFamilyMemberListForDate(date: Date): List<FamilyMember> {
        val familyMemberList: MutableList<FamilyMember> = mutableListOf()
        val currentFamilyMemberList = mainActivity.familyMemberMap.values.toList()
        val currentDayCalendar = date.getCalendarInstance()
        val todayCalendar = Calendar.getInstance()

        for (familyMember: FamilyMember in currentFamilyMemberList) {
            val birthday = familyMember.birthday
            if (birthday != null) {
                val birthdayCalendar = birthday.getCalendarInstance()

                if (birthdayCalendar.getYear() < todayCalendar.getYear() &&
                    birthdayCalendar.getMonth() == currentDayCalendar.getMonth() &&
                    birthdayCalendar.getDay() == currentDayCalendar.getDay()
                ) familyMemberList.add(familyMember)
            }
        }
        familyMemberList.sortWith(compareBy { it.birthday })
        return familyMemberList
    }

    /**
     * Filled only for today and only with location display on: other members who allow sharing,
     * have location data and whose location date is today. The selected member is excluded by
     * equality with the database's selected member.
     */
    private fun getRelevantFamilyMemberLocationListForDate(date: Date): List<FamilyMember> {
        val familyMemberList: MutableList<FamilyMember> = mutableListOf()
        if (localDataSource.showMembersLocation) {
            if (LocalDate.now().compareTo(LocalDate(date)) == 0) {
                val familyMemberMapExcludingSelected = mainActivity.familyMemberMap.values.toList()
                val selectedFamilyMember = dbDataSource.selectedFamilyMemberWithBitmap
                for (familyMember: FamilyMember? in familyMemberMapExcludingSelected) {
                    if (familyMember != selectedFamilyMember && familyMember != null && familyMember.locationSharingAllowed() && familyMember.hasLocationData()) {
                        if (LocalDate.now()
                                .compareTo(LocalDate(familyMember.locationDate)) == 0
                        ) {
                            familyMemberList.add(familyMember)
                        }
                    }
                }
            }
        }
        return familyMemberList
    }

    /**
     * Device calendar events from the calendar ids saved in settings are merged with the app's
     * schedules, filtered to the member when filterMemberId is set, then sorted together by
     * DateDataGenerator's priority sorter.
     */
    private fun getSortedScheduleAndAndroidScheduleList(
        date: Date,
        filterMemberId: String?
    ): List<DataModelInterface> {
        val dataModelList = ArrayList<DataModelInterface>()
        val androidScheduleOn =
            dbDataSource.getAndroidScheduleOn(localDataSource.calIDSet, date)
        dataModelList.addAll(androidScheduleOn)

        val scheduleList = ArrayList<Schedule>()

        if (filterMemberId == null) {
            scheduleList.addAll(dbDataSource.getScheduleOn(date))
        } else {
            scheduleList.addAll(dbDataSource.getScheduleOnFiltered(date, filterMemberId))
        }

        scheduleList.forEach { it.memberIds.sortBy { mainActivity.familyMemberMap[it]?.ordering?.toInt() } }
        dataModelList.addAll(scheduleList)
        DateDataGenerator.schedulePrioritySorterForDataModelInterface(dataModelList)

        return dataModelList
    }

    /**
     * Runs once a scroll settles on a position: resets and sets the weekday color, updates the
     * arrows and the displayed date, and starts a weather fetch for that day when needed.
     */
    private fun notifyPresenterOfMainPageChange(currentPosition: Int) {
        val currentDayModel = mainActivity.getMainOutterRecyclerItem(currentPosition)
        if (currentDayModel != null) {
            mainActivity.resetDayOfWeekColor()
            mainActivity.setDayOfWeekColor(currentDayModel.getDayOfWeek())
            setVisibilityAndAnimationForArrows(currentDayModel)
            mainActivity.updateAndAnimateDisplayDateIfNeeded(currentDayModel)
            updateWeatherDataIfNeeded(currentDayModel)
        }
    }

    /**
     * Fetches weather only for today or later, when the day's first item is a DailyWeather with a
     * blank description and a location is stored; the row is marked loading first so it shows
     * progress.
     */
    private fun updateWeatherDataIfNeeded(currentDayModel: MainDayModel) {
        if ((currentDayModel.date.compareTo(CgUtils.midnight(Date())) >= 0) && currentDayModel.dataModelItemList.isNotEmpty()) {
            val dailyWeather = currentDayModel.dataModelItemList.firstOrNull()

            if (dailyWeather is DailyWeather && dailyWeather.weatherDescription.isBlank()) {
                val zipcodeOrEmptyString = localDataSource.weatherLocation

                if (zipcodeOrEmptyString.isNotEmpty() && !zipcodeOrEmptyString.isBlank()) {
                    // A weather row without a date falls back to now.
                    val date = dailyWeather.dateGMT ?: Date()
                    dailyWeather.isLoadingWeather = true

                    getAndStoreWeatherData(zipcodeOrEmptyString, date)
                }
            }
        }
    }

    /**
     * Appends five days after the last loaded one on the light executor when the position nears
     * the right end; if another load holds the flag the request is dropped, and the next swipe
     * asks again.
     */
    private fun loadRightSideDataIfNeeded(currentPositionOfRecycler: Int) {
        if (isRightSideDataLoadNeeded(currentPositionOfRecycler)) {
            val isLoading = loadingAtomicBoolean.compareAndSet(false, true)
            if (isLoading) {
                val dateToLoadEmptyModels = CgUtils.addDaysToDate(
                    mainActivity.mainOutterRecyclerAdapter.mMainDayModelList.last().date, 1
                )

                // The day after the last loaded day: with 15 June last, the batch covers 16 to 20
                // June.
                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                    .execute(
                        DataLoaderRightRunnable(
                            WeakReference(this),
                            dateToLoadEmptyModels,
                            foregroundArrayIndexGenerator()
                        )
                    )
            }
        }
    }

    /**
     * With 11 days loaded and one visible, position 7 gives 10 - (7 + 1 - 1) = 3, within the
     * threshold, so true; position 5 gives 5 and false. lastItemVisible covers a window that
     * reaches past the end.
     */
    fun isRightSideDataLoadNeeded(currentPositionOfRecycler: Int): Boolean {
        val numItemsVisibleInList =
            mainActivity.findViewById<RecyclerView>(R.id.mainOutterRecyclerView).childCount

        val lastItemVisible =
            currentPositionOfRecycler + numItemsVisibleInList > mainActivity.mainOutterLinearLayoutManager.itemCount - 1
        val numberOfItemsFromRightEnd =
            (mainActivity.mainOutterLinearLayoutManager.itemCount - 1) - (currentPositionOfRecycler + numItemsVisibleInList - 1)

        return lastItemVisible || numberOfItemsFromRightEnd <= NUM_ITEMS_ON_SIDE_BEFORE_RELOAD
    }

    /**
     * Mirror of the right side: prepends the five days before the first loaded day.
     */
    private fun loadLeftSideDataIfNeeded(currentPositionOfRecycler: Int) {
        if (isLeftSideDataLoadNeeded(currentPositionOfRecycler)) {
            val isLoading = loadingAtomicBoolean.compareAndSet(false, true)
            if (isLoading) {
                // The day before the first loaded day: with 6 June first, the batch covers 1 to 5
                // June.
                val dateToLoadEmptyModels = CgUtils.addDaysToDate(
                    mainActivity.mainOutterRecyclerAdapter.mMainDayModelList.first().date, -1
                )

                DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                    .execute(
                        DataLoaderLeftRunnable(
                            WeakReference(this),
                            dateToLoadEmptyModels,
                            foregroundArrayIndexGenerator()
                        )
                    )
            }
        }
    }

    /**
     * Builds the target day X and the five days before it, X-5 to X, fills them and diffs against
     * the adapter; X ends at index 5. The values 0, newPosition and 1 go to the activity, which
     * performs the scroll.
     */
    private fun processDataLoaderInitialWithScrollRight(
        dateToScrollTo: Date,
        foregroundArrayIndexGenerator: Int
    ) {
        val dataModelsToAdd: ArrayList<MainDayModel> = createEmptyDayModelAroundDate(dateToScrollTo)

        // One day before the target, so the left batch ends the day before it and X is not
        // duplicated.
        val dayLeftOfFirst = CgUtils.addDaysToDate(dataModelsToAdd.first().date, -1)
        dataModelsToAdd.addAll(0, createEmptyDayModelLeftOfDate(dayLeftOfFirst))

        populateDayModelItems(dataModelsToAdd)

        val newPosition = findPositionOfDateInDayModels(dateToScrollTo, dataModelsToAdd)
        val positionToExecuteScroll: Int = 1

        val diffCallback =
            MainOutterAdapterDiffUtil(dataModelsToAdd, mainActivity.mainOutterRecyclerAdapter.mMainDayModelList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        mainActivity.updateDayModelListDataAndScrollToPosition(
            diffResult,
            dataModelsToAdd,
            0,
            newPosition,
            positionToExecuteScroll,
            foregroundArrayIndexGenerator
        )
    }

    /**
     * Builds the target day X and the five days after it, X to X+5; X sits at index 0, and the
     * last index, 5, is passed with -1 to the activity.
     */
    private fun processDataLoaderInitialWithScrollLeft(
        dateToScrollTo: Date,
        foregroundArrayIndexGenerator: Int
    ) {

        val dataModelsToAdd = createEmptyDayModelAroundDate(dateToScrollTo)

        // One day after the target, so the right batch starts the day after it.
        val dayRightOfLast = CgUtils.addDaysToDate(dataModelsToAdd.last().date, 1)
        dataModelsToAdd.addAll(createEmptyDayModelRightOfDate(dayRightOfLast))

        populateDayModelItems(dataModelsToAdd)

        val newPosition = findPositionOfDateInDayModels(dateToScrollTo, dataModelsToAdd)
        val positionToExecuteScroll = dataModelsToAdd.lastIndex

        val diffCallback =
            MainOutterAdapterDiffUtil(dataModelsToAdd, mainActivity.mainOutterRecyclerAdapter.mMainDayModelList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        mainActivity.updateDayModelListDataAndScrollToPosition(
            diffResult,
            dataModelsToAdd,
            positionToExecuteScroll, newPosition, -1, foregroundArrayIndexGenerator
        )
    }

    /**
     * Used when no scroll direction applies or scrolling is off; it is the plain initial load.
     */
    private fun processDataLoaderInitialWithScrollNone(
        dateToScrollTo: Date,
        foregroundArrayIndexGenerator: Int
    ) {
        processDataLoaderInitial(dateToScrollTo, foregroundArrayIndexGenerator)
    }

    /**
     * Builds X-5 to X, fills them and replaces the adapter list through a diff with X at index 5,
     * then builds X+1 to X+5 and hands them to the activity with position -1. Both parts run on
     * the executor thread that called it.
     */
    private fun processDataLoaderInitial(
        dateToScrollTo: Date,
        foregroundArrayIndexGenerator: Int
    ) {
        // With INITIAL_DAYS_TO_RETRIEVE_PER_SIDE at 0, first and last are the same single day.
        val dataModelsInsideRange = createEmptyDayModelAroundDate(dateToScrollTo)
        val dayModelLeftOfFirst = dataModelsInsideRange.first()
        val dayModelRightOfLast = dataModelsInsideRange.last()

        val dayLeftOfFirstDate = CgUtils.addDaysToDate(dayModelLeftOfFirst.date, -1)
        val dayRightOfLastDate = CgUtils.addDaysToDate(dayModelRightOfLast.date, 1)

        val dataModelsOutsideLeftDay = createEmptyDayModelLeftOfDate(dayLeftOfFirstDate)
        // This becomes the list for the first part: X-5 to X-1 followed by X.
        dataModelsOutsideLeftDay.addAll(dataModelsInsideRange)

        fun executeRegularDataLoad() {

            fun executeDataLoadRight() {
                val dataModelsOutsideRightDay = createEmptyDayModelRightOfDate(dayRightOfLastDate)

                populateDayModelItems(dataModelsOutsideRightDay)
                mainActivity.updateDayModelListDataAtPosition(
                    dataModelsOutsideRightDay,
                    -1, foregroundArrayIndexGenerator
                )
            }

            // The diff runs against the adapter's current list, so this part replaces whatever
            // days were loaded before.
            populateDayModelItemsAroundAndNotifyChange(
                dateToScrollTo, dataModelsOutsideLeftDay, foregroundArrayIndexGenerator
            )
            executeDataLoadRight()
        }

        executeRegularDataLoad()
    }

    /**
     * Compares the destination with the day on screen; with no day shown yet it returns
     * SCROLL_NONE.
     */
    private fun determineDirectionOfScroll(destinationDate: Date): Int {
        val currentDayModel = mainActivity.getMainOutterRecyclerItem()

        if (currentDayModel != null) {
            return if (destinationDate.compareTo(currentDayModel.date) > 0) {
                SCROLL_RIGHT
            } else if (destinationDate.compareTo(currentDayModel.date) < 0) {
                SCROLL_LEFT
            } else {
                SCROLL_NONE
            }
        }

        return SCROLL_NONE
    }

    /**
     * Called as a swipe toward later days begins; it only checks whether more days must be loaded.
     */
    fun notifyPresenterOfPossibleMainPageChangeRight(currentPositionOfRecycler: Int) {
        loadRightSideDataIfNeeded(currentPositionOfRecycler)
    }

    /**
     * Called once the scroll has settled on a position.
     */
    fun notifyPresenterOfOnScrolledRight(currentPositionOfRecycler: Int) {
        notifyPresenterOfMainPageChange(currentPositionOfRecycler)
    }

    /**
     * Drops removed photos, adds newly added ones, replaces the shared list and picks each loaded
     * day's photo again before redrawing the whole outer list.
     */
    fun notifyPresenterOfBackgroundPhotosChanged(
        photosAddedUniqueIdsArray: Array<String>?,
        photosRemovedUniqueIDsArray: Array<String>?
    ) {
        val backgroundPhotosList = MainActivity.backgroundPhotosList
            .filterNot { photosRemovedUniqueIDsArray?.contains(it._id) == true }.toMutableList()
        photosAddedUniqueIdsArray?.let { addedIds ->
            // Each added photo is loaded as the list is at start.
            for (backgroundPhoto in dbDataSource.allBackgroundPhotosNotDeleted.filter { it._id in addedIds }) {
                DateDataGenerator.populateBackgroundPhotoAndBlurDrawable(mainActivity.applicationContext, dbDataSource, backgroundPhoto)
                backgroundPhotosList.add(backgroundPhoto)
            }
        }
        // As setupBackgroundPhotos, an empty list gets a default photo for the index calculation.
        if (backgroundPhotosList.isEmpty()) backgroundPhotosList.add(BackgroundPhoto())
        MainActivity.backgroundPhotosList = backgroundPhotosList

        // Each day takes its photo again from the changed list.
        for (dayModel in mainActivity.mainOutterRecyclerAdapter.mMainDayModelList) {
            dayModel.backgroundPhoto =
                backgroundPhotosList[DateDataGenerator.calculateBackgroundPhotoIndex(dayModel.date, backgroundPhotosList)]
        }
        // A full redraw, since any day's photo may have changed.
        mainActivity.mainOutterRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * Deferred until the running load finishes while another load holds the flag.
     */
    private fun loadInitialBackgroundData(dateToScrollTo: Date, scrollToDateEnabled: Boolean) {

        // The flag stays set until the runnable calls releaseLoadingFlagAndRunPendingLoad.
        val isLoading = loadingAtomicBoolean.compareAndSet(false, true)

        if (isLoading) {
            // The direction reads the views, so it is found here on the main thread.
            initialScrollDirection = determineDirectionOfScroll(dateToScrollTo)
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                .execute(
                    DataLoaderInitialRunnable(
                        WeakReference(this),
                        dateToScrollTo,
                        scrollToDateEnabled,
                        foregroundArrayIndexGenerator()
                    )
                )
        } else {
            // A later call overwrites this pair, so only the newest parked request runs.
            pendingInitialLoad = Pair(dateToScrollTo, scrollToDateEnabled)
        }
    }

    /**
     * Posted to the UI thread; the parked request is cleared before it is retried, and it parks
     * again if another load took the flag in between.
     */
    private fun releaseLoadingFlagAndRunPendingLoad() {
        mainActivity.runOnUiThread {
            loadingAtomicBoolean.set(false)
            val pending = pendingInitialLoad
            if (pending != null) {
                pendingInitialLoad = null
                loadInitialBackgroundData(pending.first, pending.second)
            }
        }
    }

    /**
     * Index of the newest start session in foregroundArrayOfBooleans; onStart appends true and
     * onStop turns the last entry false. Each load carries this index to the activity with its
     * result.
     */
    fun foregroundArrayIndexGenerator(): Int {
        return mainActivity.foregroundArrayOfBooleans.lastIndex
    }

    fun notifyPresenterOfOutterRecyclerScrolled(direction: Int) {
    }

    /**
     * Fades the pull-down image with the drag; the first time the drag reaches maxPullDownPixels,
     * search opens, and the flag keeps further movement from opening it again until onResume
     * clears it.
     */
    fun notifyPresenterOfPullDownChange(percentOfPullDown: Float, pixelOfScroll: Float) {
        mainActivity.adjustPullDownImageViewAlphaFromPercent(percentOfPullDown)
        if (pixelOfScroll >= maxPullDownPixels && !mainActivity.searchPullDownHasReachedMax) {
            mainActivity.searchPullDownHasReachedMax = true
            hideTutorialView()
            mainActivity.startSearchActivity()
        }
    }

    fun notifyPresenterOfPullDownStop() {
        mainActivity.adjustPullDownImageViewAlphaWithAnimation(0f)
    }

    /**
     * The maximum pull-down distance in pixels, converted from a dp constant with this device's
     * density.
     */
    val maxPullDownPixels: Float = dpToPixels(
        AppConstants.MAX_MAIN_ACTIVITY_PULL_DOWN_DP,
        mainActivity.applicationContext
    )

    fun notifyPresenterOfPullDownComplete() {
    }


    /**
     * Called as a swipe toward earlier days begins; it only checks whether more days must be
     * loaded.
     */
    fun notifyPresenterOfPossibleMainPageChangeLeft(currentPositionOfRecycler: Int) {
        loadLeftSideDataIfNeeded(currentPositionOfRecycler)
    }

    /**
     * Called once a leftward scroll has settled on a position.
     */
    fun notifyPresenterOfOnScrolledLeft(currentPositionOfRecycler: Int) {
        notifyPresenterOfMainPageChange(currentPositionOfRecycler)
    }

    /**
     * Keeps the two most recent ACTION_MOVE x positions in alternating slots and, on ACTION_UP,
     * measures from the older one. Moves at 300 then 280 and up at 270: slot one holds 300, slot
     * two 280, the flag is true, so 270 - 300 = -30 and right-side loading is checked. Move and up
     * events are consumed, others are not.
     */
    fun notifyPresenterOfOutterRecyclerOnTouch(
        event: MotionEvent,
        recyclerView: RecyclerView
    ): Boolean {
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()

        if (event.action == MotionEvent.ACTION_MOVE) {
            if (mainActivity.useOutterScroll) {
                mainActivity.outterScrollPosition = event.rawX
                mainActivity.useOutterScroll = false
            } else {
                mainActivity.outterScrollPosition1 = event.rawX
                mainActivity.useOutterScroll = true
            }
            return true
        }

        // With no visible item, or an up event at the same x as the older move, no load is
        // checked.
        if (firstVisibleItemPosition != -1 && event.action == MotionEvent.ACTION_UP) {
            val touchDownX =
                if (mainActivity.useOutterScroll) mainActivity.outterScrollPosition else mainActivity.outterScrollPosition1
            val xDistance = event.rawX - touchDownX

            if (xDistance < 0) {
                notifyPresenterOfPossibleMainPageChangeRight(firstVisibleItemPosition)
            } else if (xDistance > 0) {
                notifyPresenterOfPossibleMainPageChangeLeft(firstVisibleItemPosition)
            }

            return true
        }

        return false
    }

    /**
     * Hides the first visible tutorial among rotate, calendar and search, clearing the rotation
     * image's animation before hiding the rotate one.
     */
    private fun hideTutorialView() {
        if (mainActivity.findViewById<RelativeLayout>(R.id.tutorialRotate).visibility == View.VISIBLE) {
            mainActivity.findViewById<ImageView>(R.id.tutorialRotationImageView).clearAnimation()
            mainActivity.findViewById<RelativeLayout>(R.id.tutorialRotate).visibility = View.GONE
        } else if (mainActivity.findViewById<RelativeLayout>(R.id.tutorialCalendar).visibility == View.VISIBLE) {
            mainActivity.findViewById<RelativeLayout>(R.id.tutorialCalendar).visibility = View.GONE
        } else if (mainActivity.findViewById<RelativeLayout>(R.id.tutorialSearch).visibility == View.VISIBLE) {
            mainActivity.findViewById<RelativeLayout>(R.id.tutorialSearch).visibility = View.GONE
        }
    }

    /**
     * Each start appends a new session entry, so entries of earlier sessions stay false after
     * their stop.
     */
    fun notifyPresenterOfOnStart() {
        mainActivity.foregroundArrayOfBooleans.add(true)
    }

    fun notifyPresenterOfOnStop() {
        mainActivity.foregroundArrayOfBooleans[mainActivity.foregroundArrayOfBooleans.lastIndex] =
            false
    }

    /**
     * Compares midnight of the shown day with midnight today to pick which arrow animation the
     * activity runs.
     */
    private fun setVisibilityAndAnimationForArrows(currentDayModel: MainDayModel) {
        val currentDate = DateUtility.midnight(Date())
        val dateBeingViewed = DateUtility.midnight(currentDayModel.date)

        if (dateBeingViewed.compareTo(currentDate) == 0) {
            mainActivity.notifyViewToAnimateArrowsForSelectedDateEqualsToday()
        } else if (dateBeingViewed.after(currentDate)){
            mainActivity.notifyViewToAnimateArrowsForSelectedDateAfterToday()
        } else if (dateBeingViewed.before(currentDate)){
            mainActivity.notifyViewToAnimateArrowsForSelectedDateBeforeToday()
        }
    }

    /**
     * Takes the list back to today. If today is not loaded, a full load at today with scrolling
     * starts. Otherwise, when today is more than four items away, the list first jumps four items
     * short of it after preloading images there; shown 2 and today at 10 jumps to 6, then scrolls
     * to 10.
     */
    fun notifyPresenterOfArrowClick() {

        val position: Int = findPositionOfDateInMainDayModelList(Date())

        if (position == -1) {
            loadInitialBackgroundData(Date(), true)
        } else {
            val currentPosition = mainActivity.getMainOutterRecyclerDisplayPostion()
            if (currentPosition != -1) {
                mainActivity.scrollToPositionEnabled = false

                animateAlphaOfDisplayDateForSmoothScroll(SCROLL_NONE)

                // A positive gap means today lies to the right of the shown day, a negative one to
                // the left.
                val dateIsBacked = position - currentPosition > 4
                val dateIsAhead = position - currentPosition < -4
                if (dateIsBacked) {
                    mainActivity.preloadGlideToLeftOfPosition(position)
                    mainActivity.setPosition(position - ARROW_CLICK_SCROLL_DISTANCE)
                } else if (dateIsAhead) {
                    mainActivity.preloadGlideToRightOfPosition(position)
                    mainActivity.setPosition(position + ARROW_CLICK_SCROLL_DISTANCE)
                }
            }
            // Runs even when no position is shown.
            mainActivity.scrollToPosition(position)
        }
    }

    /**
     * Matches by midnight in the default time zone, so any time on the same local day matches; -1
     * when that day is not loaded.
     */
    private fun findPositionOfDateInMainDayModelList(dateToFind: Date): Int {
        val calendar = Calendar.getInstance()
        calendar.time = dateToFind
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val midnightDateToFind = calendar.time

        for (i in 0 until mainActivity.mainOutterRecyclerAdapter.mMainDayModelList.size) {
            val currentDateToCheck =
                mainActivity.mainOutterRecyclerAdapter.mMainDayModelList[i].date

            if (currentDateToCheck != null) {
                calendar.time = currentDateToCheck
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                val currentMidnightDateToCheck = calendar.time
                if (midnightDateToFind.compareTo(currentMidnightDateToCheck) == 0) {
                    return i
                }
            }
        }

        return -1
    }

    /**
     * Only recorded; onResume consumes it as a scroll target.
     */
    fun notifyPresenterOfDirectDateSelection(selectedDate: Date) {
        mainActivity.savedScrollToDate = selectedDate
    }

    /**
     * Only recorded; the next rebuild of the day with that exact date adds the expanding sticky.
     */
    fun notifyPresenterOfNewStickyEdit(selectedDate: Date) {
        mainActivity.mustInsertNewSticky = true
        mainActivity.newStickyDate = selectedDate
    }

    /**
     * Only recorded; onResume opens the dialog after the day load starts and resets both fields.
     */
    fun notifyPresenterOfModelSelection (type : Int , id : String) {
        mainActivity.dataModelType = type
        mainActivity.dataModelId = id
    }

    /**
     * A tap on a weather row without a description starts a fetch for the displayed date when a
     * location is stored, or offers the two ways to set one. Either way the row is marked loading;
     * the location callbacks or notifyPresenterOfWeatherLocationDismissal stop it.
     */
    fun notifyPresenterOfWeatherClick(dataModel: DataModelInterface) {
        if (dataModel is DailyWeather) {
            if (dataModel.weatherDescription.isNullOrEmpty()) {
                val zipcodeOrEmptyString = localDataSource.weatherLocation

                if (zipcodeOrEmptyString.isNotEmpty() && !zipcodeOrEmptyString.isBlank()) {
                    val date = mainActivity.getDisplayDate() ?: Date()

                    getAndStoreWeatherData(zipcodeOrEmptyString, date)
                } else {
                    val dialogTitle =
                        mainActivity.getResources().getString(R.string.settings_weather_menu_title)
                    val dialogTitleBackBtn =
                        mainActivity.getResources().getString(R.string.cancel)
                    val options = arrayOf(
                        mainActivity.getResources().getString(R.string.settings_weather_menu_option1),
                        mainActivity.getResources().getString(R.string.settings_weather_menu_option2)
                    )

                    mainActivity.showWeatherLocationDialog(
                        dialogTitle,
                        dialogTitleBackBtn,
                        options
                    )
                }

                dataModel.isLoadingWeather = true
                mainActivity.updateDayModelListDataThatIsVisible()
            }
        }
    }

    /**
     * Index 0 uses the device location, requesting fine location permission first when it is
     * missing; index 1 opens manual entry. Other indices do nothing.
     */
    fun notifyPresenterOfWeatherLocationSelection(selectedIndex: Int) {
        when (selectedIndex) {
            0 -> {
                if (PermissionManager.checkFineLocationPermission(mainActivity.applicationContext)) {
                    GoogleApiManager.findUserLocation(
                        mainActivity.applicationContext, LocationCallback(
                            this
                        )
                    )
                } else {
                    PermissionManager.requestFineLocationPermission(
                        mainActivity,
                        MainActivity.WEATHER_PERMISSION_RESULT_CODE
                    )
                }
            }
            1 -> {
                mainActivity.showEnterLocationForWeatherDialog()
            }
        }
    }

    /**
     * Geocodes typed text; the callback stores the result, or an empty location on failure.
     */
    fun notifyPresenterOfUserZipcodeInput(zipcodeOrCityString: String) {
        GoogleApiManager.requestCityAndZipFromQuery(
            mainActivity.applicationContext,
            zipcodeOrCityString,
            LocationCallback(this)
        )
    }

    /**
     * Stores the location, even an empty one, and fetches for the displayed date; an empty string
     * only ends the loading state of the current weather row.
     */
    private fun saveZipcodeAndGetAndStoreWeatherData(zipcodeOrEmptyString: String) {
        mainActivity.weatherHasValidQuery = zipcodeOrEmptyString != ""
        localDataSource.weatherLocation = zipcodeOrEmptyString

        val date = mainActivity.getDisplayDate() ?: Date()

        getAndStoreWeatherData(zipcodeOrEmptyString, date)
    }

    /**
     * With an empty location there is no fetch, only the current weather row's loading state is
     * cleared. Otherwise a new DailyWeather dated for the day is filled on the background executor
     * by WeatherLoaderRunnable.
     */
    private fun getAndStoreWeatherData(zipcodeOrEmptyString: String, date: Date) {
        if (zipcodeOrEmptyString == "") {
            val currentWeather = mainActivity.getCurrentWeather()

            if (currentWeather != null) {
                currentWeather.isLoadingWeather = false
                mainActivity.updateDayModelListDataThatIsVisible()
            }
        } else {
            val newDailyWeather = dbDataSource.createNewDailyWeather()
            newDailyWeather.dateGMT = date
            DefaultExecutorSupplier.getInstance().forBackgroundTasks()
                .execute(
                    WeatherLoaderRunnable(
                        WeakReference(this),
                        zipcodeOrEmptyString,
                        newDailyWeather,
                        foregroundArrayIndexGenerator()
                    )
                )
        }
    }

    /**
     * Posted to the outer recycler; the first DailyWeather in that day's items is replaced and
     * only that day redrawn. Nothing changes if the day is no longer loaded or has no weather row.
     */
    fun updateWeather(dailyWeather: DailyWeather) {
        mainActivity.postToMainOutterRecyclerView(object : Runnable {
            override fun run() {
                val position: Int =
                    findMainDayModelPositionForGivenDate(dailyWeather.dateGMT)

                if (position != -1) {
                    val correspondingMainDayModel: MainDayModel =
                        mainActivity.mainOutterRecyclerAdapter.mMainDayModelList.get(position)

                    for (i in 0 until correspondingMainDayModel.dataModelItemList.size) {
                        val dataModelItem = correspondingMainDayModel.dataModelItemList.get(i)

                        if (dataModelItem is DailyWeather) {
                            correspondingMainDayModel.dataModelItemList.set(i, dailyWeather)
                            mainActivity.mainOutterRecyclerAdapter.notifyItemChanged(position)
                            break
                        }
                    }
                }
            }
        })
    }

    /**
     * First loaded day that CgUtils.areSameDay matches with the date, or -1.
     */
    fun findMainDayModelPositionForGivenDate(dateToFind: Date): Int {
        val mainDayModelList = mainActivity.mainOutterRecyclerAdapter.mMainDayModelList

        for (i in 0 until mainDayModelList.size) {
            val mainDayModel: MainDayModel = mainDayModelList.get(i)
            if (CgUtils.areSameDay(mainDayModel.date, dateToFind)) {
                return i
            }
        }

        return -1
    }

    /**
     * The click handlers below act only when the item has the expected type; other items are
     * ignored.
     */
    fun notifyPresenterOfScheduleClick(dataModel: DataModelInterface) {
        if (dataModel is Schedule) {
            mainActivity.startEditScheduleDialog(dataModel)
        }
    }

    fun notifyPresenterOfTodoClick(dataModel: DataModelInterface) {
        if (dataModel is Todo) {
            mainActivity.startEditTodoDialog(dataModel)
        }
    }

    fun notifyPresenterOfWalletClick(dataModel: DataModelInterface) {
        if (dataModel is WalletTransaction) {
            mainActivity.startEditWalletTransactionDialog(dataModel)
        }
    }

    fun notifyPresenterOfJournalClick(dataModel: DataModelInterface) {
        if (dataModel is Journal) {
            mainActivity.startEditJournalDialog(dataModel)
        }
    }

    fun notifyPresenterOfBirthdayClick(dataModel: DataModelInterface) {
        if (dataModel is FamilyMember) {
            mainActivity.startBirthdayDialog(dataModel)
        }
    }

    /**
     * Opens the image viewer for the journal's id, passing its text along.
     */
    fun notifyPresenterOfJournalPhotoClick(dataModel: DataModelInterface) {
        if (dataModel is Journal) {
            PhotoMgr.showViewImageActivity(
                mainActivity,
                dataModel._id,
                dataModel.journalContent
            )
        }
    }

    /**
     * One sticky opens at a time: if any sticky in the day is already expanded, the click is
     * ignored. Otherwise the tapped sticky is flagged to expand and the view animates it open.
     */
    fun notifyPresenterOfStickyClick(
        dataModelList: List<DataModelInterface>,
        position: Int,
        viewHolder: MainInnerRecyclerAdapter.ViewHolderSticky
    ) {
        val dataModel = dataModelList.get(position)
        for (dataModelInList in dataModelList) {
            if (dataModelInList is StickyMainModel) {
                if (dataModelInList.isExpanded != false) {
                    return
                }
            }
        }
        if (dataModel is StickyMainModel) {
            dataModel.isGoingToExpand = true
            dataModel.isExpanded = false
            mainActivity.notifyViewToExpandStickyInList(viewHolder, dataModel)
        }
    }

    /**
     * On the keyboard's done action, blank text deletes a saved sticky and fades the editor out.
     * Other text is trimmed and saved with a height of line count times a constant and a random
     * horizontal offset from 0 to 99, then the sticky collapses.
     */
    fun notifyPresenterOfIMEDoneClickForNewStickyEditText(textView: TextView, position: Int,
                                                          mainInnerRecyclerAdapter: MainInnerRecyclerAdapter,
                                                          viewHolderNewSticky: MainInnerRecyclerAdapter.ViewHolderSticky) {

        val dataModel = mainInnerRecyclerAdapter.dataModelList.get(position)
        if (dataModel is StickyMainModel) {
            val userTextString = textView.text.toString()
            if (userTextString.isBlank()) {
                val dbId = dataModel.sticky._id
                if (dbId != null && dbId.isNotBlank()) {
                    dbDataSource.deleteModel(dataModel.sticky)
                }
                mainActivity.notifyViewToFadeOutStickyEditText(viewHolderNewSticky, position,
                    mainInnerRecyclerAdapter)
            } else {
                dataModel.sticky.note = userTextString.trim()
                dataModel.sticky.height = viewHolderNewSticky.editText.getLineCount() * AppConstants.MAGIC_STICKY_HEIGHT_NUMBER
                dataModel.sticky.stickyPercentX = Random().nextInt(100)

                // The returned id is kept so a later blank edit or back press treats the sticky as
                // saved.
                val newId = dbDataSource.saveModel(dataModel.sticky)
                dataModel.sticky._id = newId

                mainActivity.notifyViewToCollapseStickyInList(viewHolderNewSticky, dataModel)
            }
        }
    }

    /**
     * backPressed is set on the holder first; an unsaved sticky fades out, a saved one collapses
     * and keeps its text.
     */
    fun notifyPresenterOfNewStickyEditTextKeyboardBackClick(
        mainInnerRecyclerAdapter: MainInnerRecyclerAdapter,
        viewHolder: MainInnerRecyclerAdapter.ViewHolderSticky,
        dataModel: StickyMainModel, position: Int
    ) {
        viewHolder.backPressed = true

        val dbId = dataModel.sticky._id
        if (dbId == null || dbId.isBlank()) {
            mainActivity.notifyViewToFadeOutStickyEditText(
                viewHolder,
                position, mainInnerRecyclerAdapter
            )
        } else {
            mainActivity.notifyViewToCollapseStickyInList(
                viewHolder,
                dataModel
            )
        }
    }

    fun notifyPresenterOfAdClick(dataModel: DataModelInterface) {
        if (dataModel is AdModel) {
        }
    }

    fun notifyPresenterOfAndroidScheduleClick(dataModel: DataModelInterface) {
        if (dataModel is AndroidSchedule) {
            mainActivity.startViewAndroidSchedule(dataModel)
        }
    }

    fun notifyPresenterOfLocationClick(dataModel: DataModelInterface) {
        if (dataModel is LocationMainModel) {
            notifyPresenterOfLocationDrawerClicked()
        }
    }

    /**
     * Applies the bundled regular font to the whole title of one menu item; the font file is
     * loaded from assets on every call.
     */
    fun applyFontToMenuItem(mi: MenuItem) {
        val font =
            Typeface.createFromAsset(mainActivity.getResources().getAssets(), "fonts/quicksand_regular.ttf")
        val mNewTitle = SpannableString(mi.getTitle())
        mNewTitle.setSpan(CustomTypefaceSpan("", font), 0, mNewTitle.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        mi.setTitle(mNewTitle)
    }

    /**
     * Opens the edit dialog for the stored model type and id. A checklist gets its last-accessed
     * time updated and saved first, which puts it first for getCurrentCheckListToDisplay. Device
     * calendar events and other types open nothing.
     */
    private fun openBaseModelDialog(baseModelType: Int, baseModelId: String) {
        if (baseModelType == AppConstants.DataModelType.Schedule.ordinal) {
            val schedule = dbDataSource.modelForId(baseModelId, Schedule::class.java)
            mainActivity.startEditScheduleDialog(schedule)
        } else if (baseModelType == AppConstants.DataModelType.Todo.ordinal) {
            val todo = dbDataSource.modelForId(baseModelId, Todo::class.java)
            mainActivity.startEditTodoDialog(todo)
        } else if (baseModelType == AppConstants.DataModelType.Journal.ordinal) {
            val journal = dbDataSource.modelForId(baseModelId, Journal::class.java)
            mainActivity.startEditJournalDialog(journal)
        } else if (baseModelType == AppConstants.DataModelType.Wallet.ordinal) {
            val walletTransaction = dbDataSource.modelForId(baseModelId, WalletTransaction::class.java)
            mainActivity.startEditWalletTransactionDialog(walletTransaction)
        } else if (baseModelType == AppConstants.DataModelType.Checklists.ordinal) {
            val checkList = dbDataSource.modelForId(baseModelId, ShoppingList::class.java)
            checkList.listLastAccessed = Calendar.getInstance().time
            dbDataSource.saveModel(checkList)
            mainActivity.startEditCheckListItemDialog(checkList)
        } else if (baseModelType == AppConstants.DataModelType.Recipes.ordinal) {
            val recipe = dbDataSource.modelForId(baseModelId, Recipe::class.java)
            mainActivity.startEditRecipeDialog(recipe)
        } else if (baseModelType == AppConstants.DataModelType.AndroidSchedule.ordinal) {
        }
    }

    /**
     * Opens the checklist tagged on the text view after bumping its last-accessed time; with no
     * list tagged nothing happens.
     */
    fun notifyPresenterOfCheckListClick() {
        val tag = mainActivity.findViewById<TextView>(R.id.checkListItemTextView).tag
        if (tag != null && tag is ShoppingList) {
            tag.listLastAccessed = Calendar.getInstance().time
            dbDataSource.saveModel(tag)
            mainActivity.startEditCheckListItemDialog(tag)
        }
    }

    /**
     * Resets the filter button to its default look before leaving; onResume restores the member
     * photo if a filter is still chosen.
     */
    fun notifyPresenterOfFilterPressed() {
        mainActivity.findViewById<ImageView>(R.id.fabFilter)
            .setImageDrawable(mainActivity.getDrawable(R.drawable.filter_button))
        mainActivity.findViewById<ImageView>(R.id.fabFilter).setPadding(
            0, 0, 0, 0
        )
        mainActivity.findViewById<ImageView>(R.id.fabFilter)
            .backgroundTintList = blue
        mainActivity.startFilterActivity()
    }

    /**
     * Checking stamps completion now and greys the row; unchecking clears it and colours the date
     * red when the due time has passed. Reminders are redone by saveTodo, and the overdue badge is
     * updated without animation.
     */
    fun notifyPresenterOfCheckBoxClick(
        adapter: MainInnerRecyclerAdapter,
        holder: MainInnerRecyclerAdapter.ViewHolderTodo,
        isChecked: Boolean,
        dataModelList: MutableList<DataModelInterface>
    ) {
        // The item is read by the holder's adapter position, so the list passed in must match the
        // inner adapter's rows.
        val dataModel = dataModelList[holder.adapterPosition]
        if (dataModel is Todo) {
            if (isChecked) {
                dataModel.completedGMT = Date()
                holder.todoStrikethroughImageView.visibility = View.VISIBLE
                holder.todoName.setTextColor(gray)
                holder.todoDate.text = DateUtility.dateStringForTodoCompleted(dataModel.completedGMT)
                holder.todoDate.setTextColor(todoGray)
                holder.todoCheckBoxBackground.visibility = View.VISIBLE

                // a repeating todo yields its next occurrence
                val nextTodo = DateDataGenerator.completedTodoGenerator(dataModel, dbDataSource.createNewToDo())
                // A repeating to-do's next occurrence is saved and takes this row's place in the
                // list.
                if (nextTodo != null) {
                    dbDataSource.saveModel(nextTodo)
                    dataModelList[holder.adapterPosition] = nextTodo
                    dataModel.completedGMT = null
                    insertTodoIntoMainDayModelAndNotifyChange(dataModel)
                }
                saveTodo(dataModel)
            } else {
                dataModel.completedGMT = null
                holder.todoStrikethroughImageView.visibility = View.INVISIBLE
                holder.todoDate.text = DateUtility.dateStringForTodoNotCompletedOnMain(dataModel.dueGMT, dataModel.notes)
                holder.todoName.setTextColor(white)
                holder.todoCheckBoxBackground.visibility = View.GONE
                // Overdue is judged against the current instant, not the start of today.
                if (dataModel.dueGMT.before(Date())) {
                    holder.todoDate.setTextColor(red)
                } else {
                    holder.todoDate.setTextColor(todoGray)
                }
                saveTodo(dataModel)
            }
            processOverDueTodoUi(false)
        }
    }

    /**
     * As TodoPresenter.saveTodo: the old reminder is cancelled, and one is set again for the due
     * date unless the to-do is completed.
     */
    private fun saveTodo(todo: Todo) {
        SLUtils.cancelReminderNotificationIfNeeded(todo._id, mainActivity.applicationContext, localDataSource)
        dbDataSource.saveModel(todo)
        if (todo.completedGMT == null && todo.reminderValue != null && todo.reminderType != null) {
            SLUtils.processTodoReminderNotificationIfNeeded(todo, mainActivity.applicationContext)
        }
    }

    /**
     * Puts a to-do into its due day's list before the first journal, sticky, wallet entry or
     * later-due to-do, or at the end. For [weather, to-do 9:00, journal] a 10:00 to-do goes before
     * the journal. Nothing happens when that day is not loaded.
     */
    fun insertTodoIntoMainDayModelAndNotifyChange(todo: Todo) {
        val position = findMainDayModelPositionForGivenDate(todo.dueGMT)
        if (position != -1) {
            val mainDayModel: MainDayModel =
                mainActivity.mainOutterRecyclerAdapter.mMainDayModelList[position]

            var inserted = false
            for (i in 0 until mainDayModel.dataModelItemList.size) {
                val dataModelItem = mainDayModel.dataModelItemList[i]
                if (dataModelItem is Journal || dataModelItem is StickyMainModel || dataModelItem is WalletTransaction ||
                    (dataModelItem is Todo && dataModelItem.dueGMT.compareTo(todo.dueGMT) > 0)
                ) {
                    mainDayModel.dataModelItemList.add(i, todo)
                    inserted = true
                    break
                }
            }

            if (!inserted) {
                mainDayModel.dataModelItemList.add(todo)
            }
            mainActivity.mainOutterRecyclerAdapter.notifyItemChanged(position)
        }
    }

    /**
     * Picks the bottom sheet by item type: schedules by location, to-dos and closed stickies get
     * delete and move, journals and wallet entries delete only. An expanded sticky shows no sheet.
     */
    fun notifyPresenterOfBaseModelLongClick(
        dataModel: DataModelInterface,
        adapterPosition: Int,
        currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder?
    ) {
        if (dataModel is Schedule) {
            determineBottomSheetType(dataModel, adapterPosition, currentOutterViewHolder)
        } else if (dataModel is Todo) {
            mainActivity.showDeleteAndMoveOptionBottomSheet(
                dataModel.toDoName, dataModel, dataModel.dueGMT, adapterPosition, currentOutterViewHolder
            )
        } else if (dataModel is Journal) {
            mainActivity.showDeleteOptionBottomSheet(
                dataModel.journalContent, dataModel, adapterPosition, currentOutterViewHolder
            )
        } else if (dataModel is StickyMainModel) {
            if (!dataModel.isExpanded) {
                mainActivity.showDeleteAndMoveOptionBottomSheet(
                    dataModel.sticky.note, dataModel.sticky, dataModel.sticky.dateGMT,
                    adapterPosition, currentOutterViewHolder
                )
            }
        } else if (dataModel is WalletTransaction) {
            val walletCategoriesMap = dbDataSource.walletCategoriesAsMap
            // Falls back to this fixed text when the category is unknown or has no name.
            var categoryName = "No Category"
            if (walletCategoriesMap.containsKey(dataModel.category)) {
                val name = walletCategoriesMap[dataModel.category]?.categoryName
                if (name != null) {
                    categoryName = name
                }
            }
            mainActivity.showDeleteOptionBottomSheet(
                categoryName, dataModel, adapterPosition, currentOutterViewHolder
            )
        }
    }

    /**
     * Deletes the model, removing attachments first for journals and wallet entries, and cancels
     * reminders for schedules and to-dos. A deleted schedule reloads the days around the shown
     * date; other items are removed from the inner list when a holder is given.
     */
    fun notifyPresenterOfDeleteClick(
        baseModel: BaseModel,
        adapterPosition: Int,
        currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder?
    ) {
        if (baseModel is Journal) {
            dbDataSource.removeAllAttachments(baseModel)
        } else if (baseModel is WalletTransaction) {
            dbDataSource.removeAllAttachments(baseModel)
        }

        val isSchedule = baseModel is Schedule
        dbDataSource.deleteModel(baseModel)

        if (isSchedule || baseModel is Todo) {
            SLUtils.cancelReminderNotificationIfNeeded(
                baseModel._id, mainActivity.applicationContext, localDataSource
            )
        }

        if (isSchedule) {
            loadInitialBackgroundData(processDateToDisplay(), false)
        } else if (currentOutterViewHolder != null) {
            mainActivity.notifyAndRemoveInnerAdapterItem(adapterPosition, currentOutterViewHolder)
        }
    }

    /**
     * Opens a date picker on the item's current date; the choice comes back to
     * notifyPresenterOfDatePickerResult.
     */
    fun notifyPresenterOfMoveClick(baseModel: BaseModel, date: Date) {
        val calendar = date.getCalendarInstance()
        mainActivity.openDatePickerDialog(
            calendar.getYear(), calendar.getMonth(), calendar.getDay(), baseModel
        )
    }

    fun notifyPresenterOfMapClick(baseModel: BaseModel) {
        if (baseModel is Schedule) {
            mainActivity.startMapIntentForSearch(baseModel.location)
        }
    }

    /**
     * An empty location gives delete and move; any other text adds the maps option.
     */
    fun determineBottomSheetType(
        baseModel: BaseModel,
        adapterPosition: Int,
        currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder?
    ) {
        if (baseModel is Schedule) {
            if (baseModel.location == "") {
                mainActivity.showDeleteAndMoveOptionBottomSheet(
                    baseModel.scheduleName, baseModel, baseModel.startGMT,
                    adapterPosition, currentOutterViewHolder
                )
            } else {
                mainActivity.showDeleteAndMoveAndMapsOptionBottomSheet(
                    baseModel.scheduleName, baseModel, baseModel.startGMT,
                    adapterPosition, currentOutterViewHolder
                )
            }
        }
    }

    /**
     * Schedules keep their start time and wait for the time picker, the new date held in
     * tempMoveDate. To-dos are saved at once with the new date and old time, then get the time
     * picker. Stickies are saved with the new date and the activity is brought to the front.
     */
    fun notifyPresenterOfDatePickerResult(year: Int, month: Int, day: Int, baseModel: BaseModel) {
        val calendar = Calendar.getInstance()
        if (baseModel is Schedule) {
            val startCalendar = baseModel.startGMT.getCalendarInstance()
            calendar.set(year, month, day, startCalendar.getHour(), startCalendar.getMinutes(), 0)
            calendar.set(Calendar.MILLISECOND, 0)
            mainActivity.tempMoveDate = calendar.time
            mainActivity.openTimePickerDialog(calendar.getHour(), calendar.getMinutes(), baseModel)
        } else if (baseModel is Todo) {
            val dueCalendar = baseModel.dueGMT.getCalendarInstance()
            calendar.set(year, month, day, dueCalendar.getHour(), dueCalendar.getMinutes(), 0)
            calendar.set(Calendar.MILLISECOND, 0)
            baseModel.dueGMT = calendar.time
            saveTodo(baseModel)
            mainActivity.openTimePickerDialog(calendar.getHour(), calendar.getMinutes(), baseModel)
        }

        if (baseModel is Sticky) {
            // The sticky keeps its old hour and minute; seconds and milliseconds become 0.
            calendar.set(year, month, day, baseModel.dateGMT.hours, baseModel.dateGMT.minutes, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            baseModel.dateGMT = calendar.time
            dbDataSource.saveModel(baseModel)

            val intent = Intent(mainActivity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            mainActivity.startActivity(intent)
        }
    }

    /**
     * Finishes a move: schedules take tempMoveDate's day with the picked time and shift their end,
     * while to-dos keep their due day with the new time. The activity is then brought back to the
     * front for any type.
     */
    fun notifyPresenterOfTimePickerResult(hour: Int, minute: Int, baseModel: BaseModel) {
        val calendar = Calendar.getInstance()
        if (baseModel is Schedule) {
            val moveCalendar = mainActivity.tempMoveDate.getCalendarInstance()
            moveCalendar.set(
                moveCalendar.getYear(), moveCalendar.getMonth(), moveCalendar.getDay(), hour, minute, 0
            )
            moveCalendar.set(Calendar.MILLISECOND, 0)

            // shift the end by the same amount as the start
            val timeDifference = moveCalendar.timeInMillis - baseModel.startGMT.time
            baseModel.startGMT = moveCalendar.time
            // Start 9:00 and end 10:30 moved to 14:00 the next day gives a difference of one day
            // and five hours, so the end becomes 15:30 the next day.
            baseModel.endGMT.time = baseModel.endGMT.time + timeDifference
            // The reminder follows the event to its new start.
            SLUtils.cancelReminderNotificationIfNeeded(baseModel._id, mainActivity.applicationContext, localDataSource)
            dbDataSource.saveModel(baseModel)
            if (baseModel.reminderValue != null && baseModel.reminderType != null) {
                SLUtils.processScheduleReminderNotificationIfNeeded(baseModel, mainActivity.applicationContext)
            }
        } else if (baseModel is Todo) {
            val dueCalendar = baseModel.dueGMT.getCalendarInstance()
            calendar.set(
                dueCalendar.getYear(), dueCalendar.getMonth(), dueCalendar.getDay(), hour, minute, 0
            )
            calendar.set(Calendar.MILLISECOND, 0)
            baseModel.dueGMT = calendar.time
            saveTodo(baseModel)
        }

        val intent = Intent(mainActivity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        mainActivity.startActivity(intent)
    }

    /**
     * A null intent or class is ignored.
     */
    fun notifyPresenterOfNavigationItemClick(itemIntent: Intent?) {
        if (itemIntent != null) {
            mainActivity.startActivity(itemIntent)
        }
    }

    fun notifyPresenterOfNavigationItemClick(itemClass: Class<*>?) {
        if (itemClass != null) {
            mainActivity.startActivity(Intent(mainActivity, itemClass))
        }
    }

    /**
     * Angles within 15 degrees of 0 count as portrait and only record it; near 90 or 270 count as
     * right or left landscape and call processNewOrientation once on entering. Angles in between
     * change nothing, so 40 keeps the last state.
     */
    fun notifyPresenterOfOrientationChange(orientation: Int) {
        if (orientation in 345..360 || orientation in 0..15) {
            if (mainActivity.currentOrientation != MainActivity.ORIENTATION_VERTICAL) {
            }
            mainActivity.currentOrientation = MainActivity.ORIENTATION_VERTICAL
        } else if (orientation in 75..105) {
            if (mainActivity.currentOrientation != MainActivity.ORIENTATION_RIGHT_HORIZONTAL) {
                processNewOrientation()
            }
            mainActivity.currentOrientation = MainActivity.ORIENTATION_RIGHT_HORIZONTAL
        } else if (orientation in 255..285) {
            if (mainActivity.currentOrientation != MainActivity.ORIENTATION_LEFT_HORIZONTAL) {
                processNewOrientation()
            }
            mainActivity.currentOrientation = MainActivity.ORIENTATION_LEFT_HORIZONTAL
        }
    }

    fun processNewOrientation() {
        hideTutorialView()
        mainActivity.notifyViewToStartLandscapeActivityIfAllowed()
    }

    fun getIsWeatherOnFahrenheit(): Boolean {
        return localDataSource.isWeatherOnFahrenheit
    }

    /**
     * Fades out and hides the all-set tutorial.
     */
    fun notifyPresenterOfStartExploringClick() {
        val animationFadeOut =
            AnimationUtils.loadAnimation(mainActivity.applicationContext, R.anim.fade_out_short)
        mainActivity.findViewById<RelativeLayout>(R.id.tutorialAllSetScreen).startAnimation(
            animationFadeOut
        )
        mainActivity.findViewById<RelativeLayout>(R.id.tutorialAllSetScreen).visibility = View.GONE
    }

    /**
     * Hides any visible tutorial before opening the calendar popup.
     */
    fun notifyPresenterOfHeaderClick() {
        hideTutorialView()

        mainActivity.notifyViewToStartCalendarPopupActivity()
    }

    fun notifyPresenterOfDisplayDateAnimationComplete(
        resourceId: Int,
        duration: Long,
        positionOfTextView: Int,
        fromStart: Boolean
    ) {
        // Only the text view at position 0 makes the display date visible again.
        if (positionOfTextView - 1 < 0) {
            mainActivity.setVisibilityOfDisplayDate(View.VISIBLE)
        }
    }

    /**
     * Dims the date to 0.3 over 100 ms while scrolling; SCROLL_NONE, as the arrow click passes, or
     * an already dimmed view leaves it as it is.
     */
    fun animateAlphaOfDisplayDateForSmoothScroll(scrollState: Int) {
        if (scrollState != SCROLL_NONE && mainActivity.findViewById<TextView>(
                R.id.displayDateTextView
            ).alpha != 0.3f
        ) {
            mainActivity.findViewById<TextView>(R.id.displayDateTextView).animate()
                .alpha(0.3f).duration = 100
        }
    }


    /**
     * The five top scroll text views in order 1 to 5; the bottom list below follows the same
     * order.
     */
    private fun getTopDateTextViewList(): List<TextView> {
        val textViewTopList: MutableList<TextView> = ArrayList()
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewTop1))
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewTop2))
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewTop3))
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewTop4))
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewTop5))

        return textViewTopList
    }

    private fun getBottomDateTextViewList(): List<TextView> {
        val textViewTopList = ArrayList<TextView>()
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewBottom1))
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewBottom2))
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewBottom3))
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewBottom4))
        textViewTopList.add(mainActivity.findViewById<TextView>(R.id.scrollTextViewBottom5))

        return textViewTopList
    }

    /**
     * Today gets the localized today word and the bold font, other days the main date string and
     * the regular font; if reading a font throws, the typeface stays null.
     */
    fun getMonthTextFromDate(date: Date): Pair<String, Typeface?> {
        var string = ""
        var typeface: Typeface? = null
        val isDateToday = DateUtility.isToday(date)

        if (isDateToday) {
            string = mainActivity.getString(R.string.today)
            try {
                typeface = mainActivity.boldFont
            } catch (ex: Exception) {
            }
        } else {
            string = DateUtility.dateStringForMain(date)
            try {
                typeface = mainActivity.regularFont
            } catch (ex: Exception) {
            }
        }
        return Pair(string, typeface)
    }

    /**
     * A null font keeps the view's current typeface.
     */
    fun bindTextViewWithDateData(textView: TextView, dateStringAsTodayOrFullDate: String, fontToUse: Typeface?) {
        textView.text = dateStringAsTodayOrFullDate

        if (fontToUse != null) {
            textView.typeface = fontToUse
        }
    }


    /**
     * Dims the date the same way as a smooth scroll, whatever the scroll direction.
     */
    fun notifyPresenterOfRecyclerNotIdleNorSettling() {
        if (mainActivity.findViewById<TextView>(R.id.displayDateTextView).alpha != 0.3f) {
            mainActivity.findViewById<TextView>(R.id.displayDateTextView).animate()
                .alpha(0.3f).duration = 100
        }
    }

    fun notifyPresenterOfRecyclerIdle() {
    }


    /**
     * Stops the loading state of the current weather row; WeatherLoaderRunnable also calls it
     * after a lookup with no description.
     */
    fun notifyPresenterOfWeatherLocationDismissal() {
        val currentWeather = mainActivity.getCurrentWeather()
        if (currentWeather != null) {
            currentWeather.isLoadingWeather = false
            mainActivity.updateDayModelListDataThatIsVisible()
        }
    }

    /**
     * Applies the states set during onResume once layout exists, animating the overdue badge.
     */
    fun notifyPresenterOfRootLayoutDrawn() {
        val startDelay = true
        animateOverdueTodoFromStateIfNeeded(startDelay)
        animateChecklistFromStateIfNeeded()
    }

    /**
     * Seven fixed hex color strings in a set order.
     */
    private fun generateBirthdayColorStringList(): List<String> {
        val colorStringList = ArrayList<String>()

        colorStringList.add("#1E90FF")
        colorStringList.add("#191970")
        colorStringList.add("#FF6347")
        colorStringList.add("#FFD700")
        colorStringList.add("#483D8B")
        colorStringList.add("#FF8C00")
        colorStringList.add("#00CED1")

        return colorStringList
    }

    /**
     * Opens a fixed apps page through the activity's web intent.
     */
    fun notifyPresenterOf7LAdClick() {
        mainActivity.start7LWebIntent("https://www.appmaker.example/apps/")
    }

    /**
     * Starts the premium screen only after the drawer has closed; the listener removes itself on
     * that close so later closes do not start it again.
     */
    fun notifyPresenterOfPremiumClick() {
        mainActivity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)

        val listener = object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerClosed(drawerView: View) {
                mainActivity.findViewById<DrawerLayout>(R.id.drawerLayout).removeDrawerListener(this)
                mainActivity.startPremiumActivity()
            }

            override fun onDrawerOpened(drawerView: View) {}
        }

        mainActivity.findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(listener)
        mainActivity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
    }

    /**
     * Show also reveals the menu sub-text, Hide hides only the badge; the state then returns to
     * NoChange so a later draw repeats nothing.
     */
    private fun animateOverdueTodoFromStateIfNeeded(animated: Boolean) {
        val todoState = mainActivity.todoAnimationState
        if (todoState == AppConstants.AnimationState.Show.ordinal) {
            mainActivity.showTodoOverdueBadgeUIIfNeeded(animated)
            mainActivity.showTodoMenuItemSubTextUI()
        } else if (todoState == AppConstants.AnimationState.Hide.ordinal) {
            mainActivity.hideTodoOverdueBadgeUI(animated)
        }
        mainActivity.todoAnimationState = AppConstants.AnimationState.NoChange.ordinal
    }

    /**
     * Same pattern for the checklist UI, reset to NoChange after use.
     */
    private fun animateChecklistFromStateIfNeeded() {
        val checklistState = mainActivity.checkListAnimationState
        if (checklistState == AppConstants.AnimationState.Show.ordinal) {
            mainActivity.notifyViewToShowChecklistUI()
        } else if (checklistState == AppConstants.AnimationState.Hide.ordinal) {
            mainActivity.notifyViewToHideChecklistUI()
        }
        mainActivity.checkListAnimationState = AppConstants.AnimationState.NoChange.ordinal
    }

    /**
     * Maps an image model to the size Glide should preload: blurred attachments get the header
     * size, full images or stock URIs the background size, anything else null.
     */
    fun notifyPresenterOfGetPreloadSize(appGlideModel: AppGlideModel): IntArray? {
        if (appGlideModel.attachmentName == BackgroundPhoto.ATTACHMENT_BLUR_BACKGROUND_NAME ||
            appGlideModel.attachmentName == "imageDataBlur") {
            return mainActivity.notifyViewToGetBlurredHeaderSize()
        } else if ((appGlideModel.attachmentName == "imageData") ||
            (appGlideModel.uri != null)) {
            return mainActivity.notifyViewToGetBackgroundImageSize()
        }

        return null
    }

    /**
     * Images to preload for one day: a stock photo URI plus its blurred attachment, or the stored
     * photo's full and blurred attachments; an empty list when the day or photo data is missing.
     */
    fun notifyPresenterOfGetPreloadItems(position: Int): List<AppGlideModel> {
        val mainDayModel = mainActivity.getMainOutterRecyclerItem(position)
        if (mainDayModel != null) {
            if (mainDayModel.backgroundPhoto.getStockPhotoUri() != null) {
                val imageModel = AppGlideModel("", "")
                imageModel.uri = mainDayModel.backgroundPhoto.getStockPhotoUri()
                return listOf(imageModel,
                    AppGlideModel(mainDayModel.backgroundPhoto._id, BackgroundPhoto.ATTACHMENT_BLUR_BACKGROUND_NAME)
                )
            } else {
                val backgroundPhotoData = mainDayModel.backgroundPhoto.getBackgroundPhotoData()
                if (backgroundPhotoData != null) {
                    return listOf(
                        AppGlideModel(backgroundPhotoData._id, "imageData"),
                        AppGlideModel(backgroundPhotoData._id, "imageDataBlur")
                    )
                }
            }
        }
        return listOf()
    }

    /** Inner Recycler View Custom Logic **/
    fun notifyPresenterOfInnerRecyclerViewPost(currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder) {
        // After an inner list is posted, opens the sticky flagged to expand, if there is one.
        val position = positionOfGoingToExpandedSticky(currentOutterViewHolder)
        if (position != -1) {
            mainActivity.notifyViewToShowStickyAtPosition(position, currentOutterViewHolder)
        }
    }

    /**
     * Index of the first sticky flagged to expand and not yet expanded, or -1.
     */
    fun positionOfGoingToExpandedSticky(currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder): Int {
        val dataModelList = currentOutterViewHolder.mainInnerRecyclerAdapter.dataModelList

        for (i in dataModelList.indices) {
            val dataModelItem = dataModelList.get(i)
            if (dataModelItem is StickyMainModel) {
                if (dataModelItem.isGoingToExpand && dataModelItem.isExpanded == false) {
                    return i
                }
            }
        }

        return -1
    }


    /**
     * The map opens only for a logged-in user who has seen the intro; otherwise the intro opens.
     */
    fun notifyPresenterOfLocationDrawerClicked() {
        if (authSource.isLoggedIn() && localDataSource.hasShownLocationIntroView) {
            mainActivity.notifyViewOfStartLocationMapActivity()
        } else {
            mainActivity.notifyViewOfStartLocationIntroActivity()
        }
    }

    /**
     * True at positions 3 and below: position 3 gives 3 - 3 = 0.
     */
    fun isLeftSideDataLoadNeeded(currentPostion: Int): Boolean {
        return (currentPostion - NUM_ITEMS_ON_SIDE_BEFORE_RELOAD <= 0)
    }


    /**
     * Receives geocoding results through a weak reference, so a presenter that has been collected
     * is skipped.
     */
    class LocationCallback(mainPresenter: MainPresenter) :
        GoogleApiManager.GoogleApiManagerInterface {
        var weakReferencePresenter: WeakReference<MainPresenter>

        init {
            this.weakReferencePresenter = WeakReference(mainPresenter)
        }

        override fun onSuccessfulResult(zipAsString: String) {
            val weakReference = this.weakReferencePresenter
            val mainPresenter = weakReference.get()

            if (mainPresenter != null) {
                mainPresenter.saveZipcodeAndGetAndStoreWeatherData(zipAsString)
            }
        }

        /**
         * Failure stores an empty location, which clears it and ends the weather row's loading
         * state.
         */
        override fun onFailedResult() {
            val weakReference = this.weakReferencePresenter
            val mainPresenter = weakReference.get()

            if (mainPresenter != null) {
                mainPresenter.saveZipcodeAndGetAndStoreWeatherData("")
            }
        }
    }

    /**
     * Fills the passed DailyWeather on the background executor, with past weather for days before
     * today and present or future weather otherwise, compared at midnight.
     */
    class WeatherLoaderRunnable(
        val mainPresenterWeakReference: WeakReference<MainPresenter>,
        val zipcode: String, val newDailyWeather: DailyWeather, val foregroundArrayIndex: Int
    ) :
        Runnable {


        override fun run() {

            if (CgUtils.midnight(newDailyWeather.dateGMT).compareTo(CgUtils.midnight(Date())) >= 0) {
                WeatherManager.populatePresentAndFutureWeatherFromLocation(
                    zipcode,
                    newDailyWeather
                )
            } else {
                WeatherManager.populatePastWeatherFromLocation(
                    zipcode,
                    newDailyWeather
                )
            }

            // Results with no description are neither saved nor shown; the failed lookup stops the
            // tile's spinner as a dismissed location dialog does.
            val mainPresenter = mainPresenterWeakReference.get()
            if (!newDailyWeather.weatherDescription.isNullOrEmpty()) {
                if (mainPresenter != null) {
                    mainPresenter.dbDataSource.saveModel(newDailyWeather)
                    mainPresenter.mainActivity.updateWeather(newDailyWeather , foregroundArrayIndex)
                }
            } else {
                mainPresenter?.mainActivity?.runOnUiThread { mainPresenter.notifyPresenterOfWeatherLocationDismissal() }
            }
        }
    }

    /**
     * Runs on the light executor: builds and fills the five days ending on loadDate, has the
     * activity insert them at index 0, then releases the load flag.
     */
    class DataLoaderLeftRunnable(
        val mainPresenterWeakReference: WeakReference<MainPresenter>,
        val loadDate: Date,
        val foregroundArrayIndex: Int
    ) :
        Runnable {

        override fun run() {
            val mainPresenter = mainPresenterWeakReference.get()

            if (mainPresenter != null) {
                val newDayModels =
                    mainPresenter.createEmptyDayModelLeftOfDate(loadDate)
                mainPresenter.populateDayModelItems(newDayModels)

                mainPresenter.mainActivity.updateDayModelListDataAtPosition(
                    newDayModels, 0, foregroundArrayIndex
                )

                mainPresenter.releaseLoadingFlagAndRunPendingLoad()
            }
        }
    }

    /**
     * Same for the right side, passing -1 as the position, as processDataLoaderInitial does for
     * the days after its target.
     */
    class DataLoaderRightRunnable(
        val mainPresenterWeakReference: WeakReference<MainPresenter>,
        val loadDate: Date,
        val foregroundArrayIndex: Int
    ) :
        Runnable {

        override fun run() {
            val mainPresenter = mainPresenterWeakReference.get()

            if (mainPresenter != null) {
                val newDayModels = mainPresenter.createEmptyDayModelRightOfDate(
                    loadDate
                )
                mainPresenter.populateDayModelItems(newDayModels)

                mainPresenter.mainActivity.updateDayModelListDataAtPosition(
                    newDayModels,
                    -1, foregroundArrayIndex
                )

                mainPresenter.releaseLoadingFlagAndRunPendingLoad()
            }
        }
    }

    /**
     * Runs the initial load: with scrolling on, the direction found before queuing picks the
     * builder; without it, the plain load runs. The flag is released afterwards, which may start a
     * parked load.
     */
    class DataLoaderInitialRunnable(
        val mainPresenterWeakReference: WeakReference<MainPresenter>,
        val date: Date,
        val scrollToDateEnabled: Boolean,
        val foregroundArrayIndex: Int
    ) :
        Runnable {

        override fun run() {
            val mainPresenter = mainPresenterWeakReference.get()

            if (mainPresenter != null) {
                if (scrollToDateEnabled) {
                    when (mainPresenter.initialScrollDirection) {
                        SCROLL_LEFT -> {
                            mainPresenter.processDataLoaderInitialWithScrollLeft(
                                date,
                                foregroundArrayIndex
                            )
                        }

                        SCROLL_NONE -> {
                            mainPresenter.processDataLoaderInitialWithScrollNone(
                                date,
                                foregroundArrayIndex
                            )
                        }

                        SCROLL_RIGHT -> {
                            mainPresenter.processDataLoaderInitialWithScrollRight(
                                date,
                                foregroundArrayIndex
                            )
                        }
                    }
                } else {
                    mainPresenter.processDataLoaderInitialWithScrollNone(date, foregroundArrayIndex)
                }

                mainPresenter.releaseLoadingFlagAndRunPendingLoad()
            }
        }
    }
}
