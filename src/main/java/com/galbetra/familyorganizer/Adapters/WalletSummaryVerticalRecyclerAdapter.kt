/*
 * Shows monthly wallet summaries as rows with the month, a currency symbol, the amount split into
 * dollars and cents, and at most one arrow. The adapter reports twice as many rows as the list
 * holds and maps each row back by remainder, so every entry appears twice in order. Each
 * ViewHolder looks up its views once, and binding only writes text and visibility into them.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Fragments.WalletSummaryFragment
import com.galbetra.familyorganizer.Models.VerticalWalletSummaryModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.SLUtils

class WalletSummaryVerticalRecyclerAdapter(val fragment: WalletSummaryFragment): RecyclerView.Adapter<WalletSummaryVerticalRecyclerAdapter.ViewHolder>() {

    /**
     * Assigning a new list does not refresh the rows by itself; RecyclerView rebinds only after
     * the adapter is notified.
     */
    var list: List<VerticalWalletSummaryModel> = ArrayList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletSummaryVerticalRecyclerAdapter.ViewHolder{
        return ViewHolder(parent.inflate(R.layout.item_vertical_wallet_summary, false))
    }

    // Items are listed twice so the list can wrap around.
    override fun getItemCount(): Int {
        return list.size*2
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int){

        // With three entries, positions 3, 4 and 5 show entries 0, 1 and 2 again; an empty list
        // gives a count of zero, so this is never reached with a zero divisor.
        val newPosition = position % list.size

        val walletSummaryModel = list[newPosition]

        // A null direction hides both arrows; otherwise exactly one is shown, the left one when
        // getLeftArrowDirection() is true. Every branch sets both views because a recycled row
        // keeps its previous visibility.
        if(walletSummaryModel.hasLeftDirection == null){
            holder.walletSummaryArrowRight.visibility = View.GONE
            holder.walletSummaryArrowLeft.visibility = View.GONE
        }else{
            if(walletSummaryModel.getLeftArrowDirection()!!){
                holder.walletSummaryArrowLeft.visibility = View.VISIBLE
                holder.walletSummaryArrowRight.visibility = View.GONE
            }else{
                holder.walletSummaryArrowRight.visibility = View.VISIBLE
                holder.walletSummaryArrowLeft.visibility = View.GONE
            }
        }

        // Expenses get the negative currency symbol; every other amount gets the plain one.
        if(walletSummaryModel.isExpense()){
            holder.summaryDollarSign.text = SLUtils.getCurrentNegativeCurrencySymbol()
        }else{
            holder.summaryDollarSign.text = SLUtils.currentCurrencySymbol
        }

        holder.summaryMonth.text = walletSummaryModel.getMonthDateString()

        // The amount is split so dollars and cents can go in separate text views. The first value
        // is dollars and the second is cents. The sign is in the symbol, so the magnitude is split.
        val dollarAmountPair = DateDataGenerator.generateDollarAndCentString(Math.abs(walletSummaryModel.amount))

        val dollars = dollarAmountPair.first
        val cents = dollarAmountPair.second

        holder.summaryDollars.text = dollars
        holder.summaryCents.text = cents
    }

    inner class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        val summaryMonth = itemView.findViewById(R.id.summaryMonth) as TextView
        val summaryDollarSign= itemView.findViewById(R.id.summaryDollarSign) as TextView
        val summaryDollars= itemView.findViewById(R.id.summaryDollars) as TextView
        val summaryCents= itemView.findViewById(R.id.summaryCents) as TextView
        val walletSummaryArrowRight = itemView.findViewById(R.id.walletSummaryArrowRight) as ImageView
        val walletSummaryArrowLeft = itemView.findViewById(R.id.walletSummaryArrowLeft) as ImageView
    }



}
