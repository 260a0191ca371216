package com.galbetra.familyorganizer.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.galbetra.familyorganizer.Activities.MainActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.ReminderNotificationBroadcastReceiver
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.Todo
import java.text.NumberFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class SLUtils {

    companion object {

        /**
         *  Returns the current currency symbol
         */
        val currentCurrencySymbol: String
            get() = NumberFormat.getCurrencyInstance().currency.symbol

        /**
         *  Returns the current currency symbol for negative numbers
         */
        fun getCurrentNegativeCurrencySymbol(): String {
            // Plain hyphen before the symbol, e.g. "-$" when the default locale's symbol is "$".
            return "-" + NumberFormat.getCurrencyInstance().currency.symbol
        }

        fun clearAndSetReminders(dbDataSource: DBDataSource,
                                 context: Context,
                                 localDataSource: LocalDataSource) {
            // compareAndSet succeeds only when no pass is queued or running. A call made meanwhile
            // returns without scheduling anything, and the runnable resets the flag when it
            // finishes.
            if (loadingAtomicBoolean.compareAndSet(false, true)) {
                val backgroundExecutor = DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                backgroundExecutor.execute(DataLoaderInitialRunnable(dbDataSource, context, localDataSource))
            }
        }

        /**
         * One reminder pass, and the only place in this code that sets loadingAtomicBoolean back
         * to false.
         */
        class DataLoaderInitialRunnable(val dbDataSource: DBDataSource,
                                        val context: Context,
                                        val localDataSource: LocalDataSource) : Runnable {


            override fun run() {
                val date = Date()
                val dbSchedulesWithReminders = dbDataSource.getSchedulesWithRemindersAfter(date)
                val dbTodosWithReminders = dbDataSource.getToDosWithRemindersAfter(date)
                // Ids already given an alarm by earlier passes; this set grows during this pass
                // and is stored back at the end.
                val pendingReminders = localDataSource.pendingReminders
                for (schedule in dbSchedulesWithReminders) {
                    if (!pendingReminders.contains(schedule._id)) {
                        try {
                            processScheduleReminderNotificationIfNeeded(schedule, context)
                        } catch (exception: Exception) {
                            // An exception skips this item. It is not added to the pending set,
                            // so a later pass tries it again.
                            continue
                        }
                        // Added even when no alarm was set because the computed time was negative,
                        // so such items are not checked again.
                        pendingReminders.add(schedule._id)
                    }
                }
                for (todo in dbTodosWithReminders) {
                    if (!pendingReminders.contains(todo._id)) {
                        try {
                            processTodoReminderNotificationIfNeeded(todo, context)
                        } catch (exception: Exception) {
                            continue
                        }
                        pendingReminders.add(todo._id)
                    }
                }
                // Stored before the flag is released, so a pass started right after sees these
                // ids.
                localDataSource.pendingReminders = pendingReminders
                loadingAtomicBoolean.set(false)
            }
        }

        fun processTodoReminderNotificationIfNeeded(todo: Todo, context: Context) {
            // A null reminderValue or reminderType throws here, and the loop in run then leaves
            // the id out of the pending set.
            val reminderValue = todo.reminderValue!!.toInt()
            val reminderType = todo.reminderType!!.toInt()
            val todoDueGMT = todo.dueGMT
            val timeInMillis = DateDataGenerator.reminderNotificationOffsetTime(reminderValue, reminderType, todoDueGMT)
            // A negative time means no alarm is set and no exception is raised.
            if (timeInMillis >= 0) {
                try {
                    // The id's hashCode must match what cancelReminderNotification computes for
                    // this alarm. The catch rethrows, so the caller still sees the failure.
                    DateDataGenerator.setReminderNotification(context,
                            todo._id.hashCode(),
                            timeInMillis,
                            "notification_family_and_reminder_todo_key",
                            todo._id)
                } catch (e: Exception) {
                    //Failed to set notification
                    throw e
                }

            }
        }

        fun processScheduleReminderNotificationIfNeeded(schedule: Schedule, context: Context) {
            val reminderValue = schedule.reminderValue!!.toInt()
            val reminderType = schedule.reminderType!!.toInt()
            val scheduleStartGMT = schedule.startGMT
            val timeInMillis = DateDataGenerator.reminderNotificationOffsetTime(reminderValue, reminderType, scheduleStartGMT)
            if (timeInMillis >= 0) {
                try {
                    DateDataGenerator.setReminderNotification(context,
                            schedule._id.hashCode(), timeInMillis,
                            "notification_family_and_reminder_schedule_key",
                            schedule._id)
                } catch (e: Exception) {
                    //Failed to set notification
                    throw e
                }

            }
        }

        fun cancelReminderNotificationIfNeeded(modelId: String,
                                               applicationContext: Context,
                                               localDataSource: LocalDataSource) {

            // isNotEmpty alone makes this true, so only an empty id does nothing.
            if (modelId.isNotEmpty() || !modelId.isBlank()) {
                cancelReminderNotification(applicationContext, modelId.hashCode())
                // Removing the id lets a later pass schedule it again.
                localDataSource.removePendingReminder(modelId)
            }
        }

        private fun cancelReminderNotification(context: Context, requestCode: Int) {
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no match
            // exists, so nothing is cancelled if no alarm is registered. The other flags are the
            // ones DateDataGenerator.setReminderNotification sets, as they are part of the match.
            val alarmIntent = PendingIntent.getBroadcast(context, requestCode, Intent(context, ReminderNotificationBroadcastReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)
            if (alarmIntent != null) {
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent)
            }
        }

    fun storeIdForMainActivityAnimationIfNeeded(baseModel: BaseModel, fromAddButtonActivity: Boolean, isNew: Boolean) {
        // A null id fails the == true check, as does a blank one.
        if (fromAddButtonActivity && (isNew) && baseModel._id?.isNotBlank() == true) {
            MainActivity.savedIdOfItemToBeAnimated = baseModel._id
        }
    }

        /**
         * Shared gate for clearAndSetReminders, true from when a pass is queued until its run
         * finishes.
         */
        val loadingAtomicBoolean = AtomicBoolean(false)
    }
}
