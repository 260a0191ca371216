/*
 * Orders family members by birthday, earliest first, using compareValues, so a null birthday sorts
 * before any set one.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.FamilyMember

import java.util.Comparator

import kotlin.comparisons.compareValues

class FamilyMemberBirthdayComparator<T> : Comparator<FamilyMember> {
    override fun compare(o1: FamilyMember, o2: FamilyMember): Int {
        return compareValues(o1.birthday, o2.birthday)
    }
}
