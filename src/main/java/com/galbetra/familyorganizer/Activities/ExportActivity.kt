/*
 * Backs the export screen as a passive view: every click wired in initListeners goes to
 * ExportPresenter, which then reads and writes form state through the getters and setters here.
 * Values that are not plain text are kept in view tags: an Int export-type index on
 * exportTypeTextView and a Date on each date field, stored beside the text the user sees. The
 * date-picker and format dialogs report their results back through the presenter's notify methods.
 * The presenter is told when onCreate finishes and on every resume, after the layout and listeners
 * are set up.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Model2.Exporter
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Presenter.ExportPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.utils.SLViewUtils

import java.util.Date

class ExportActivity : AppCompatActivity() {

    /**
     * Created in onCreate; reading it earlier throws because the property is lateinit.
     */
    lateinit var presenter: ExportPresenter
    var exporter = Exporter()
    lateinit var familyMembersMap: Map<String, FamilyMember>
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread; assigned in
     * onCreate.
     */
    lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export)

        findViewById<Toolbar>(R.id.exportToolbar).let {
            setSupportActionBar(it)
            // Blanks the toolbar's own title; the activity title is shown in exportTitleTextView
            // instead.
            supportActionBar?.title = ""
        }
        findViewById<TextView>(R.id.exportTitleTextView).text = title
        // Constructed with this activity as its view, so it can call the setters below.
        presenter = ExportPresenter(this)
        initListeners()
        handler = Handler(Looper.getMainLooper())
        // Plays the slide-in transition; finish() plays the mirrored slide-out.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
        // Comes last so the layout, listeners and handler all exist when the presenter starts
        // filling the form.
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()
        // Fires on every resume, including the first one right after onCreate.
        presenter.notifyPresenterOfOnResumeCompleted()
    }

    /**
     * Each click is only reported; the presenter decides the effect, e.g. flipping a switch
     * through the matching setXSelection method.
     */
    private fun initListeners() {
        findViewById<LinearLayout>(R.id.exportTypeContainer).setOnClickListener {
            presenter.notifyPresenterOfFormatContainerClick()
        }

        findViewById<TextInputEditText>(R.id.startDateEditText).setOnClickListener {
            presenter.notifyPresenterOfStartDateEditTextClick()
        }

        findViewById<TextInputEditText>(R.id.endDateEditText).setOnClickListener {
            presenter.notifyPresenterOfEndDateEditTextClick()
        }

        findViewById<RelativeLayout>(R.id.calendarContainer).setOnClickListener {
            presenter.notifyPresenterOfCalendarContainerClick()
        }

        findViewById<RelativeLayout>(R.id.todoContainer).setOnClickListener {
            presenter.notifyPresenterOfTodoContainerClick()
        }

        findViewById<RelativeLayout>(R.id.stickyNotesContainer).setOnClickListener {
            presenter.notifyPresenterOfStickyNotesContainerClick()
        }

        findViewById<RelativeLayout>(R.id.journalContainer).setOnClickListener {
            presenter.notifyPresenterOfJournalContainerClick()
        }

        findViewById<RelativeLayout>(R.id.walletContainer).setOnClickListener {
            presenter.notifyPresenterOfWalletContainerClick()
        }

        findViewById<LinearLayout>(R.id.exportButton).setOnClickListener {
            presenter.notifyPresenterOfExportButtonClick()
        }
    }

    /**
     * The tag is written only by setExportTypeEditTextAndTag; the cast throws if no tag has been
     * set yet.
     */
    fun getExportTypeEditTextTag(): Int {
        return findViewById<TextView>(R.id.exportTypeTextView).tag as Int
    }

    /**
     * Same precondition: setStartDateEditTextTextAndTag must have stored a Date tag first, or the
     * cast throws.
     */
    fun getStartDateEditTextTag(): Date {
        return findViewById<TextInputEditText>(R.id.startDateEditText).tag as Date
    }

    fun getEndDateEditTextTag(): Date {
        return findViewById<TextInputEditText>(R.id.endDateEditText).tag as Date
    }

    /**
     * Switch getters read the live checked state at call time rather than a cached copy.
     */
    fun getIsCheckedForCalendarSwitch(): Boolean {
        return findViewById<Switch>(R.id.calendarSwitch).isChecked
    }

    fun getIsCheckedForTodoSwitch(): Boolean {
        return findViewById<Switch>(R.id.todoSwitch).isChecked
    }

    fun getIsCheckedForStickyNotesSwitch(): Boolean {
        return findViewById<Switch>(R.id.stickyNotesSwitch).isChecked
    }

    fun getIsCheckedForJournalSwitch(): Boolean {
        return findViewById<Switch>(R.id.journalSwitch).isChecked
    }

    fun getIsCheckedForWalletSwitch(): Boolean {
        return findViewById<Switch>(R.id.walletSwitch).isChecked
    }

    /**
     * Returns one of the View visibility constants, such as View.VISIBLE or View.GONE.
     */
    fun getLoadingPageVisibility(): Int {
        return findViewById<RelativeLayout>(R.id.dimmedLoading).visibility
    }

    /**
     * The text is only a label; the tag keeps the Int index that the presenter reads back.
     */
    fun setExportTypeEditTextAndTag(string: String, exportType: Int) {
        findViewById<TextView>(R.id.exportTypeTextView).text = string
        findViewById<TextView>(R.id.exportTypeTextView).tag = exportType
    }

    /**
     * The display text and the Date are stored separately, so the formatted text never has to be
     * parsed back.
     */
    fun setStartDateEditTextTextAndTag(text: String, startDate: Date) {
        findViewById<TextInputEditText>(R.id.startDateEditText).setText(text)
        findViewById<TextInputEditText>(R.id.startDateEditText).tag = startDate
    }

    fun setEndDateEditTextTextAndTag(text: String, endDate: Date) {
        findViewById<TextInputEditText>(R.id.endDateEditText).setText(text)
        findViewById<TextInputEditText>(R.id.endDateEditText).tag = endDate
    }

    fun setCalendarSelection(b: Boolean) {
        findViewById<Switch>(R.id.calendarSwitch).isChecked = b
    }

    fun setTodoSelection(b: Boolean) {
        findViewById<Switch>(R.id.todoSwitch).isChecked = b
    }

    fun setStickyNotesSelection(b: Boolean) {
        findViewById<Switch>(R.id.stickyNotesSwitch).isChecked = b
    }

    fun setJournalSelection(b: Boolean) {
        findViewById<Switch>(R.id.journalSwitch).isChecked = b
    }

    fun setWalletSelection(b: Boolean) {
        findViewById<Switch>(R.id.walletSwitch).isChecked = b
    }

    /**
     * Only real state changes animate: VISIBLE on a hidden overlay fades it in, GONE on a visible
     * one fades it out, and any other value or a repeated request does nothing. Both fades run for
     * 300 ms and pass the two colors in opposite order.
     */
    fun setLoadingPageVisibility(value: Int) {
        val startColor = ContextCompat.getColor(this, R.color.dimmedBackground)
        val endColor = ContextCompat.getColor(this, R.color.gray)

        if (value == View.VISIBLE && findViewById<RelativeLayout>(R.id.dimmedLoading).visibility != View.VISIBLE) {
            SLViewUtils.generateAnimationSetForDimFadeIn(
                findViewById<RelativeLayout>(R.id.dimmedLoading),
                endColor,
                startColor,
                300L,
                window
            ).start()
        } else if (value == View.GONE && findViewById<RelativeLayout>(R.id.dimmedLoading).visibility == View.VISIBLE) {
            SLViewUtils.generateAnimationSetForDimFadeOut(
                findViewById<RelativeLayout>(R.id.dimmedLoading),
                startColor,
                endColor,
                300L,
                window
            ).start()
        }
    }

    /**
     * The month follows DatePickerDialog's zero-based convention. editTextType is captured by the
     * listener so the presenter knows whether the pick is for the start field or the end field.
     */
    fun openDatePickerDialog(year: Int, month: Int, day: Int, editTextType: AppConstants.EditTextType) {
        DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _, pickedYear, pickedMonth, pickedDay ->
                presenter.notifyPresenterOfDatePickerResult(pickedYear, pickedMonth, pickedDay, editTextType)
            },
            year,
            month,
            day
        ).show()
    }

    fun openFormatTypeDialog(exportType: Int) {
        // Holds the pending choice and starts at exportType, so OK pressed without tapping reports
        // the original. Example: exportType 1, tap item 2, then OK gives
        // notifyPresenterOfExportTypePicked(2); Cancel discards the change.
        var from = exportType

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.export_dialog_title))
        // exportType is the preselected index into presenter.exportChoices; AlertDialog treats -1
        // as nothing checked.
        builder.setSingleChoiceItems(presenter.exportChoices, exportType) { _, which ->
            from = which
        }

        builder.setPositiveButton("OK") { _, _ -> presenter.notifyPresenterOfExportTypePicked(from) }

        builder.setNegativeButton("Cancel") { dialogInterface, _ -> dialogInterface.dismiss() }

        builder.create().show()
    }

    /**
     * Takes a View so it can serve as a click handler; it runs the default back handling, which
     * leaves through finish() and its transition.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    /**
     * Shows a title-only dialog whose single OK button cancels it.
     */
    fun displayError() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(getString(R.string.export_error))
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            "OK"
        ){ dialogInterface: DialogInterface, _: Int -> dialogInterface.cancel() }
        dialog.show()
    }

    fun sendEmail(shareIntent: Intent) {
        // The flag is set before the chooser starts, so it is already true when this activity
        // hands off to the mail app.
        StartApp.mustBypassPasscodeActivity = true
        startActivity(Intent.createChooser(shareIntent, "Send mail..."))
    }

    /**
     * Overriding finish makes every exit path play the reverse of the slide used in onCreate.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }
}
