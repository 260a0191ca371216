/*
 * Supplies SpinnerAdapterData items to a spinner. The closed spinner shows the item's spinnerText
 * in a larger, right-aligned layout, while drop-down rows use the platform's
 * simple_spinner_dropdown_item. getItems returns the list given at construction.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.galbetra.familyorganizer.Models.SpinnerAdapterData
import com.galbetra.familyorganizer.R

/**
 * A resource of 0 works because getView is overridden; drop-down rows still use ArrayAdapter's own
 * views, filled from each item's toString.
 */
class IntervalSpinnerAdapter(context: Context, spinnerAdapterData: List<SpinnerAdapterData>) : ArrayAdapter<SpinnerAdapterData>(context, 0, spinnerAdapterData) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    val itemsList = spinnerAdapterData
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val spinnerAdapterData = getItem(position)
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                .inflate(R.layout.spinner_item_bigger_text_right_aligned, parent, false)
        }
        convertView?.run {
            val bigTextView = findViewById<TextView>(R.id.spinnerBiggerTextView)
            spinnerAdapterData?.let {
                bigTextView.setText(it.spinnerText)
            }
        }
        // convertView is non-null after the inflate above. A null item leaves a recycled row's
        // earlier text in place.
        return convertView!!
    }

    fun getItems(): List<SpinnerAdapterData> {
        return itemsList
    }
}
