package com.galbetra.familyorganizer.Adapters

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.Html
import android.text.InputType
import android.text.Spanned
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.galbetra.familyorganizer.Activities.MainActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.DailyWeather
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.AdModel
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.Models.LocationMainModel
import com.galbetra.familyorganizer.Models.StickyMainModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.utils.RoundedLinearLayout
import com.galbetra.familyorganizer.utils.SLUtils
import com.galbetra.familyorganizer.utils.WeatherCodeConverter
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.rand
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Random

/**
 * Every size, colour and unit setting below is read from mainActivity when the adapter is built.
 * Display or setting changes after that only take effect in a new adapter.
 */
class MainInnerRecyclerAdapter(val mainActivity: MainActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Positions, item count and every listener lookup index this list. Any change to it needs the
     * matching RecyclerView notify call, or adapterPosition will point at the wrong entry.
     */
    var dataModelList: MutableList<DataModelInterface> = ArrayList<DataModelInterface>()
    /**
     * This class never assigns it. Long clicks pass whatever value it holds to the presenter,
     * which may be null.
     */
    var currentOutterViewHolder: MainOutterRecyclerAdapter.ViewHolder? = null

    val todoRed: ColorStateList? = ContextCompat.getColorStateList(mainActivity, R.color.mainTodoRed)
    val todoStrikethroughGray: ColorStateList? = ContextCompat.getColorStateList(mainActivity, R.color.colorToggleGray)
    private val todoGray: ColorStateList? = ContextCompat.getColorStateList(mainActivity, R.color.gray2)
    private val todoWhite: ColorStateList? = ContextCompat.getColorStateList(mainActivity, R.color.colorWhite)
    var todoOnBind = true
    /**
     * Pixel version of 40dp, taken as the total side margin when working out how far a journal or
     * sticky may be shifted.
     */
    val leftRightLayoutMargins = 40.dpToPixels(mainActivity).toInt()
    val defaultLeftMargin = mainActivity.resources.getDimension(R.dimen.defaultLeftStickyMargin).toInt()
    /**
     * Pixel version of 240dp. It is the container width assumed by both validMoveableDistance and
     * checkIfWithinBounds.
     */
    val journalContainerWidth = 240.dpToPixels(mainActivity).toInt()
    val defaultStickyWidth = mainActivity.resources.getDimension(R.dimen.stickyContainerWidth).toInt()
    val stickyContainerMinHeight = mainActivity.resources.getDimension(R.dimen.stickyExpandedMinHeight).toInt()
    val stickyEditTextMinHeight = mainActivity.resources.getDimension(R.dimen.stickyEditMinHeight).toInt()
    /**
     * Read once at construction.
     */
    val screenWidthInPixels =   mainActivity.displayMetrics.widthPixels

    /**
     * Horizontal room left for offsetting an item. Example: 1080px screen at density 2.625 gives
     * 1080 − 105 − 630 = 345px. On narrow screens it can be zero or negative, and
     * calculateRandomMargin then uses the default margin.
     */
    val validMoveableDistance = screenWidthInPixels - leftRightLayoutMargins - journalContainerWidth

    /**
     * Captured once, so bindWeatherViewHolder keeps using the unit that was set when the adapter
     * was created.
     */
    val isWeatherOnFahrenheit = mainActivity.mainPresenter.getIsWeatherOnFahrenheit()


    /**
     * Dispatches on holder.itemViewType, which always matches the type the holder was created for.
     * The first six bind methods check the holder and model types themselves. The last four cast
     * the holder first. For type -1 no branch runs, so nothing is bound, but the insert animation
     * check still runs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = holder.itemViewType
        when (viewType) {
            VIEW_TYPE_SCHEDULE -> bindScheduleViewHolder(holder, position)
            VIEW_TYPE_TODO -> bindTodoViewHolder(holder, position)
            VIEW_TYPE_JOURNAL -> bindJournalViewHolder(holder, position)
            VIEW_TYPE_STICKY -> bindStickyViewHolder(holder, position)
            VIEW_TYPE_WALLET -> bindWalletViewHolder(holder, position)
            VIEW_TYPE_WEATHER -> bindWeatherViewHolder(holder, position)
            VIEW_TYPE_BIRTHDAY -> bindBirthdayViewHolder(holder as ViewHolderBirthday, position)
            VIEW_TYPE_AD -> bindAdViewHolder(holder as ViewHolderAd, position)
            VIEW_TYPE_ANDROID_SCHEDULE -> bindAndroidScheduleViewHolder(holder as ViewHolderAndroidSchedule, position)
            VIEW_TYPE_LOCATION -> bindLocationViewHolder(holder as ViewHolderLocation, position)
        }
        // Runs after binding so that the measured height reflects the bound content.
        setInsertAnimationIfNeeded(holder.itemView, position)
    }

    // Grows and fades in the item whose id was saved to be animated, then clears the saved id
    fun setInsertAnimationIfNeeded(view: View, position: Int) {
        // Only a BaseModel whose _id equals the saved id is animated. The id is cleared before
        // animating, so a later rebind of the same item does not replay it.
        val dataModel = dataModelList[position]
        if(dataModel is BaseModel && MainActivity.savedIdOfItemToBeAnimated != null && dataModel._id == MainActivity.savedIdOfItemToBeAnimated){
            MainActivity.savedIdOfItemToBeAnimated = null
            // Measures the view to find the height it will grow to from zero.
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val finalHeight = view.measuredHeight
            // Starts the item collapsed and invisible so that the animators have a starting point.
            view.layoutParams.height = 0
            view.alpha = 0f
            val fadeAnimator = generateAlphaAnimator(view, 200, 1f)
            val changeHeightAnimator = generateHeightChangeAnimator(view, 200, 0, finalHeight)
            val scaleAnimator = AnimatorSet()
            // Height grows from 0 to finalHeight over 200 ms, then alpha goes from 0 to 1 over
            // another 200 ms, for 400 ms in all.
            scaleAnimator.playSequentially(changeHeightAnimator, fadeAnimator)
            scaleAnimator.start()
        }
    }

    /**
     * With a single value, ObjectAnimator animates from the view's current alpha to endAmount.
     */
    private fun generateAlphaAnimator(view: View, duration: Long, endAmount: Float): ObjectAnimator{
        val obj= ObjectAnimator.ofFloat(view, View.ALPHA, endAmount)
        obj.setDuration(duration)
        return obj
    }

    /**
     * Each frame writes the animated int into layoutParams.height and reassigns the params, which
     * requests a new layout. When it ends, the view keeps the fixed pixel targetHeight instead of
     * going back to wrap content.
     */
    private fun generateHeightChangeAnimator(view: View, duration: Long, currentHeight: Int, targetHeight: Int): ValueAnimator{
        val animator = ValueAnimator.ofInt(currentHeight, targetHeight)
        animator.addUpdateListener {
            val newHeight = it.animatedValue as Int
            val layoutParams = view.layoutParams
            layoutParams.height = newHeight
            view.layoutParams = layoutParams
        }
        animator.duration = duration
        return animator
    }

    /**
     * Checks run in order, so a model matching more than one class gets the first type. Anything
     * unmatched returns -1. onCreateViewHolder maps -1 to the schedule layout, and
     * onBindViewHolder then binds nothing.
     */
    override fun getItemViewType(position: Int): Int {
        when {
            dataModelList[position] is Schedule -> return VIEW_TYPE_SCHEDULE
            dataModelList[position] is Todo -> return VIEW_TYPE_TODO
            dataModelList[position] is Journal -> return VIEW_TYPE_JOURNAL
            dataModelList[position] is StickyMainModel -> return VIEW_TYPE_STICKY
            dataModelList[position] is WalletTransaction -> return VIEW_TYPE_WALLET
            dataModelList[position] is DailyWeather -> return VIEW_TYPE_WEATHER
            dataModelList[position] is FamilyMember -> return VIEW_TYPE_BIRTHDAY
            dataModelList[position] is AdModel -> return VIEW_TYPE_AD
            dataModelList[position] is AndroidSchedule -> return VIEW_TYPE_ANDROID_SCHEDULE
            dataModelList[position] is LocationMainModel -> return VIEW_TYPE_LOCATION
            else -> return -1
        }
    }

    /**
     * Each view type gets its own layout and holder class. Listener wiring happens in the holder
     * init blocks, once per created view rather than once per bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_SCHEDULE -> {
                val view = parent.inflate(R.layout.item_main_event, false)
                return ViewHolderSchedule(view)
            }
            VIEW_TYPE_TODO -> {
                val view = parent.inflate(R.layout.item_main_todo, false)
                return ViewHolderTodo(view)
            }
            VIEW_TYPE_JOURNAL -> {
                val view = parent.inflate(R.layout.item_main_journal, false)
                return ViewHolderJournal(view)
            }
            VIEW_TYPE_STICKY -> {
                val view = parent.inflate(R.layout.item_main_sticky, false)
                return ViewHolderSticky(view)
            }
            VIEW_TYPE_WALLET -> {
                val view = parent.inflate(R.layout.item_main_wallet, false)
                return ViewHolderWallet(view)
            }
            VIEW_TYPE_WEATHER -> {
                val view = parent.inflate(R.layout.item_main_weather, false)
                return ViewHolderWeather(view)
            }
            VIEW_TYPE_BIRTHDAY -> {
                return ViewHolderBirthday(parent.inflate(R.layout.item_main_birthday, false))
            }
            VIEW_TYPE_AD -> {
                return ViewHolderAd(parent.inflate(R.layout.item_main_ad, false))
            }
            VIEW_TYPE_ANDROID_SCHEDULE -> {
                return ViewHolderAndroidSchedule(parent.inflate(R.layout.item_main_android_schedule, false))
            }
            VIEW_TYPE_LOCATION -> {
                return ViewHolderLocation(parent.inflate(R.layout.item_main_location, false))
            }
            else -> {
                val view = parent.inflate(R.layout.item_main_event, false)
                return ViewHolderSchedule(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataModelList.size
    }

    /**
     * Looks up its child views once. Clicks and long clicks go through the shared listener
     * factories, which find the model from adapterPosition at event time.
     */
    inner class ViewHolderSchedule(view: View) : RecyclerView.ViewHolder(view) {
        val eventName: TextView = itemView.findViewById(R.id.eventName)
        val eventSubtext: TextView = itemView.findViewById(R.id.eventSubtext)
        val eventLocation: ImageView = itemView.findViewById(R.id.locationImageView)
        val eventStartTime: TextView = itemView.findViewById(R.id.startTime)
        val eventEndTime: TextView = itemView.findViewById(R.id.endTime)
        val eventColorIndicator: View = itemView.findViewById(R.id.colorIndicator)
        val eventContainer: RelativeLayout = itemView.findViewById(R.id.eventLayout)
        val imageContainer: View = itemView.findViewById(R.id.imageContainer)
        val imageOne: ImageView = itemView.findViewById(R.id.userOne)
        val imageTwo: ImageView = itemView.findViewById(R.id.userTwo)
        val imageThree: ImageView = itemView.findViewById(R.id.userThree)
        val imageFour: ImageView = itemView.findViewById(R.id.userFour)
        val dividerLeft: View = itemView.findViewById(R.id.centerHorzLeft)
        val dividerRight: View = itemView.findViewById(R.id.centerHorzRight)
        val dividerMiddle: View = itemView.findViewById(R.id.centerVert)

        init {
            // Stores the holder on its root view so code that only has the view can get the holder
            // back.
            itemView.setTag(this)
            eventContainer.setOnLongClickListener(baseModelLongClickListener(this))
            eventContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Besides click and long click, it reports checkbox changes. The four user images and three
     * dividers are passed to bindDividedProfilePhotos on each bind.
     */
    inner class ViewHolderTodo(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val todoName: TextView = itemView.findViewById(R.id.todoName)
        val todoDate: TextView = itemView.findViewById(R.id.todoDate)
        val todoCheckBox: CheckBox = itemView.findViewById(R.id.todoCheckBox)
        val todoStrikethroughImageView: ImageView = itemView.findViewById(R.id.todoStrikeThrough)
        val imageContainer = itemView.findViewById<View>(R.id.todoLayoutInclude)
        val imageOne: ImageView = itemView.findViewById(R.id.userOne)
        val imageTwo: ImageView = itemView.findViewById(R.id.userTwo)
        val imageThree: ImageView = itemView.findViewById(R.id.userThree)
        val imageFour: ImageView = itemView.findViewById(R.id.userFour)
        val dividerLeft: View = itemView.findViewById(R.id.centerHorzLeft)
        val dividerRight: View = itemView.findViewById(R.id.centerHorzRight)
        val dividerMiddle: View = itemView.findViewById(R.id.centerVert)
        val todoCheckBoxBackground: ImageView = itemView.findViewById(R.id.todoCheckBoxBackground)
        val todoContainer: RelativeLayout = itemView.findViewById(R.id.todoContainer)

        init {
            itemView.setTag(this)
            todoContainer.setOnClickListener(dataModelClickListener(this))
            todoContainer.setOnLongClickListener(baseModelLongClickListener(this))
            todoCheckBox.setOnCheckedChangeListener(checkChangedListener(this))
        }
    }

    /**
     * Has two click targets. The text container opens the entry through dataModelClickListener,
     * and the rounded photo card reports a photo click with the model cast to BaseModel.
     */
    inner class ViewHolderJournal(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val journalEntryText: TextView = itemView.findViewById(R.id.journalEntryText)
        val journalTime: TextView = itemView.findViewById(R.id.journalTime)
        val journalThumbnail: ImageView = itemView.findViewById(R.id.journalImage)
        val journalRoundedContainer = itemView.findViewById<CardView>(R.id.journalRoundedContainer)
        val journalContainer: RelativeLayout = itemView.findViewById(R.id.journalContainer)
        val journalProgressBar: ProgressBar = itemView.findViewById(R.id.journalProgressBar)
        init {
            itemView.setTag(this)
            journalContainer.setOnClickListener(dataModelClickListener(this))
            journalContainer.setOnLongClickListener(baseModelLongClickListener(this))
            journalRoundedContainer.setOnClickListener{
                // adapterPosition is NO_POSITION when the holder has been removed or a layout is
                // pending. The check prevents indexing the list with -1.
                if (this.adapterPosition != RecyclerView.NO_POSITION) {
                    mainActivity.mainPresenter.notifyPresenterOfJournalPhotoClick(dataModelList[this.adapterPosition] as BaseModel)
                }
            }
        }
    }


    /**
     * backPressed makes the keyboard back key finish an edit only once per expansion.
     * bindStickyViewHolder sets it back to false each time the sticky is bound expanded.
     */
    inner class ViewHolderSticky(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var backPressed = false
        val stickText: TextView = itemView.findViewById(R.id.stickText)
        val stickyContainer: RelativeLayout = itemView.findViewById(R.id.stickyContainer)
        val editText: ExtendedEditText = itemView.findViewById(R.id.stickyEditText)
        init {
            itemView.setTag(this)
            stickyContainer.setOnClickListener(dataModelClickListener(this))
            stickyContainer.setOnLongClickListener(baseModelLongClickListener(this))
            // The Done action set here is what the editor-action listener in bindStickyViewHolder
            // looks for to finish the edit.
            editText.imeOptions = EditorInfo.IME_ACTION_DONE
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        }
    }

    /**
     * Weather rows only react to clicks; there is no long-click handler.
     */
    inner class ViewHolderWeather(view: View) : RecyclerView.ViewHolder(view){
        val container: RelativeLayout = itemView.findViewById(R.id.weatherRelativeLayout)
        val weatherIconImageView: ImageView = itemView.findViewById(R.id.weatherIconImageView)
        val weatherHighImageView: ImageView = itemView.findViewById(R.id.weatherHighImageView)
        val weatherHighTextView: TextView = itemView.findViewById(R.id.weatherHighTextView)
        val weatherLowImageView: ImageView = itemView.findViewById(R.id.weatherLowImageView)
        val weatherLowTextView: TextView = itemView.findViewById(R.id.weatherLowTextView)
        val temperatureHomeScreenTextView: TextView = itemView.findViewById(R.id.temperatureHomeScreenTextView)
        val weatherStatusTextView: TextView = itemView.findViewById(R.id.weatherStatusTextView)
        val weatherLoadingProgressBar: ProgressBar = itemView.findViewById(R.id.weatherLoadingProgressBar)

        init {
            itemView.setTag(this)
            container.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * Has two states. A null or empty weatherDescription means there is no forecast, so a spinner
     * or placeholder text is shown. Otherwise the icon, high and low temperatures and the
     * description are shown. The placeholder wording depends on mainActivity.weatherHasValidQuery.
     */
    fun bindWeatherViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]
        if (holder is ViewHolderWeather && dataModel is DailyWeather) {
            if (mainActivity.weatherHasValidQuery){
                holder.temperatureHomeScreenTextView.text = mainActivity.getString(R.string.weather_has_value_text)
            } else {
                holder.temperatureHomeScreenTextView.text = mainActivity.getString(R.string.weather_default_text)
            }
            // The spinner shows only while isLoadingWeather is true, otherwise the placeholder
            // text shows. High, low and status texts are cleared so a recycled holder does not
            // keep old values.
            if (dataModel.weatherDescription == null || dataModel.weatherDescription!!.isEmpty()){
                holder.weatherIconImageView.visibility = View.INVISIBLE
                if (dataModel.isLoadingWeather){
                    holder.weatherLoadingProgressBar.visibility = View.VISIBLE
                    holder.temperatureHomeScreenTextView.visibility = View.INVISIBLE
                } else {
                    holder.weatherLoadingProgressBar.visibility = View.INVISIBLE
                    holder.temperatureHomeScreenTextView.visibility = View.VISIBLE
                }
                holder.weatherHighImageView.visibility = View.INVISIBLE
                holder.weatherHighTextView.text = ""
                holder.weatherLowImageView.visibility = View.INVISIBLE
                holder.weatherLowTextView.text = ""
                holder.weatherStatusTextView.text = ""
            } else {
                // The icon is found by drawable name at runtime. getIdentifier returns 0 when no
                // drawable has that name.
                val imageName = WeatherCodeConverter.convertOnlineWeatherCodeToImageName(dataModel.onlineWeatherCode)
                val  drawableId = mainActivity.resources.getIdentifier(imageName, "drawable", mainActivity.packageName)
                holder.weatherIconImageView.setImageResource(drawableId)
                holder.weatherIconImageView.visibility = View.VISIBLE
                holder.weatherLoadingProgressBar.visibility = View.INVISIBLE
                holder.weatherHighImageView.visibility = View.VISIBLE
                holder.weatherLowImageView.visibility = View.VISIBLE
                // Uses the unit captured at construction and shows the stored strings unchanged;
                // no conversion happens here.
                if (isWeatherOnFahrenheit){
                    holder.weatherHighTextView.text = dataModel.maxF
                    holder.weatherLowTextView.text = dataModel.minF
                } else {
                    holder.weatherHighTextView.text = dataModel.maxC
                    holder.weatherLowTextView.text = dataModel.minC
                }
                holder.temperatureHomeScreenTextView.visibility = View.INVISIBLE
                holder.weatherStatusTextView.text = dataModel.weatherDescription
            }
        }
    }

    inner class ViewHolderAd(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val actualAdLayout: RelativeLayout = itemView.findViewById(R.id.actualAdLayout)
        val adContainer = itemView.findViewById<RelativeLayout>(R.id.adContainer)
        val adListener: AdListener
        init {
            itemView.setTag(this)
            adListener = object : AdListener() {}

        }
    }


    fun bindAdViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]
        if (holder is ViewHolderAd && dataModel is AdModel) {

        }
    }

    /**
     * Its click goes through dataModelClickListener as a birthday click; there is no long-click
     * handler.
     */
    inner class ViewHolderBirthday(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val birthdayTextView: TextView = itemView.findViewById(R.id.birthdayTextView)
        val userImageView: ImageView = itemView.findViewById(R.id.userImageView)
        val birthdayContainer: RelativeLayout = itemView.findViewById(R.id.birthdayLayout)

        init {
            itemView.setTag(this)
            birthdayContainer.setOnClickListener(dataModelClickListener(this))
        }
   }

    /**
     * Only writes to the views when dobYear is set. With a null dobYear, the holder keeps whatever
     * it showed before.
     */
    fun bindBirthdayViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]
        if (holder is ViewHolderBirthday && dataModel is FamilyMember) {
            if (dataModel.dobYear != null){
                // A weak reference lets the async attachment lookup finish without holding the
                // holder alive. The image view is tagged with the member and cleared before the
                // lookup, so the previous member's photo does not show while the new one loads.
                val holderWeakReference = WeakReference<ViewHolderBirthday>(holder)
                holder.userImageView.tag = dataModel
                holder.userImageView.setImageDrawable(null)
                DBDataSource.getInstance(holder.itemView.context.applicationContext).getFamilyMemberAttachment(dataModel, BirthdayImageListener(holderWeakReference, dataModel))
                val currentCalendar = Calendar.getInstance()
                // Age counts only the year, so it is the age reached this calendar year whether or
                // not the birthday has passed. For example, dobYear seven years back gives "Happy
                // 7", then the suffix from getDateSuffix, then " Birthday!".
                val age = currentCalendar.getYear() - dataModel.dobYear!!.toInt()
                val birthdayString = "Happy $age${DateUtility.getDateSuffix(age)} Birthday!"
                holder.birthdayTextView.text =  getHtmlBirthdayString(birthdayString)
            }
        }
    }

    /**
     * Wraps each character in its own font tag, with a colour picked from the presenter's colour
     * list through a fresh Random per character. Characters go into the markup unescaped, so any
     * text passed here with < or & would be parsed by Html.fromHtml as markup.
     */
    private fun getHtmlBirthdayString(birthdayString: String): Spanned {
        val htmlBuilder = StringBuilder()
        val colorList = mainActivity.mainPresenter.listOfColorStringValues
        for (character in birthdayString){
            val htmlLetter = String.format("<font color='%s'>%s</font>", colorList[rand(Random(), 0, colorList.size)], character)
            htmlBuilder.append(htmlLetter)
        }
        val htmlText = htmlBuilder.toString()
        return Html.fromHtml(htmlText)
    }

    /**
     * Its click goes through dataModelClickListener as an Android schedule click; there is no
     * long-click handler.
     */
    inner class ViewHolderAndroidSchedule(view: View) : RecyclerView.ViewHolder(view) {
        val eventName: TextView = itemView.findViewById(R.id.androidScheduleName)
        val eventStartTime: TextView = itemView.findViewById(R.id.androidScheduleStartTime)
        val eventEndTime: TextView = itemView.findViewById(R.id.androidScheduleEndTime)
        val eventColorIndicator: ImageView = itemView.findViewById(R.id.androidScheduleColorImageView)
        val scheduleContainer: RelativeLayout = itemView.findViewById(R.id.androidScheduleContainer)
        init {
            itemView.setTag(this)
            scheduleContainer.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * An allDay value of 1 shows "All Day" and hides the end time. Events spanning different days
     * show month-day strings, and same-day events show clock times. startGMT and endGMT must be
     * non-null, or the !! operators throw.
     */
    fun bindAndroidScheduleViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]
        if (holder is ViewHolderAndroidSchedule && dataModel is AndroidSchedule) {
            holder.eventName.text = dataModel.scheduleName
            if (dataModel.allDay == 1){
                holder.eventEndTime.visibility = View.GONE
                holder.eventStartTime.text = "All Day"
            } else {
                holder.eventEndTime.visibility = View.VISIBLE
                if(!DateUtility.areSameDay(dataModel.startGMT!!, dataModel.endGMT!!)){
                    holder.eventStartTime.text = DateUtility.agendaMonthDayString(dataModel.startGMT!!)
                    holder.eventEndTime.text = DateUtility.agendaMonthDayString(dataModel.endGMT!!)
                } else {
                    holder.eventStartTime.text = CgUtils.timeFormat2.format(dataModel.startGMT!!)
                    holder.eventEndTime.text = CgUtils.timeFormat2.format(dataModel.endGMT!!)
                }
            }
            // colorCode is used directly as a colour int here. Schedule rows instead index the
            // presenter palette.
            holder.eventColorIndicator.backgroundTintList = ColorStateList.valueOf(dataModel.colorCode)
            // Dimming depends on the start time, so an event that has started but not ended is
            // also dimmed.
            processPastAndroidScheduleBindAlpha(dataModel.startGMT!!, holder)
        }
    }

    /**
     * Clicks go through dataModelClickListener as a location click.
     */
    inner class ViewHolderLocation(view: View) : RecyclerView.ViewHolder(view){
        val locationLayout: RelativeLayout = view.findViewById(R.id.locationLayout)
        val locationTextView: TextView = view.findViewById(R.id.locationTextView)
        val locationTimeTextView: TextView = view.findViewById(R.id.locationTimeTextView)
        val roundedMemberImage: RoundedLinearLayout = view.findViewById(R.id.roundedMemberImage)
        init {
            locationLayout.setOnClickListener(dataModelClickListener(this))
        }
    }

    /**
     * The model is cast without a check. This is only reached for VIEW_TYPE_LOCATION, which
     * getItemViewType gives only to LocationMainModel. The image background is cleared and the
     * member tagged before the async photo lookup. familyMember.locationDate must be non-null.
     */
    fun bindLocationViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val locationModel = dataModelList[position] as LocationMainModel
        if (holder is ViewHolderLocation){
            val holderWeakReference = WeakReference<ViewHolderLocation>(holder)
            holder.roundedMemberImage.tag = locationModel.familyMember
            holder.roundedMemberImage.background = null
            DBDataSource.getInstance(holder.itemView.context.applicationContext).getFamilyMemberAttachment(locationModel.familyMember, LocationImageListener(holderWeakReference, locationModel.familyMember))
            holder.locationTextView.text = locationModel.familyMember.locationString()
            holder.locationTimeTextView.text = DateUtility.timeAgoString(locationModel.familyMember.locationDate!!)
        }
    }

    /**
     * Both branches set every view's alpha, so a recycled holder that was dimmed for a past event
     * goes back to full opacity for a future one. Past means the start date is before now.
     */
    private fun processPastScheduleBindAlpha(date: Date, holder: ViewHolderSchedule){
        if (date < Date()){
            holder.eventName.alpha = PAST_SCHEDULE_ALPHA
            holder.eventSubtext.alpha = PAST_SCHEDULE_ALPHA
            holder.eventStartTime.alpha = PAST_SCHEDULE_ALPHA
            holder.eventEndTime.alpha = PAST_SCHEDULE_ALPHA
            holder.imageOne.alpha = PAST_SCHEDULE_ALPHA
            holder.imageTwo.alpha = PAST_SCHEDULE_ALPHA
            holder.imageThree.alpha = PAST_SCHEDULE_ALPHA
            holder.imageFour.alpha = PAST_SCHEDULE_ALPHA
        } else {
            holder.eventName.alpha = 1f
            holder.eventSubtext.alpha = 1f
            holder.eventStartTime.alpha = 1f
            holder.eventEndTime.alpha = 1f
            holder.imageOne.alpha = 1f
            holder.imageTwo.alpha = 1f
            holder.imageThree.alpha = 1f
            holder.imageFour.alpha = 1f
        }
    }

    /**
     * Same rule as the schedule version, applied to this holder's four views.
     */
    private fun processPastAndroidScheduleBindAlpha(date: Date, holder: ViewHolderAndroidSchedule){
        if (date < Date()){
            holder.eventName.alpha = PAST_SCHEDULE_ALPHA
            holder.eventStartTime.alpha = PAST_SCHEDULE_ALPHA
            holder.eventEndTime.alpha = PAST_SCHEDULE_ALPHA
            holder.eventColorIndicator.alpha = PAST_SCHEDULE_ALPHA
        } else {
            holder.eventName.alpha = 1f
            holder.eventStartTime.alpha = 1f
            holder.eventEndTime.alpha = 1f
            holder.eventColorIndicator.alpha = 1f
        }
    }

    /**
     * Subtext prefers location over notes: a location shows with its icon, otherwise notes show
     * without the icon, otherwise the subtext is hidden.
     */
    fun bindScheduleViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]
        val familyMemberMap = mainActivity.familyMemberMap
        if (holder is ViewHolderSchedule && dataModel is Schedule) {
            holder.eventName.text = dataModel.scheduleName
            when {
                !dataModel.location.isNullOrEmpty() -> {
                    holder.eventSubtext.text = dataModel.location
                    holder.eventSubtext.visibility = View.VISIBLE
                    holder.eventLocation.visibility = View.VISIBLE
                }
                !dataModel.notes.isNullOrEmpty() -> {
                    holder.eventSubtext.text = dataModel.notes
                    holder.eventSubtext.visibility = View.VISIBLE
                    holder.eventLocation.visibility = View.GONE
                }
                else -> {
                    holder.eventSubtext.visibility = View.GONE
                    holder.eventLocation.visibility = View.GONE
                }
            }
            // Same time rules as the Android schedule row: "All Day" for allDay 1, month-day
            // strings when the start and end fall on different days, and clock times otherwise.
            if (dataModel.allDay == 1){
                holder.eventEndTime.visibility = View.GONE
                holder.eventStartTime.text = "All Day"
            } else {
                holder.eventEndTime.visibility = View.VISIBLE
                if(!DateUtility.areSameDay(dataModel.startGMT!!, dataModel.endGMT!!)){
                    holder.eventStartTime.text = DateUtility.agendaMonthDayString(dataModel.startGMT!!)
                    holder.eventEndTime.text = DateUtility.agendaMonthDayString(dataModel.endGMT!!)
                } else {
                    holder.eventStartTime.text = CgUtils.timeFormat2.format(dataModel.startGMT!!)
                    holder.eventEndTime.text = CgUtils.timeFormat2.format(dataModel.endGMT!!)
                }
            }
            // Member ids missing from familyMemberMap are dropped before lookup, so the !! cannot
            // fail. Example: ids [a, b, c] with only a and c in the map gives two members, in
            // memberIds order.
            val imagePartialMap = dataModel.memberIds.filter { familyMemberMap.containsKey(it) }.map{ familyMemberMap.get(it)!!}
            DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer, holder.imageOne, holder.imageTwo, holder.imageThree, holder.imageFour,
                        holder.dividerLeft, holder.dividerRight, holder.dividerMiddle, imagePartialMap, mainActivity)
            // colorScheme is an index into the presenter palette; getScheduleColorStateList sends
            // out-of-range values to entry 0.
            holder.eventColorIndicator.backgroundTintList = getScheduleColorStateList(dataModel.colorScheme.toInt())
            processPastScheduleBindAlpha(dataModel.startGMT!!, holder)
        }
    }

    fun bindTodoViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]
        if (holder is ViewHolderTodo && dataModel is Todo) {
            val familyMemberMap = mainActivity.familyMemberMap
            holder.todoName.text = dataModel.toDoName
            if (dataModel.completedGMT == null) {
                holder.todoStrikethroughImageView.visibility = View.GONE
                holder.todoCheckBoxBackground.visibility = View.GONE
                holder.todoName.setTextColor(todoWhite)
                if (dataModel.dueGMT.before(Date())){
                    holder.todoDate.setTextColor(todoRed)
                }else {
                    holder.todoDate.setTextColor(todoGray)
                }
                holder.todoDate.text = DateUtility.dateStringForTodoNotCompletedOnMain(dataModel.dueGMT!!, dataModel.notes!!)
            } else {
                holder.todoCheckBoxBackground.visibility = View.VISIBLE
                holder.todoStrikethroughImageView.visibility = View.VISIBLE
                holder.todoName.setTextColor(todoStrikethroughGray)
                holder.todoDate.text = DateUtility.dateStringForTodoCompleted(dataModel.completedGMT!!)
                holder.todoDate.setTextColor(todoGray)
            }
            todoOnBind = true
            holder.todoCheckBox.isChecked = dataModel.completedGMT != null
            todoOnBind = false
            // Same filtering as for schedules: only members found in familyMemberMap are passed to
            // the photo layout.
            val imagePartialMap = dataModel.memberIds.filter { familyMemberMap.containsKey(it) }.map{ familyMemberMap.get(it)!!}
            DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer!!, holder.imageOne, holder.imageTwo, holder.imageThree, holder.imageFour,
                    holder.dividerLeft, holder.dividerRight, holder.dividerMiddle, imagePartialMap, mainActivity)
        }
    }

    /**
     * Clicks and long clicks are both wired; the four images and three dividers feed the shared
     * member-photo layout.
     */
    inner class ViewHolderWallet(view: View) : RecyclerView.ViewHolder(view) {
        val walletCategory: TextView = view.findViewById(R.id.walletName)
        val walletDate: TextView = view.findViewById(R.id.walletDate)
        val dollarSign: TextView = view.findViewById(R.id.dollarSign)
        val walletDollar: TextView = view.findViewById(R.id.walletDollar)
        val walletCents: TextView = view.findViewById(R.id.walletCents)
        val imageContainer = view.findViewById<View>(R.id.walletInclude)
        val imageOne: ImageView = view.findViewById(R.id.userOne)
        val imageTwo: ImageView = view.findViewById(R.id.userTwo)
        val imageThree: ImageView = view.findViewById(R.id.userThree)
        val imageFour: ImageView = view.findViewById(R.id.userFour)
        val dividerLeft: View = view.findViewById(R.id.centerHorzLeft)
        val dividerRight: View = view.findViewById(R.id.centerHorzRight)
        val dividerMiddle: View = view.findViewById(R.id.centerVert)
        val walletContainer: RelativeLayout = view.findViewById(R.id.walletContainer)

        init {
            view.setTag(this)
            walletContainer.setOnClickListener(dataModelClickListener(this))
            walletContainer.setOnLongClickListener(baseModelLongClickListener(this))
        }
    }

    /**
     * Shows the category name, date, signed currency symbol, amount split into whole and
     * fractional parts, and member photos. dateGMT must be non-null.
     */
    fun bindWalletViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]
        val familyMemberMap = mainActivity.familyMemberMap
        if (holder is ViewHolderWallet && dataModel is WalletTransaction) {
            val categoryList = mainActivity.walletCategoryList
            // Every category is checked, so if ids repeat the last match wins. If none match, the
            // text is cleared.
            holder.walletCategory.text = ""
            for (walletCategory in categoryList) {
                if (walletCategory._id == dataModel.category) {
                    holder.walletCategory.text = walletCategory.categoryName
                }
            }
            holder.walletDate.text = DateUtility.dateStringForWallet(dataModel.dateGMT!!)
            // Expenses use the negative currency symbol, so the sign comes from the symbol view
            // and not from the amount text.
            if (dataModel.isExpense){
                holder.dollarSign.text = SLUtils.getCurrentNegativeCurrencySymbol()
            } else {
                holder.dollarSign.text = SLUtils.currentCurrencySymbol
            }
            // The amount becomes a Double before being split. The pair's first string goes to the
            // dollar view and its second to the cents view.
            val dollarCentPair = DateDataGenerator.generateDollarAndCentString(dataModel.amount.toDouble())
            val dollar = dollarCentPair.first
            val cents = dollarCentPair.second
            holder.walletDollar.text = dollar
            holder.walletCents.text = cents
            val imagePartialMap = dataModel.memberIds.filter { familyMemberMap.containsKey(it) }.map{ familyMemberMap.get(it)!!}
            DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer!!, holder.imageOne, holder.imageTwo, holder.imageThree, holder.imageFour,
                        holder.dividerLeft, holder.dividerRight, holder.dividerMiddle, imagePartialMap, mainActivity)
        }
    }

    /**
     * With an image, the container wraps its content and is shifted sideways, and the thumbnail
     * loads asynchronously. Without one, the container fills the width at the default margin.
     */
    fun bindJournalViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]
        if (holder is ViewHolderJournal && dataModel is Journal) {
            val journalEntry = dataModel as Journal
            // Only an exact empty string hides the text; whitespace-only content is still shown.
            if (journalEntry.journalContent == "") {
                holder.journalEntryText.visibility = View.GONE
            } else {
                holder.journalEntryText.visibility = View.VISIBLE
                holder.journalEntryText.text = journalEntry.journalContent
            }
            holder.journalTime.text = DateUtility.smallTimeString(journalEntry.dateGMT!!)
            // The thumbnail view is tagged with the model before the async load begins.
            holder.journalThumbnail.tag = dataModel
            if (dataModel.journalImageName != null && !dataModel.journalImageName!!.isBlank()) {
                holder.journalRoundedContainer.visibility = View.VISIBLE
                // Clears the bitmap and shows the spinner so a recycled holder does not show
                // another entry's image while this one loads.
                holder.journalThumbnail.setImageBitmap(null)
                holder.journalProgressBar.visibility = View.VISIBLE
                val layoutParams = holder.journalContainer.layoutParams as RelativeLayout.LayoutParams
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                // Offset rules: a randomPercentX of 1 to 100 is a percentage of
                // validMoveableDistance. Otherwise randomX is used as a dp offset if it is nonzero
                // and in bounds. In every other case the default margin is used.
                if (dataModel.randomPercentX in 1..100){
                    layoutParams.setMargins(calculateRandomMargin(dataModel.randomPercentX.toInt()), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
                } else {
                    // randomX is converted from dp to pixels before the bounds check, and the same
                    // conversion is used for the margin.
                    if (dataModel.randomX == 0 || !checkIfWithinBounds(dataModel.randomX.dpToPixels(mainActivity).toInt())) {
                        layoutParams.setMargins(defaultLeftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
                    } else {
                        layoutParams.setMargins(dataModel.randomX.dpToPixels(mainActivity).toInt(), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
                    }
                }
                holder.journalContainer.layoutParams = layoutParams

                // Loads through the application context; JournalThumbnailListener gets the holder
                // and model.
                DBDataSource.getInstance(StartApp.INSTANCE.applicationContext).getJournalThumbnail(dataModel, JournalThumbnailListener(holder, dataModel))

            } else {
                holder.journalRoundedContainer.visibility = View.GONE
                val layoutParams = holder.journalContainer.layoutParams as RelativeLayout.LayoutParams
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.setMargins(defaultLeftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
                holder.journalContainer.layoutParams = layoutParams
            }
        }
    }

    /**
     * Turns a percentage into a left margin measured from defaultLeftMargin. Example: 33% of 345px
     * is 113.85, truncated to 113, plus defaultLeftMargin. A percentage of 0, or no room to move,
     * gives just the default margin.
     */
    private fun calculateRandomMargin(randomPercentX: Int): Int {
        if (randomPercentX == 0 || validMoveableDistance <=0 ){
            return defaultLeftMargin
        } else {
            val calculatedValue = (randomPercentX / 100.0 * validMoveableDistance).toInt()
            return defaultLeftMargin + calculatedValue
        }
    }

    /**
     * randomX is in pixels. It is in bounds when randomX + 240dp + 40dp is less than the screen
     * width. With the 1080px example that means randomX must be under 345px; exactly 345 fails
     * because the check is strict.
     */
    private fun checkIfWithinBounds(randomX: Int): Boolean{
        val currentBoundRight = screenWidthInPixels - leftRightLayoutMargins - randomX
        val leftEdgePosition = currentBoundRight - journalContainerWidth
        return leftEdgePosition > 0
    }

    /**
     * An expanded sticky switches to edit mode, centred on screen, with minimum heights set and
     * the note loaded into the edit text. A collapsed sticky shows plain text with its stored
     * width and offset. Both paths then reapply the layout params and post a focus and keyboard
     * request.
     */
    fun bindStickyViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dataModel = dataModelList[position]
        if (holder is ViewHolderSticky && dataModel is StickyMainModel) {
            val sticky = dataModel.sticky

            val stickyViewHolder = holder
            val layoutParams = stickyViewHolder.stickyContainer.layoutParams as RecyclerView.LayoutParams
            if (dataModel.isExpanded) {
                // Resets the flag so the first back key during this edit can finish it.
                stickyViewHolder.backPressed = false
                stickyViewHolder.stickyContainer.minimumHeight = stickyContainerMinHeight
                stickyViewHolder.editText.minimumHeight = stickyEditTextMinHeight
                // The expanded branch changes only the left margin, not the width, so the
                // container keeps whatever width it already had.
                layoutParams.setMargins(DateDataGenerator.calculateStickyLayoutMarginForCenterOfScreen(mainActivity), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
                stickyViewHolder.stickText.visibility = View.INVISIBLE
                stickyViewHolder.stickText.alpha = 0f
                stickyViewHolder.editText.visibility = View.VISIBLE
                stickyViewHolder.editText.alpha = 1f
                stickyViewHolder.editText.setText(dataModel.sticky.note)
                // Places the cursor at the end of the note so typing adds to it.
                stickyViewHolder.editText.setSelection(sticky.note.length)
                stickyViewHolder.editText.requestFocus()
            } else {
                stickyViewHolder.editText.visibility = View.GONE
                stickyViewHolder.editText.alpha = 0f
                stickyViewHolder.stickText.visibility = View.VISIBLE
                stickyViewHolder.stickText.alpha = 1f
                stickyViewHolder.stickyContainer.minimumHeight = 0
                stickyViewHolder.editText.minimumHeight = 0

                stickyViewHolder.stickText.text = sticky.note
                // A stored width of 0 or 220 uses the defaultStickyWidth dimension. Any other
                // value is treated as dp and converted to pixels.
                if (sticky.width == 0 || sticky.width == 220) {
                    layoutParams.width = defaultStickyWidth
                } else {
                    layoutParams.width = sticky.width.dpToPixels(mainActivity).toInt()
                }
                // Same positioning rules as journals, using stickyPercentX and stickyX.
                if (sticky.stickyPercentX in 1..100){
                    layoutParams.setMargins(calculateRandomMargin(sticky.stickyPercentX.toInt()), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
                } else {
                    if (sticky.stickyX == 0 || !checkIfWithinBounds(sticky.stickyX.dpToPixels(mainActivity).toInt())) {
                        layoutParams.setMargins(defaultLeftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
                    } else {
                        layoutParams.setMargins(sticky.stickyX.dpToPixels(mainActivity).toInt(), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
                    }
                }
            }
            // The params are reassigned and a layout requested so that the margin, width and
            // minimum-height changes take effect on the recycled view.
            stickyViewHolder.stickyContainer.layoutParams = layoutParams
            stickyViewHolder.stickyContainer.requestLayout()
            // Posted so it runs after the current layout pass. It runs on every sticky bind,
            // whatever the expanded state.
            stickyViewHolder.editText.post(Runnable {
                stickyViewHolder.editText.requestFocus()
                val imm = mainActivity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(stickyViewHolder.editText, InputMethodManager.SHOW_IMPLICIT)
            })
            // Replaces any focus listener left on this recycled edit text with one that does
            // nothing.
            stickyViewHolder.editText.setOnFocusChangeListener { _, _ -> }
            // Set on every bind so the callback captures the holder being bound now.
            stickyViewHolder.editText.setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
                override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                    // Closing the keyboard with back finishes the edit once, like the done action
                    if (keyCode == KeyEvent.KEYCODE_BACK && !stickyViewHolder.backPressed && stickyViewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                        stickyViewHolder.backPressed = true
                        mainActivity.mainPresenter.notifyPresenterOfIMEDoneClickForNewStickyEditText(stickyViewHolder.editText, stickyViewHolder.adapterPosition, this@MainInnerRecyclerAdapter, stickyViewHolder)
                    }
                }
            })
            // Finishing is reported only for the Done action and while the holder still has a
            // position. Returning false leaves the event unconsumed, so the default Done handling
            // still runs.
            stickyViewHolder.editText.setOnEditorActionListener { textView, actionId, keyEvent ->
                if (actionId == EditorInfo.IME_ACTION_DONE && stickyViewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                    // Passes the holder's current adapter position.
                    mainActivity.mainPresenter.notifyPresenterOfIMEDoneClickForNewStickyEditText(textView, stickyViewHolder.adapterPosition, this@MainInnerRecyclerAdapter, stickyViewHolder)
                }
                false
            }
        }
    }

    /**
     * Out-of-range indexes fall back to entry 0. For example, 7 on a five-entry array returns
     * entry 0, as does -1. The array must not be empty.
     */
    fun getScheduleColorStateList(value: Int): ColorStateList? {
        val colorStateListArray = mainActivity.mainPresenter.scheduleColorStateList
        if (value < 0 || value >= colorStateListArray.size) {
            return colorStateListArray[0]
        }
        return colorStateListArray[value]
    }

    /**
     * Built once per holder in its init block. The model is looked up when the click happens and
     * the target is chosen by holder class. Sticky clicks pass the whole list, the position and
     * the holder instead of a single model.
     */
    fun dataModelClickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener { v ->
            if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                if (viewHolder is ViewHolderWeather){
                    mainActivity.mainPresenter.notifyPresenterOfWeatherClick(dataModelList[viewHolder.adapterPosition])
                } else if (viewHolder is ViewHolderSchedule) {
                    mainActivity.mainPresenter.notifyPresenterOfScheduleClick(dataModelList[viewHolder.adapterPosition])
                } else if (viewHolder is ViewHolderTodo) {
                        mainActivity.mainPresenter.notifyPresenterOfTodoClick(dataModelList[viewHolder.adapterPosition])
                }else if (viewHolder is ViewHolderJournal) {
                    mainActivity.mainPresenter.notifyPresenterOfJournalClick(dataModelList[viewHolder.adapterPosition])
                } else if (viewHolder is ViewHolderSticky) {
                    mainActivity.mainPresenter.notifyPresenterOfStickyClick(dataModelList, viewHolder.adapterPosition, viewHolder)
                } else if (viewHolder is ViewHolderWallet) {
                    mainActivity.mainPresenter.notifyPresenterOfWalletClick(dataModelList[viewHolder.adapterPosition])
                } else if (viewHolder is ViewHolderBirthday){
                    mainActivity.mainPresenter.notifyPresenterOfBirthdayClick(dataModelList[viewHolder.adapterPosition])
                } else if (viewHolder is ViewHolderAd) {
                    mainActivity.mainPresenter.notifyPresenterOfAdClick(dataModelList[viewHolder.adapterPosition])
                } else if (viewHolder is ViewHolderAndroidSchedule) {
                    mainActivity.mainPresenter.notifyPresenterOfAndroidScheduleClick(dataModelList[viewHolder.adapterPosition])
                } else if (viewHolder is ViewHolderLocation) {
                    mainActivity.mainPresenter.notifyPresenterOfLocationClick(dataModelList[viewHolder.adapterPosition])
                }
            }
        }
    }

    fun baseModelLongClickListener(viewHolder: RecyclerView.ViewHolder): View.OnLongClickListener {
        return View.OnLongClickListener { v ->
            if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                if (viewHolder is ViewHolderSchedule) {
                    mainActivity.mainPresenter.notifyPresenterOfBaseModelLongClick(dataModelList[viewHolder.adapterPosition], viewHolder.adapterPosition, currentOutterViewHolder)
                } else if (viewHolder is ViewHolderTodo) {
                    mainActivity.mainPresenter.notifyPresenterOfBaseModelLongClick(dataModelList[viewHolder.adapterPosition], viewHolder.adapterPosition, currentOutterViewHolder)
                } else if (viewHolder is ViewHolderJournal) {
                    mainActivity.mainPresenter.notifyPresenterOfBaseModelLongClick(dataModelList[viewHolder.adapterPosition], viewHolder.adapterPosition, currentOutterViewHolder)
                } else if (viewHolder is ViewHolderSticky) {
                    mainActivity.mainPresenter.notifyPresenterOfBaseModelLongClick(dataModelList[viewHolder.adapterPosition], viewHolder.adapterPosition, currentOutterViewHolder)
                } else if (viewHolder is ViewHolderWallet) {
                    mainActivity.mainPresenter.notifyPresenterOfBaseModelLongClick(dataModelList[viewHolder.adapterPosition], viewHolder.adapterPosition, currentOutterViewHolder)
                }
            }
            true
        }
    }

    fun checkChangedListener(holder: ViewHolderTodo): CompoundButton.OnCheckedChangeListener {
        return CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (!todoOnBind && holder.adapterPosition != RecyclerView.NO_POSITION){
                mainActivity.mainPresenter.notifyPresenterOfCheckBoxClick(this, holder, isChecked, dataModelList)
            }
        }
    }

    /**
     * The view-type ids must stay distinct and be used consistently by getItemViewType,
     * onCreateViewHolder and onBindViewHolder. PAST_SCHEDULE_ALPHA halves the opacity of rows for
     * past events.
     */
    companion object {
        val PAST_SCHEDULE_ALPHA = 0.5f
        val VIEW_TYPE_SCHEDULE = 0
        val VIEW_TYPE_TODO = 1
        val VIEW_TYPE_JOURNAL = 2
        val VIEW_TYPE_STICKY = 3
        val VIEW_TYPE_WALLET = 5
        val VIEW_TYPE_WEATHER = 6
        val VIEW_TYPE_BIRTHDAY = 7
        val VIEW_TYPE_AD = 8
        val VIEW_TYPE_ANDROID_SCHEDULE = 9
        val VIEW_TYPE_LOCATION = 10
    }
}
