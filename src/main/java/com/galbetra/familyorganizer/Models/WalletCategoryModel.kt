/*
 * Groups wallet transactions under one category id and keeps totalValue as a running signed sum,
 * with expenses counted as negative. Add transactions through addWalletTransaction so the list and
 * the total stay in step, and use clearAll to reset both together. The Parcelable code writes the
 * id, the total, the open flag and then the list. The parcel constructor reads these in the same
 * field order and restores the stored total as it was, without summing the list again.
 */
package com.galbetra.familyorganizer.Models

import android.os.Parcel
import android.os.Parcelable
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.WalletTransaction

class WalletCategoryModel(var walletCategoryId: String): Parcelable {
    var totalValue: Double = 0.0
        private set
    /**
     * This list is public and mutable, so items added to it directly do not change totalValue.
     */
    var walletTransactionItemList: MutableList<WalletTransaction> = ArrayList()
    var isOpen: Boolean = false

    /**
     * Counts transactions, not money.
     */
    val totalSize: Int
        get() = walletTransactionItemList.size

    //Total Value----------------------------------------------------------------------------------------------------------------------------------
    fun addWalletTransaction(newWalletTransaction: WalletTransaction) {
        walletTransactionItemList.add(newWalletTransaction)
        // Uses the signed value from calculateValue, so totalValue equals income minus expenses.
        totalValue += calculateValue(newWalletTransaction)
    }

    /**
     * An expense of amount 25 gives -25.0, while a non-expense of 25 gives 25.0.
     */
    private fun calculateValue(newWalletTransaction: WalletTransaction): Double {
        if (newWalletTransaction.isExpense){
            return -1 * newWalletTransaction.amount.toDouble()
        }else{
            return newWalletTransaction.amount.toDouble()
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------

    fun clearAll(){
        walletTransactionItemList.clear()
        totalValue = 0.0
    }

    //Special Interfaces----------------------------------------------------------------------------------------------------------------------------
    //Parcelable-----------------------------------------------------------------------------
    constructor(parcel: Parcel): this(parcel.readString() ?: "") {
        // The saved total is taken as written and is not rebuilt from the transactions read next.
        totalValue = parcel.readDouble()
        isOpen = parcel.readInt() != 0
        // Appends into the list, which is still empty at this point, creating each item through
        // WalletTransaction.CREATOR.
        parcel.readTypedList(walletTransactionItemList as MutableList<BaseModel>, WalletTransaction.CREATOR)
    }

    /**
     * The write order must match the parcel constructor's read order, or fields are read into the
     * wrong places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(walletCategoryId)
        parcel.writeDouble(totalValue)
        // Same order as the Parcel constructor reads: isOpen comes before the list
        parcel.writeByte((if (isOpen) 1 else 0).toByte())
        parcel.writeTypedList(walletTransactionItemList)
    }

    override fun describeContents(): Int = 0

    /**
     * Android needs this CREATOR to rebuild instances and arrays from a Parcel.
     */
    companion object CREATOR: Parcelable.Creator<WalletCategoryModel> {
        override fun createFromParcel(parcel: Parcel): WalletCategoryModel {
            return WalletCategoryModel(parcel)
        }

        override fun newArray(size: Int): Array<WalletCategoryModel?> {
            return arrayOfNulls(size)
        }
    }
    //Parcelable-----------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------------------------------
}
