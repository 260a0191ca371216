/*
 * Shows a full-screen pop-up calendar whose months page sideways in a snapping horizontal
 * RecyclerView, and passes user actions to CalendarPopUpPresenter, which calls back into the
 * public methods here to supply month lists, positions and arrow visibility. onCreate builds the
 * adapter, listeners and spring animators before it notifies the presenter, and the presenter is
 * notified again once a post on the recycler runs. A spring pop-in starts after the first global
 * layout, and setOutterAdapter calls refreshOuterAdapter itself only if that pop-in's Y spring has
 * already ended. Closing plays the springs in reverse and notifies the presenter only when the
 * alpha spring ends.
 */
package com.galbetra.familyorganizer.Activities

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Fade
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Adapters.PopupCalendarOutterRecyclerAdapter
import com.galbetra.familyorganizer.Models.CalendarDayDataModel
import com.galbetra.familyorganizer.Models.CalendarMonthDataModel
import com.galbetra.familyorganizer.Presenter.CalendarPopUpPresenter
import com.galbetra.familyorganizer.R

import kotlinx.android.synthetic.main.activity_calendar_popup.*

import java.util.Calendar

class CalendarPopUpActivity : AppCompatActivity() {

    lateinit var calendarPopUpPresenter: CalendarPopUpPresenter

    lateinit var outterRecyclerAdapter: PopupCalendarOutterRecyclerAdapter
    lateinit var outterRecyclerLayoutManager: LinearLayoutManager

    lateinit var displayMetrics:DisplayMetrics

    private lateinit var calendarAnimatorX: SpringAnimation
    private lateinit var calendarAnimatorY: SpringAnimation
    private lateinit var calendarAnimatorAlpha: SpringAnimation


    val calendarForMonthText = Calendar.getInstance()

    /**
     * Page index restored by refreshOuterAdapter; it stays -1 until setOutterRecyclerPosition
     * stores a value.
     */
    var currentPostion = -1
    /**
     * Set when the pop-in Y spring ends; setOutterAdapter reads it to decide whether to attach the
     * adapter at once.
     */
    var initialAnimationFlag = false
    /**
     * Starts false, so the first onScrolled callback only sets it and reports no position change
     * to the presenter.
     */
    var initialLoadCompleted = false
    /**
     * When true, the end of the pop-in notifies the presenter and refreshOuterAdapter hides the
     * progress bar.
     */
    var initialMonthlyLoaded = false

    /**
     * Cleared before a programmatic jump so the scroll it causes is not reported as a swipe; the
     * next onScrolled sets it back to true.
     */
    var scrollToPositionEnabled = true

    lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout extend under the status bar, which is made transparent on the next line.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.statusBarColor = Color.TRANSPARENT

        val fade = Fade()
        window.exitTransition = fade
        window.enterTransition = fade

        setContentView(R.layout.activity_calendar_popup)

        displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Fade-in on entry; the finish override supplies the matching fade-out.
        this.overridePendingTransition(R.anim.fade_in_short, 0)

        calendarPopUpPresenter = CalendarPopUpPresenter(this)

        initCalendarRunnable()
        initListeners()
        initSpringAnimators()

        handler = Handler(Looper.getMainLooper())


        // Called last so every lateinit field the presenter may reach through this activity is
        // already set.
        calendarPopUpPresenter.notifyPresenterOfOnCreateComplete()

    }

    private fun initCalendarRunnable() {

        outterRecyclerAdapter =
            PopupCalendarOutterRecyclerAdapter(
                this
            )

        // The post runs after the recycler is attached and laid out; the isFinishing check skips
        // it if the activity is already closing.
        popupOutterRecyclerView.post {
            if (!isFinishing) {
                calendarPopUpPresenter.notifyPresenterOfOutterRecyclerDrawn()
            }
        }

    }

    private fun initListeners() {

        closeButton.setOnClickListener{
            // The presenter hears of the close only after the reverse animation's alpha spring
            // ends.
            reverseSpringAnimators { calendarPopUpPresenter.notifyPresenterOfCloseClick() }
        }

        // Both arrows send the same notification with no direction argument.
        dateArrowLeftImageView.setOnClickListener{calendarPopUpPresenter.notifyPresenterOfArrowClick()}
        dateArrowRightImageView.setOnClickListener{calendarPopUpPresenter.notifyPresenterOfArrowClick()}

        // Start the pop-in animation once the layout has been drawn
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Global layout fires repeatedly, so the listener removes itself to start the
                // pop-in only once.
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // postOnAnimation delays the springs to the next animation frame, after the layout
                // pass.
                calendarGridLayout.postOnAnimation {
                    calendarAnimatorX.start()
                    calendarAnimatorY.start()
                    calendarAnimatorAlpha.start()
                }
            }
        })
    }

    private fun initSpringAnimators() {

        // Scales around the horizontal middle of the screen, e.g. 540 px on a 1080 px wide
        // display; pivotY keeps its default.
        calendarGridLayout.pivotX = displayMetrics.widthPixels / 2F

        // Damping 0.5 is underdamped, so the scale overshoots 1 and settles back from its 0.75
        // start.
        calendarAnimatorX =
            SpringAnimation(calendarGridLayout, DynamicAnimation.SCALE_X, 1F).apply {
                setStartValue(0.75F)
                spring.dampingRatio = 0.5F
                spring.stiffness = 450F
            }

        calendarAnimatorY =
            SpringAnimation(calendarGridLayout, DynamicAnimation.SCALE_Y, 1F).apply {
                setStartValue(0.75F)
                spring.dampingRatio = 0.5F
                spring.stiffness = 450F
            }

        calendarAnimatorAlpha =
            SpringAnimation(calendarGridLayout, DynamicAnimation.ALPHA, 1F).apply {
                // Alpha uses a softer stiffness of 200, so the fade from 0 to 1 lags behind the
                // scale.
                setStartValue(0F)
                spring.dampingRatio = 0.5F
                spring.stiffness = 200F
            }

        // The listener removes itself after the first run, so the reverse close animation does not
        // trigger it again.
        calendarAnimatorY.addEndListener(object: DynamicAnimation.OnAnimationEndListener{
            override fun onAnimationEnd(animation: DynamicAnimation<out DynamicAnimation<*>>?, canceled: Boolean, value: Float, velocity: Float) {
                if(initialMonthlyLoaded){
                    calendarPopUpPresenter.notifyPresenterOfSpringAnimatorEnded()
                }
                initialAnimationFlag = true
                calendarAnimatorY.removeEndListener(this)
            }

        })

    }

    fun refreshOuterAdapter(){

        // Hidden first, then faded in over 300 ms below so the rebinding and jump are not seen.
        popupOutterRecyclerView.alpha = 0F

        // The adapter is attached only once; later calls just rebind.
        if (popupOutterRecyclerView.adapter == null) {
            popupOutterRecyclerView.adapter = outterRecyclerAdapter
        }

        outterRecyclerAdapter.notifyDataSetChanged()

        popupOutterRecyclerView.scrollToPosition(currentPostion)
        if(initialMonthlyLoaded) {
            progressBar.visibility = View.GONE
        }

        val animator:ObjectAnimator = ObjectAnimator.ofFloat(popupOutterRecyclerView, View.ALPHA, 0f, 1f)
        animator.duration = 300
        animator.start()


    }

    private fun reverseSpringAnimators(endAction: Runnable){

        calendarAnimatorX.setStartValue(1F)
        calendarAnimatorX.animateToFinalPosition(0.75F)
        calendarAnimatorY.setStartValue(1F)
        calendarAnimatorY.animateToFinalPosition(0.75F)
        calendarAnimatorAlpha.setStartValue(1F)
        calendarAnimatorAlpha.
            animateToFinalPosition(0.0F)
        calendarActivityLayout.animate().alpha(0f).setDuration(400).start()
        calendarAnimatorAlpha.addEndListener {_,_,_,_ ->
            endAction.run()

        }

        calendarAnimatorX.start()
        calendarAnimatorY.start()
        calendarAnimatorAlpha.start()

        plusIcon.visibility = View.INVISIBLE
        closeButton.visibility = View.INVISIBLE
        monthText.visibility = View.INVISIBLE

    }

    /**
     * Swaps the adapter's list reference and redraws every month.
     */
    fun calendarOutterRecyclerDataChange(newData:MutableList<CalendarMonthDataModel>){

        outterRecyclerAdapter.calendarMonthDataList = newData
        outterRecyclerAdapter.notifyDataSetChanged()

    }

    /**
     * Stored so a later refreshOuterAdapter returns to this page.
     */
    fun setOutterRecyclerPosition(newItemPosition: Int){
        currentPostion = newItemPosition

        popupOutterRecyclerView.scrollToPosition(newItemPosition)

    }

    /**
     * These four accessors let the presenter read and set View visibility constants on the arrows.
     */
    fun setLeftArrowVisibility(newVisibility: Int){
        dateArrowLeftImageView.visibility = newVisibility
    }

    fun setRightArrowVisibility(newVisibility: Int){
        dateArrowRightImageView.visibility = newVisibility
    }

    fun getLeftArrowVisibility(): Int{
        return dateArrowLeftImageView.visibility
    }

    fun getRightArrowVisibility(): Int{
        return dateArrowRightImageView.visibility
    }

    /**
     * Entry point for day cells, forwarded to the presenter.
     */
    fun notifyPresenterOfCalendarDayClick(calendarDayDataModel: CalendarDayDataModel){
        calendarPopUpPresenter.notifyPresenterOfCalendarDayClick(calendarDayDataModel)
    }


    /**
     * Returns RESULT_OK with the given intent to the caller, then closes.
     */
    fun completeActivity(intent: Intent){
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Every finish path, including completeActivity, ends with the short fade-out.
     */
    override fun finish() {
        super.finish()
        this.overridePendingTransition(0, R.anim.fade_out_short)
    }

    /**
     * PagerSnapHelper makes each swipe settle on one whole month page.
     */
    fun setOutterAdapter(){

        outterRecyclerLayoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        popupOutterRecyclerView.layoutManager = outterRecyclerLayoutManager

        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(popupOutterRecyclerView)

        popupOutterRecyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dX: Int, dy: Int) {

                if (initialLoadCompleted &&
                    scrollToPositionEnabled) {
                    // Mid-swipe no page is completely visible and NO_POSITION comes back, so
                    // changes are reported only once a page is fully in view.
                    val positionFirst =
                        (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()

                    if (positionFirst != RecyclerView.NO_POSITION) {
                        // A positive dX means content moved toward later items, reported as a
                        // right change; zero or negative dX is reported as left.
                        if (dX > 0) {
                            calendarPopUpPresenter.notifyPresenterOfOutterPositionChangeRight(positionFirst)
                        } else {
                            calendarPopUpPresenter.notifyPresenterOfOutterPositionChangeLeft(positionFirst)
                        }


                    }
                } else {
                    initialLoadCompleted = true
                    scrollToPositionEnabled = true
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    // Dragging and settling are both reported with one notification; only idle is
                    // told apart.
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                        calendarPopUpPresenter.notifyPresenterOfRecyclerNotIdleNorSettling()
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        calendarPopUpPresenter.notifyPresenterOfRecyclerIdle()

                    }
                }
            }

        })

        // If the pop-in has not yet ended, attaching the adapter is left to a later
        // refreshOuterAdapter call.
        if(initialAnimationFlag){
            refreshOuterAdapter()
        }
    }

    /**
     * Returns -1 (NO_POSITION) while no page is completely visible.
     */
    fun getOutterRecyclerDisplayPosition(): Int{

        return outterRecyclerLayoutManager.findFirstCompletelyVisibleItemPosition()

    }

    /**
     * Animated scroll, unlike setPosition, which jumps without animation.
     */
    fun scrollToPosition(postion: Int){

        popupOutterRecyclerView.smoothScrollToPosition(postion)

    }

    fun setPosition(postion: Int){

        popupOutterRecyclerView.scrollToPosition(postion)

    }

    /**
     * Posted so the update runs after pending layout and is skipped if the activity is finishing.
     */
    fun updateMonthModelListDataAndScrollToPosition(
        mainDayModelList: List<CalendarMonthDataModel>?,
        fromScrollToPosition: Int,
        toScrollToPosition: Int) {

        if (mainDayModelList != null) {

            popupOutterRecyclerView.post {
                if (!isFinishing) {
                    outterRecyclerAdapter.calendarMonthDataList = mainDayModelList!!.toMutableList()
                    outterRecyclerAdapter.notifyDataSetChanged()
                    // Both positions must lie in 0 until size or the list is replaced without
                    // scrolling; with 12 months, from 5 to 6 jumps to 5 and then glides to 6,
                    // while a target of 12 skips the scroll.
                    if (fromScrollToPosition < 0 ||
                        fromScrollToPosition >= mainDayModelList.size ||
                        toScrollToPosition < 0 ||
                        toScrollToPosition >= mainDayModelList.size) {
                        //DO NOTHING
                    }
                    else {
                        // Keeps the jump and glide from being reported to the presenter as a user
                        // swipe.
                        scrollToPositionEnabled = false
                        setPosition(fromScrollToPosition)
                        scrollToPosition(toScrollToPosition)
                    }


                }
            }
        }
    }

    fun notifyViewOfScrollToPositionRequest(monthPosition: Int){

    }

    companion object {

        /**
         * Companion constants, so other classes can use these strings without an instance.
         */
        val SELECTED_MONTH = "selected_month"
        val SELECTED_YEAR = "selected_year"
        val RETURN_SELECTED_DATE = "return_selected_date"
    }

}
