/*
 * Sends a keyboard back-key press from a sticky note's edit field to the main presenter, along
 * with the position captured when the listener was made. Nothing is sent while the holder's
 * backPressed flag is set. The holder must be a ViewHolderSticky and the model a StickyMainModel,
 * or the casts throw.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.KeyEvent

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Models.DataModelInterface
import com.galbetra.familyorganizer.Models.StickyMainModel
import com.galbetra.familyorganizer.utils.ExtendedEditText

class StickyKeyImeListener(private val holder: RecyclerView.ViewHolder, private val adapter: MainInnerRecyclerAdapter, private val baseModel: DataModelInterface, private val position: Int) : ExtendedEditText.KeyImeChange {
    override fun onKeyIme(keyCode: Int, event: KeyEvent) {

        //the user clicked keyboard back arrow
        if (KeyEvent.KEYCODE_BACK == event.keyCode) {

            if (!(holder as MainInnerRecyclerAdapter.ViewHolderSticky).backPressed) {
                adapter.mainActivity.mainPresenter.notifyPresenterOfNewStickyEditTextKeyboardBackClick(adapter, holder, baseModel as StickyMainModel, position)
            }
        }
    }
}
