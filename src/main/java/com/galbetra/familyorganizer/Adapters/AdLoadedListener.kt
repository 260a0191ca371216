/*
 * Makes an ad row's container visible once its ad has loaded; nothing here changes it if loading
 * fails.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.widget.RelativeLayout

import com.google.android.gms.ads.AdListener

class AdLoadedListener(private val viewHolder: MainInnerRecyclerAdapter.ViewHolderAd) : AdListener() {
    override fun onAdLoaded() {
        super.onAdLoaded()
        viewHolder.adContainer?.visibility = View.VISIBLE
    }
}
