/*
 * Uses the given comparator first and breaks only its ties by comparing created_at ascending.
 * compareValues places a journal with null created_at ahead of the others.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.Journal

import java.util.Comparator

import kotlin.comparisons.compareValues

class JournalCreatedAtThenComparator2<T>(private val baseComparator: Comparator<Journal>) : Comparator<Journal> {
    override fun compare(o1: Journal, o2: Journal): Int {

        val baseCompareResult = baseComparator.compare(o1, o2)
        return if (baseCompareResult == 0) {
            compareValues(o1.created_at, o2.created_at)
        } else {
            baseCompareResult
        }
    }
}
