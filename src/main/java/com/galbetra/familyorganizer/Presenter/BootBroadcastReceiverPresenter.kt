/*
 * Enqueues a single NotificationWorker run through WorkManager whenever the presenter is told a
 * boot broadcast was received.
 */
package com.galbetra.familyorganizer.Presenter

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.galbetra.familyorganizer.utils.NotificationWorker

class BootBroadcastReceiverPresenter        (){
    fun notifyPresenterOfBootBroadcastReceived(context: Context){
        val notificationWork = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()

        WorkManager.getInstance().enqueue(notificationWork)

    }
}
