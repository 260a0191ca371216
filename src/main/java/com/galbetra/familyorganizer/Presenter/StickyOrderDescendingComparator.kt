/*
 * Sorts stickies by order, highest first, by swapping the arguments to compareValues after
 * converting order with toInt.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.Sticky

import java.util.Comparator

import kotlin.comparisons.compareValues

class StickyOrderDescendingComparator<T> : Comparator<Sticky> {
    override fun compare(sticky1: Sticky, sticky2: Sticky): Int {

        return compareValues(sticky2.order.toInt(), sticky1.order.toInt())
    }
}
