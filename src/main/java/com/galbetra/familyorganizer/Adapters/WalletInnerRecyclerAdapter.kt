/*
 * Fills the wallet summary list with one row per WalletCategoryModel. Each row shows the category
 * name with its count, a currency sign chosen by the sign of the total, and the total's magnitude
 * split into two text parts. Category names come from the activity's walletCategoryList at bind
 * time and are matched by id. The caller sets walletCategoryModelList and outterViewHolder, and a
 * tap on a row passes its current adapter position and that holder to the fragment's summary
 * presenter.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.Fragments.WalletSummaryFragment
import com.galbetra.familyorganizer.Models.WalletCategoryModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.SLUtils

class WalletInnerRecyclerAdapter(private val walletActivity: WalletActivity, private val fragment: WalletSummaryFragment) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var walletCategoryModelList: MutableList<WalletCategoryModel> = ArrayList()
    /**
     * Holder from WalletOutterRecyclerAdapter, set by the caller. It is forwarded unchanged with
     * each category click, including when it is still null.
     */
    var outterViewHolder: WalletOutterRecyclerAdapter.ViewHolder? = null

    companion object {
        val VIEW_TYPE_WALLET_CATEGORY = 0
        val VIEW_TYPE_WALLET_TRANSACTION = 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = holder.itemViewType
        if (viewType == VIEW_TYPE_WALLET_CATEGORY) {
            bindWalletCategoryViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_WALLET_CATEGORY) {
            val view = parent.inflate(R.layout.item_summary_category_wallet, false)
            return ViewHolderWalletCategory(view)
        }
        if (viewType == VIEW_TYPE_WALLET_TRANSACTION) {
            val view = parent.inflate(R.layout.item_summary_transaction_wallet, false)
            return ViewHolderWalletTransaction(view)
        }

        val view = parent.inflate(R.layout.item_entry_end_journal, false)
        return ViewHolderWalletCategory(view)
    }

    override fun getItemCount(): Int {
        val count = walletCategoryModelList.size
        return count
    }

    /**
     * Every position reports the category type, so onCreateViewHolder inflates
     * item_summary_category_wallet for each row.
     */
    override fun getItemViewType(position: Int): Int {
        return VIEW_TYPE_WALLET_CATEGORY
    }

    inner class ViewHolderWalletCategory(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val summaryCategoryName: TextView
        val summaryCategoryDollarSign: TextView
        val summaryCategoryDollar: TextView
        val summaryCategoryCents: TextView

        val categoryContainer: RelativeLayout

        init {
            summaryCategoryName = itemView.findViewById(R.id.summaryCategoryName)
            summaryCategoryDollarSign = itemView.findViewById(R.id.summaryCategoryDollarSign)
            summaryCategoryDollar = itemView.findViewById(R.id.summaryCategoryDollar)
            summaryCategoryCents = itemView.findViewById(R.id.summaryCategoryCents)
            categoryContainer = itemView.findViewById(R.id.categoryContainer)
            itemView.tag = this

            categoryContainer.setOnClickListener(categoryClickListener(this))
        }
    }

    inner class ViewHolderWalletTransaction(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val summaryTransactionDate: TextView
        val summaryTransactionDollar: TextView
        val summaryTransactionCents: TextView
        val summaryTransactionDollarSign: TextView

        init {
            summaryTransactionDate = itemView.findViewById(R.id.summaryTransactionDate)
            summaryTransactionDollar = itemView.findViewById(R.id.summaryTransactionDollar)
            summaryTransactionCents = itemView.findViewById(R.id.summaryTransactionCents)
            summaryTransactionDollarSign = itemView.findViewById(R.id.summaryTransactionDollarSign)
            itemView.tag = this
            summaryTransactionDollarSign.text = SLUtils.currentCurrencySymbol
        }


    }

    fun categoryClickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            // A row that is being removed or not yet laid out can still receive a tap, so
            // NO_POSITION is excluded. The position is read at tap time, so it indexes the current
            // list rather than the one at creation.
            if (viewHolder.adapterPosition != RecyclerView.NO_POSITION && viewHolder is ViewHolderWalletCategory) {
                fragment.walletSummaryPresenter.notifyPresenterOfCategoryClick(viewHolder.adapterPosition, outterViewHolder)
            }
        }
    }

    fun bindWalletCategoryViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val walletCategoryList = walletActivity.walletCategoryList

        val dataItem = walletCategoryModelList[position]

        if (holder is ViewHolderWalletCategory) {
            // Reset because holders are reused. With no matching id the name stays empty, and with
            // duplicate ids the last match wins. For example, a category named Food with totalSize
            // 3 shows as "Food (3)".
            holder.summaryCategoryName.text = ""
            for (category in walletCategoryList) {
                if (category._id == dataItem.walletCategoryId) {
                    holder.summaryCategoryName.text = category.categoryName + " (" + dataItem.totalSize + ")"
                }
            }

            var amount: Double = dataItem.totalValue
            // A negative total gets the negative currency symbol and is flipped to its magnitude,
            // so the split below receives the unsigned value. For example, -12.5 shows the
            // negative symbol and passes 12.5 on. Zero takes the plain symbol.
            if (amount < 0) {
                holder.summaryCategoryDollarSign.text = SLUtils.getCurrentNegativeCurrencySymbol()
                amount *= -1
            } else {
                holder.summaryCategoryDollarSign.text = SLUtils.currentCurrencySymbol
            }

            // The first part of the returned pair fills the dollar field and the second fills the
            // cents field.
            val (first, second) = DateDataGenerator.generateDollarAndCentString(amount)
            holder.summaryCategoryDollar.text = first
            holder.summaryCategoryCents.text = second
        }
    }

}
