/*
 * Full-screen, dialog-like screen for typing a checklist name, driven by CheckListDialogPresenter.
 * The presenter is told when onCreate ends, when the root layout is first laid out, and when the
 * keyboard's Done action fires with the current text. It calls back into setEditText, displayError
 * and notifyViewToDisplayDialog. Closing happens in two steps: finish plays a slide-down animation
 * on the root layout, and only its end calls actualFinish to really end the activity.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.Presenter.CheckListDialogPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.enableFullscreenMode
import com.galbetra.familyorganizer.utils.EditTextBackEvent
import com.galbetra.familyorganizer.utils.SLViewUtils

class CheckListDialogActivity : AppCompatActivity(), EditTextBackEvent.EditTextImeBackListener {

    lateinit var presenter: CheckListDialogPresenter
    lateinit var shoppingList: ShoppingList


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_list_dialog)

        findViewById<EditTextBackEvent>(R.id.editText).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) presenter.notifyPresenterOfIMEDone(findViewById<EditTextBackEvent>(R.id.editText).text.toString())
            false
        })

        enableFullscreenMode()

        findViewById<RelativeLayout>(R.id.rootRelativeLayout).viewTreeObserver.addOnGlobalLayoutListener(object:ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // The listener removes itself on the first layout pass. The presenter is therefore
                // notified exactly once, at a point where the root layout has its size.
                findViewById<RelativeLayout>(R.id.rootRelativeLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                presenter.notifyPresenterOfRootLayoutDrawn()
            }
        })

        findViewById<EditTextBackEvent>(R.id.editText).setOnEditTextImeBackListener(this)
        presenter = CheckListDialogPresenter(this)
        // No window transition is used; the visible entrance comes from
        // notifyViewToDisplayDialog's own animation.
        overridePendingTransition(0, 0)
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    fun setEditText(text: String) {
        findViewById<EditTextBackEvent>(R.id.editText).setText(text)
    }

    fun displayError() {
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle("Name")
        dialog.setMessage("Please give the checklist a name")
        dialog.setButton("OK") { di, _ ->
            showDialog()
            di.cancel()
        }
        dialog.show()
    }

    private fun showDialog() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(findViewById<EditTextBackEvent>(R.id.editText), 1)
    }

    override fun onImeBack() {
        // Pressing back while the keyboard is up closes the whole screen, not just the keyboard.
        finish()
    }

    override fun finish() {
        // This does not call super right away. The root is hidden when the slide ends so it does
        // not reappear before actualFinish runs.
        val animation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        animation.setAnimationListener(object:Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) {
            }
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<RelativeLayout>(R.id.rootRelativeLayout).visibility = View.INVISIBLE
                actualFinish()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        findViewById<RelativeLayout>(R.id.rootRelativeLayout).startAnimation(animation)
    }

    fun actualFinish() {
        super.finish()
        // This is the real finish; it pairs no enter animation with a short fade-out.
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    fun notifyViewToDisplayDialog() {
        // The helper receives both the root layout and the background dim image, so the dialog and
        // its dimmed backdrop animate in together.
        SLViewUtils.startDialogWithFadeInAndBounceAnimation(
            findViewById<RelativeLayout>(R.id.rootRelativeLayout),
            findViewById<ImageView>(R.id.backgroundDimImageView),
            this
        )
    }
}
