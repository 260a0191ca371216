/*
 * Runs the main screen as a horizontally paged, one-page-per-day view: an outer RecyclerView of
 * MainDayModel pages, each holding an inner list of items such as stickies and weather. The
 * activity acts as the passive view for MainPresenter: lifecycle events, scrolls, touches, clicks
 * and activity results go out as notifyPresenterOf... calls, and the presenter calls back into the
 * update..., notifyView... and show... methods to swap data and drive animations. List updates
 * arrive with a DiffResult and a foregroundArrayIndex, are posted to the outer recycler, and are
 * applied only while the activity is not finishing and the flag at that index in
 * foregroundArrayOfBooleans is true. Most helpers read mainOutterLinearLayoutManager and the
 * adapter, so they must not run before onCreate has finished setupRecycler.
 */
package com.galbetra.familyorganizer.Activities

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.CalendarContract
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.gms.ads.AdListener
import com.galbetra.familyorganizer.Adapters.MainInnerRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.MainOutterRecyclerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.Fragments.SelectionDialogFragment
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.DailyWeather
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletCategory
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.AppGlideModel
import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.Models.MainDayModel
import com.galbetra.familyorganizer.Models.StickyMainModel
import com.galbetra.familyorganizer.Presenter.MainPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.AdMobManager
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.CustomLinearLayoutManager
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog

import kotlinx.android.synthetic.main.drawer_main.*

import java.util.Calendar
import java.util.Date

class MainActivity : AppCompatActivity() {
    /**
     * These lateinit fields are assigned in onCreate or in the setup methods it calls, so any
     * access from a callback that fires before onCreate completes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainPresenter: MainPresenter
    lateinit var mainOutterRecyclerAdapter: MainOutterRecyclerAdapter
    lateinit var familyMemberMap: Map<String, FamilyMember>
    lateinit var handler: Handler
    lateinit var mOrientationListener: OrientationEventListener
    var walletCategoryList: List<WalletCategory> = ArrayList()

    var savedScrollToDate: Date? = null
    var savedDate: Date? = null
    var outterScrollPosition = 0.0f
    var outterScrollPosition1 = 0.0f
    /**
     * When false, outterScrollListener1 swallows exactly one onScrolled callback without notifying
     * the presenter and then sets this back to true, so setting it false hides a single
     * programmatic scroll step from the presenter.
     */
    var scrollToPositionEnabled = true
    var useOutterScroll = false
    lateinit var boldFont: Typeface
    lateinit var regularFont: Typeface
    lateinit var displayMetrics: DisplayMetrics
    /**
     * Filled in setupScrollTextViews with five views each, in the order of their ids, so
     * generateAndStartAnimationForDisplayDate accepts indexes 0 to 4 only.
     */
    lateinit var topDateTextViewList: MutableList<TextView>
    lateinit var bottomDateTextViewList: MutableList<TextView>
    lateinit var mainOutterLinearLayoutManager: CustomLinearLayoutManager

    var mustInsertNewSticky = false
    var newStickyDate = Date()
    var tempMoveDate = Date()
    var dataModelType = -1
    var dataModelId = ""
    /**
     * Gate for posted list updates: an update carrying index i is applied only if i is inside this
     * list and the entry at i is true, so clearing an entry or leaving the list short silently
     * drops late results.
     */
    var foregroundArrayOfBooleans: MutableList<Boolean> = ArrayList()

    var searchPullDownHasReachedMax = false
    var weatherHasValidQuery = false
    var fromCheckListItemActivity = false

    /**
     * Holds the ordinal of an AppConstants.AnimationState rather than the enum itself, starting at
     * NoChange.
     */
    var todoAnimationState = AppConstants.AnimationState.NoChange.ordinal
    var checkListAnimationState = AppConstants.AnimationState.NoChange.ordinal
    /**
     * Target heights for the sticky expand animation in notifyViewToExpandStickyInList; they stay
     * 0 until setupDimensions reads them from dimension resources.
     */
    var stickyExpandedEditTextHeight = 0
    var stickyExpandedContainerHeight = 0

    /**
     * innerRecyclerBottomPadding is the value the inner recycler's bottom padding returns to when
     * a sticky collapses or fades out; top and bottom padding come from the same dimension.
     */
    var stickyMarginTop = 0
    var innerRecyclerTopPadding = 0
    var innerRecyclerBottomPadding = 0

    /**
     * Must be set before adjustLayoutsForTransparentStatusBar runs; with the initial 0 the header
     * gets only its extra 18 px and the fake status bar gets zero height.
     */
    var statusBarHeight = 0

    var currentOrientation = -1

    /**
     * Attached to adView in setupAdListener; after the base class handles the event, the presenter
     * is told the banner has loaded.
     */
    val adListener: AdListener = object : AdListener() {
        override fun onAdLoaded() {
            // Code to be executed when an ad finishes loading.
            super.onAdLoaded()
            mainPresenter.notifyPresenterOfBannerAdLoaded()
        }
    }

    override fun onStart() {
        super.onStart()
        mainPresenter.notifyPresenterOfOnStart()
    }

    /**
     * setContentView comes first because every setup step reaches views through the synthetic
     * layout properties, and the presenter is built before the setups so the listeners they
     * install can call it. The display metrics come from the default display before any layout
     * work, and notifyPresenterOfOnCreateComplete comes last so the presenter finds the adapter,
     * layout manager and listeners already in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drawer_main)
        mainPresenter = MainPresenter(this)
        // Loaded once here; updateAndAnimateDisplayDateIfNeeded uses the bold face for today and
        // the regular face for every other date.
        boldFont = Typeface.createFromAsset(resources.assets, "fonts/quicksand_bold.ttf")
        regularFont = Typeface.createFromAsset(resources.assets, "fonts/quicksand_regular.ttf")
        val dm = DisplayMetrics()
        // The no-argument Handler binds to the looper of the calling thread, which in onCreate is
        // the main thread.
        handler = Handler()
        windowManager.defaultDisplay.getMetrics(dm)
        displayMetrics = dm
        setupDimensions()
        setupDrawer()
        setupScrollTextViews()
        setupRecycler()
        setupArrowClickListeners()
        setupAdListener()
        setupClickListeners()
        setupOrientationChangeListener()
        mainPresenter.notifyPresenterOfOnCreateComplete()
    }

    /**
     * OrientationChangeListener receives this activity; when the device cannot report orientation
     * the listener is disabled rather than left registered. The presenter can later toggle it
     * through notifyViewToDisableOrientationListener and notifyViewToEnableOrientationListener.
     */
    private fun setupOrientationChangeListener() {
        mOrientationListener = OrientationChangeListener(this)

        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable()
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * getDimension returns pixels as a float for the current density, and toInt truncates, so a
     * dimension that resolves to 12.75 px is stored as 12.
     */
    private fun setupDimensions() {
        stickyExpandedEditTextHeight = resources.getDimension(R.dimen.stickyEditMinHeight).toInt()
        stickyExpandedContainerHeight = resources.getDimension(R.dimen.stickyExpandedMinHeight).toInt()
        stickyMarginTop = resources.getDimension(R.dimen.marginTopSticky).toInt()
        innerRecyclerTopPadding = resources.getDimension(R.dimen.defaultRecyclerPadding).toInt()
        innerRecyclerBottomPadding = resources.getDimension(R.dimen.defaultRecyclerPadding).toInt()
    }

    /**
     * The list order matters: index 0 holds the view whose id ends in 1, index 4 the one ending in
     * 5, for both the top and the bottom lists.
     */
    private fun setupScrollTextViews() {
        topDateTextViewList = ArrayList()
        topDateTextViewList.add(findViewById(R.id.scrollTextViewTop1))
        topDateTextViewList.add(findViewById(R.id.scrollTextViewTop2))
        topDateTextViewList.add(findViewById(R.id.scrollTextViewTop3))
        topDateTextViewList.add(findViewById(R.id.scrollTextViewTop4))
        topDateTextViewList.add(findViewById(R.id.scrollTextViewTop5))
        bottomDateTextViewList = ArrayList()
        bottomDateTextViewList.add(findViewById(R.id.scrollTextViewBottom1))
        bottomDateTextViewList.add(findViewById(R.id.scrollTextViewBottom2))
        bottomDateTextViewList.add(findViewById(R.id.scrollTextViewBottom3))
        bottomDateTextViewList.add(findViewById(R.id.scrollTextViewBottom4))
        bottomDateTextViewList.add(findViewById(R.id.scrollTextViewBottom5))
    }


    /**
     * Lets the content draw behind the status bar and makes that bar transparent; LAYOUT_STABLE
     * keeps the reported insets steady when system bars change.
     * adjustLayoutsForTransparentStatusBar then pads views so they clear the bar.
     */
    fun setToFullscreenIfPossible() {
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * The header gets the status bar height plus 18 px on top, so a 72 px bar gives 90 px of
     * padding, while the tutorial screens are padded by the bar height alone.
     */
    fun adjustLayoutsForTransparentStatusBar() {
        header_layout.setPadding(0, statusBarHeight + 18, 0, 0)
        // The fake status bar is sized to exactly the real bar height; MATCH_PARENT is the same
        // value on every LayoutParams class, so taking it from LinearLayout here still gives full
        // width.
        fakeStatusBar.layoutParams = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight)

        tutorialAllSetScreen.setPadding(0, statusBarHeight, 0, 0)
        tutorialRotate.setPadding(0, statusBarHeight, 0, 0)
        tutorialCalendar.setPadding(0, statusBarHeight, 0, 0)
        tutorialSearch.setPadding(0, statusBarHeight, 0, 0)
    }

    private fun setupAdListener() {
        adView.adListener = adListener;
    }

    /**
     * The global layout listener removes itself before notifying, so each registration yields
     * exactly one notifyPresenterOfRootLayoutDrawn call after the next layout pass; onResume
     * registers a fresh one every time.
     */
    private fun setupAnimationListeners() {
        todosRemainingTextView.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                todosRemainingTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                mainPresenter.notifyPresenterOfRootLayoutDrawn()
            }
        });
    }

    /**
     * Each of these three buttons forwards its click to the presenter without any local handling.
     */
    private fun setupClickListeners() {
        tutorialStartExploringTextView.setOnClickListener(View.OnClickListener {
            mainPresenter.notifyPresenterOfStartExploringClick()
        })

        default7LAd.setOnClickListener(View.OnClickListener {
            mainPresenter.notifyPresenterOf7LAdClick()
        })

        upgradePremiumButton.setOnClickListener(View.OnClickListener {
            mainPresenter.notifyPresenterOfPremiumClick()
        })

    }


    /**
     * Re-enables the add button, which onAddClick disables, so a second tap while
     * MainAddButtonActivity is starting cannot open another one. The one-shot layout listener is
     * re-added before the presenter's resume notification.
     */
    override fun onResume() {
        super.onResume()
        setupAnimationListeners()
        addButtonLayout.setClickable(true)
        mainPresenter.notifyPresenterOfOnResume()
    }


    /**
     * Only WEATHER_PERMISSION_RESULT_CODE is handled and only its first result is read; an empty
     * results array, as when the request is interrupted, does nothing. A grant takes the same path
     * as picking entry 0 in showWeatherLocationDialog.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            WEATHER_PERMISSION_RESULT_CODE -> {
                grantResults.firstOrNull()?.let { firstGrantResult ->
                    if (firstGrantResult == PackageManager.PERMISSION_GRANTED) {
                        mainPresenter.notifyPresenterOfWeatherLocationSelection(0)
                    }
                }
            }
        }
    }

    /**
     * The preloaded list from the companion, if any, is given to the adapter before the adapter is
     * attached, so the first layout already shows those days. The PagerSnapHelper settles every
     * fling on a single page.
     */
    private fun setupRecycler() {
        mainOutterRecyclerAdapter = MainOutterRecyclerAdapter(this)
        preloadedMainDayModelList?.let { preloadedDayModelList ->
            mainOutterRecyclerAdapter.setMMainDayModelList(preloadedDayModelList)
        }
        mainOutterRecyclerView.setAdapter(mainOutterRecyclerAdapter)
        mainOutterLinearLayoutManager = CustomLinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        mainOutterRecyclerView.setLayoutManager(mainOutterLinearLayoutManager)
        val snapHelperStart = PagerSnapHelper()
        snapHelperStart.attachToRecyclerView(mainOutterRecyclerView)
        mainOutterRecyclerView.addOnScrollListener(outterScrollListener1)
        mainOutterRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Uses the first visible page even when it is only partly on screen and reports
                // the window x of its parallax image, so halfway through a swipe on a 1080 px wide
                // screen the value is about -540.
                val currentHolder: View? = mainOutterLinearLayoutManager.findViewByPosition(mainOutterLinearLayoutManager.findFirstVisibleItemPosition())
                currentHolder?.let {
                    val outterLocationForBackground = IntArray(2)
                    currentHolder.findViewById<ImageView>(R.id.parallax_image_view).getLocationInWindow(outterLocationForBackground)
                    mainPresenter.notifyPresenterOfOutterRecyclerScrolled(outterLocationForBackground[0])
                }

            }
        })

        // Returns false so the RecyclerView still gets and handles the touch after the presenter
        // has seen it.
        mainOutterRecyclerView.setOnTouchListener(View.OnTouchListener { v, event ->
            mainOutterRecyclerView?.let { outterRecycler ->
                mainPresenter.notifyPresenterOfOutterRecyclerOnTouch(event, outterRecycler)
            }
            false
        })

        // With change animations off, notifyItemChanged calls made by updateWeather and
        // updateDayModelListDataThatIsVisible rebind the page in place instead of cross-fading two
        // copies.
        val recyclerMain = mainOutterRecyclerView.getItemAnimator()
        if (recyclerMain is SimpleItemAnimator) {
            recyclerMain.supportsChangeAnimations = false
        }

    }


    /**
     * Reports scroll state and direction to the presenter; the parallax listener in setupRecycler
     * runs alongside it.
     */
    val outterScrollListener1: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {


        // Dragging and settling are reported through the same presenter call; only idle has its
        // own.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    mainPresenter.notifyPresenterOfRecyclerIdle()
                }
                RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                    mainPresenter.notifyPresenterOfRecyclerNotIdleNorSettling()
                }
            }
        }

        // A page must be fully visible for a call to go out, so mid-swipe, when
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION, nothing is sent. Direction
        // comes from the sign of dx: dx = 12 reports right, while dx = -12 and dx = 0 both report
        // left.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (scrollToPositionEnabled) {
                val firstVisiblePosition = mainOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
                if (firstVisiblePosition != RecyclerView.NO_POSITION) {
                    if (dx > 0) {
                        mainPresenter.notifyPresenterOfOnScrolledRight(firstVisiblePosition)
                    } else {
                        mainPresenter.notifyPresenterOfOnScrolledLeft(firstVisiblePosition)
                    }
                }
            } else {
                scrollToPositionEnabled = true
            }

        }
    }


    /**
     * One listener serves both arrows; the presenter is not told which arrow was tapped.
     */
    private val onArrowTapped = View.OnClickListener {
        mainPresenter.notifyPresenterOfArrowClick()
    }

    private fun setupArrowClickListeners() {
        dateArrowLeftImageView.setOnClickListener(onArrowTapped)
        dateArrowRightImageView.setOnClickListener(onArrowTapped)
    }

    /**
     * The display date is read from the tag that updateAndAnimateDisplayDateIfNeeded leaves as a
     * Date and is sent as epoch milliseconds under "date"; if the tag is not a Date, a null Long
     * is put instead. The new sticky's date comes back under STICKY_RESULT in onActivityResult.
     */
    fun onAddClick(view: View) {
        addButtonLayout.setClickable(false)
        val intent = Intent(this, MainAddButtonActivity::class.java)
        if (displayDateTextView.getTag() != null) {
            val strDate = displayDateTextView.getTag() as? Date
            intent.putExtra("date", strDate?.time)
        }
        startActivityForResult(intent, STICKY_RESULT)
    }

    /**
     * Jumps straight to the page with no animation and without going through the snap helper;
     * scrollToPosition below is the smooth version.
     */
    fun setPosition(postion: Int) {
        mainOutterRecyclerView.scrollToPosition(postion)
    }

    fun scrollToPosition(postion: Int) {
        mainOutterRecyclerView.smoothScrollToPosition(postion)
    }

    /**
     * Posted so it runs on the main thread after pending layout. The list the adapter already
     * holds is emptied and refilled in place before dispatchUpdatesTo, so the adapter reads the
     * new data when the diff callbacks arrive; the DiffResult must therefore have been computed
     * from the old contents to newList. The scroll itself is posted once more, so it runs only
     * after the recycler has processed those updates. A null list does nothing.
     */
    fun updateDayModelListDataAndScrollToPosition(diffResult: DiffUtil.DiffResult,
                                                  mainDayModelList: ArrayList<MainDayModel>?,
                                                  fromScrollToPosition: Int,
                                                  toScrollToPosition: Int,
                                                  scrollDirection: Int,
                                                  foregroundArrayIndex: Int) {
        mainDayModelList?.let { newList ->
            mainOutterRecyclerView.post(object : Runnable {
                override fun run() {
                    if (!isFinishing) {
                        // Drops the update unless the index is in range and its flag is true; for
                        // example index 3 against a two-entry list, or a flag set to false, leaves
                        // the current pages untouched.
                        if (foregroundArrayIndex >= 0 && foregroundArrayIndex < foregroundArrayOfBooleans.size && foregroundArrayOfBooleans[foregroundArrayIndex]) {
                            mainOutterRecyclerAdapter.getMMainDayModelList().clear()
                            mainOutterRecyclerAdapter.getMMainDayModelList().addAll(newList)
                            preloadGlideUsingPositionAndDirection(toScrollToPosition, scrollDirection)
                            diffResult.dispatchUpdatesTo(mainOutterRecyclerAdapter)
                            mainOutterRecyclerView.post(ScrollAfterUpdateRunnable(this@MainActivity, fromScrollToPosition, newList, toScrollToPosition, scrollDirection))
                        }
                    }
                }
            })
        }
    }

    /**
     * Same apply-then-post order as updateDayModelListDataAndScrollToPosition, but preloading uses
     * direction 0 and the follow-up runnable gets the target position and whether an expandable
     * sticky is present instead of a from-to scroll.
     */
    fun updateDayModelListDataAndPosition(diffResult: DiffUtil.DiffResult,
                                          mainDayModelList: List<MainDayModel>?,
                                          newScrollToPostion: Int,
                                          foregroundArrayIndex: Int,
                                          hasExpandableSticky: Boolean) {
        mainDayModelList?.let { newList ->
            mainOutterRecyclerView.post(object : Runnable {
                override fun run() {
                    if (!isFinishing) {
                        if (foregroundArrayIndex >= 0 && foregroundArrayIndex < foregroundArrayOfBooleans.size && foregroundArrayOfBooleans[foregroundArrayIndex]) {
                            mainOutterRecyclerAdapter.getMMainDayModelList().clear()
                            mainOutterRecyclerAdapter.getMMainDayModelList().addAll(newList)
                            preloadGlideUsingPositionAndDirection(newScrollToPostion, 0)
                            diffResult.dispatchUpdatesTo(mainOutterRecyclerAdapter)
                            mainOutterRecyclerView.post(UpdateDayModelListRunnable(this@MainActivity, newScrollToPostion, newList, hasExpandableSticky))
                        }
                    }
                }
            })
        }
    }

    //refreshes only the day model that is completely visible
    fun updateDayModelListDataThatIsVisible() {
        // Only a fully visible page is refreshed; mid-swipe the position is -1, the range check
        // fails and nothing is notified.
        val newScrollPositon = mainOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
        if (newScrollPositon >= 0 && newScrollPositon < mainOutterRecyclerAdapter.getMMainDayModelList().size) {
            mainOutterRecyclerAdapter.notifyItemChanged(newScrollPositon);
        }
    }

    /**
     * Inserts pages without a diff: a positionStart of -1 appends, any other value inserts at that
     * index and must lie between 0 and the current size. Appending 7 pages to a list of 30
     * notifies positions 30 to 36; nothing happens unless the adapter's list is an ArrayList.
     */
    fun updateDayModelListDataAtPosition(mainDayModelListAddOn: List<MainDayModel>?,
                                         positionStart: Int,
                                         foregroundArrayIndex: Int) {
        mainDayModelListAddOn?.let { newListAddOn ->
            mainOutterRecyclerView.post(object : Runnable {
                override fun run() {
                    if (!isFinishing) {
                        if (foregroundArrayIndex >= 0 && foregroundArrayIndex < foregroundArrayOfBooleans.size && foregroundArrayOfBooleans[foregroundArrayIndex]) {
                            val addedDayModelsMainList = mainOutterRecyclerAdapter.getMMainDayModelList()
                            if (addedDayModelsMainList is ArrayList) {
                                if (positionStart == -1) {
                                    val originalSize = addedDayModelsMainList.size
                                    addedDayModelsMainList.addAll(newListAddOn)
                                    mainOutterRecyclerAdapter.notifyItemRangeInserted(originalSize, newListAddOn.size)
                                } else {
                                    addedDayModelsMainList.addAll(positionStart, newListAddOn)
                                    mainOutterRecyclerAdapter.notifyItemRangeInserted(positionStart, newListAddOn.size)
                                }
                            }
                        }
                    }
                }
            })
        }

    }

    /**
     * Finds the first page whose date is the same day as the weather's GMT date and replaces the
     * first DailyWeather item in it, notifying only that page. The search stops at that first
     * matching day even if it holds no weather item, in which case nothing changes.
     */
    fun updateWeather(dailyWeather: DailyWeather, foregroundArrayIndex: Int) {
        mainOutterRecyclerView.post(object : Runnable {
            override fun run() {
                if (!isFinishing) {
                    if (foregroundArrayIndex >= 0 && foregroundArrayIndex < foregroundArrayOfBooleans.size && foregroundArrayOfBooleans[foregroundArrayIndex]) {
                        val allDayModels = mainOutterRecyclerAdapter.getMMainDayModelList()
                        val totalDayModelSize = allDayModels.size

                        for (dayModelIndex in 0 until totalDayModelSize) {
                            val dayModel = allDayModels.get(dayModelIndex)
                            if (CgUtils.areSameDay(dayModel.date, dailyWeather.dateGMT)) {
                                val dataModelItemListForThisDay = dayModel.dataModelItemList
                                val weatherItemIndex = dataModelItemListForThisDay.size
                                for (itemIndex in 0 until weatherItemIndex) {
                                    val dataModelItem = dayModel.dataModelItemList.get(itemIndex)
                                    if (dataModelItem is DailyWeather) {
                                        dayModel.dataModelItemList.set(itemIndex, dailyWeather)
                                        mainOutterRecyclerAdapter.notifyItemChanged(dayModelIndex)
                                        break
                                    }

                                }
                                break
                            }
                        }

                    }
                }
            }
        })
    }


    //wrap runnable with something that checks if activity is finishing
    fun postToMainOutterRecyclerView(runnable: Runnable) {
        mainOutterRecyclerView.post(object : Runnable {
            override fun run() {
                if (!isFinishing) {
                    runnable.run()
                }
            }
        })
    }

    /**
     * The toggle is registered as a drawer listener and synced so its indicator matches the
     * drawer's current open or closed state.
     */
    private fun setupDrawer() {
        val mDrawerToggle = ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(mDrawerToggle)
        mDrawerToggle.syncState()


        agendaDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, AgendaActivity::class.java)
            startActivity(intent)
        })


        todoDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, TodoActivity::class.java)
            startActivity(intent)
        })


        journalDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, JournalActivity::class.java)
            startActivity(intent)
        })

        checklistDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, CheckListActivity::class.java)
            startActivity(intent)
        })

        recipesDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, RecipeActivity::class.java)
            startActivity(intent)
        })

        walletDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, WalletActivity::class.java)
            startActivity(intent)
        })

        // The photo screen is the one drawer entry started for a result; added and removed photos
        // come back under BACKGROUND_PHOTO_RESULT.
        photosDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, PhotoActivity::class.java)
            startActivityForResult(intent, BACKGROUND_PHOTO_RESULT)
        })

        familyDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, FamilyActivity::class.java)
            startActivity(intent)
        })


        // The location entry goes through the presenter, which chooses between showLocationIntro
        // and the map screen via notifyViewOfStart... calls.
        locationDrawerContainer.setOnClickListener(View.OnClickListener {
            mainPresenter.notifyPresenterOfLocationDrawerClicked()
        })

        exportDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, ExportActivity::class.java)
            startActivity(intent)
        })

        settingsDrawerContainer.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        })

        feedbackMenuItemTextView.setOnClickListener(View.OnClickListener {
            startActivity(mainPresenter.getEmailIntent(this))
        })


        appStoreMenuItemTextView.setOnClickListener(View.OnClickListener {
            mainPresenter.startGoogleRateActivity()
        })


        shareAppMenuItemTextView.setOnClickListener(View.OnClickListener {
            // The presenter builds the share intent and the system chooser wraps it with the title
            // "choose one".
            startActivity(Intent.createChooser(mainPresenter.getSharingIntent(this), "choose one"));
        })

        privacyPolicyMenuItemTextView.setOnClickListener(View.OnClickListener {
            startActivity(mainPresenter.getPrivacyIntent())
        })


    }

    fun onDrawerOpenClick(view: View) {
        drawerLayout.openDrawer(GravityCompat.START)
    }

    fun setLeftArrowVisibility(newVisibility: Int) {
        dateArrowLeftImageView.visibility = newVisibility
    }

    fun setRightArrowVisibility(newVisibility: Int) {
        dateArrowRightImageView.visibility = newVisibility
    }

    fun setPremiumText(text: String) {
        this.premiumTextView.text = text
    }

    /**
     * Resource ids are never 0, so a tint argument of 0 is taken to mean no tint and clears any
     * earlier tint list.
     */
    fun setPremiumTintAndSrc(colorResourceTint: Int, drawableResourceSrc: Int) {
        this.upgradePremiumImageView.setImageDrawable(getDrawable(drawableResourceSrc))
        if (colorResourceTint == 0) {
            this.upgradePremiumImageView.setImageTintList(null)
        } else {
            this.upgradePremiumImageView.setImageTintList(getColorStateList(colorResourceTint))
        }
    }

    fun setPremiumTextColor(colorStateList: ColorStateList) {
        this.premiumTextView.setTextColor(colorStateList)
    }

    fun setMenuHeaderImageViewVisibility(visiblity: Int) {
        this.menuHeaderImageView.visibility = visiblity
    }

    fun setPremiumMenuHeaderImageViewVisibility(visiblity: Int) {
        this.menuHeaderPremiumImageView.visibility = visiblity
    }

    /**
     * Sets all seven day labels to gray2; call this before setDayOfWeekColor so that only the
     * selected day stays white.
     */
    fun resetDayOfWeekColor() {
        sundayTextview?.setTextColor(ContextCompat.getColor(this, R.color.gray2))
        mondayTextview?.setTextColor(ContextCompat.getColor(this, R.color.gray2))
        tuesdayTextview?.setTextColor(ContextCompat.getColor(this, R.color.gray2))
        wednesdayTextview?.setTextColor(ContextCompat.getColor(this, R.color.gray2))
        thursdayTextview?.setTextColor(ContextCompat.getColor(this, R.color.gray2))
        fridayTextview?.setTextColor(ContextCompat.getColor(this, R.color.gray2))
        saturdayTextview?.setTextColor(ContextCompat.getColor(this, R.color.gray2))
    }

    /**
     * Expects Calendar day constants, Calendar.SUNDAY = 1 through Calendar.SATURDAY = 7; any other
     * value changes nothing.
     */
    fun setDayOfWeekColor(newDayOfWeek: Int) {
        when (newDayOfWeek) {
            Calendar.SUNDAY -> {
                sundayTextview.setTextColor(Color.WHITE);
            }
            Calendar.MONDAY -> {
                mondayTextview.setTextColor(Color.WHITE);
            }
            Calendar.TUESDAY -> {
                tuesdayTextview.setTextColor(Color.WHITE);
            }
            Calendar.WEDNESDAY -> {
                wednesdayTextview.setTextColor(Color.WHITE);
            }
            Calendar.THURSDAY -> {
                thursdayTextview.setTextColor(Color.WHITE);
            }
            Calendar.FRIDAY -> {
                fridayTextview.setTextColor(Color.WHITE);
            }
            Calendar.SATURDAY -> {
                saturdayTextview.setTextColor(Color.WHITE);
            }
        }
    }


    fun onHeaderClicked(v: View) {
        mainPresenter.notifyPresenterOfHeaderClick()
    }


    /**
     * Each request code is checked on its own and, apart from the checklist item, only with
     * RESULT_OK. For the calendar popup, a missing date extra falls back to Date(), the current
     * moment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CALENDAR_POPUP_RESULT && resultCode == Activity.RESULT_OK) {
            val selectedDate = (data?.getSerializableExtra(CalendarPopUpActivity.RETURN_SELECTED_DATE)) ?: Date()
            if (selectedDate is Date) {
                mainPresenter.notifyPresenterOfDirectDateSelection(selectedDate)

            }
        }
        if (requestCode == SEARCH_RESULT && resultCode == Activity.RESULT_OK) {
            val selectedDate = data?.getSerializableExtra(MainSearchActivity.RETURN_SELECTED_DATE)
            val selectedId = data?.getStringExtra(MainSearchActivity.RETURN_SELECTED_ID)
            val selectedDataModelType = data?.getIntExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, -1)
            // The check against Date? also passes for null, and the let below then skips the null
            // case.
            if (selectedDate is Date?) {
                selectedDate?.let { insertDate ->
                    mainPresenter.notifyPresenterOfDirectDateSelection(insertDate)
                }
            }

            // The type extra defaults to -1 whenever data is present, so in practice only a
            // missing id prevents the model selection; it runs after the date selection so the
            // presenter has already moved to that day.
            selectedId?.let { insertId ->
                selectedDataModelType?.let { insertType ->
                    mainPresenter.notifyPresenterOfModelSelection(insertType, insertId)
                }
            }

        }
        if (requestCode == STICKY_RESULT && resultCode == Activity.RESULT_OK) {
            val selectedSticky = data?.getSerializableExtra(MainAddButtonActivity.RETURN_SELECTED_STICKY_DATE)
            if (selectedSticky is Date) {
                mainPresenter.notifyPresenterOfNewStickyEdit(selectedSticky)
            }
        }
        if (requestCode == BACKGROUND_PHOTO_RESULT && resultCode == Activity.RESULT_OK) {
            // Either array may be null when the photo screen did not send it; both go to the
            // presenter unchanged.
            val backgroundPhotoRemovedList: Array<String>? = data?.getStringArrayExtra("removed background photos")
            val backgroundPhotoAddedList: Array<String>? = data?.getStringArrayExtra("added background photos")
            mainPresenter.notifyPresenterOfBackgroundPhotosChanged(backgroundPhotoAddedList, backgroundPhotoRemovedList)
        }
        // The landscape weekly view returns its choice under the same extra keys as
        // MainSearchActivity and is handled the same way, date first and then the model.
        if (requestCode == WEEKLY_CALENDAR_RESULT && resultCode == Activity.RESULT_OK) {
            val selectedDate = data?.getSerializableExtra(MainSearchActivity.RETURN_SELECTED_DATE)
            val selectedId = data?.getStringExtra(MainSearchActivity.RETURN_SELECTED_ID)
            val selectedDataModelType = data?.getIntExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, -1)
            if (selectedDate is Date) {
                mainPresenter.notifyPresenterOfDirectDateSelection(selectedDate)
            }

            selectedId?.let { insertId ->
                selectedDataModelType?.let { insertType ->
                    mainPresenter.notifyPresenterOfModelSelection(insertType, insertId)
                }
            }
        }

        // Set for every result from the checklist item screen, whatever the result code; nothing
        // in this class resets it.
        if (requestCode == CHECKLIST_ITEM_RESULT) {
            fromCheckListItemActivity = true
        }

    }

    /**
     * Bounds-checked lookup: any position outside the adapter list, including -1, gives null.
     */
    fun getMainOutterRecyclerItem(position: Int): MainDayModel? {
        if (position >= 0 && position < mainOutterRecyclerAdapter.getMMainDayModelList().size) {
            return mainOutterRecyclerAdapter.getMMainDayModelList().get(position)
        }
        return null
    }

    /**
     * Current page means the first fully visible one, so mid-swipe this returns null.
     */
    fun getMainOutterRecyclerItem(): MainDayModel? {
        val currentPosition = this.mainOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
        if (currentPosition >= 0 && currentPosition < mainOutterRecyclerAdapter.getMMainDayModelList().size) {
            return (mainOutterRecyclerAdapter.getMMainDayModelList().get(currentPosition))
        }
        return null
    }

    /**
     * Returns RecyclerView.NO_POSITION, which is -1, while no page is fully visible.
     */
    fun getMainOutterRecyclerDisplayPostion(): Int {
        return this.mainOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
    }

    /**
     * The detail screens below are started without a result; each gets the item plus the editEvent
     * value under "eventtype", except the journal screen, which gets only its entry.
     */
    fun startEditScheduleDialog(event: Schedule) {
        val intent2 = Intent(this, CalendarDetailActivity::class.java)
        intent2.putExtra("schedule", event)
        intent2.putExtra("eventtype", AppConstants.EventType.editEvent.getValue())
        startActivity(intent2)
    }

    fun startEditTodoDialog(todo: Todo) {
        val intent2 = Intent(this, TodoDialogActivity::class.java)
        intent2.putExtra("todo", todo)
        intent2.putExtra("eventtype", AppConstants.EventType.editEvent.getValue())
        startActivity(intent2)
    }


    fun startEditRecipeDialog(recipe: Recipe) {
        val detailIntent2 = Intent(this, RecipeDetailActivity::class.java)
        detailIntent2.putExtra("eventtype", AppConstants.EventType.editEvent.getValue())
        detailIntent2.putExtra("recipe", recipe)
        startActivity(detailIntent2)
    }

    /**
     * The checklist is passed as a parcelable inside a bundle and marked as opened from this
     * screen; its return sets fromCheckListItemActivity in onActivityResult.
     */
    fun startEditCheckListItemDialog(shoppingList: ShoppingList) {
        val intent = Intent(this, CheckListItemActivity::class.java)
        intent.putExtra("IS_FROM_MAIN", true)
        val bundle = Bundle()


        bundle.putParcelable("SHOPPINGLIST", shoppingList)
        intent.putExtras(bundle)
        startActivityForResult(intent, CHECKLIST_ITEM_RESULT)
    }

    fun startEditJournalDialog(entryData: Journal) {
        val journalDetailIntent = Intent(this, JournalDetailActivity::class.java)
        journalDetailIntent.putExtra(JournalDetailActivity.JOURNAL_DIALOG_ENTRY_DATA, entryData)
        startActivity(journalDetailIntent)
    }

    fun startEditWalletTransactionDialog(transaction: WalletTransaction) {
        val intent = Intent(this, WalletDetailActivity::class.java)
        intent.putExtra("WALLET_TRANSACTION", transaction)
        intent.putExtra("eventtype", AppConstants.EventType.editEvent.getValue())
        startActivity(intent)
    }

    /**
     * Opens the event in the system calendar by appending its id to the events content URI; the
     * begin and end times tell the calendar app which occurrence to show.
     */
    fun startViewAndroidSchedule(androidSchedule: AndroidSchedule) {
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, androidSchedule.eventID)
        val intent = Intent(Intent.ACTION_VIEW).setData(uri);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, androidSchedule.getOriginalStartGMT().time)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, androidSchedule.getOriginalEndGMT().time)
        startActivity(intent)
    }

    fun startSearchActivity() {
        val intent = Intent(this, MainSearchActivity::class.java)
        startActivityForResult(intent, SEARCH_RESULT);
    }

    fun startFilterActivity() {
        val intent = Intent(this, FilterButtonActivity::class.java)
        startActivity(intent)
    }


    /**
     * When the fake status bar has a tint, it fades from that tint's default color to
     * dimmedBackground over 300 ms while the birthday screen opens; with no tint set, no fade
     * runs.
     */
    fun startBirthdayDialog(member: FamilyMember) {
        val defaultStatusBarColor = ContextCompat.getColor(this, R.color.dimmedBackground)
        fakeStatusBar.backgroundTintList?.let {
            fadeColorOfStatusBar(fakeStatusBar.backgroundTintList!!.defaultColor, defaultStatusBarColor, 300)
        }
        val intent = Intent(this, BirthdayActivity::class.java)
        intent.putExtra("family_member", member)
        startActivity(intent)

    }

    /**
     * ArgbEvaluator interpolates between the two colors on each frame, and each frame's value is
     * applied as a single-color tint list.
     */
    private fun fadeColorOfStatusBar(colorStart: Int, colorEnd: Int, duration: Long) {
        ValueAnimator.ofObject(ArgbEvaluator(),
                colorStart,
                colorEnd)
                .apply {
                    this.duration = duration
                    addUpdateListener {
                        val animatedValue = it.animatedValue as Int
                        fakeStatusBar.backgroundTintList = ColorStateList.valueOf(animatedValue)
                    }
                    start()
                }
    }

    fun startPremiumActivity() {
        var intent = Intent(this, SubscriptionActivity::class.java)
        startActivity(intent)
    }

    fun onCheckListItemPressed(v: View) {
        mainPresenter.notifyPresenterOfCheckListClick()
    }

    fun onFilterPressed(v: View) {
        mainPresenter.notifyPresenterOfFilterPressed()
    }

    /**
     * A tap reports its index in itemArray to the presenter, and dismissal is reported separately,
     * so the presenter can tell a choice from a cancel.
     */
    fun showWeatherLocationDialog(title: String, positiveButtonText: String, itemArray: Array<String>) {
        val selectionDialog = SelectionDialogFragment.newInstance(title, itemArray, object : SelectionDialogFragment.SelectionDialogInterface {
            override fun onClick(position: Int) {
                mainPresenter.notifyPresenterOfWeatherLocationSelection(position)
            }

            override fun onDismiss() {
                mainPresenter.notifyPresenterOfWeatherLocationDismissal()
            }
        })
        selectionDialog.positiveButtonText = positiveButtonText
        selectionDialog.show(supportFragmentManager, "Weather Dialog")
    }

    /**
     * The dialog shows the zipcode input layout as its only content; the positive button sends the
     * raw text, which may be empty, and then cancels the dialog.
     */
    fun showEnterLocationForWeatherDialog() {
        val selectionDialog = SelectionDialogFragment.newInstance(null, null, null)
        selectionDialog.positiveButtonText = "OK"
        val alertDialogBinding = layoutInflater.inflate(R.layout.user_zipcode_input, null, false)
        val zipcodeEditText = alertDialogBinding.findViewById<EditText>(R.id.userLocationZipcodeInput)
        selectionDialog.customView = alertDialogBinding
        selectionDialog.customPosOnClick = DialogInterface.OnClickListener { dialog, which ->
            mainPresenter.notifyPresenterOfUserZipcodeInput(zipcodeEditText.text.toString())
            dialog?.cancel()
        }
        selectionDialog.show(supportFragmentManager, "Weather Custom Location")
    }

    /**
     * The date passed on is the current moment, since the move option would be the only user of
     * it.
     */
    fun showDeleteOptionBottomSheet(title: String,
                                    baseModel: BaseModel,
                                    adapterPosition: Int,
                                    currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder?) {
        FittedBottomSheetDialog(this).show(mainPresenter.deleteOptionBottomSheetArray, title, generalBottomSheetClickListener(baseModel, Date(), adapterPosition, currentOutterViewHolder))
    }

    /**
     * Sheet positions map to 0 delete, 1 move and 2 map, so each presenter option array must keep
     * that order; a shorter array simply never yields the later positions.
     */
    fun generalBottomSheetClickListener(baseModel: BaseModel,
                                        date: Date,
                                        adapterPosition: Int,
                                        currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder?): FittedBottomSheetDialog.FittedBottomSheetInterface {
        return object : FittedBottomSheetDialog.FittedBottomSheetInterface {
            override fun onClick(postion: Int) {
                when (postion) {
                    0 -> {
                        mainPresenter.notifyPresenterOfDeleteClick(baseModel, adapterPosition, currentOutterViewHolder)
                    }
                    1 -> {
                        mainPresenter.notifyPresenterOfMoveClick(baseModel, date)
                    }
                    2 -> {
                        mainPresenter.notifyPresenterOfMapClick(baseModel)
                    }

                }

            }
        }
    }

    fun showDeleteAndMoveOptionBottomSheet(title: String,
                                           baseModel: BaseModel,
                                           date: Date,
                                           adapterPosition: Int,
                                           currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder?) {
        FittedBottomSheetDialog(this).show(mainPresenter.deleteAndMoveOptionBottomSheetArray, title, generalBottomSheetClickListener(baseModel, date, adapterPosition, currentOutterViewHolder))
    }


    fun showDeleteAndMoveAndMapsOptionBottomSheet(title: String,
                                                  baseModel: BaseModel,
                                                  date: Date,
                                                  adapterPosition: Int,
                                                  currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder?) {

        FittedBottomSheetDialog(this).show(mainPresenter.deleteAndMoveAndMapsOptionBottomSheetArray, title, generalBottomSheetClickListener(baseModel, date, adapterPosition, currentOutterViewHolder))
    }

    /**
     * The month follows Calendar, 0 for January, both going into the dialog and coming back to the
     * presenter.
     */
    fun openDatePickerDialog(year: Int, month: Int, day: Int, baseModel: BaseModel) {
        DatePickerDialog(this, getOnDataSetListener(baseModel), year, month, day).show()
    }

    private fun getOnDataSetListener(baseModel: BaseModel): DatePickerDialog.OnDateSetListener {
        return DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            mainPresenter.notifyPresenterOfDatePickerResult(year, month, dayOfMonth, baseModel)
        }
    }

    /**
     * The false argument shows a 12-hour picker; the listener still returns hourOfDay in 0 to 23.
     */
    fun openTimePickerDialog(hour: Int, minute: Int, baseModel: BaseModel) {
        TimePickerDialog(this, getOnTimeSetListener(baseModel), hour, minute, false).show()
    }

    private fun getOnTimeSetListener(baseModel: BaseModel): TimePickerDialog.OnTimeSetListener {
        return TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            mainPresenter.notifyPresenterOfTimePickerResult(hourOfDay, minute, baseModel)
        }
    }

    fun hideTodoMenuItemSubTextView() {
        todoMenuItemSubTextView.visibility = View.GONE
    }

    /**
     * Shrinks the badge to zero on both axes over 300 ms, starting after 800 ms when hasDelay is
     * set; the view keeps its space since only the scale changes.
     */
    fun hideTodoOverdueBadgeUI(hasDelay: Boolean) {
        val scaleDown1 = ObjectAnimator.ofFloat(todosRemainingConstraintLayout, View.SCALE_Y, 0f)
        scaleDown1.setDuration(300)

        val scaleDown2 = ObjectAnimator.ofFloat(todosRemainingConstraintLayout, View.SCALE_X, 0f)
        scaleDown2.setDuration(300)

        val scaleDown = AnimatorSet()
        scaleDown.playTogether(scaleDown1, scaleDown2)
        if (hasDelay) {
            scaleDown.startDelay = 800
        }
        scaleDown.start()
    }

    fun showTodoMenuItemSubTextUI() {
        todoMenuItemSubTextView.visibility = View.VISIBLE
    }

    fun setTodoMenuItemSubText(text: String) {
        todoMenuItemSubTextView.setText(text)
    }

    /**
     * Shows the todo overdue badge UI if the badge is not currently showing
     */
    fun showTodoOverdueBadgeUIIfNeeded(hasDelay: Boolean) {
        // Runs only when neither axis is at full scale, so a badge with just one axis at 1 is left
        // alone. Both springs use stiffness 200 with medium bounce; the delayed path waits 800 ms
        // and skips the start if the activity is finishing by then.
        if (todosRemainingConstraintLayout.scaleX != 1f && todosRemainingConstraintLayout.scaleY != 1f) {
            val springX = SpringAnimation(todosRemainingConstraintLayout,
                    DynamicAnimation.SCALE_X, 1f)
            springX.spring.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY
            springX.spring.stiffness = 200.0f

            val springY = SpringAnimation(todosRemainingConstraintLayout,
                    DynamicAnimation.SCALE_Y, 1f)
            springY.spring.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY

            springY.spring.stiffness = 200.0f
            if (hasDelay) {
                todosRemainingTextView.postDelayed({
                    if (!isFinishing) {
                        springX.start()
                        springY.start()
                    }
                }, 800)
            } else {
                springX.start()
                springY.start()
            }

        }


    }

    fun setTodoOverDueBadgeText(text: String) {
        todosRemainingTextView.setText(text)
    }

    /**
     * Returns the tag only when it is a Date, which updateAndAnimateDisplayDateIfNeeded leaves it
     * as; otherwise null.
     */
    fun getDisplayDate(): Date? {
        var future = displayDateTextView.getTag()
        return if (future is Date) future else null
    }

    fun notifyViewToStartLandscapeActivityIfAllowed() {

        // The system auto-rotate setting is 1 when enabled; a missing setting reads as 0, so the
        // landscape view is not opened.
        val rotationOn = 1 == Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);

        if (rotationOn) {
            // The displayed date goes across as epoch milliseconds, and the weekly view's choice
            // comes back under WEEKLY_CALENDAR_RESULT.
            val weeklyIntent = Intent(this, MainLandscapeActivity::class.java)
            if (displayDateTextView.getTag() != null) {
                val strDate = displayDateTextView.getTag() as? Date
                weeklyIntent.putExtra("date", strDate?.time)
            }
            startActivityForResult(weeklyIntent, WEEKLY_CALENDAR_RESULT);
        }
    }

    fun startMapIntentForSearch(location: String) {
        // The location is URL-encoded into a geo query centred on 0,0; the intent is limited to
        // the maps package it names, and when no activity resolves a toast is shown instead of
        // starting anything.
        val gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(location))
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent)
        } else {
            Toast.makeText(this, "Please install Google Maps to use this feature.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The presenter hears of the stop before the base class runs, and the AdMobManager listener is
     * cleared afterwards.
     */
    override fun onStop() {
        mainPresenter.notifyPresenterOfOnStop()
        super.onStop()
        AdMobManager.clearListener()
    }

    override fun onPause() {
        super.onPause()
        mainPresenter.notifyPresenterOfOnPause()
    }

    fun start7LWebIntent(link: String) {
        val intent: Intent? = Intent(Intent.ACTION_VIEW)
        intent?.setData(Uri.parse(link))
        startActivity(intent)
    }

    /**
     * The item is removed from the inner adapter's list before notifyItemRemoved so the adapter's
     * count and positions agree when the recycler asks; adapterPosition must be a valid index in
     * that list.
     */
    fun notifyAndRemoveInnerAdapterItem(adapterPosition: Int, currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder) {
        currentOutterViewHolder.getMainInnerRecyclerAdapter().dataModelList.removeAt(adapterPosition)
        currentOutterViewHolder.getMainInnerRecyclerAdapter().notifyItemRemoved(adapterPosition)
    }

    /**
     * The animation resource's own duration is replaced by the given one, and fromBottom picks
     * which five-view list receives it, so postionInTextViewList must be 0 to 4.
     */
    fun generateAndStartAnimationForDisplayDate(animationId: Int, duration: Long, postionInTextViewList: Int, fromBottom: Boolean) {
        val animation: Animation = AnimationUtils.loadAnimation(getApplicationContext(), animationId)
        animation.setDuration(duration)
        animation.setAnimationListener(DisplayDateAnimationListener())
        if (fromBottom) {
            bottomDateTextViewList.get(postionInTextViewList).startAnimation(animation)
        } else {
            topDateTextViewList.get(postionInTextViewList).startAnimation(animation)
        }
    }

    fun setVisibilityOfDisplayDate(visiblity: Int) {
        this.displayDateTextView.visibility = visiblity
    }


    /**
     * Back first closes an open start drawer; only when it is closed does the default back
     * behaviour run.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else super.onBackPressed();
    }


    fun updateAndAnimateDisplayDateIfNeeded(newDayModel: MainDayModel) {
        // The tag briefly holds the day model and is replaced by its Date at the end of this
        // method, so getDisplayDate, onAddClick and the calendar popup always read a Date
        // afterwards.
        displayDateTextView.setTag(newDayModel);

        if (DateUtility.isToday(newDayModel.date)) {
            displayDateTextView.setText(getString(R.string.today))
            // Any exception while setting the typeface is swallowed, leaving the previous face in
            // place.
            try {
                displayDateTextView.typeface = boldFont
            } catch (e: Exception) {
            }
        } else {
            displayDateTextView.setText(DateUtility.dateStringForMain(newDayModel.date))
            try {
                displayDateTextView.typeface = regularFont
            } catch (e: Exception) {
            }
        }

        // A date label faded out elsewhere is brought back to full opacity over 100 ms; when it is
        // already at 1 no animation starts.
        if (displayDateTextView.alpha != 1f) {
            displayDateTextView.animate().alpha(1f).duration = 100
        }

        displayDateTextView.setTag(newDayModel.date)
    }

    fun adjustPullDownImageViewAlphaFromPercent(pullDownPercent: Float) {
        pullDownSearchImageView.alpha = pullDownPercent;
    }

    /**
     * Shrinks both arrows to zero scale over 200 ms. They are forced visible when the shrink
     * starts and hidden when it ends, so they end invisible with zero scale, which the show paths
     * below expect.
     */
    fun notifyViewToAnimateArrowsForSelectedDateEqualsToday() {

        val zoomOutRightScaleYAnim = ObjectAnimator.ofFloat(dateArrowRightImageView, "scaleY", 0f);
        zoomOutRightScaleYAnim.duration = 200;
        val zoomOutRightScaleXAnim = ObjectAnimator.ofFloat(dateArrowRightImageView, "scaleX", 0f);
        zoomOutRightScaleXAnim.duration = 200;

        val zoomOutLeftScaleYAnim = ObjectAnimator.ofFloat(dateArrowLeftImageView, "scaleY", 0f);
        zoomOutLeftScaleYAnim.duration = 200;
        val zoomOutLeftScaleXAnim = ObjectAnimator.ofFloat(dateArrowLeftImageView, "scaleX", 0f);
        zoomOutLeftScaleXAnim.duration = 200;

//both imageviews need to be invisible
        val childAnimations = AnimatorSet();
        childAnimations.playTogether(zoomOutRightScaleYAnim, zoomOutRightScaleXAnim, zoomOutLeftScaleYAnim, zoomOutLeftScaleXAnim);

        childAnimations.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                dateArrowRightImageView.visibility = View.INVISIBLE;
                dateArrowLeftImageView.visibility = View.INVISIBLE;
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                dateArrowRightImageView.visibility = View.VISIBLE;
                dateArrowLeftImageView.visibility = View.VISIBLE;
            }
        })
        childAnimations.start();

    }

    /**
     * If the right arrow is showing, it is reset to full scale and shrunk away; if the left arrow
     * is hidden, it springs back in. The two parts are independent, so either, both or neither may
     * run.
     */
    fun notifyViewToAnimateArrowsForSelectedDateAfterToday() {


        val childAnimations = AnimatorSet();

        if (dateArrowRightImageView.visibility == View.VISIBLE) {
            //hide the next arrow
            val zoomOutRightScaleYAnim = ObjectAnimator.ofFloat(dateArrowRightImageView, "scaleY", 0f);
            zoomOutRightScaleYAnim.duration = 200;
            val zoomOutRightScaleXAnim = ObjectAnimator.ofFloat(dateArrowRightImageView, "scaleX", 0f);
            zoomOutRightScaleXAnim.duration = 200;

            childAnimations.playTogether(zoomOutRightScaleYAnim, zoomOutRightScaleXAnim);
            childAnimations.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    dateArrowRightImageView.visibility = View.INVISIBLE;
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    dateArrowRightImageView.scaleY = 1f;
                    dateArrowRightImageView.scaleX = 1f;
                }
            })
            childAnimations.start();
        }

        if (dateArrowLeftImageView.visibility == View.INVISIBLE) {

            val localLeftArrow = dateArrowLeftImageView;
            // Stiffness 800 with damping ratio 0.47, under 1, makes the arrow overshoot full size
            // slightly and settle with a short bounce.
            val zoomInLeftScaleXSpring = this.createSpringAnimation(localLeftArrow, SpringAnimation.SCALE_X, 1f, 800f, .47f);
            val zoomInLeftScaleYSpring = this.createSpringAnimation(localLeftArrow, SpringAnimation.SCALE_Y, 1f, 800f, .47f);

            // Scale is set to zero before the view becomes visible so the arrow grows from nothing
            // instead of flashing at full size.
            localLeftArrow.scaleX = 0f;
            localLeftArrow.scaleY = 0f;
            localLeftArrow.visibility = View.VISIBLE;

            zoomInLeftScaleXSpring.start();
            zoomInLeftScaleYSpring.start();
        }

    }

    /**
     * Mirror of notifyViewToAnimateArrowsForSelectedDateAfterToday: the right arrow springs in if
     * hidden and the left arrow shrinks away if showing.
     */
    fun notifyViewToAnimateArrowsForSelectedDateBeforeToday() {
        if (dateArrowRightImageView.visibility == View.INVISIBLE) {
            //show next arrow
            val localRightArrow = dateArrowRightImageView;
            val zoomInRightScaleXSpring = createSpringAnimation(localRightArrow, SpringAnimation.SCALE_X, 1f, 800f, .47f);
            val zoomInRightScaleYSpring = createSpringAnimation(localRightArrow, SpringAnimation.SCALE_Y, 1f, 800f, .47f);

            localRightArrow.scaleX = 0f;
            localRightArrow.scaleY = 0f;
            localRightArrow.visibility = View.VISIBLE;

            zoomInRightScaleXSpring.start();
            zoomInRightScaleYSpring.start();
        }

        if (dateArrowLeftImageView.visibility == View.VISIBLE) {
            //hide left arrow
            val zoomOutLeftScaleYAnim = ObjectAnimator.ofFloat(dateArrowLeftImageView, "scaleY", 0f);
            zoomOutLeftScaleYAnim.duration = 200;
            val zoomOutLeftScaleXAnim = ObjectAnimator.ofFloat(dateArrowLeftImageView, "scaleX", 0f);
            zoomOutLeftScaleXAnim.duration = 200;

            val childAnimations = AnimatorSet();
            childAnimations.playTogether(zoomOutLeftScaleYAnim, zoomOutLeftScaleXAnim);
            childAnimations.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    dateArrowLeftImageView.visibility = View.INVISIBLE;
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    dateArrowLeftImageView.scaleX = 1f;
                    dateArrowLeftImageView.scaleY = 1f;
                }
            })
            childAnimations.start()
        }

    }

    /**
     * The spring's final position is fixed here, so callers only call start(), unlike the badge
     * springs that pass the end value to the constructor.
     */
    private fun createSpringAnimation(view: View,
                                      property: DynamicAnimation.ViewProperty,
                                      finalPosition: Float,
                                      stiffness: Float,
                                      dampingRatio: Float): SpringAnimation {
        val animation: SpringAnimation = SpringAnimation(view, property)
        val springForce: SpringForce = SpringForce(finalPosition)
        springForce.setStiffness(stiffness)
        springForce.setDampingRatio(dampingRatio)
        animation.setSpring(springForce)
        return animation
    }

    /**
     * Animates the pull-down image's alpha from its current value to the target over 300 ms,
     * unlike adjustPullDownImageViewAlphaFromPercent, which sets it at once.
     */
    fun adjustPullDownImageViewAlphaWithAnimation(targetAlpha: Float) {
        val searchScaleYAnim = ObjectAnimator.ofFloat(pullDownSearchImageView, View.ALPHA, targetAlpha);
        searchScaleYAnim.duration = 300;
        searchScaleYAnim.start();
    }

    /**
     * Looks only at the first visible page, even one partly on screen, and only if its view holder
     * is currently bound; returns the first DailyWeather in that page's inner list, or null.
     */
    fun getCurrentWeather(): DailyWeather? {
        val currentModelPosition = this.mainOutterLinearLayoutManager.findFirstVisibleItemPosition()
        if (currentModelPosition != RecyclerView.NO_POSITION) {
            var outterViewHolder: MainOutterRecyclerAdapter.ViewHolder? = mainOutterRecyclerView.findViewHolderForAdapterPosition(currentModelPosition) as? MainOutterRecyclerAdapter.ViewHolder
            var innerDataModelList: List<DataModelInterface>? = outterViewHolder?.getMainInnerRecyclerAdapter()?.dataModelList
            innerDataModelList?.let { dataModelList ->

                val size = dataModelList.size
                for (i in 0 until size) {
                    val dataModel = dataModelList.get(i)
                    if (dataModel is DailyWeather) {
                        return dataModel
                    }

                }

            }
        }
        return null
    }

    /**
     * Fades the sticky container to transparent while returning the inner recycler's bottom
     * padding to its default, both over 300 ms; FadeOutStickyEditTextAnimatorListener receives the
     * adapter and position for the end of the animation. Nothing runs when no outer page is bound.
     */
    fun notifyViewToFadeOutStickyEditText(viewHolderNewSticky: MainInnerRecyclerAdapter.ViewHolderSticky,
                                          adapterPosition: Int,
                                          mainInnerRecyclerAdapter: MainInnerRecyclerAdapter) {
        val currentOutterViewHolder = findCurrentOutterViewHolder()

        if(currentOutterViewHolder != null) {
            val fadeOutAnimator = ObjectAnimator.ofFloat(viewHolderNewSticky.stickyContainer, View.ALPHA, 0f)
            fadeOutAnimator.duration = 300
            val bottomPaddingAnimator = DateDataGenerator.generateBottomPaddingAnimator(currentOutterViewHolder.getRecyclerView(), 300, currentOutterViewHolder.getRecyclerView().getPaddingBottom(), innerRecyclerBottomPadding)
            val animatorSet = AnimatorSet()
            animatorSet.addListener(FadeOutStickyEditTextAnimatorListener(mainInnerRecyclerAdapter, adapterPosition, this))
            animatorSet.playTogether(fadeOutAnimator, bottomPaddingAnimator)
            animatorSet.start()
        }
    }


    /**
     * The spring, damping 0.8 and stiffness 250, slides the checklist panel to translation 0 from
     * the offset set by notifyViewToHideChecklistUI or setDefaultCheckListUI, after an 800 ms wait
     * that is skipped if the activity is finishing.
     */
    fun notifyViewToShowChecklistUI() {

        val spring = SpringForce()
        spring.dampingRatio = .8f
        spring.stiffness = 250f


        // Create the spring animation:
        val yAnimation = SpringAnimation(checkListContainer, DynamicAnimation.TRANSLATION_Y)
        yAnimation.spring = spring
        checkListContainer.postDelayed({
            if (!isFinishing) {
                yAnimation.animateToFinalPosition(0f)
            }
        }, 800)
    }

    fun notifyViewToHideChecklistUI() {
        checkListContainer.translationY = resources.getDimension(R.dimen.checklist_y_translation_main)
    }

    /**
     * The checklist itself is stored as the name view's tag, and the panel is put at the hidden
     * offset until notifyViewToShowChecklistUI slides it in.
     */
    fun setDefaultCheckListUI(checklist: ShoppingList) {
        checkListContainer.translationY = resources.getDimension(R.dimen.checklist_y_translation_main)
        checkListItemCountTextView.text = checklist.itemCount.toString()
        checkListItemTextView.text = checklist.shoppingListName
        checkListItemTextView.tag = checklist
    }


    /**
     * Needs both a bound sticky holder and a bound outer page. Six 300 ms animators run together:
     * the container moves to the centred margin and grows to the expanded height, the inner
     * recycler's bottom padding grows to the sticky's y position, the edit text grows and fades
     * in, and the plain text fades out. The edit text is filled with the note and the cursor
     * placed at its end.
     */
    fun notifyViewToExpandStickyInList(viewHolder: MainInnerRecyclerAdapter.ViewHolderSticky, sticky: StickyMainModel) {
        val currentOutterViewHolder = findCurrentOutterViewHolder()
        if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && currentOutterViewHolder != null) {
            viewHolder.backPressed = false
            val currentLeftMargin = (viewHolder.stickyContainer.layoutParams as? RecyclerView.LayoutParams)?.leftMargin
                    ?: 0
            val stickListAnimation = DateDataGenerator.generateLeftMarginChangeAnimatorForRecyclerViewLayout(viewHolder.stickyContainer,
                    300,
                    currentLeftMargin,
                    DateDataGenerator.calculateStickyLayoutMarginForCenterOfScreen(this))
            val expandContainerAnimator = DateDataGenerator.generateMinHeightChangeAnimator(viewHolder.stickyContainer, 300, viewHolder.stickyContainer.minimumHeight, stickyExpandedContainerHeight)
            val expandInnerRecyclerAnimator = DateDataGenerator.generateBottomPaddingAnimator(currentOutterViewHolder.getRecyclerView(), 300, currentOutterViewHolder.getRecyclerView().getPaddingBottom(), viewHolder.stickyContainer.getY().toInt())
            val expandEditTextAnimator = DateDataGenerator.generateMinHeightChangeAnimator(viewHolder.editText, 300, viewHolder.editText.minimumHeight, stickyExpandedEditTextHeight)
            val fadeInEditTextAnimator = DateDataGenerator.generateFadeAnimator(viewHolder.editText, 300, 1f)
            val fadeOutStickTextAnimator = DateDataGenerator.generateFadeAnimator(viewHolder.stickText, 300, 0f)
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(fadeInEditTextAnimator, fadeOutStickTextAnimator, expandContainerAnimator, expandEditTextAnimator, stickListAnimation, expandInnerRecyclerAnimator)
            animatorSet.addListener(ExpandStickyAnimatorListener(viewHolder, this, currentOutterViewHolder, sticky))
            animatorSet.start()
            viewHolder.editText.setText(sticky.sticky.note)
            viewHolder.editText.setSelection(sticky.sticky.note.length)
        }
    }

    /**
     * Focus is requested first because the input method only opens for a focused view;
     * SHOW_IMPLICIT lets the system decline when the keyboard was not explicitly asked for.
     */
    fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The collapsed margin is chosen in order: a stickyPercentX whose whole part is 1 to 100 gives
     * a computed random margin, else a non-zero stickyX converted from dp that lies within bounds,
     * else the default dimension. A stickyPercentX of 0.5 truncates to 0 and falls through to
     * stickyX, while 100.9 truncates to 100 and is used.
     */
    fun notifyViewToCollapseStickyInList(
            viewHolder: MainInnerRecyclerAdapter.ViewHolderSticky,
            stickyMainModel: StickyMainModel) {
        val sticky = stickyMainModel.sticky
        val currentOutterViewHolder = findCurrentOutterViewHolder()
        if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && currentOutterViewHolder != null) {
            var newLeftMargin = resources.getDimension(R.dimen.defaultLeftStickyMargin).toInt();
            val contractContainerAnimator = DateDataGenerator.generateMinHeightChangeAnimator(viewHolder.stickyContainer, 300, viewHolder.stickyContainer.minimumHeight, 0)
            val contractEditTextAnimator = DateDataGenerator.generateMinHeightChangeAnimator(viewHolder.editText, 300, viewHolder.editText.minimumHeight, 0)
            val fadeOutEditTextAnimator = DateDataGenerator.generateFadeAnimator(viewHolder.editText, 300, 0f)
            val fadeInStickTextAnimator = DateDataGenerator.generateFadeAnimator(viewHolder.stickText, 300, 1f)
            val contractInnerRecyclerAnimator = DateDataGenerator.generateBottomPaddingAnimator(currentOutterViewHolder.getRecyclerView(), 300, currentOutterViewHolder.getRecyclerView().getPaddingBottom(), innerRecyclerBottomPadding)
            if (sticky.stickyPercentX.toInt() >= 1 && sticky.stickyPercentX.toInt() < 101) {
                newLeftMargin = DateDataGenerator.calculateRandomMarginForStickyLayout(sticky.stickyPercentX.toInt(), this)
            } else if (sticky.stickyX != 0 && DateDataGenerator.checkIfStickyWithinBounds(dpToPixels(sticky.stickyX, this).toInt(), this)) {
                newLeftMargin = dpToPixels(sticky.stickyX, this).toInt()
            }
            val viewGroup = (viewHolder.stickyContainer.layoutParams as RecyclerView.LayoutParams)
            val currentLeftMargin = viewGroup.leftMargin
            val stickListAnimation = DateDataGenerator.generateLeftMarginChangeAnimatorForRecyclerViewLayout(viewHolder.stickyContainer,
                    300,
                    currentLeftMargin,
                    newLeftMargin.toInt())
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(fadeOutEditTextAnimator, fadeInStickTextAnimator, contractContainerAnimator, contractEditTextAnimator, stickListAnimation, contractInnerRecyclerAnimator)
            animatorSet.addListener(CollapseStickyAnimatorListener(viewHolder, this, stickyMainModel))
            animatorSet.start()
            viewHolder.stickText.text = sticky.note
            viewHolder.editText.clearFocus()
            // The same layout params object is assigned back and a layout requested so the margin
            // change is measured again.
            viewHolder.stickyContainer.layoutParams = viewGroup
            viewHolder.stickyContainer.requestLayout()
        }
    }


    /**
     * Switches horizontal paging on the custom layout manager, used to stop page swipes while a
     * sticky is being edited.
     */
    fun setOutterScrollEnabled(newValue: Boolean) {
        this.mainOutterLinearLayoutManager.setHorizontalScrollEnabled(newValue)
        findCurrentOutterViewHolder()
    }

    /**
     * Uses the first visible position, so a partly visible page counts; returns null when nothing
     * is visible or that position has no bound holder of the outer type.
     */
    fun findCurrentOutterViewHolder(): MainOutterRecyclerAdapter.ViewHolder? {
        val currentModelPosition = this.mainOutterLinearLayoutManager.findFirstVisibleItemPosition()
        if (currentModelPosition != RecyclerView.NO_POSITION) {
            val viewHolder = mainOutterRecyclerView.findViewHolderForAdapterPosition(currentModelPosition)
            if (viewHolder is MainOutterRecyclerAdapter.ViewHolder) {
                return viewHolder
            }
        }
        return null
    }

    /**
     * innerPosition must lie within the inner list, and the item's view must be bound; expansion
     * happens only when the item is a StickyMainModel shown by a ViewHolderSticky.
     */
    fun notifyViewToShowStickyAtPosition(innerPosition: Int, currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder?) {
        val viewToScrollTo = currentOutterViewHolder?.getRecyclerView()?.findViewHolderForAdapterPosition(innerPosition)?.itemView
        val dataModelToScrollTo = currentOutterViewHolder?.mainInnerRecyclerAdapter?.dataModelList?.get(innerPosition)
        viewToScrollTo?.let { viewToScroll ->
            dataModelToScrollTo?.let { dataModel ->
                if (dataModel is StickyMainModel) {
                    val viewHolder = currentOutterViewHolder?.getRecyclerView()?.getChildViewHolder(viewToScroll)
                    viewHolder?.let { vh ->
                        if (vh is MainInnerRecyclerAdapter.ViewHolderSticky) {
                            notifyViewToExpandStickyInList(vh, dataModel)
                        }
                    }
                }
            }

        }
    }

    /**
     * Only the bottom padding of the current page's inner recycler changes; outer paging is
     * re-enabled even when no page is bound.
     */
    fun notifyViewToUpdateViewHolderRecyclerToDefaults(paddingValue: Int) {
        findCurrentOutterViewHolder()?.let { currentOutterViewHolder ->
            currentOutterViewHolder.getRecyclerView()?.let { recyclerView ->
                recyclerView.setPadding(currentOutterViewHolder.getRecyclerView().paddingLeft, currentOutterViewHolder.getRecyclerView().paddingTop, currentOutterViewHolder.getRecyclerView().paddingRight, paddingValue)
            }
        }
        setOutterScrollEnabled(true)
    }

    fun notifyViewToStartCalendarPopupActivity() {
        // Falls back to the current moment when the tag is not a Date; Calendar months start at 0,
        // so a March date sends 2.
        val today = if (displayDateTextView.getTag() is Date) displayDateTextView.getTag() as Date else Date()
        val todayCal = Calendar.getInstance()
        todayCal.setTime(today);
        val selectedMonth = todayCal.get(Calendar.MONTH)
        val selectedYear = todayCal.get(Calendar.YEAR);

        val calendarPopUpActivityIntent = Intent(this, CalendarPopUpActivity::class.java)
        val bundle = Bundle();
        bundle.putInt(CalendarPopUpActivity.SELECTED_MONTH, selectedMonth);
        bundle.putInt(CalendarPopUpActivity.SELECTED_YEAR, selectedYear);
        calendarPopUpActivityIntent.putExtras(bundle);
        this.startActivityForResult(calendarPopUpActivityIntent, CALENDAR_POPUP_RESULT);
    }

    /**
     * Both size queries go straight to the adapter and may return null.
     */
    fun notifyViewToGetBlurredHeaderSize(): IntArray? {

        return mainOutterRecyclerAdapter.getBlurredHeaderImageSize()
    }

    fun notifyViewToGetBackgroundImageSize(): IntArray? {

        return mainOutterRecyclerAdapter.getBackgroundImageSize()
    }

    fun notifyViewToDisableOrientationListener() {
        mOrientationListener.disable()
    }

    fun notifyViewToEnableOrientationListener() {
        mOrientationListener.enable()
    }

    fun notifyViewOfStartLocationIntroActivity() {
        this.startActivity(Intent(this, LocationIntroActivity::class.java))
    }

    fun notifyViewOfStartLocationMapActivity() {
        this.startActivity(Intent(this, LocationMapActivity::class.java))
    }

    private fun setupGlide() {
    }

    fun animateBottomBannerAd() {
    }

    fun performGlideLoad(appGlideModel: AppGlideModel, imageView: ImageView) {
    }

    fun performGlideURILoad(uri: Uri, imageView: ImageView) {
    }

    fun preloadGlideAroundPosition(position: Int) {
    }

    fun preloadGlideAtPosition(position: Int) {
    }

    fun preloadGlideToLeftOfPosition(position: Int) {
    }

    fun preloadGlideToRightOfPosition(position: Int) {
    }

    fun preloadGlideUsingPositionAndDirection(position: Int, direction: Int) {
    }

    /**
     * Request codes used with startActivityForResult here are 0, 1, 3, 5, 6 and 7, each handled in
     * onActivityResult; 4 is used only for the weather permission request.
     */
    companion object {
        val CALENDAR_POPUP_RESULT = 0
        val ORIENTATION_VERTICAL = 0
        val ORIENTATION_LEFT_HORIZONTAL = 1
        val ORIENTATION_RIGHT_HORIZONTAL = 2
        val MAX_GLIDE_PRELOAD_IMAGES = 10
        val SEARCH_RESULT = 1
        val STICKY_RESULT = 3
        val WEATHER_PERMISSION_RESULT_CODE = 4
        val BACKGROUND_PHOTO_RESULT = 5
        val WEEKLY_CALENDAR_RESULT = 6
        val CHECKLIST_ITEM_RESULT = 7

        /**
         * Process-wide rather than per-activity: setupRecycler hands this list to each new
         * adapter, so it outlives a recreated activity until something replaces it.
         */
        var preloadedMainDayModelList: ArrayList<MainDayModel>? = null
        var backgroundPhotosList: List<BackgroundPhoto> = ArrayList()
        var savedIdOfItemToBeAnimated: String? = null
        const val PRELOADED_DATA = "preloaded_data"
    }
}
