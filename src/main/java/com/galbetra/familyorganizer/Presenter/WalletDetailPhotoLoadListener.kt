/*
 * Receives a receipt bitmap loaded from the database and, if the wallet detail activity still
 * exists, sets it on the main thread; failures are ignored.
 */
package com.galbetra.familyorganizer.Presenter

import android.graphics.Bitmap
import com.galbetra.familyorganizer.Activities.WalletDetailActivity
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import java.lang.ref.WeakReference

class WalletDetailPhotoLoadListener(private val weakActivity: WeakReference<WalletDetailActivity>) : BitmapLoadListener {
    override fun onCompleted(bitmap: Bitmap) {
        weakActivity.get()?.run {
            runOnUiThread { setInitialWalletReceiptImageViewFromDB(bitmap) }
        }
    }

    override fun onFailure(error: String) {}
}
