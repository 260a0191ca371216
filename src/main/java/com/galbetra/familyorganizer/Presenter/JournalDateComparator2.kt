/*
 * Sorts journals ascending by dateGMT. With compareValues, a journal whose dateGMT is null comes
 * first.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.Journal

import java.util.Comparator

import kotlin.comparisons.compareValues

class JournalDateComparator2<T> : Comparator<Journal> {
    override fun compare(o1: Journal, o2: Journal): Int {

        return compareValues(o1.dateGMT, o2.dateGMT)
    }
}
