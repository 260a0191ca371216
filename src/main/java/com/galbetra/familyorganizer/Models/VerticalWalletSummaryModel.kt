/*
 * Holds a monthly signed amount and an optional arrow direction, labelled with the month and year
 * of date.
 */
package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.utils.DateUtility
import java.text.DecimalFormat
import java.util.Date

class VerticalWalletSummaryModel(var date: Date, var amount: Double, var hasLeftDirection: Boolean?) {
    var dollarFormatter: DecimalFormat
    fun getMonthDateString(): String = DateUtility.monthYearString(date)
    fun getTotalAmount(): Double = amount
    fun getLeftArrowDirection(): Boolean? = hasLeftDirection
    /**
     * Only a negative amount counts as an expense; zero does not.
     */
    fun isExpense(): Boolean = amount < 0

    init {
        dollarFormatter = DecimalFormat("#,###")
    }
}
