/*
 * Shows an update notice whose content comes entirely from the layout and forwards its taps to the
 * host activity. The host becomes the listener in onAttach only if it implements
 * UpdateNoticeFragmentListener, and onDetach clears the reference. Taps made while the host does
 * not implement the interface are dropped. Both the close icon and the okay button report
 * okayTapped, the contact text reports contactTapped and the hide text reports hideTapped. Each
 * callback passes this fragment back to the host.
 */
package com.galbetra.familyorganizer.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.galbetra.familyorganizer.R

/**
 * A simple [Fragment] subclass.
 * Use the [UpdateNoticeFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class UpdateNoticeFragment : Fragment() {
    private var listener: UpdateNoticeFragmentListener? = null

    interface UpdateNoticeFragmentListener {
        fun okayTapped(f: UpdateNoticeFragment)
        fun contactTapped(f: UpdateNoticeFragment)
        fun hideTapped(f: UpdateNoticeFragment)
    }

    companion object {

        //region/**********************    Public Methods    ************************/

        @JvmStatic
        fun newInstance() =
            UpdateNoticeFragment().apply {
            }
        //endregion
    }

    //region/***************************    Overrides    **************************/
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_update_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The close icon shares okayTapped with the okay button, so the host cannot tell these two
        // taps apart.
        requireView().findViewById<ImageButton>(R.id.button_close).setOnClickListener {
            this.listener?.okayTapped(this)
        }

        requireView().findViewById<Button>(R.id.button_okay).setOnClickListener {
            this.listener?.okayTapped(this)
        }

        requireView().findViewById<TextView>(R.id.textview_contact_us).setOnClickListener {
            this.listener?.contactTapped(this)
        }

        requireView().findViewById<TextView>(R.id.textview_hide_notice).setOnClickListener {
            this.listener?.hideTapped(this)
        }

        //Resize fonts on smaller devices
        if (resources.displayMetrics.heightPixels <= 1280) {
            // The check compares raw screen height in pixels, not dp. A 720x1280 screen gets 11sp
            // detail text, while a 1080x1920 screen keeps the sizes set in the layout.
            requireView().findViewById<TextView>(R.id.textview_update_detail_1).textSize = 11f
            requireView().findViewById<TextView>(R.id.textview_update_detail_2).textSize = 11f
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is UpdateNoticeFragmentListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that clicks arriving after detach cannot reach the old activity.
        listener = null
    }

    //endregion/*************************************************************/
}
