/*
 * Shows a panel that slides up over the previous screen and holds one email field. Pressing Done
 * on the keyboard sends the typed text to InviteToSyncPresenter, which can call back setEditText
 * or displayError. Any exit, whether back from the keyboard or a direct call, goes through the
 * overridden finish: it first plays a slide-down animation and only then calls actualFinish to
 * really close the activity.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.familyorganizer.Presenter.InviteToSyncPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.EditTextBackEvent

class InviteToSyncActivity : AppCompatActivity(), EditTextBackEvent.EditTextImeBackListener {

    lateinit var presenter: InviteToSyncPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_to_sync)
        findViewById<RelativeLayout>(R.id.rootRelativeLayout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.animator_slide_up_bounce))
        findViewById<RelativeLayout>(R.id.rootRelativeLayout).visibility = View.VISIBLE
        // The same view is looked up again inside the lambda to read its current text at the
        // moment Done is pressed.
        findViewById<EditTextBackEvent>(R.id.editText).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                presenter.notifyPresenterOfIMEDone(findViewById<EditTextBackEvent>(R.id.editText).text.toString())
            }
            // Returning false leaves the action unconsumed, so the editor's default Done handling
            // still runs.
            false
        }
        findViewById<EditTextBackEvent>(R.id.editText).setOnEditTextImeBackListener(this)
        presenter = InviteToSyncPresenter(this)
        // Suppresses the window transition so only the slide-up animation on the root layout is
        // seen.
        overridePendingTransition(0,0)
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    fun setEditText(text: String){
        findViewById<EditTextBackEvent>(R.id.editText).setText(text)
    }

    fun displayError(){
        val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Error")
        alertDialog.setMessage("Please enter a valid email.")
        // The OK button re-opens the soft keyboard on the field so the user can correct the
        // address right away, then dismisses the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
            DialogInterface.OnClickListener { dialog, which ->

                showDialog()
                dialog.cancel()

            })
        alertDialog.show()
    }

    private fun showDialog() {
        val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(findViewById<EditTextBackEvent>(R.id.editText), InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Back pressed while the keyboard is up closes the whole screen through the animated finish.
     */
    override fun onImeBack() {
        finish()
    }

    /**
     * Does not finish right away: super.finish is deferred to actualFinish once the slide-down
     * ends, so the activity stays alive for the length of the animation.
     */
    override fun finish() {
        val animator = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        animator.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // Hidden before the real finish so the panel does not reappear while the closing
                // transition runs.
                findViewById<RelativeLayout>(R.id.rootRelativeLayout).visibility = View.INVISIBLE
                actualFinish()
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        findViewById<RelativeLayout>(R.id.rootRelativeLayout).startAnimation(animator)
    }

    fun actualFinish(){
        super.finish()
        // Called after super.finish so the fade-out applies to this closing transition; the 0
        // means no enter animation for the screen underneath.
        overridePendingTransition(0, R.anim.fade_out_short)
    }

}
