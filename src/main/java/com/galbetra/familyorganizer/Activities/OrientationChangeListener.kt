/*
 * Forwards each orientation reading from the device sensor, sampled at normal delay, unchanged to
 * the main activity's presenter.
 */
package com.galbetra.familyorganizer.Activities

import android.hardware.SensorManager
import android.view.OrientationEventListener

class OrientationChangeListener(private val activity: MainActivity) :
    OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {

    override fun onOrientationChanged(orientation: Int) {
        activity.mainPresenter.notifyPresenterOfOrientationChange(orientation)
    }
}
