/*
 * Orders stickies by descending order value, both converted with toInt, through swapped
 * compareValues arguments.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.Sticky

import java.util.Comparator

import kotlin.comparisons.compareValues

class StickyOrderDescendingComparator2<T> : Comparator<Sticky> {
    override fun compare(o1: Sticky, o2: Sticky): Int {

        return compareValues(o2.order.toInt(), o1.order.toInt())
    }
}
