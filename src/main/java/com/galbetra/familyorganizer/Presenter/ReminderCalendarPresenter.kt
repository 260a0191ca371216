/*
 * Builds and posts a reminder notification for one stored schedule, optionally with a large icon
 * made from family member pictures. notifyPresenterOfNotificationDisplay looks the schedule up and
 * loads up to four member pictures one after another through nested BitmapLoadListener callbacks.
 * It combines them into one rounded icon and passes it to createPendingIntentNotification. That
 * method builds a tap intent that opens MainActivity at the schedule's start, words the text
 * relative to today, and posts under the schedule's hash code. Every callback branch ends in a
 * post, so a failed picture load still produces a notification, just without the large icon.
 */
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
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import java.io.Serializable

/**
 * Holds no state; each call gets the Context it needs as an argument, so one instance can serve
 * any number of reminders.
 */
class ReminderCalendarPresenter {
    fun notifyPresenterOfNotificationDisplay(context: Context, scheduleId: String) {
        val dataSource = DBDataSource.getInstance(context)
        val schedule = dataSource.getScheduleWithId(scheduleId)
        // An unknown id ends here silently, so no notification is posted for it.
        if (schedule == null) {
            return
        }
        if(schedule.memberIds.size > 0) {
            // Members are looked up by id in this map; an id missing from it yields a null member,
            // which is still passed on to getFamilyMemberAttachment.
            val familyMembersById = dataSource.allfamilyMembersAndBitmap
            // The member count picks how many pictures go into the icon. For example, a schedule
            // with 6 members takes the else branch, and only the first four pictures are used.
            when (schedule.memberIds.size) {
                1 -> {
                    val attachmentFamilyMember: FamilyMember? = familyMembersById[schedule.memberIds[0]]
                    // The result arrives through the listener, so the notification is posted from
                    // inside a callback rather than after this call returns.
                    dataSource.getFamilyMemberAttachment(attachmentFamilyMember, object: BitmapLoadListener {
                        override fun onCompleted(bitmap: Bitmap?) {
                            // A missing picture gives a null icon, and the notification then shows
                            // no large icon.
                            val roundBitmap = if (bitmap != null) DateDataGenerator.makeRoundedBitmap(bitmap) else null
                            createPendingIntentNotification(context, schedule, roundBitmap)
                        }

                        override fun onFailure(error: String?) {
                            createPendingIntentNotification(context, schedule, null)
                        }

                    })
                }
                2 -> {
                    val attachmentFamilyMember1: FamilyMember? = familyMembersById[schedule.memberIds[0]]
                    val attachmentFamilyMember2: FamilyMember? = familyMembersById[schedule.memberIds[1]]
                    // The loads are chained: the second starts only inside the first one's success
                    // callback, so both bitmaps are in scope when the icon is built. A failure at
                    // either step stops the chain and posts without an icon.
                    dataSource.getFamilyMemberAttachment(attachmentFamilyMember1, object: BitmapLoadListener {
                        override fun onCompleted(bitmap1: Bitmap?) {
                            dataSource.getFamilyMemberAttachment(attachmentFamilyMember2, object: BitmapLoadListener {
                                override fun onCompleted(bitmap2: Bitmap?) {
                                    // A partial set is not used: if either picture is null, the
                                    // notification gets no large icon at all.
                                    val roundBitmap = if (bitmap1 != null && bitmap2 != null) DateDataGenerator.makeRoundedBitmap(bitmap1, bitmap2) else null
                                    createPendingIntentNotification(context, schedule, roundBitmap)
                                }

                                override fun onFailure(error: String?) {
                                    createPendingIntentNotification(context, schedule, null)
                                }

                            })
                        }

                        override fun onFailure(error: String?) {
                            createPendingIntentNotification(context, schedule, null)
                        }

                    })
                }
                3 -> {
                    val attachmentFamilyMember1: FamilyMember? = familyMembersById[schedule.memberIds[0]]
                    val attachmentFamilyMember2: FamilyMember? = familyMembersById[schedule.memberIds[1]]
                    val attachmentFamilyMember3: FamilyMember? = familyMembersById[schedule.memberIds[2]]

                    // Same chaining, three levels deep. Any failure along the way still leads to a
                    // single post with a null icon.
                    dataSource.getFamilyMemberAttachment(attachmentFamilyMember1, object: BitmapLoadListener {
                        override fun onCompleted(bitmap1: Bitmap?) {
                            dataSource.getFamilyMemberAttachment(attachmentFamilyMember2, object: BitmapLoadListener {
                                override fun onCompleted(bitmap2: Bitmap?) {
                                    dataSource.getFamilyMemberAttachment(attachmentFamilyMember3, object: BitmapLoadListener {
                                        override fun onCompleted(bitmap3: Bitmap?) {
                                            val roundBitmap = if (bitmap1 != null && bitmap2 != null && bitmap3 != null) DateDataGenerator.makeRoundedBitmap(bitmap1, bitmap2, bitmap3) else null
                                            createPendingIntentNotification(context, schedule, roundBitmap)
                                        }

                                        override fun onFailure(error: String?) {
                                            createPendingIntentNotification(context, schedule, null)
                                        }

                                    })
                                }

                                override fun onFailure(error: String?) {
                                    createPendingIntentNotification(context, schedule, null)
                                }

                            })
                        }

                        override fun onFailure(error: String?) {
                            createPendingIntentNotification(context, schedule, null)
                        }

                    })
                }
                else -> {
                    // This branch covers four or more members, so indices 0 to 3 always exist.
                    // Members from index 4 onward are ignored.
                    val attachmentFamilyMember1: FamilyMember? = familyMembersById[schedule.memberIds[0]]
                    val attachmentFamilyMember2: FamilyMember? = familyMembersById[schedule.memberIds[1]]
                    val attachmentFamilyMember3: FamilyMember? = familyMembersById[schedule.memberIds[2]]
                    val attachmentFamilyMember4: FamilyMember? = familyMembersById[schedule.memberIds[3]]

                    dataSource.getFamilyMemberAttachment(attachmentFamilyMember1, object: BitmapLoadListener {
                        override fun onCompleted(bitmap1: Bitmap?) {
                            dataSource.getFamilyMemberAttachment(attachmentFamilyMember2, object: BitmapLoadListener {
                                override fun onCompleted(bitmap2: Bitmap?) {
                                    dataSource.getFamilyMemberAttachment(attachmentFamilyMember3, object: BitmapLoadListener {
                                        override fun onCompleted(bitmap3: Bitmap?) {
                                            dataSource.getFamilyMemberAttachment(attachmentFamilyMember4, object: BitmapLoadListener {
                                                override fun onCompleted(bitmap4: Bitmap?) {
                                                    // With four or more members, the first four pictures
                                                    // make the combined icon only when all four loaded.
                                                    if (bitmap1 != null && bitmap2 != null && bitmap3 != null && bitmap4 != null) {
                                                        val roundBitmap = DateDataGenerator.makeRoundedBitmap(bitmap1, bitmap2, bitmap3, bitmap4 )
                                                        createPendingIntentNotification(context, schedule, roundBitmap)
                                                    } else {
                                                        createPendingIntentNotification(context, schedule, null)
                                                    }
                                                }

                                                override fun onFailure(error: String?) {
                                                    createPendingIntentNotification(context, schedule, null)
                                                }

                                            })
                                        }

                                        override fun onFailure(error: String?) {
                                            createPendingIntentNotification(context, schedule, null)
                                        }

                                    })
                                }

                                override fun onFailure(error: String?) {
                                    createPendingIntentNotification(context, schedule, null)
                                }

                            })
                        }

                        override fun onFailure(error: String?) {
                            createPendingIntentNotification(context, schedule, null)
                        }

                    })
                }
            }
        }else {
            // A schedule with no members gets a plain notification straight away, without touching
            // the picture store.
            createPendingIntentNotification(context, schedule, null)
        }

    }

    /**
     * Posts the reminder. memberNotificationIcon may be null, in which case only the small icon
     * shows. It can be called directly, without the picture loading above.
     */
    fun createPendingIntentNotification(context: Context, schedule: Schedule, memberNotificationIcon: Bitmap?) {

        val goToCalendarIntent = Intent(context, MainActivity::class.java)
        // The cast selects the Serializable overload of putExtra, so MainActivity must read this
        // extra back as a Serializable.
        goToCalendarIntent.putExtra("main_scroll_date", schedule.startGMT as Serializable)
        // The parent stack gives Back a sensible path from MainActivity. The request code is the
        // schedule's hash code, so each schedule gets its own PendingIntent. FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching existing one, and FLAG_IMMUTABLE keeps the receiver
        // from changing the intent.
        val goToCalendarPendingIntent = TaskStackBuilder.create(context).
            addNextIntentWithParentStack(goToCalendarIntent).
            getPendingIntent(schedule.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // On Android 8 and later, this id must name a notification channel already registered with
        // the system, or the notification is not shown. The text reads "Today at" or "Tomorrow at"
        // plus the time, and otherwise gives the date followed by the time.
        val builder = NotificationCompat.Builder(context, "notification_family_and_reminder_channel_id")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(schedule.scheduleName)
            .setContentText(if(CgUtils.isToday(schedule.startGMT)) "Today at "+CgUtils.timeFormat2.format(schedule.startGMT) else
                if(CgUtils.isTomorrow(schedule.startGMT)) "Tomorrow at "+CgUtils.timeFormat2.format(schedule.startGMT) else
                CgUtils.dateFormat4.format(schedule.startGMT)+" at "+CgUtils.timeFormat2.format(schedule.startGMT))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(goToCalendarPendingIntent)
        // The large icon is set only when a combined picture was produced.
        memberNotificationIcon?.let {
            builder.setLargeIcon(it)
        }
        // A shared group key lets the system bundle several reminders together.
        builder.setGroup(GROUP_KEY_CALENDAR)
        // Tapping the notification dismisses it as well as opening the calendar.
        builder.setAutoCancel(true)
        // hashCode() to make it UNIQUE
        val notificationManager = NotificationManagerCompat.from(context)
        // The same hash code is used here and as the PendingIntent request code. Posting again for
        // a schedule with an equal hash code replaces its earlier notification instead of adding a
        // second one.
        notificationManager.notify(schedule.hashCode(), builder.build())
    }

    companion object {
        /**
         * The group key for all calendar reminders, shared by every instance through the
         * companion.
         */
        val GROUP_KEY_CALENDAR = "group_key_calendar"
    }
}
