package com.galbetra.familyorganizer.Model2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Presenter.ReminderCalendarPresenter
import com.galbetra.familyorganizer.Presenter.ReminderTodoPresenter

class ReminderNotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Both a context and an intent are needed; if either is null, the broadcast is dropped
        // without any work.
        if (context != null && intent != null) {
            val bundle = intent.getBundleExtra("notification_family_and_reminder_bundle_key")
            val scheduleId = bundle?.getString("notification_family_and_reminder_schedule_key")
            val todoId = bundle?.getString("notification_family_and_reminder_todo_key")

            val localDataSource = LocalDataSource.getInstance(context)

            if (scheduleId != null && scheduleId.isNotEmpty()) {
                ReminderCalendarPresenter().notifyPresenterOfNotificationDisplay(context, scheduleId)
                localDataSource.removePendingReminder(scheduleId)
            } else if (todoId != null && todoId.isNotEmpty()) {
                ReminderTodoPresenter().notifyPresenterOfNotificationDisplay(context, todoId)
                localDataSource.removePendingReminder(todoId)
            }

        }
    }

}
