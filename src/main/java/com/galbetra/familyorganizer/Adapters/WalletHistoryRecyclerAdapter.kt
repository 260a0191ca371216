/*
 * Shows a wallet's transaction history as a scrolling list, with one row per WalletTransaction in
 * list. Each bind looks up the category name in the activity's walletCategoryList and formats the
 * date and amount. It also resolves the transaction's member ids against the activity's
 * familyMemberMap before passing the matches to the shared profile-photo binder. Tapping a row
 * reads the transaction stored on its holder at the last bind and hands it to the activity's edit
 * handler.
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

class WalletHistoryRecyclerAdapter(val walletActivity: WalletActivity) : RecyclerView.Adapter<WalletHistoryRecyclerAdapter.ViewHolder>() {

    /**
     * Read by getItemCount and onBindViewHolder. Assigning a new list does not notify the
     * RecyclerView by itself, so the caller must also signal the change for rows to refresh.
     */
    var list: List<WalletTransaction> = ArrayList()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val memberMap = walletActivity.familyMemberMap
        val dataItem = list[position]
        // Stored so that the click listener, created once per holder, acts on the transaction the
        // holder shows now rather than the one it first showed.
        holder.dataItem = dataItem

        // Cleared first because holders are reused: with no match below, the row would keep a
        // previous row's category. The loop does not stop at a match, so if two categories share
        // an id the last one wins.
        holder.category.text = ""
        for (category in walletActivity.walletCategoryList) {
            if (category._id == dataItem.category) {
                holder.category.text = category.categoryName
            }
        }
        holder.date.text = DateUtility.dateStringForWallet(dataItem.dateGMT)

        // Only the symbol reflects the expense flag; the amount below is formatted exactly as
        // stored.
        if (dataItem.isExpense) {
            holder.dollarSign.text = SLUtils.getCurrentNegativeCurrencySymbol()
        } else {
            holder.dollarSign.text = SLUtils.currentCurrencySymbol
        }

        val (first, second) = DateDataGenerator.generateDollarAndCentString(dataItem.amount.toDouble())
        holder.dollarAmount.text = first
        holder.centAmount.text = second

        val userIds = dataItem.memberIds
        // Ids missing from memberMap are filtered out before the !! lookup, so a transaction
        // naming an unknown member shows fewer photos instead of throwing. The kept members stay
        // in memberIds order.
        val familyMemberList = userIds.filter { memberMap.containsKey(it) }.map { memberMap[it]!! }
        DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer, holder.imageOne, holder.imageTwo, holder.imageThree, holder.imageFour,
                holder.dividerLeft, holder.dividerRight, holder.dividerMiddle, familyMemberList, walletActivity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflate(R.layout.item_history_wallet, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        var category: TextView
        var date: TextView
        var dollarAmount: TextView
        var centAmount: TextView
        var dollarSign: TextView
        var dataItem: WalletTransaction? = null

        val imageContainer: View
        val imageOne: ImageView
        val imageTwo: ImageView
        val imageThree: ImageView
        val imageFour: ImageView
        val dividerLeft: View
        val dividerRight: View
        val dividerMiddle: View
        val historyWalletContainer: View

        init {
            category = item.findViewById(R.id.historyWalletCategory)
            date = item.findViewById(R.id.historyWalletDate)
            dollarAmount = item.findViewById(R.id.historyWalletDollar)
            centAmount = item.findViewById(R.id.historyWalletCents)
            dollarSign = item.findViewById(R.id.historyDollarSign)
            imageContainer = item.findViewById(R.id.historyWalletInclude)
            imageOne = item.findViewById(R.id.userOne)
            imageTwo = item.findViewById(R.id.userTwo)
            imageThree = item.findViewById(R.id.userThree)
            imageFour = item.findViewById(R.id.userFour)
            dividerLeft = item.findViewById(R.id.centerHorzLeft)
            dividerRight = item.findViewById(R.id.centerHorzRight)
            dividerMiddle = item.findViewById(R.id.centerVert)

            historyWalletContainer = item.findViewById<RelativeLayout>(R.id.historyWalletContainer)
            // Bound once, when the holder is created, yet correct after every rebind because
            // dataItem is read only at tap time.
            historyWalletContainer.setOnClickListener(clickListener(this))
        }
    }

    /**
     * A tap before the first bind finds dataItem null and does nothing.
     */
    fun clickListener(viewHolder: RecyclerView.ViewHolder): View.OnClickListener {
        return View.OnClickListener {
            if (viewHolder is ViewHolder) {
                val item = viewHolder.dataItem
                if (item != null) {
                    walletActivity.notifyPresenterOfEditWalletClick(item)
                }
            }
        }
    }
}
