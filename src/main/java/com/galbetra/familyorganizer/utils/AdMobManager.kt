package com.galbetra.familyorganizer.utils

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object AdMobManager {

    /**
     * Null until MobileAds reports that initAdmob's initialization is complete; the banner is
     * loaded only once it is set.
     */
    var adRequest: AdRequest? = null
        private set

    private var initializationListener: OnInitializationCompleteListener? = null

    fun initAdmob(context: Context) {
        val listener = OnInitializationCompleteListener { adRequest = AdRequest.Builder().build() }
        initializationListener = listener
        MobileAds.initialize(context, listener)
    }

    /**
     * Drops the manager's reference to the initialization listener.
     */
    fun clearListener() {
        initializationListener = null
    }
}
