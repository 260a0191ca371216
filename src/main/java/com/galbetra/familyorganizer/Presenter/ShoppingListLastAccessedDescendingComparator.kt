/*
 * Sorts shopping lists by listLastAccessed, newest first: the arguments go into compareValues
 * swapped, which reverses its ascending order.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.ShoppingList

import java.util.Comparator

import kotlin.comparisons.compareValues

class ShoppingListLastAccessedDescendingComparator<T> : Comparator<ShoppingList> {
    override fun compare(slFirst: ShoppingList, slSecond: ShoppingList): Int {

        return compareValues(slSecond.listLastAccessed, slFirst.listLastAccessed)
    }
}
