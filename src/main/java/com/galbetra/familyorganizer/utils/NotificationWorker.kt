/*
 * A WorkManager job that rearms reminder notifications for schedules and to-dos whose reminders
 * fall after the current time, and records which of them were handled. doWork runs
 * initializeNotifications once, and any exception that escapes it turns into a failed result. The
 * schedule query runs first, then the to-do query, and the ids of every reminder handed to SLUtils
 * without error go into one list. That list is saved to LocalDataSource only at the very end.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.Todo
import java.util.Date

class NotificationWorker(val context: Context, val params: WorkerParameters) :
    Worker(context, params) {
    override fun doWork(): Result {
        return try {
            initializeNotifications(context)
            Result.success()
        } catch (e: Exception) {
            // Failure is reported when a query or the final store throws; WorkManager does not
            // retry a failed result.
            Result.failure()
        }
    }

    private fun initializeNotifications(context: Context) {
        val dbDataSource = DBDataSource.getInstance(context)
        val dataSource = LocalDataSource.getInstance(context)
        val keyList: MutableList<String> = ArrayList()
        // One timestamp is shared by both queries, so schedules and to-dos are filtered against
        // the same instant.
        val now = Date()

        // Schedule Reminder Notifications
        val schedules: List<Schedule> = dbDataSource.getSchedulesWithRemindersAfter(now)
        // A reminder whose alarm fails is skipped and left out of the pending ids.
        for (s in schedules) {
            try {
                SLUtils.processScheduleReminderNotificationIfNeeded(s, context)
            } catch (e: Exception) {
                continue
            }
            // Schedule and to-do ids share one list, so the stored list does not record which kind
            // each id is.
            keyList.add(s._id)
        }

        // To Do Reminder Notifications
        val todos: List<Todo> = dbDataSource.getToDosWithRemindersAfter(now)
        for (t in todos) {
            try {
                SLUtils.processTodoReminderNotificationIfNeeded(t, context)
            } catch (e: Exception) {
                continue
            }
            keyList.add(t._id)
        }

        // Store the ids of all pending reminders
        dataSource.pendingReminders = keyList
    }


}
