/*
 * Shows a dialog-style screen whose cancel and create buttons each pass a click to a
 * NewCalendarDialogPresenter. The presenter is created before initListeners so the click handlers
 * can reach it.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.familyorganizer.Presenter.NewCalendarDialogPresenter
import com.galbetra.familyorganizer.R

class NewCalendarDialogActivity : AppCompatActivity() {
    lateinit var presenter: NewCalendarDialogPresenter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_calendar_dialog)
        presenter = NewCalendarDialogPresenter(this)

        initListeners()

    }

    private fun initListeners() {
        // Nothing else is handled here, and what each click does is decided by the presenter.
        findViewById<TextView>(R.id.cancelButton).setOnClickListener { presenter.notifyPresenterOfCancelClicked() }
        findViewById<TextView>(R.id.createButton).setOnClickListener { presenter.notifyPresenterOfCreateClicked() }
    }
}
