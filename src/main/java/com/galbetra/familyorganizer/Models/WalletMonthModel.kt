/*
 * Collects category models for one date and keeps totalValue as the sum of their totals, taken at
 * the moment each category is added. The list is private, so changes go through the add methods,
 * which update the total; clearAll empties both. Parceling writes the date, the total and then the
 * categories, and the parcel constructor reads them back in that order, building each category
 * through WalletCategoryModel.CREATOR.
 */
package com.galbetra.familyorganizer.Models

import android.os.Parcel
import android.os.Parcelable
import com.galbetra.familyorganizer.utils.DateUtility
import java.util.Date

class WalletMonthModel(var date: Date): Parcelable {
    var totalValue: Double = 0.0
        private set
    private val walletCategoryModelList: ArrayList<WalletCategoryModel> = ArrayList<WalletCategoryModel>()

    /**
     * Returns the same backing ArrayList typed as a read-only List, so callers see later
     * additions.
     */
    fun getWalletCategoryModelList(): List<WalletCategoryModel> = walletCategoryModelList

    /**
     * Formats the date as the abbreviated weekday, the short month and the day of the month.
     */
    fun getDateString(): String{
        return DateUtility.dateString(date, "EEE, MMM d")
    }

    fun addWalletCategoryModel(newWalletCategoryModel: WalletCategoryModel){
        walletCategoryModelList.add(newWalletCategoryModel)
        // The category's total is read only once here, so transactions added to that category
        // later do not reach this month's total.
        totalValue += newWalletCategoryModel.totalValue
    }

    fun addAllWalletCategoryModel(newWalletCategoryModelList: MutableList<WalletCategoryModel>){
        walletCategoryModelList.addAll(newWalletCategoryModelList)
        // Categories with totals of 10.0 and -4.0 raise totalValue by 6.0.
        for (walletCategoryModel in newWalletCategoryModelList){
            totalValue += walletCategoryModel.totalValue
        }
    }

    val totalSize: Int
        get() = walletCategoryModelList.size

    fun clearAll(){
        walletCategoryModelList.clear()
        totalValue = 0.0
    }

    //Special Interfaces----------------------------------------------------------------------------------------------------------------------------
    //Parcelable-----------------------------------------------------------------------------
    constructor(parcel: Parcel): this(DateUtility.dateFromParcelNotNull(parcel)) {
        // The delegated constructor has already consumed the date, so the next value in the parcel
        // is the total.
        totalValue = parcel.readDouble()
        parcel.readTypedList(walletCategoryModelList, WalletCategoryModel.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The date must come first, because the parcel constructor reads it before anything else.
        DateUtility.dateToParcelNotNull(date, parcel)
        parcel.writeDouble(totalValue)
        parcel.writeTypedList(walletCategoryModelList)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR: Parcelable.Creator<WalletMonthModel> {
        override fun createFromParcel(parcel: Parcel): WalletMonthModel {
            return WalletMonthModel(parcel)
        }

        override fun newArray(size: Int): Array<WalletMonthModel?> {
            return arrayOfNulls(size)
        }
    }
    //Parcelable-----------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------------------------------

}
