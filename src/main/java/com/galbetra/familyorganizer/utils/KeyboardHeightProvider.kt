package com.galbetra.familyorganizer.utils

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Measures the soft keyboard's height for an activity and reports it, with the current
 * orientation, to a KeyboardHeightObserver. A height of 0 means the keyboard is hidden.
 *
 * An invisible, zero-width popup window as tall as the screen is resized by the keyboard; the
 * keyboard height is whatever it leaves uncovered below its visible frame.
 */
class KeyboardHeightProvider(private val activity: Activity) {

    private val popupView = View(activity)
    private val popupWindow = PopupWindow(activity)
    private val parentView: View = activity.findViewById(android.R.id.content)

    private var observer: KeyboardHeightObserver? = null
    private var lastKeyboardHeight = 0

    init {
        popupWindow.contentView = popupView
        popupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        popupWindow.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        popupWindow.width = 0
        popupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.setBackgroundDrawable(ColorDrawable(0))

        popupView.viewTreeObserver.addOnGlobalLayoutListener {
            handleOnGlobalLayout()
        }
    }

    /**
     * Shows the measuring popup. The activity's window must be attached, so call this once its
     * layout has been posted.
     */
    fun start() {
        if (!popupWindow.isShowing && parentView.windowToken != null) {
            popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    fun close() {
        observer = null
        popupWindow.dismiss()
    }

    fun setKeyboardHeightObserver(observer: KeyboardHeightObserver?) {
        this.observer = observer
    }

    private fun handleOnGlobalLayout() {
        val screenSize = Point()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getSize(screenSize)

        val rect = Rect()
        popupView.getWindowVisibleDisplayFrame(rect)

        val keyboardHeight = (screenSize.y - rect.bottom).coerceAtLeast(0)

        // Layout passes that don't change the height are not reported
        if (keyboardHeight != lastKeyboardHeight) {
            lastKeyboardHeight = keyboardHeight
            observer?.onKeyboardHeightChanged(keyboardHeight, activity.resources.configuration.orientation)
        }
    }
}
