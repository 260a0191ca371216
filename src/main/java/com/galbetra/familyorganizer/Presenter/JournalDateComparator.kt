/*
 * Orders journals by dateGMT, oldest first, through compareValues, which puts a null dateGMT
 * before any set date.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.Journal

import java.util.Comparator

import kotlin.comparisons.compareValues

class JournalDateComparator<T> : Comparator<Journal> {
    override fun compare(journal1: Journal, journal2: Journal): Int {

        return compareValues(journal1.dateGMT, journal2.dateGMT)
    }
}
