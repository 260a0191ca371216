/*
 * Binds a list of wallet transactions into rows that show the date, a currency symbol chosen by
 * expense or income, the amount split into dollars and cents, and the member photos. Row taps go
 * to the wallet activity. The caller replaces `list` and must notify the adapter itself, as the
 * outer category adapter does. Each holder's click listener reads `dataItem` when the tap happens,
 * so a tap reports whatever transaction was last bound to that row. Photos are resolved through
 * the activity's `familyMemberMap` at bind time.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.SLUtils

class CategoryFragmentInnerRecyclerAdapter(val walletActivity: WalletActivity) : RecyclerView.Adapter<CategoryFragmentInnerRecyclerAdapter.ViewHolder>() {

    /**
     * Replaced as a whole from outside; assigning it does not refresh the list, so a notify call
     * must follow.
     */
    var list: List<WalletTransaction> = emptyList()

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        // Stays null until the first bind, and the click listener ignores taps while it is null.
        var dataItem: WalletTransaction? = null
        var date: TextView = item.findViewById(R.id.walletDate)
        var dollarAmount: TextView = item.findViewById(R.id.walletDollar)
        var centAmount: TextView = item.findViewById(R.id.walletCents)
        var dollarSign: TextView = item.findViewById(R.id.walletDollarSign)
        val imageContainer: View = item.findViewById(R.id.historyWalletInclude)
        val imageOne: ImageView = item.findViewById(R.id.userOne)
        val imageTwo: ImageView = item.findViewById(R.id.userTwo)
        val imageThree: ImageView = item.findViewById(R.id.userThree)
        val imageFour: ImageView = item.findViewById(R.id.userFour)
        val dividerLeft: View = item.findViewById(R.id.centerHorzLeft)
        val dividerRight: View = item.findViewById(R.id.centerHorzRight)
        val dividerMiddle: View = item.findViewById(R.id.centerVert)
        // The listener is attached once, when the holder is created. It reads `dataItem` at tap
        // time, so rebinding the holder never needs a new listener.
        val walletContainer: View = item.findViewById<RelativeLayout>(R.id.walletContainer).apply {
            setOnClickListener(clickListener(this@ViewHolder))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryFragmentInnerRecyclerAdapter.ViewHolder {
        val v = parent.inflate(R.layout.item_category_transaction, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: CategoryFragmentInnerRecyclerAdapter.ViewHolder, position: Int) {
        val familyMemberMap = walletActivity.familyMemberMap
        val walletTransaction = list[position]
        holder.dataItem = walletTransaction
        holder.date.text = DateUtility.dateStringForWallet(walletTransaction.dateGMT)
        // Only the symbol carries the sign; the stored amount is formatted as it is.
        if (walletTransaction.isExpense) {
            holder.dollarSign.text = SLUtils.getCurrentNegativeCurrencySymbol()
        } else {
            holder.dollarSign.text = SLUtils.currentCurrencySymbol
        }
        val (dollar, cent) = DateDataGenerator.generateDollarAndCentString(walletTransaction.amount.toDouble())
        holder.dollarAmount.text = dollar
        holder.centAmount.text = cent
        // Ids with no entry in the map are dropped, so the `!!` lookup only runs on keys checked
        // just before. For example, ids [a, b, c] with only a and c known give two photos.
        val imageData = walletTransaction.memberIds.filter { familyMemberMap.containsKey(it) }
                .map { familyMemberMap[it]!! }
        DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer, holder.imageOne, holder.imageTwo, holder.imageThree, holder.imageFour,
                holder.dividerLeft, holder.dividerRight, holder.dividerMiddle, imageData, walletActivity)
    }

    override fun getItemCount() = list.size

    /**
     * Accepts any holder but acts only for this adapter's own `ViewHolder` that has been bound.
     */
    fun clickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            if (viewHolder is ViewHolder) {
                if (viewHolder.dataItem != null) {
                    walletActivity.notifyPresenterOfEditWalletClick(viewHolder.dataItem!!)
                }
            }
        }
    }
}
