package com.galbetra.familyorganizer.Presenter

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.galbetra.familyorganizer.Activities.TodoActivity
import com.galbetra.familyorganizer.Adapters.ToDoRecyclerViewAdapter
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.setMinute
import com.galbetra.familyorganizer.setSeconds
import com.galbetra.familyorganizer.utils.CustomViewPager
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.SLUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TodoPresenter(private var todoActivity: TodoActivity) {

    /**
     * Both data sources are obtained with the application context, not the activity itself.
     */
    val dbDataSource: DBDataSource = DBDataSource.getInstance(todoActivity.applicationContext)
    val localDataSource = LocalDataSource.getInstance(todoActivity.applicationContext)
    /**
     * red marks overdue dates and gray marks completed or future ones in the checkbox handler.
     */
    private val red: Int = ContextCompat.getColor(todoActivity, R.color.mainTodoRed)
    private val gray: Int = ContextCompat.getColor(todoActivity, R.color.gray2)
    val tabOnColor: Int = ContextCompat.getColor(todoActivity, R.color.colorWhite)
    val tabOffColor: Int = ContextCompat.getColor(todoActivity, R.color.colorTabOffWhite)

    fun notifyPresenterOfOnCreate() {

        //fetch the family members stored in the db
        val familyMemberMap = dbDataSource.allfamilyMembersAndBitmap
        todoActivity.familyMemberMap = familyMemberMap

        //set the options menu to be visible
        todoActivity.optionsMenuVisible = true
    }

    /**
     * Reloads only once tab two has set listsInstantiated, so the first resume does not repeat the
     * loads the tab creation hooks already did; unlike those hooks, it also sorts member ids in
     * both lists.
     */
    fun notifyPresenterOfOnResume() {
        todoActivity.showFab()
        if (todoActivity.listsInstantiated) {
            var todoArrayList = dbDataSource.getAllToDos(false)
            sortFamilyMembersInTodoList(todoArrayList, todoActivity.familyMemberMap)
            todoActivity.todoChangeData(todoArrayList)

            todoArrayList = dbDataSource.getAllToDos(true)
            sortFamilyMembersInTodoList(todoArrayList, todoActivity.familyMemberMap)
            todoActivity.todoChangeCompletedData(todoArrayList)
        }
    }

    private fun sortFamilyMembersInTodoList(
        todoArrayList: MutableList<Todo>,
        familyMemberMap: Map<String, FamilyMember?>
    ) {
        for (todo in todoArrayList) {
            // Members missing from the map or with a null ordering give null keys, which Kotlin's
            // sortBy places first; for example, ids [b, a] with orderings 2 and 1 become [a, b].
            todo.memberIds.sortBy { familyMemberMap[it]?.ordering?.toInt() }
        }
    }

    /**
     * Loads the active list without sorting member ids, unlike onResume.
     */
    fun notifyPresenterOfTabOneCreation() {
        val todoArrayList = dbDataSource.getAllToDos(false)

        todoActivity.todoChangeData(todoArrayList)
    }

    fun notifyPresenterOfTabTwoCreation() {

        val todoArrayList = dbDataSource.getAllToDos(true)
        todoActivity.todoChangeCompletedData(todoArrayList)

        todoActivity.listsInstantiated = true
    }

    fun notifyPresenterOfTabSelected(tab: TabLayout.Tab) {
        todoActivity.tabSelected(tab)
    }

    fun notifyPresenterOfTabUnselected(tab: TabLayout.Tab) {
        todoActivity.tabUnselected(tab)
    }


    fun notifyPresenterOfOnPause() {
    }

    fun notifyPresenterOfShareClick() {
        todoActivity.sendEmail()
    }

    fun getEmailBody(): String {

        val emailBody = StringBuilder()
        val toDos = todoActivity.todoAdapter.list
        if (toDos.size > 0) {
            for (i in toDos.indices) {
                emailBody.append("<p><b>- " + toDos[i].toDoName + "</b><br>")
                val sdf = SimpleDateFormat("M/dd/yyyy, h:mm a", Locale.getDefault())
                val currentDateandTime = sdf.format(toDos[i].dueGMT)
                emailBody.append(currentDateandTime + "<br>")

                val memberNames = getFamilyMemberListNames(toDos[i])
                // With no resolvable names, the paragraph is closed right after the date line.
                if (memberNames.isEmpty()) {
                    emailBody.append("</p>")
                } else {
                    for (j in memberNames.indices) {
                        if (j < memberNames.size - 1) {
                            emailBody.append(memberNames[j] + ", ")
                        } else {
                            emailBody.append(memberNames[j] + "<br></p>")
                        }
                    }
                }
            }
            return emailBody.toString()
        }
        return ""
    }

    private fun getFamilyMemberListNames(toDo: Todo): List<String> {
        val familyMembers = toDo.familyMembers
        val memberNames = ArrayList<String>()
        for (familyMember in familyMembers) {
            val memberFound = todoActivity.familyMemberMap[familyMember]
            if (memberFound != null && memberFound.memberName != null) {
                memberNames.add(memberFound.memberName)
            }
        }
        return memberNames
    }

    fun notifyPresenterOfFabPressed() {
        val newTodo = dbDataSource.createNewToDo()
        //set the due date to 4 hours from now for this to do
        val dueTime = getDueTimeForTodo()
        newTodo.dueGMT = dueTime
        todoActivity.startNewToDoDialog(newTodo)
    }

    /**
     * Truncates now to the start of the hour and adds four hours, so 10:37:12 becomes 14:00:00.
     */
    private fun getDueTimeForTodo(): Date {
        val cal = Calendar.getInstance()
        cal.time = Date()
        cal.setMinute(0)
        cal.setSeconds(0)
        cal.add(Calendar.HOUR, 4)
        return cal.time
    }

    fun notifyPresenterOfItemClick(toDo: Todo) {
        todoActivity.startEditToDoDialog(toDo)
    }

    /**
     * Stops at the first unpinned item, so it only gives the pinned count while pinned items stay
     * grouped at the top; for example, [pinned, pinned, unpinned, pinned] gives 2.
     */
    fun calculateBottomPinPosition(): Int { //this counts the number of entries in pinned positions, so it effectively returns the number of items that are pinned in the list

        var bottomPinPosition = 0
        for (toDo in todoActivity.todoAdapter.list) {
            if (toDo.pinnedGMT != null) {
                bottomPinPosition++
            } else break
        }
        return bottomPinPosition
    }

    /**
     * Toggles pinnedGMT, updates the activity's pinnedPosition count, picks a target index with
     * getPosition, moves the row, notifies the adapter and saves; pinnedPosition must equal the
     * pinned count before the call.
     */
    fun notifyPresenterOfPinItemClick(
        toDoPosition: Int,
        isChecked: Boolean,
        todoArrayList: MutableList<Todo>
    ) {

        var toSelf = 0
        val selectedRow = todoArrayList[toDoPosition]
        if (isChecked) {
            todoArrayList[toDoPosition].pinnedGMT = Date()
            // When pinning, the search covers indices 0 to the old pinned count, so the item lands
            // among existing pins by due date; for example, pins due at 9 and 11 put an item due
            // at 10 at index 1.
            todoActivity.pinnedPosition++
            toSelf = getPosition(
                todoArrayList,
                toDoPosition,
                0,
                todoActivity.pinnedPosition - 1,
                true
            )
        } else {
            todoArrayList[toDoPosition].pinnedGMT = null
            // When unpinning, the search starts just past the remaining pins, at the new count
            // plus one.
            todoActivity.pinnedPosition--
            toSelf = getPosition(
                todoArrayList,
                toDoPosition,
                todoActivity.pinnedPosition + 1,
                todoArrayList.size,
                false
            )
        }

        // The target index refers to the list after this removal, which is why getPosition adjusts
        // for it when unpinning.
        todoArrayList.removeAt(toDoPosition)
        todoArrayList.add(toSelf, selectedRow)
        todoActivity.todoAdapter.notifyItemMoved(toDoPosition, toSelf)
        dbDataSource.saveModel(selectedRow!!)
    }

    /**
     * Moves a cursor from fromLoop while the selected item is due later than the item under it,
     * stopping at the first item not earlier or at toLoop.
     */
    private fun getPosition(
        todoArrayList: MutableList<Todo>,
        toDoPosition: Int,
        fromLoop: Int,
        toLoop: Int,
        headedToThePinPosition: Boolean
    ): Int {

        // With no pins counted, pinning goes straight to the top.
        if (headedToThePinPosition && todoActivity.pinnedPosition == 0) {
            // nothing pinned, so move to the top
            return 0
        }
        var toDoLocationNew = fromLoop
        // advance past the items that are due earlier than the selected one
        while (toDoLocationNew < toLoop) {
            if (todoArrayList.get(toDoPosition).dueGMT
                    .getTime() > todoArrayList.get(toDoLocationNew).dueGMT.getTime()
            ) {
                toDoLocationNew += 1
            } else {
                break
            }
        }
        // Only an unpin scan can reach the list size; returning size − 1 appends the item, since
        // the list has one fewer element after removal.
        if (toDoLocationNew >= todoArrayList.size) {
            return todoArrayList.size - 1
        }

        if (headedToThePinPosition) {
            return toDoLocationNew
        } else {
            // Both branches subtract one. The unpinned item sits above the scanned range, so
            // removing it shifts those indices down; for example, with 5 items and fromLoop 3, a
            // stop at 3 inserts at 2.
            if (toDoLocationNew == fromLoop) {
                toDoLocationNew -= 1
            } else {
                toDoLocationNew -= 1
            }
            return toDoLocationNew
        }
    }

    fun notifyPresenterOfCheckBoxClick(
        holder: ToDoRecyclerViewAdapter.ViewHolder,
        isChecked: Boolean,
        todoArrayList: MutableList<Todo>
    ) {
        if (isChecked) {
            // mark todo as completed

            val todo = DateDataGenerator.completedTodoGenerator(
                todoArrayList[holder.adapterPosition],
                dbDataSource.createNewToDo()
            )

            //save the original todo, its reminder cancelled and set again for a next occurrence
            saveTodo(todoArrayList[holder.adapterPosition])
            if (todo != null) {
                //save the generated todo and put it in the list
                todo._id = dbDataSource.saveModel(todo)
                todoArrayList[holder.adapterPosition] = todo
            }

            val completedDate = todoArrayList[holder.adapterPosition].completedGMT
            if (completedDate != null) {
                holder.strikeThrough.setVisibility(View.VISIBLE)
                holder.dateTextView.text = DateUtility.dateStringForTodoCompleted(completedDate)

                holder.dateTextView.setTextColor(gray)
                holder.pin.setVisibility(View.INVISIBLE)
            }

        } else {
            //mark item as not completed
            val todo = todoArrayList[holder.adapterPosition]
            // Clearing completedGMT before saving lets processReminderNotificationIfNeeded
            // schedule the reminder again.
            todo.completedGMT = null
            holder.strikeThrough.setVisibility(View.INVISIBLE)
            holder.dateTextView.text =
                DateUtility.dateStringForTodoNotCompletedOnTodo(todo.dueGMT, todo.notes)

            if (todo.dueGMT.before(Date())) {
                holder.dateTextView.setTextColor(red)
            } else {
                holder.dateTextView.setTextColor(gray)
            }
            holder.pin.setVisibility(View.VISIBLE)

            saveTodo(todo)
        }
    }

    fun notifyPresenterOfTodoTabClicked() {
        // Reloads both lists, exactly as the completed tab's click hook does.
        var todos = dbDataSource.getAllToDos(false)
        todoActivity.todoChangeData(todos)

        todos = dbDataSource.getAllToDos(true)
        todoActivity.todoChangeCompletedData(todos)
    }

    fun notifyPresenterOfTodoCompletedTabClicked() {
        val todos = dbDataSource.getAllToDos(false)
        todoActivity.todoChangeData(todos)

        val todoCompleted = dbDataSource.getAllToDos(true)
        todoActivity.todoChangeCompletedData(todoCompleted)
    }

    private fun processReminderNotificationIfNeeded(todo: Todo) {

        val reminderValue = todo.reminderValue
        val reminderType = todo.reminderType

        if (reminderValue != null && reminderType != null && todo.completedGMT == null) {

            val reminderValueInt = reminderValue.toInt()
            val reminderTypeInt = reminderType.toInt()
            val reminderOffset = DateDataGenerator.reminderNotificationOffsetTime(
                reminderValueInt,
                reminderTypeInt,
                todo.dueGMT
            )
            // A negative offset schedules nothing.
            if (reminderOffset >= 0) {
                // The request code is the id's hashCode, and the id is recorded as pending in
                // localDataSource, the same store that saveTodo and deleteTodo pass to the cancel
                // call.
                DateDataGenerator.setReminderNotification(
                    todoActivity.applicationContext,
                    todo._id.hashCode(),
                    reminderOffset,
                    "notification_family_and_reminder_todo_key",
                    todo._id
                )
                localDataSource.addSinglePendingReminder(todo._id)
            }
        }
    }

    /**
     * Order matters: cancel any existing reminder, save and keep the returned id, then schedule a
     * new reminder with that id.
     */
    private fun saveTodo(todo: Todo) {
        SLUtils.cancelReminderNotificationIfNeeded(
            todo._id,
            todoActivity.applicationContext,
            localDataSource
        )
        todo._id = dbDataSource.saveModel(todo)
        processReminderNotificationIfNeeded(todo)

    }

    /**
     * Only the reminder and the database row are removed; the caller updates the adapter lists
     * separately.
     */
    private fun deleteTodo(todo: Todo) {
        SLUtils.cancelReminderNotificationIfNeeded(
            todo._id,
            todoActivity.applicationContext,
            localDataSource
        )
        dbDataSource.deleteModel(todo)
    }

    /**
     * While the context list is shown, the tabs are hidden, paging is disabled and the add button
     * is hidden.
     */
    fun notifyPresenterOfContextListCreated() {
        todoActivity.findViewById<TabLayout>(R.id.tabs).visibility = View.GONE
        todoActivity.findViewById<CustomViewPager>(R.id.toDoViewPager).disableScroll(true)
        if (todoActivity.findViewById<ImageView?>(R.id.fabToDo).visibility == View.VISIBLE) {
            todoActivity.hideFab()
        }
    }

    /**
     * Restores the tabs, reloads both lists once they exist, and shows the add button only on the
     * first tab.
     */
    fun notifyPresenterOfContextListDestroyed() {
        todoActivity.enableTabs()
        if (todoActivity.listsInstantiated) {
            val todo = dbDataSource.getAllToDos(false)
            todoActivity.todoChangeData(todo)

            val todoCompleted = dbDataSource.getAllToDos(true)
            todoActivity.todoChangeCompletedData(todoCompleted)
        }

        if (todoActivity.findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 0) {
            todoActivity.showFab()
        }
    }

    /**
     * Deletes from storage, removes the row from whichever adapter holds it, refreshes the empty
     * states and restores the tabs and add button.
     */
    fun notifyPresenterOfListItemToDelete(todo: Todo) {
        //deleting the todo with this todo._id
        deleteTodo(todo)
        removeItemFromLists(todo) //removing this todo from the list and also updating the list

        todoActivity.checkEmptyTodoCompletedList()
        todoActivity.checkEmptyTodoList()
        todoActivity.enableTabs()


        if (todoActivity.findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 0) {
            todoActivity.showFab()
        }
    }

    /**
     * Matches by _id in each adapter's list, removes the first match and reports its index through
     * the activity; a list without a match is left unchanged.
     */
    private fun removeItemFromLists(todo: Todo) {

        // Get Index from list 1
        var index = -1
        // Getting index of the specific to remove
        val activeTodos: List<Todo> = todoActivity.todoAdapter.list
        for (i in activeTodos.indices) {
            if (activeTodos[i]._id == todo._id) {
                index = i
                break
            }
        }
        if (index != -1) {
            todoActivity.todoAdapter.list.removeAt(index)
            todoActivity.notifyViewToNotifyOfTodoItemRemoved(index)
        }

        index = -1;
        // Getting index of the specific to remove from List 2
        val completedTodos: List<Todo> = todoActivity.todoCompletedAdapter.list
        for (i in completedTodos.indices) {
            if (completedTodos[i]._id == todo._id) {
                index = i
                break
            }
        }

        if (index != -1) {
            todoActivity.todoCompletedAdapter.list.removeAt(index)
            todoActivity.notifyViewToNotifyOfCompletedTodoItemRemoved(index)
        }
    }

    /**
     * A positive answer marks the app as rated and shown this session before launching the rating
     * activity.
     */
    fun notifyPresenterOfRatePositive() {
        localDataSource.hasRated = true
        localDataSource.hasShownRateDuringThisSession = true
        todoActivity.startGoogleRateActivity()
    }

    /**
     * A negative answer only suppresses the prompt for the rest of the session.
     */
    fun notifyPresenterOfRateNegative() {
        localDataSource.hasShownRateDuringThisSession = true
    }

    fun notifyPresenterOfEnterAnimationCompleted() {
        // Whether to prompt is decided by DateDataGenerator, using the rate_todo_key string
        // resource.
        if (DateDataGenerator.shouldShowRateAppDialog(todoActivity.applicationContext, R.string.rate_todo_key)) {
            todoActivity.showRateDialog()
        }
    }
}
