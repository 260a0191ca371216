/*
 * Sorts family members ascending by their ordering value converted to Int, so lower orderings come
 * first.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.FamilyMember

class FamilyMemberOrderingComparator : Comparator<FamilyMember> {
    override fun compare(left: FamilyMember, right: FamilyMember): Int {
        return compareValues(left.ordering.toInt(), right.ordering.toInt())
    }
}
