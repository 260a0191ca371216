/*
 * Shows one row per wallet category with its name, transaction count and signed total. Each row
 * also holds an embedded list of that category's transactions, driven by one
 * `CategoryFragmentInnerRecyclerAdapter` per holder. Tapping a category header sends the adapter
 * position to the fragment's presenter. The model's `isOpen` then decides whether the row expands
 * to full height with its scroll view shown, or collapses to the header. Category names are looked
 * up by id in the activity's `walletCategoryList`. The fragment's activity is cast to
 * `WalletActivity` both when holders are built and on every bind.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.Fragments.WalletCategoryFragment
import com.galbetra.familyorganizer.Models.WalletCategoryModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.SLUtils

class CategoryOutterRecyclerAdapter(val fragment: WalletCategoryFragment) : RecyclerView.Adapter<CategoryOutterRecyclerAdapter.ViewHolder>() {

    /**
     * Assigning a new list does not refresh the view; the caller must notify the adapter.
     */
    var list: List<WalletCategoryModel> = listOf()

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val categoryName: TextView = itemView.findViewById(R.id.summaryCategoryName)
        val categoryDollarSign: TextView = itemView.findViewById(R.id.summaryCategoryDollarSign)
        val categoryDollar: TextView = itemView.findViewById(R.id.summaryCategoryDollar)
        val categoryCents: TextView = itemView.findViewById(R.id.summaryCategoryCents)
        val categoryContainer: RelativeLayout = itemView.findViewById(R.id.categoryContainer)
        val itemContainer: RelativeLayout = itemView.findViewById(R.id.itemContainer)
        val itemDivider: View = item.findViewById<View>(R.id.itemDivider)
        val scrollView: NestedScrollView = item.findViewById<NestedScrollView>(R.id.scrollView)
        val transactionRecyclerView: RecyclerView = itemView.findViewById(R.id.walletTransactionRecycler)
        // Each holder owns one inner adapter that is reused across rebinds; binding only swaps its
        // list.
        val transactionRecyclerAdapter = CategoryFragmentInnerRecyclerAdapter(fragment.activity as WalletActivity)

        init {
            // Stores the holder on the row view, so it can be reached from the view alone.
            itemView.tag = this
            categoryContainer.setOnClickListener(categoryClickListener(this))
            transactionRecyclerView.layoutManager = LinearLayoutManager(fragment.activity as WalletActivity as Context)
            transactionRecyclerView.adapter = transactionRecyclerAdapter
            scrollView.setOnScrollChangeListener(onScrollListener())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryOutterRecyclerAdapter.ViewHolder {
        val v = parent.inflate(R.layout.item_fragment_category, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: CategoryOutterRecyclerAdapter.ViewHolder, position: Int) {
        val data = list[position]
        val activity = fragment.activity as WalletActivity
        // The name is written only when a category id matches. Otherwise the text is cleared, so a
        // recycled holder shows nothing from an earlier bind.
        holder.categoryName.text = ""
        // Scans the whole category list, so if several ids match, the last match wins. A match
        // writes the name with the count, for example "Food (3)".
        activity.walletCategoryList.forEach {
            if (it._id == data.walletCategoryId) {
                holder.categoryName.text = "${it.categoryName} (${data.totalSize})"
            }
        }
        // A negative total gets the negative symbol and is then flipped positive before
        // formatting. For example, -12.5 is shown as the negative symbol followed by the split of
        // 12.5.
        var value = data.totalValue
        if (value < 0) {
            holder.categoryDollarSign.text = SLUtils.getCurrentNegativeCurrencySymbol()
            value *= -1
        } else holder.categoryDollarSign.text = SLUtils.currentCurrencySymbol
        val (dollar, cent) = DateDataGenerator.generateDollarAndCentString(value)
        holder.categoryDollar.text = dollar
        holder.categoryCents.text = cent
        // A full refresh is needed because setting the inner adapter's list does not notify it.
        holder.transactionRecyclerAdapter.list = data.walletTransactionItemList
        holder.transactionRecyclerAdapter.notifyDataSetChanged()
        // Both branches set visibility and height, so a recycled holder never keeps the other
        // state. When open, the row fills the outer list's height and the divider is hidden but
        // keeps its space.
        if (data.isOpen) {
            holder.scrollView.visibility = View.VISIBLE
            holder.itemDivider.visibility = View.INVISIBLE
            // The cast holds only while `itemContainer` is the item's root view, whose parent is
            // the RecyclerView.
            val layoutParams = holder.itemContainer.layoutParams as RecyclerView.LayoutParams
            layoutParams.height = RecyclerView.LayoutParams.MATCH_PARENT
            holder.itemContainer.layoutParams = layoutParams
        } else {
            holder.scrollView.visibility = View.GONE
            holder.itemDivider.visibility = View.VISIBLE
            val layoutParams = holder.itemContainer.layoutParams as RecyclerView.LayoutParams
            layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT
            holder.itemContainer.layoutParams = layoutParams
        }
    }

    /**
     * The position is read at tap time, not at bind time, so it stays current after items move.
     * `NO_POSITION` is skipped; it occurs when the holder is no longer tied to a position, for
     * example during a removal.
     */
    fun categoryClickListener(viewHolder: ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                fragment.getWalletCategoryPresenter().notifyPresenterOfCategoryClick(viewHolder.adapterPosition)
            }
        }
    }

    // Keeps the parent list from taking over touch events while the nested list scrolls
    fun onScrollListener(): NestedScrollView.OnScrollChangeListener {
        // Runs on every scroll change of the inner scroll view. The request made on its parent is
        // passed up to each ancestor, including the outer RecyclerView.
        return NestedScrollView.OnScrollChangeListener { v, _, _, _, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true)
        }
    }
}
