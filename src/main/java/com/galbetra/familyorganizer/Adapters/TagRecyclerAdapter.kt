/*
 * Shows tag tokens as tappable chips in a RecyclerView and forwards taps to the presenter of the
 * hosting wallet activity. Binding tints each chip by its isSelected flag and sets its name and
 * font. Taps report the adapter position, so presenters index the same list this adapter reads,
 * while selection and list edits are made outside this class.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.Activities.WalletDetailActivity
import com.galbetra.familyorganizer.Fragments.WalletSearchFragment
import com.galbetra.familyorganizer.Model2.TagToken
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate

class TagRecyclerAdapter(val activity: AppCompatActivity,
                         var fragment: WalletSearchFragment? = null) : RecyclerView.Adapter<TagRecyclerAdapter.ViewHolder>() {

    var list: MutableList<TagToken> = mutableListOf()

    /**
     * Both lists are looked up once from the activity; selected tags get the gray list and the
     * rest get the primary wallet color.
     */
    private val defaultTagColorStateList: ColorStateList? = ContextCompat
            .getColorStateList(activity, R.color.colorPrimaryWallet)
    private val highlightedTagColorStateList: ColorStateList? = ContextCompat
            .getColorStateList(activity, R.color.gray)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val card = list[position]
        if (card.isSelected) {
            holder.textView.backgroundTintList = highlightedTagColorStateList
        } else {
            holder.textView.backgroundTintList = defaultTagColorStateList
        }
        holder.textView.text = card.tagName
        try {
            // The font is loaded from assets on every bind; if loading throws, the chip keeps its
            // current typeface.
            val typeface = Typeface.createFromAsset(activity.resources.assets, "fonts/quicksand_bold.ttf")
            holder.textView.setTypeface(typeface)
        } catch (e: Exception) {

        }


    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {

        val textView: TextView = itemView.findViewById(R.id.tagText)
        val layout: LinearLayout = itemView.findViewById(R.id.tagLayout)

        init {
            // A click while the item is being removed has no position (NO_POSITION) and is
            // dropped; hosts other than the two wallet activities ignore the click.
            textView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                if (activity is WalletDetailActivity) {
                    // adapterPosition is read at tap time, so it matches the chip's current place
                    // in list.
                    activity.presenter.notifyPresenterOfTagClick(adapterPosition)
                } else if (activity is WalletActivity) {
                    activity.walletPresenter.notifyPresenterOfTagClick(adapterPosition)
                }
            }
            // Only WalletDetailActivity reacts to a tap on the surrounding layout; a tap on the
            // text itself goes to the listener above.
            layout.setOnClickListener {
                if (activity is WalletDetailActivity) {
                    activity.presenter.notifyPresenterOfTagContainerClick()
                }
            }
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_tag_layout, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

}
