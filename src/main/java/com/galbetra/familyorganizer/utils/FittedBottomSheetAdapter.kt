/*
 * Shows an array of strings in a RecyclerView, with one text row per entry inflated from
 * camera_bottom_sheet_item_layout. Each bound row stores its position in its view tag and uses
 * this adapter as its click listener. onClick reads the tag back and passes the position to the
 * ItemClickListener given at construction.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.R

class FittedBottomSheetAdapter(context: Context, listItems: Array<String>, listener: ItemClickListener) : RecyclerView.Adapter<FittedBottomSheetAdapter.FittedBottomSheetViewHolder>(),View.OnClickListener {

    private var mListItems: Array<String> = listItems
        set(value) {
            notifyDataSetChanged()
        }
    var mContext = context
    private val mListener = listener

    // Allows clicks events to be caught
    interface ItemClickListener {
        fun onItemClicked(position: Int)
    }

    class FittedBottomSheetViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        var bottomSheetItemTextView: TextView
        init
        {
            bottomSheetItemTextView = view.findViewById(R.id.txt_item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FittedBottomSheetViewHolder {
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.camera_bottom_sheet_item_layout,parent, false)
                return FittedBottomSheetViewHolder(view)
    }

    //When data changes, this method is called after adapter.notifyDataSetChanged().
    override fun onBindViewHolder(holder: FittedBottomSheetViewHolder, position: Int) {
        holder.bottomSheetItemTextView.text = mListItems[position]
        // The tag holds the row's position as an Int, and onClick casts it back, so the tag must
        // not be used for anything else.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(this)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = mListItems.size

    override fun onClick(v: View?) {
        // Uses the position saved when the row was bound; for the first row this is 0.
        mListener.onItemClicked(v?.tag as Int)
    }
}
