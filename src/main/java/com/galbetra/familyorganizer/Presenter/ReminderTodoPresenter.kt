package com.galbetra.familyorganizer.Presenter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder

import com.galbetra.familyorganizer.Activities.MainActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator

class ReminderTodoPresenter {
    fun notifyPresenterOfNotificationDisplay(context: Context, todoId: String) {
        val dataSource = DBDataSource.getInstance(context)
        val todo: Todo = dataSource.getTodoWithId(todoId) ?: return
        if (todo.memberIds.isNotEmpty()) {
            val memberListener = dataSource.allfamilyMembersAndBitmap
            // Load each member's picture in turn, then merge them into one rounded large icon
            when(todo.memberIds.size) {
                // A single member gets a one-picture rounded icon; a null bitmap passed to
                // onCompleted is treated like a failure and yields no icon.
                1 -> {
                    val member = memberListener[todo.memberIds[0]]
                    dataSource.getFamilyMemberAttachment(member, object : BitmapLoadListener {
                        override fun onFailure(error: String?) {
                            createPendingIntentNotification(context, todo, null)
                        }
                        override fun onCompleted(bitmap: Bitmap?) {
                            val roundedBitmap = if (bitmap != null) DateDataGenerator.makeRoundedBitmap(bitmap) else null
                            createPendingIntentNotification(context, todo, roundedBitmap)
                        }

                    })
                }
                2 -> {
                    val member = memberListener[todo.memberIds[0]]
                    val member2 = memberListener[todo.memberIds[1]]
                    // The loads are nested so each callback still holds the earlier bitmaps when
                    // the last one arrives. Any failure along the chain posts the reminder without
                    // a large icon.
                    dataSource.getFamilyMemberAttachment(member, object : BitmapLoadListener {
                        override fun onCompleted(bitmap: Bitmap?) {
                            dataSource.getFamilyMemberAttachment(member2, object : BitmapLoadListener {
                                override fun onCompleted(bitmap2: Bitmap?) {
                                    // Both pictures must load for an icon to be built; if only one
                                    // arrives, no single-face icon is used as a fallback and the
                                    // icon is omitted.
                                    val roundedBitmap = if (bitmap != null && bitmap2 != null) DateDataGenerator.makeRoundedBitmap(bitmap, bitmap2) else null
                                    createPendingIntentNotification(context, todo, roundedBitmap)
                                }

                                override fun onFailure(error: String?) {
                                    createPendingIntentNotification(context, todo, null)
                                }
                            })
                        }

                        override fun onFailure(error: String?) {
                            createPendingIntentNotification(context, todo, null)
                        }
                    })
                }
                // Same chain one level deeper; all three bitmaps must be non-null before
                // makeRoundedBitmap is called with three arguments.
                3 -> {
                    val member = memberListener[todo.memberIds[0]]
                    val member2 = memberListener[todo.memberIds[1]]
                    val member3 = memberListener[todo.memberIds[2]]
                    dataSource.getFamilyMemberAttachment(member, object : BitmapLoadListener {
                        override fun onCompleted(bitmap: Bitmap?) {
                            dataSource.getFamilyMemberAttachment(member2, object : BitmapLoadListener {
                                override fun onCompleted(bitmap2: Bitmap?) {
                                    dataSource.getFamilyMemberAttachment(member3, object : BitmapLoadListener {
                                        override fun onCompleted(bitmap3: Bitmap?) {
                                            val roundedBitmap = if (bitmap != null && bitmap2 != null && bitmap3 != null) DateDataGenerator.makeRoundedBitmap(bitmap, bitmap2, bitmap3) else null
                                            createPendingIntentNotification(context, todo, roundedBitmap)
                                        }

                                        override fun onFailure(error: String?) {
                                            createPendingIntentNotification(context, todo, null)
                                        }
                                    })
                                }

                                override fun onFailure(error: String?) {
                                    createPendingIntentNotification(context, todo, null)
                                }
                            })
                        }

                        override fun onFailure(error: String?) {
                            createPendingIntentNotification(context, todo, null)
                        }
                    })
                }
                else -> {
                    // With more than four ids, only the first four are used; for six ids, ids 0 to
                    // 3 are loaded and ids 4 and 5 are ignored.
                    val member = memberListener[todo.memberIds[0]]
                    val member2 = memberListener[todo.memberIds[1]]
                    val member3 = memberListener[todo.memberIds[2]]
                    val member4 = memberListener[todo.memberIds[3]]
                    dataSource.getFamilyMemberAttachment(member, object : BitmapLoadListener {
                        override fun onCompleted(bitmap: Bitmap?) {
                            dataSource.getFamilyMemberAttachment(member2, object : BitmapLoadListener {
                                override fun onCompleted(bitmap2: Bitmap?) {
                                    dataSource.getFamilyMemberAttachment(member3, object : BitmapLoadListener {
                                        override fun onCompleted(bitmap3: Bitmap?) {
                                            dataSource.getFamilyMemberAttachment(member4, object : BitmapLoadListener {
                                                override fun onCompleted(bitmap4: Bitmap?) {
                                                    // As in the shorter branches, a missing picture posts
                                                    // the reminder without a large icon.
                                                    val roundedBitmap = if (bitmap != null && bitmap2 != null && bitmap3 != null && bitmap4 != null) DateDataGenerator.makeRoundedBitmap(bitmap, bitmap2, bitmap3, bitmap4) else null
                                                    createPendingIntentNotification(context, todo, roundedBitmap)
                                                }

                                                override fun onFailure(error: String?) {
                                                    createPendingIntentNotification(context, todo, null)
                                                }
                                            })
                                        }

                                        override fun onFailure(error: String?) {
                                            createPendingIntentNotification(context, todo, null)
                                        }
                                    })
                                }

                                override fun onFailure(error: String?) {
                                    createPendingIntentNotification(context, todo, null)
                                }
                            })
                        }

                        override fun onFailure(error: String?) {
                            createPendingIntentNotification(context, todo, null)
                        }
                    })
                }
            }
        } else {
            // With no assigned members, the reminder is posted at once, without waiting on any
            // load and without a large icon.
            createPendingIntentNotification(context, todo, null)
        }
    }

    /**
     * Each path through the loader above reaches this method exactly once per completed chain. A
     * null bitmap means the notification carries only the small icon.
     */
    fun createPendingIntentNotification(context: Context, todo: Todo, bitmap: Bitmap?) {
        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.putExtra("main_scroll_date", todo.dueGMT)
        val stackBuilder = TaskStackBuilder.create(context)
        // Adds the parent activities declared for MainActivity, so pressing back after the tap
        // walks up that stack instead of leaving the app.
        stackBuilder.addNextIntentWithParentStack(notificationIntent)
        val pendingIntent = stackBuilder.getPendingIntent(todo.hashCode(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // On Android 8 and later, a notification is shown only if a channel with this id exists on
        // the device.
        val builder = NotificationCompat.Builder(context, "notification_family_and_reminder_channel_id")
        val isToday = CgUtils.isToday(todo.dueGMT)
        val dueText = when {
            isToday -> "Due Today at ${CgUtils.timeFormat2.format(todo.dueGMT)}"
            CgUtils.isTomorrow(todo.dueGMT) -> "Due Tomorrow at ${CgUtils.timeFormat2.format(todo.dueGMT)}"
            else -> "Due ${CgUtils.dateFormat4.format(todo.dueGMT)} at ${CgUtils.timeFormat2.format(todo.dueGMT)}"
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(todo.toDoName)
                .setContentText(dueText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setGroup(GROUP_KEY_TODO)
                .setAutoCancel(true)
        // The large icon is set only when the loader produced a merged picture; otherwise the
        // builder keeps its default.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
        }
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(todo.hashCode(), builder.build())
    }

    companion object {
        /**
         * The group key used by setGroup above; any other reminder meant to stack with these must
         * use the same string.
         */
        val GROUP_KEY_TODO = "group_key_todo"
    }
}
