/*
 * Shows a required-update screen whose texts and link targets come from a JSON string supplied at
 * creation. newInstance stores the string in the fragment arguments and onCreate reads it back.
 * onViewCreated parses it with Gson into a map, puts any string-valued fields into the views and
 * wires the two clickable views. The okay button passes the map's buttonUrl value and the contact
 * text passes its linkUrl value, or null, to a host activity that implements
 * UpdateRequiredFragmentListener. The listener is set in onAttach and cleared in onDetach.
 */
package com.galbetra.familyorganizer.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galbetra.familyorganizer.R

private const val ARG_UPDATE_INFO = "ARG_UPDATE_INFO"

/**
 * A simple [Fragment] subclass.
 * Use the [UpdateRequiredFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class UpdateRequiredFragment : Fragment() {
    private var updateInfo: String? = null
    private var updateInfoMap: Map<String, Any>? = null
    private var listener: UpdateRequiredFragmentListener? = null

    interface UpdateRequiredFragmentListener {
        fun okayTapped(f: UpdateRequiredFragment, url: String?)
        fun contactTapped(f: UpdateRequiredFragment, url : String?)
    }

    companion object {

        //region/**********************    Public Methods    ************************/
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param updateInfo JSON text describing the update.
         * @return A new instance of fragment UpdateRequiredFragment.
         */
        @JvmStatic
        fun newInstance(updateInfo: String) =
            UpdateRequiredFragment().apply {
                // The JSON is kept in the arguments rather than in a field so that it survives
                // when the system recreates the fragment.
                arguments = Bundle().apply {
                    putString(ARG_UPDATE_INFO, updateInfo)
                }
            }
        //endregion
    }

    //region/***************************    Overrides    **************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            updateInfo = it.getString(ARG_UPDATE_INFO)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_update_required, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (updateInfo != null) {
            var map: Map<String, Any>? = null
            try {
                val obj = Gson()
                // Gson reads the JSON object into a Map with String keys. Malformed text throws,
                // the empty catch swallows the error and map stays null. The views then keep their
                // layout texts and both buttons pass null URLs.
                map = obj.fromJson(updateInfo!!, object : TypeToken<Map<String, Any>>() {}.type)
            } catch (ex: Exception) {
            }
            this.updateInfoMap = map
        }

        // Each key is applied only when its value is a JSON string. For
        // {"title":"Update","buttonText":5} the title view shows Update, but Gson reads 5 as a
        // Double, the cast yields null and the button keeps its layout text.
        this.updateInfoMap?.let { map ->
             (map.get("title") as? String)?.let {
                 val title : String = it
                 requireView().findViewById<TextView>(R.id.textview_update_title).text = title
             }
            (map.get("detail") as? String)?.let {
                val detail : String = it
                requireView().findViewById<TextView>(R.id.textview_update_detail).text = detail
            }
            (map.get("buttonText") as? String)?.let {
                val buttonText : String = it
                requireView().findViewById<Button>(R.id.button_okay).text = buttonText
            }
            (map.get("linkText") as? String)?.let {
                val linkText : String = it
                requireView().findViewById<TextView>(R.id.textview_contact_us).text = linkText
            }
        }

        requireView().findViewById<Button>(R.id.button_okay).setOnClickListener {

            // The URL is looked up from the parsed map at tap time. A missing key or a non-string
            // value gives null, and that null is passed on unchanged.
            val url = this.updateInfoMap?.get("buttonUrl") as? String
            this.listener?.okayTapped(this, url)

        }

        requireView().findViewById<TextView>(R.id.textview_contact_us).setOnClickListener {
            val url = this.updateInfoMap?.get("linkUrl") as? String
            this.listener?.contactTapped(this, url)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is UpdateRequiredFragmentListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
    //endregion/*************************************************************/
}
