/*
 * Base for dialog-style activities: both buttons and the back key close the screen with a short
 * fade-out, and subclasses supply the button actions.
 */
package com.galbetra.familyorganizer.BaseActivities

import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.familyorganizer.R

abstract class BaseDialogActivity : AppCompatActivity() {

    abstract fun positiveButtonTapped()
    abstract fun cancelTapped()

    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    override fun onBackPressed() {
        // Back closes the screen without calling either callback.
        finish()
    }

    /**
     * The View parameter lets a layout bind this as an onClick handler; the callback runs before
     * the activity finishes.
     */
    fun baseCancelTapped(v: View){
        cancelTapped()
        finish()
    }

    fun basePositiveButtonTapped(v: View){
        positiveButtonTapped()
        finish()
    }

}
