/*
 * Wraps a base journal ordering and breaks its ties by created_at, ascending. Any nonzero base
 * result is returned unchanged, and a null created_at sorts first.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.Journal

import java.util.Comparator

import kotlin.comparisons.compareValues

class JournalCreatedAtThenComparator<T>(private val baseComparator: Comparator<Journal>) : Comparator<Journal> {
    override fun compare(obj1: Journal, obj2: Journal): Int {

        val baseCompareResult = baseComparator.compare(obj1, obj2)
        return if (baseCompareResult == 0) {
            compareValues(obj1.created_at, obj2.created_at)
        } else {
            baseCompareResult
        }
    }
}
