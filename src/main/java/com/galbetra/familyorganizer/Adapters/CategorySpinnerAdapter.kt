/*
 * A spinner adapter over wallet categories. It shows each category name in the drop-down but
 * leaves the closed spinner's own text empty. Items and count come from `itemsList`, which starts
 * as the constructor list. Both view methods inflate the platform drop-down layout themselves and
 * reuse `convertView` when one is given.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.galbetra.familyorganizer.Model2.WalletCategory

class CategorySpinnerAdapter(context: Context, spinnerAdapterData: List<WalletCategory>) : ArrayAdapter<WalletCategory>(context, 0, spinnerAdapterData) {

    /**
     * `getItem` and `getCount` read this field, so assigning a new list changes what the spinner
     * sees. No notify happens here.
     */
    var itemsList: List<WalletCategory> = spinnerAdapterData

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var autoCompleteTextView = convertView
        if (autoCompleteTextView == null) {
            autoCompleteTextView = LayoutInflater.from(context).inflate(
                android.R.layout.simple_spinner_dropdown_item, parent, false
            )
        }
        (autoCompleteTextView!!.findViewById(android.R.id.text1) as TextView).text = ""
        return autoCompleteTextView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        var autoCompleteTextView = convertView
        if (autoCompleteTextView == null) {
            autoCompleteTextView = LayoutInflater.from(context).inflate(
                android.R.layout.simple_spinner_dropdown_item, parent, false
            )
        }
        (autoCompleteTextView!!.findViewById(android.R.id.text1) as TextView).text = item.categoryName
        return autoCompleteTextView
    }


    override fun getItem(position: Int): WalletCategory {
        return itemsList[position]
    }

    override fun getCount(): Int {
        return itemsList.size
    }
}
