/*
 * Material text input field that passes every key event it sees before the input method to an
 * optional listener.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import com.google.android.material.textfield.TextInputEditText

class ExtendedTextInputEditText(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs) {


    interface KeyImeChange {
        fun onKeyIme(keyCode: Int, event: KeyEvent)
    }

    private var keyImeChangeListener: KeyImeChange? = null

    fun setKeyImeChangeListener(listener: KeyImeChange) {
        keyImeChangeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {

        keyImeChangeListener?.onKeyIme(keyCode, event)
        // Returning false leaves the event unconsumed, so the input method and the normal key
        // handling still receive it.
        return false

    }
}
