/*
 * Supplies a spinner with string entries from a list, drawing both the closed selection and the
 * drop-down rows from the caller's layoutResource, which must contain a TextView with id
 * spinnerBiggerTextView. The entry equal to the selected_gender string is the placeholder and is
 * drawn in gray.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galbetra.familyorganizer.R

class GenderSpinnerAdapter(context: Context, spinnerAdapterData: List<String>, val layoutResource: Int) :
    ArrayAdapter<String>(context, 0, spinnerAdapterData) {


    /**
     * Resolved once in init so each bind only applies them; ContextCompat.getColorStateList can
     * return null, hence the nullable types.
     */
    val gray: ColorStateList?
    val black: ColorStateList?

    var itemsList: List<String> = spinnerAdapterData

    init {
        gray = ContextCompat.getColorStateList(context,R.color.gray2)
        black = ContextCompat.getColorStateList(context,R.color.colorBlack)

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {


       val item = getItem(position)

        val view: View = convertView ?: LayoutInflater.from(context).inflate(layoutResource, parent, false)

       val textView = view.findViewById<TextView>(R.id.spinnerBiggerTextView)
        textView.text = item

          // The placeholder entry is shown greyed out
          if (item == context.getString(R.string.selected_gender)) {
              textView.setTextColor(gray)
          }


        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {


        val item = getItem(position)

        val view: View = convertView ?: LayoutInflater.from(context).inflate(layoutResource, parent, false)

        val textView = view.findViewById<TextView>(R.id.spinnerBiggerTextView)
        textView.text = item

        // Both branches set a color, so a recycled row that last showed the placeholder is
        // switched back to black.
        if (item == context.getString(R.string.selected_gender)) {
            textView.setTextColor(gray)
        } else {
            textView.setTextColor(black)
        }


        return view
    }

    override fun getCount(): Int {
        return itemsList.size
    }

    override fun getItem(pos: Int): String? {
        // Indexes itemsList directly; an out-of-range position throws IndexOutOfBoundsException
        // instead of returning null.
        return itemsList[pos]
    }



}
