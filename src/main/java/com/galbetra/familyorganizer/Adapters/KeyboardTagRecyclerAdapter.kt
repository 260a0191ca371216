/*
 * Shows a list of tag chips from list, setting each chip's text to a tag name in a bundled bold
 * font. Binding adjusts the side margins so the first and last chips get a wider outer margin. A
 * tap reports the chip's adapter position to the presenter of the WalletDetailActivity when the
 * activity is one. Otherwise it goes to the WalletSearchFragment's presenter when such a fragment
 * is given.
 */
package com.galbetra.familyorganizer.Adapters

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.WalletDetailActivity
import com.galbetra.familyorganizer.Fragments.WalletSearchFragment
import com.galbetra.familyorganizer.Model2.TagToken
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.inflate

/**
 * fragment defaults to null and is consulted only when activity is not a WalletDetailActivity.
 */
class KeyboardTagRecyclerAdapter (val activity : AppCompatActivity, val fragment : Fragment? = null) : RecyclerView.Adapter<KeyboardTagRecyclerAdapter.ViewHolder>() {

    var list : MutableList<TagToken> = mutableListOf()

    /**
     * The start and end margins are the only ones changed; top and bottom keep their existing
     * values. Position 0 gets 10dp start and 2dp end, the last position gets 2dp start and 10dp
     * end, and the rest get 2dp on both sides. A single-item list matches position 0 first, so it
     * gets 10dp start and 2dp end.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val params = holder.layout.layoutParams as RecyclerView.LayoutParams
        val bottomMargin = params.bottomMargin
        val topMargin = params.topMargin

        val smallMargin = dpToPixels(2, activity).toInt()
        val largeMargin = dpToPixels(10, activity).toInt()

        if (position == 0) {
            params.setMargins(largeMargin, topMargin, smallMargin, bottomMargin)
        }
        else if (position == list.size-1) {
            params.setMargins(smallMargin, topMargin, largeMargin, bottomMargin)
        }
        else {
            params.setMargins(smallMargin, topMargin, smallMargin, bottomMargin)
        }

        // Reassigning the params makes the view apply the changed margins.
        holder.layout.layoutParams = params

        holder.textView.text = list[position].tagName
        // The font is loaded from assets again on every bind. Any exception leaves the text view
        // with its current typeface.
        try {
            val custom_font = Typeface.createFromAsset(activity.resources.assets, "fonts/quicksand_bold.ttf")
            holder.textView.typeface = custom_font
        }
        catch (e : Exception) {}
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = parent.inflate(R.layout.item_tag_layout, false)

        return ViewHolder(view)
    }

    override fun getItemCount() : Int {

        return list.size
    }

    inner class ViewHolder (item : View) : RecyclerView.ViewHolder(item) {

        val textView : TextView = itemView.findViewById(R.id.tagText)
        val layout : LinearLayout = itemView.findViewById(R.id.tagLayout)

        init {

            // If the activity is not a WalletDetailActivity and no WalletSearchFragment was given,
            // the tap does nothing.
            textView.setOnClickListener {

                if (activity is WalletDetailActivity) {
                    activity.presenter.notifyPresenterOfKeyboardTagClick(adapterPosition)
                }
                else if (fragment != null && fragment is WalletSearchFragment){
                    fragment.walletSearchPresenter.notifyPresenterOfKeyboardTagClick(adapterPosition)
                }
            }
        }
    }
}
