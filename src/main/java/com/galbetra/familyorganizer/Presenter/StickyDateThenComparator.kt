/*
 * Wraps a base sticky ordering and breaks its ties by dateGMT, ascending. A nonzero base result
 * always wins, and a null dateGMT sorts first.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.Sticky

import java.util.Comparator

import kotlin.comparisons.compareValues

class StickyDateThenComparator<T>(private val baseComparator: Comparator<Sticky>) : Comparator<Sticky> {
    override fun compare(stickyFirst: Sticky, stickySecond: Sticky): Int {

        val baseCompareResult = baseComparator.compare(stickyFirst, stickySecond)
        return if (baseCompareResult == 0) {
            compareValues(stickyFirst.dateGMT, stickySecond.dateGMT)
        } else {
            baseCompareResult
        }
    }
}
