/*
 * Receives a broadcast and, when the context is not null, passes that context to a new
 * BootBroadcastReceiverPresenter; a null context is ignored.
 */
package com.galbetra.familyorganizer.Model2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galbetra.familyorganizer.Presenter.BootBroadcastReceiverPresenter

class ReminderNotificationBootBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            BootBroadcastReceiverPresenter().notifyPresenterOfBootBroadcastReceived(context)
        }
    }

}
