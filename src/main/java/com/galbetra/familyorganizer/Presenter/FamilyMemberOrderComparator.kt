/*
 * Orders family members ascending by their ordering value converted to Int; the type parameter T
 * takes no part in the comparison.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.FamilyMember

class FamilyMemberOrderComparator<T>        () : Comparator<FamilyMember> {
    override fun compare(o1: FamilyMember, o2: FamilyMember): Int {
        return compareValues(o1.ordering.toInt(),o2.ordering.toInt())
    }
}
