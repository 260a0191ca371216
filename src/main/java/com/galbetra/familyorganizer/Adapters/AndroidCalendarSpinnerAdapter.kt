/*
 * Feeds calendar models to a spinner. Both the closed view and the dropdown rows inflate the given
 * layoutResource and reuse convertView when one is passed in. The closed spinner always shows
 * empty text, while each dropdown row shows that item's displayName. getItem and getCount read
 * itemsList, which init sets to the same list given to ArrayAdapter.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.galbetra.familyorganizer.Models.AndroidCalendarModel
import com.galbetra.familyorganizer.R

/**
 * Resource 0 is passed to ArrayAdapter because getView and getDropDownView inflate layoutResource
 * themselves.
 */
class AndroidCalendarSpinnerAdapter(context: Context, spinnerAdapterData: List<AndroidCalendarModel>, val layoutResource: Int) : ArrayAdapter<AndroidCalendarModel>(context, 0, spinnerAdapterData) {
    var itemsList: List<AndroidCalendarModel>

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var retView = convertView
        if (retView == null) {
            retView = LayoutInflater.from(context).inflate(layoutResource, parent, false)
        }
        // Blanks the text whatever the selected item is, so no name appears in the closed spinner.
        retView!!.findViewById<TextView>(R.id.spinnerBiggerTextView).text = ""
        return retView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val selectedOption = getItem(position)
        var retView = convertView
        if (retView == null) {
            retView = LayoutInflater.from(context).inflate(layoutResource, parent, false)
        }
        retView!!.findViewById<TextView>(R.id.spinnerBiggerTextView).text = selectedOption.displayName
        return retView
    }

    override fun getItem(position: Int): AndroidCalendarModel {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        itemsList = spinnerAdapterData
    }
}
