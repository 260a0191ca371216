package com.galbetra.familyorganizer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Parcel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.SLViewUtils
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.Random

/*
Most helpers come in two forms, a plain function and an extension, and callers use both. The two
share one JVM signature, so the extension form carries a @JvmName.
 */

/*
Views
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    // The parent supplies the layout params. With attachToRoot false, the inflated view comes back
    // not yet added, so the caller must add it. With true, LayoutInflater returns the parent
    // itself.
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

@JvmName("dpToPixelsExt")
fun Number.dpToPixels(context: Context): Float {
    // The result is not rounded. For example, 16 dp at density 2.0 gives 32f pixels, and callers
    // that need an Int must round it themselves.
    return toFloat() * context.resources.displayMetrics.density
}

fun dpToPixels(dp: Number, context: Context): Float {
    return dp.dpToPixels(context)
}

fun Number.pixelsToDp(context: Context): Float {
    // This is the inverse of dpToPixels: 32 pixels at density 2.0 give 16f. It has no plain form,
    // so Java calls it as a static pixelsToDp(Number, Context).
    return toFloat() / context.resources.displayMetrics.density
}

fun setBoldFont(textView: TextView, context: Context) {
    // A fresh Typeface is read from the assets on every call; nothing is cached.
    textView.typeface = Typeface.createFromAsset(context.assets, "fonts/quicksand_bold.ttf")
}

/*
Window
 */

/**
 * Lays the content out behind a transparent status bar.
 */
@JvmName("enableFullscreenModeExt")
fun Activity.enableFullscreenMode() {
    // The assignment replaces every system UI flag set earlier. LAYOUT_STABLE keeps the insets
    // steady while the bars show or hide.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    window.statusBarColor = Color.TRANSPARENT
}

fun enableFullscreenMode(activity: Activity) {
    activity.enableFullscreenMode()
}

fun changeStatusBarColor(activity: Activity, @ColorRes colorResource: Int) {
    val window = activity.window
    // statusBarColor only takes effect when the window draws the system bar backgrounds and the
    // translucent status flag is off, so both flags are changed before the colour is set.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.statusBarColor = ContextCompat.getColor(activity, colorResource)
}

/**
 * Shows the dialog view with the bounce animation of the dialog activities.
 */
@JvmName("generateAndStartDialogAnimationExt")
fun AppCompatActivity.generateAndStartDialogAnimation(view: View) {
    SLViewUtils.startDialogWithBounceAnimation(view, this)
}

fun generateAndStartDialogAnimation(activity: AppCompatActivity, view: View) {
    activity.generateAndStartDialogAnimation(view)
}

/*
Bitmaps
 */
@JvmName("getCircularDrawableExt")
fun Bitmap.getCircularDrawable(context: Context): Drawable {
    val drawable = RoundedBitmapDrawableFactory.create(context.resources, this)
    // The circle fits the shorter side of the bitmap.
    drawable.isCircular = true
    return drawable
}

fun getCircularDrawable(bitmap: Bitmap, context: Context): Drawable {
    return bitmap.getCircularDrawable(context)
}

@JvmName("getDrawableExt")
fun Bitmap.getDrawable(context: Context): Drawable {
    return BitmapDrawable(context.resources, this)
}

fun getDrawable(bitmap: Bitmap, context: Context): Drawable {
    return bitmap.getDrawable(context)
}

/**
 * Null when the uri can't be opened or its content isn't an image.
 */
@JvmName("getBitmapExt")
fun Uri.getBitmap(context: Context): Bitmap? {
    return try {
        // use closes the stream even if decoding throws. A null stream or an undecodable image
        // ends as null instead of an exception.
        context.contentResolver.openInputStream(this)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        null
    }
}

fun getBitmap(uri: Uri, context: Context): Bitmap? {
    return uri.getBitmap(context)
}

/*
Random
 */

/**
 * A number from `from` inclusive to `to` exclusive, so rand(0, list.size) is an index of list.
 */
@JvmName("randExt")
fun Random.rand(from: Int, to: Int): Int {
    // nextInt needs a positive bound, so to must be greater than from. For example, rand(3, 7) is
    // 3 + nextInt(4), which gives one of 3 to 6.
    return from + nextInt(to - from)
}

fun rand(random: Random, from: Int, to: Int): Int {
    return random.rand(from, to)
}

/*
Calendar
 */
@JvmName("getCalendarInstanceExt")
fun Date.getCalendarInstance(): Calendar {
    // Calendar.getInstance uses the default time zone and locale, so every field read later is in
    // device local time.
    val calendar = Calendar.getInstance()
    calendar.time = this
    return calendar
}

fun getCalendarInstance(date: Date): Calendar {
    return date.getCalendarInstance()
}

val Date.calendarInstance: Calendar
    @JvmName("calendarInstanceOf")
    get() = getCalendarInstance()

@JvmName("getYearExt")
fun Calendar.getYear(): Int {
    return get(Calendar.YEAR)
}

fun getYear(calendar: Calendar): Int {
    return calendar.getYear()
}

val Calendar.year: Int
    @JvmName("yearOf")
    get() = getYear()

/**
 * 0 for January, as Calendar.set and DatePicker expect.
 */
@JvmName("getMonthExt")
fun Calendar.getMonth(): Int {
    // For example, a date in March gives 2.
    return get(Calendar.MONTH)
}

fun getMonth(calendar: Calendar): Int {
    return calendar.getMonth()
}

val Calendar.month: Int
    @JvmName("monthOf")
    get() = getMonth()

/**
 * Day of the month.
 */
@JvmName("getDayExt")
fun Calendar.getDay(): Int {
    return get(Calendar.DAY_OF_MONTH)
}

fun getDay(calendar: Calendar): Int {
    return calendar.getDay()
}

val Calendar.day: Int
    @JvmName("dayOf")
    get() = getDay()

/**
 * 0 to 23.
 */
@JvmName("getHourExt")
fun Calendar.getHour(): Int {
    // For example, 3 PM gives 15.
    return get(Calendar.HOUR_OF_DAY)
}

fun getHour(calendar: Calendar): Int {
    return calendar.getHour()
}

val Calendar.hour: Int
    @JvmName("hourOf")
    get() = getHour()

@JvmName("getMinutesExt")
fun Calendar.getMinutes(): Int {
    return get(Calendar.MINUTE)
}

fun getMinutes(calendar: Calendar): Int {
    return calendar.getMinutes()
}

val Calendar.minutes: Int
    @JvmName("minutesOf")
    get() = getMinutes()

@JvmName("setHourExt")
fun Calendar.setHour(hour: Int) {
    set(Calendar.HOUR_OF_DAY, hour)
}

fun setHour(calendar: Calendar, hour: Int) {
    calendar.setHour(hour)
}

@JvmName("setMinuteExt")
fun Calendar.setMinute(minute: Int) {
    set(Calendar.MINUTE, minute)
}

fun setMinute(calendar: Calendar, minute: Int) {
    calendar.setMinute(minute)
}

/**
 * Calendar.set changes only the named field. A time built with setHour, setMinute and setSeconds
 * therefore keeps its old milliseconds unless they are cleared separately.
 */
@JvmName("setSecondsExt")
fun Calendar.setSeconds(seconds: Int) {
    set(Calendar.SECOND, seconds)
}

fun setSeconds(calendar: Calendar, seconds: Int) {
    calendar.setSeconds(seconds)
}

/*
Parcel
 */
fun readDate(parcel: Parcel): Date? {
    // Reads and writes must come in the same order in the Parcel, so each readDate must match the
    // writeDate at the same position.
    return DateUtility.dateFromParcel(parcel)
}

fun writeDate(parcel: Parcel, date: Date?) {
    DateUtility.dateToParcel(date, parcel)
}

/*
Todos
 */

/**
 * Pinned todos first, then each block by due date, the order TodoPresenter keeps when it moves a
 * row in or out of the pinned block.
 */
fun sort(toDos: List<Todo>): List<Todo> {
    return toDos.sortedWith(compareBy<Todo>({ it.pinnedGMT == null }, { it.dueGMT }))
}
