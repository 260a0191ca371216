/*
 * Defers to the base comparator and compares dateGMT only when it returns 0. A sticky without
 * dateGMT then sorts before dated ones.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.Sticky

import java.util.Comparator

import kotlin.comparisons.compareValues

class StickyDateThenComparator2<T>(private val baseComparator: Comparator<Sticky>) : Comparator<Sticky> {
    override fun compare(o1: Sticky, o2: Sticky): Int {

        val baseCompareResult = baseComparator.compare(o1, o2)
        return if (baseCompareResult == 0) {
            compareValues(o1.dateGMT, o2.dateGMT)
        } else {
            baseCompareResult
        }
    }
}
