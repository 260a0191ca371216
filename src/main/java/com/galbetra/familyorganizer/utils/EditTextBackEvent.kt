package com.galbetra.familyorganizer.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/**
 * Tells a listener when the back key is pressed while the soft keyboard is up.
 */
class EditTextBackEvent(context: Context, attrs: AttributeSet) : EditText(context, attrs) {

    interface EditTextImeBackListener {
        fun onImeBack()
    }

    private var onImeBackListener: EditTextImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: EditTextImeBackListener) {
        onImeBackListener = listener
    }

    /**
     * Reports the key on release only, so one press calls onImeBack once. The key still goes on
     * to the input method, which hides the keyboard.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            onImeBackListener?.onImeBack()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
