/*
 * Application class that exposes itself through a static INSTANCE and sets Quicksand as
 * Calligraphy's default font. It registers a lifecycle handler for activities and forwards app
 * start and low-memory events to StartAppPresenter.
 */
package com.galbetra.familyorganizer

import android.app.Application
import android.media.MediaPlayer
import com.galbetra.familyorganizer.Presenter.StartAppPresenter
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class StartApp : Application() {
    init {
        // Assigned at construction, before onCreate, so INSTANCE can be used as soon as the
        // application object exists.
        INSTANCE = this
    }

    lateinit var startAppPresenter: StartAppPresenter
    val mediaPlayer: MediaPlayer = MediaPlayer()

    companion object {
        var mustBypassPasscodeActivity: Boolean = false
        lateinit var INSTANCE: StartApp
    }

    override fun onCreate() {
        super.onCreate()

        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/quicksand_regular.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build())
        registerActivityLifecycleCallbacks(LifecycleHandler())
        startAppPresenter = StartAppPresenter(this as Application)
        startAppPresenter.notifyPresenterOfOnCreate()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        startAppPresenter.notifyPresenterOfLowMemory()
    }
}
