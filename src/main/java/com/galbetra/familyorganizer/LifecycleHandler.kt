package com.galbetra.familyorganizer

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Registered by StartApp. Keeps the count of started activities that LifecycleHandlerPresenter
 * reads and writes to tell when the app comes to or leaves the foreground.
 */
class LifecycleHandler : Application.ActivityLifecycleCallbacks {

    var numActivityActive: Int = 0

    private val lifecycleHandlerPresenter = LifecycleHandlerPresenter(this)

    override fun onActivityStarted(activity: Activity) {
        lifecycleHandlerPresenter.notifyPresenterOfActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        lifecycleHandlerPresenter.notifyPresenterOfActivityStopped(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
