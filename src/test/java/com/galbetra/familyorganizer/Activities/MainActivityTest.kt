/*
 * Exercises MainActivity under Robolectric: the overdue badge, the checklist bar, the calendar
 * tutorial, adding a sticky and a photo, to-do reminders on the day pages, and the weather tile.
 * Main loads its pages on background threads, so startMain and startLoadedMain build it with
 * setup(). Both then alternate idling the main looper with 100 ms sleeps until a condition holds
 * or a retry limit runs out. innerHolder walks the view tree to a day-page list whose
 * MainInnerRecyclerAdapter holds a matching model and returns that row's view holder. Tests that
 * change LocalDataSource settings or serve HTTP undo this in finally blocks, because the singleton
 * and the port outlast the test.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Adapters.MainInnerRecyclerAdapter
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.DailyWeather
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Models.StickyMainModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.TestServers
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.SLUtils
import com.sun.net.httpserver.HttpServer
import kotlinx.android.synthetic.main.drawer_main.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun db() = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    /** Main as the first-run screen starts it; its page loads run on background threads. */
    private fun startMain(until: (MainActivity) -> Boolean): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        // Up to 30 rounds of idle and a 100 ms sleep, about three seconds; Main is returned even
        // if until never held.
        for (i in 0 until 30) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until(main)) break
            Thread.sleep(100)
        }
        return main
    }

    @Test
    fun anOverdueTodoShowsInTheBadgeAndTheDrawer() {
        val todo = db().createNewToDo()
        todo.toDoName = "Overdue " + UUID.randomUUID()
        // One hour in the past makes the to-do overdue; the expected count is read from the
        // database because overdue to-dos from other tests count too.
        todo.dueGMT = Date(System.currentTimeMillis() - 60 * 60 * 1000L)
        db().saveModel(todo)
        val count = db().countOfOverdueToDos.toString()

        val main = startMain { it.findViewById<TextView>(R.id.todosRemainingTextView).text.toString() == count }
        assertEquals(count, main.findViewById<TextView>(R.id.todosRemainingTextView).text.toString())
        // The drawer's sub text starts with the count followed by a space.
        assertTrue(main.findViewById<TextView>(R.id.todoMenuItemSubTextView).text.startsWith("$count "))
    }

    @Test
    fun theChecklistBarOpensTheLastAccessedOpenList() {
        val list = db().createNewShoppingList()
        list.shoppingListName = "Current " + UUID.randomUUID()
        // Last accessed a year ahead, so this list is newer than any other and is the one the bar
        // shows.
        list.listLastAccessed = Date(System.currentTimeMillis() + 365 * 24 * 60 * 60 * 1000L)
        list._id = db().saveModel(list)
        val item = db().createNewShoppingListItem()
        item.itemName = "Bread"
        item.shoppingList = list._id
        db().saveModel(item)

        val main = startMain { it.findViewById<TextView>(R.id.checkListItemTextView).text == list.shoppingListName }
        assertEquals(list.shoppingListName, main.findViewById<TextView>(R.id.checkListItemTextView).text.toString())
        main.findViewById<View>(R.id.checkListContainer).performClick()

        val opened = shadowOf(main).nextStartedActivity
        assertEquals(CheckListItemActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("IS_FROM_MAIN", false))
        assertEquals(list._id, opened.getParcelableExtra<ShoppingList>("SHOPPINGLIST")?._id)
        // Opening the list sets listLastAccessed to the present, which is before the year-ahead
        // value saved above.
        assertTrue(db().getShoppingListFromId(list._id).listLastAccessed!!.before(list.listLastAccessed))
    }

    @Test
    fun tappingTheDateUnderTheCalendarTutorialOpensTheCalendarAndHidesIt() {
        // Every fifth start shows the next unseen tutorial; here the calendar one.
        val lds = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())
        // With the rotation tutorial marked seen and the calendar one not, the calendar tutorial
        // is the next unseen one.
        lds.mainActivityCreateCount = 5
        lds.tutorialAllSet = true
        lds.tutorialRotation = true
        lds.tutorialCalendar = false
        // until is always false, so all 30 rounds run before the check.
        val main = startMain { false }
        assertEquals(View.VISIBLE, main.tutorialCalendar.visibility)

        // A finger on the date, through whatever lies above it.
        val location = IntArray(2)
        // getLocationInWindow gives the view's top-left in window coordinates; adding half its
        // width and height gives its center.
        main.displayDateTextView.getLocationInWindow(location)
        val x = location[0] + main.displayDateTextView.width / 2f
        val y = location[1] + main.displayDateTextView.height / 2f
        val time = SystemClock.uptimeMillis()
        // Sent to the decor view so that whichever view is on top at that point gets the down and,
        // 50 ms later, the up, as one tap.
        main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(CalendarPopUpActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        assertEquals(View.GONE, main.tutorialCalendar.visibility)
    }

    // The view holder of the first day-page item that matches, scrolled into view.
    private fun innerHolder(view: View, matches: (Any) -> Boolean): RecyclerView.ViewHolder? {
        // Only a list backed by MainInnerRecyclerAdapter is searched by its data; indexOfFirst
        // gives -1 when no model matches.
        if (view is RecyclerView && view.adapter is MainInnerRecyclerAdapter) {
            val position = (view.adapter as MainInnerRecyclerAdapter).dataModelList.indexOfFirst(matches)
            if (position >= 0) {
                // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
                // the row is scrolled to and bound first.
                view.scrollToPosition(position)
                shadowOf(Looper.getMainLooper()).idle()
                return view.findViewHolderForAdapterPosition(position)
            }
        }
        // Depth-first over the children; the first non-null result ends the search.
        if (view is ViewGroup) for (i in 0 until view.childCount) innerHolder(view.getChildAt(i), matches)?.let { return it }
        return null
    }

    /** Main once its first page and that page's loads are done. */
    private fun startLoadedMain(): Pair<ActivityController<MainActivity>, MainActivity> {
        // The page loader is shared with work that earlier tests left on the background threads.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
        val main = controller.get()
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            // Ready once the date view carries a Date tag and the presenter's loading flag is
            // clear; at most 50 rounds, about five seconds.
            if (main.displayDateTextView.tag is Date && !main.mainPresenter.loadingAtomicBoolean.get()) break
            Thread.sleep(100)
        }
        return Pair(controller, main)
    }

    @Test
    fun aStickyAddedFromTheAddButtonIsSavedOnItsDay() {
        // The add button takes the shown page's date.
        val (controller, main) = startLoadedMain()
        // The day pager fills the space between the header and the bottom bar, the add button on it.
        val pager = main.mainOutterRecyclerView
        assertTrue(pager.height > 0)
        // The add button's top and bottom must lie within the pager's.
        assertTrue(main.addButtonLayout.top >= pager.top && main.addButtonLayout.bottom <= pager.bottom)

        // The add button (layout onClick), then "Sticky" on the add screen; Main is stopped meanwhile.
        main.onAddClick(main.addButtonLayout)
        // The request intent is kept; its date extra is read back later as the day the sticky
        // belongs to.
        val addIntent = shadowOf(main).nextStartedActivityForResult
        // Main is paused and stopped while the add screen runs, and restarted and resumed after
        // the result, as when returning from another screen.
        controller.pause().stop()
        val add = Robolectric.buildActivity(MainAddButtonActivity::class.java, addIntent.intent).setup().get()
        add.onStickyTapped(add.window.decorView)
        // receiveResult hands the add screen's result intent to Main for the original request.
        shadowOf(main).receiveResult(addIntent.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        controller.restart().resume()
        var holder: MainInnerRecyclerAdapter.ViewHolderSticky? = null
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            // A sticky with no _id is the new, unsaved one that the result created.
            holder = innerHolder(main.window.decorView) { it is StickyMainModel && it.sticky._id.isNullOrEmpty() }
                as? MainInnerRecyclerAdapter.ViewHolderSticky
            if (holder != null) break
            Thread.sleep(100)
        }

        // Typed into the new, expanded sticky and confirmed with the keyboard's Done.
        val note = "Sticky " + UUID.randomUUID()
        holder!!.editText.setText(note)
        // Done on the keyboard is what saves the note.
        holder.editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(Looper.getMainLooper()).idle()
        val day = Date(addIntent.intent.getLongExtra("date", 0L))
        assertTrue(db().getStickyOn(day).any { it.note == note })
    }

    @Test
    fun aPhotoAddedFromTheDrawerReachesTheDayPages() {
        val (_, main) = startLoadedMain()
        main.photosDrawerContainer.performClick()
        val photos = shadowOf(main).nextStartedActivityForResult
        val photoActivity = Robolectric.buildActivity(PhotoActivity::class.java, photos.intent).setup().get()
        // A photo picked in the gallery, then back to Main.
        val file = File(photoActivity.cacheDir, "garden.png")
        file.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The file URI goes straight to the photo presenter instead of coming back through a
        // gallery intent.
        photoActivity.photoActivityPresenter.notifyPresenterOfPhotoReceived(Uri.fromFile(file))
        shadowOf(Looper.getMainLooper()).idle()
        // Back, which ends in finish() (Robolectric's back leaves a task's activity to the host).
        photoActivity.finish()
        // Main gets the photo screen's result code and intent as if that screen had returned.
        shadowOf(main).receiveResult(photos.intent, shadowOf(photoActivity).resultCode, shadowOf(photoActivity).resultIntent)

        val list = MainActivity.backgroundPhotosList
        // single() also requires that exactly one photo id was added.
        assertTrue(list.any { it._id == photoActivity.photosAddedIds.single() })
        assertTrue(main.mainOutterRecyclerAdapter.mMainDayModelList.all {
            // Each day page must hold the very photo object (===) that
            // calculateBackgroundPhotoIndex picks from the shared list for its date.
            it.backgroundPhoto === list[DateDataGenerator.calculateBackgroundPhotoIndex(it.date, list)] })
    }

    @Test
    fun completingATodoOnItsDayPageCancelsItsReminder() {
        val todo = db().createNewToDo()
        todo.toDoName = "Call the school " + UUID.randomUUID()
        // Due one minute ahead, so the on-time reminder is still in the future and gets scheduled.
        todo.dueGMT = Date(System.currentTimeMillis() + 60 * 1000L)
        todo._id = db().saveModel(todo)
        // The on-time reminder, as the to-do dialog set it.
        SLUtils.processTodoReminderNotificationIfNeeded(todo, RuntimeEnvironment.getApplication())
        val alarmManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        // Exactly one alarm also requires that no alarm from earlier tests is still scheduled.
        assertEquals(1, alarmManager.scheduledAlarms.size)

        val (_, main) = startLoadedMain()
        val holder = innerHolder(main.window.decorView) { it is Todo && it._id == todo._id } as MainInnerRecyclerAdapter.ViewHolderTodo
        // Checking the box completes the to-do, which must also cancel its alarm.
        holder.todoCheckBox.performClick()

        assertTrue(db().getTodoWithId(todo._id).completedGMT != null)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun aTodoMovedToTheNextDayTakesItsReminderAlong() {
        val todo = db().createNewToDo()
        todo.toDoName = "Return books " + UUID.randomUUID()
        // Two hours ahead, so the reminder is still in the future after the move.
        todo.dueGMT = Date(System.currentTimeMillis() + 2 * 60 * 60 * 1000L)
        todo._id = db().saveModel(todo)
        SLUtils.processTodoReminderNotificationIfNeeded(todo, RuntimeEnvironment.getApplication())

        // The move option's date picker, then its time picker.
        val (_, main) = startLoadedMain()
        // The same clock time one day later.
        val next = GregorianCalendar().apply { time = todo.dueGMT; add(Calendar.DAY_OF_MONTH, 1) }
        // The picker callbacks are called in dialog order, date first and then time, both for the
        // to-do being moved.
        main.mainPresenter.notifyPresenterOfDatePickerResult(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH), todo)
        main.mainPresenter.notifyPresenterOfTimePickerResult(next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE), todo)

        val moved = db().getTodoWithId(todo._id).dueGMT
        assertEquals(next.get(Calendar.DAY_OF_YEAR), GregorianCalendar().apply { time = moved }.get(Calendar.DAY_OF_YEAR))
        val alarmManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        // A single alarm at the new due time shows the old one was replaced, not added to.
        assertEquals(listOf(moved.time), alarmManager.scheduledAlarms.map { it.triggerAtMs })
    }

    // Today's weather tile tapped with a location set; the spinner runs until the lookup ends.
    private fun tapTodaysWeather(main: MainActivity) {
        // Only today's page is searched, since other pages can hold weather tiles too.
        val page = main.findCurrentOutterViewHolder()!!.itemView
        val tile = innerHolder(page) { it is DailyWeather } as MainInnerRecyclerAdapter.ViewHolderWeather
        tile.container.performClick()
        // The click sets the loading flag at once; the loop then waits up to 100 rounds, about ten
        // seconds, for it to clear.
        assertTrue(main.getCurrentWeather()!!.isLoadingWeather)
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!main.getCurrentWeather()!!.isLoadingWeather) break
            Thread.sleep(100)
        }
        assertFalse(main.getCurrentWeather()!!.isLoadingWeather)
    }

    @Test
    fun aWeatherLookupWithNoAnswerStopsTheTilesSpinner() {
        val lds = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())
        // With a location set, tapping the tile starts a lookup; the location is cleared in
        // finally.
        lds.weatherLocation = "Springfield"
        try {
            // No weather server runs: the lookup fails.
            val main = startLoadedMain().second
            tapTodaysWeather(main)
            // A failed lookup must leave no description.
            assertTrue(main.getCurrentWeather()!!.weatherDescription.isNullOrEmpty())
        } finally {
            lds.weatherLocation = ""
        }
    }

    @Test
    fun aWeatherAnswerThatIsNotJsonStopsTheTilesSpinner() {
        val lds = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())
        lds.weatherLocation = "Springfield"
        // The weather address answers with a web page.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", System.getProperty("test.servers.port").toInt()), 0)
        server.createContext("/") { exchange ->
            val page = "<html><body>Sign in to continue</body></html>".toByteArray()
            // Status 200 with the exact length, so only the body fails to parse as JSON.
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            val main = startLoadedMain().second
            tapTodaysWeather(main)
            assertTrue(main.getCurrentWeather()!!.weatherDescription.isNullOrEmpty())
        } finally {
            // stop(0) frees the port at once for later tests.
            server.stop(0)
            lds.weatherLocation = ""
        }
    }

    @Test
    fun theWeatherTileShowsTheDaysWeatherInCelsius() {
        val lds = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())
        lds.weatherLocation = "Springfield"
        // Celsius selects the *_c fields on the tile; Fahrenheit is set back afterwards.
        lds.isWeatherOnFahrenheit = false
        try {
            TestServers().use { servers ->
                // Main looks today's weather up as it shows the day.
                val main = startLoadedMain().second
                // Waits up to about ten seconds for the lookup that Main starts on its own.
                for (i in 0 until 100) {
                    shadowOf(Looper.getMainLooper()).idle()
                    if (!main.getCurrentWeather()!!.weatherDescription.isNullOrEmpty()) break
                    Thread.sleep(100)
                }
                val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
                // The same query sent to the server gives the expected day, to compare with what
                // the tile shows.
                val day = JSONObject(servers.request("GET", "/v1/forecast.json?dt=$today&q=Springfield", null).second)
                    .getJSONObject("forecast").getJSONArray("forecastday").getJSONObject(0).getJSONObject("day")
                val tile = innerHolder(main.findCurrentOutterViewHolder()!!.itemView) { it is DailyWeather }
                    as MainInnerRecyclerAdapter.ViewHolderWeather
                // getInt drops any decimals, so the tile is expected to show whole degrees.
                assertEquals(day.getInt("maxtemp_c").toString(), tile.weatherHighTextView.text.toString())
                assertEquals(day.getInt("mintemp_c").toString(), tile.weatherLowTextView.text.toString())
                assertEquals(day.getJSONObject("condition").getString("text"), tile.weatherStatusTextView.text.toString())
            }
        } finally {
            lds.weatherLocation = ""
            lds.isWeatherOnFahrenheit = true
            // Today has no weather again for the other tests.
            db().deleteAllDailyWeatherModels()
        }
    }
}
