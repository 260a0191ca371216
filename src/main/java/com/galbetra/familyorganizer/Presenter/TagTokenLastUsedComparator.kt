package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Model2.TagToken

// Orders tag tokens by last used date, newest first
class TagTokenLastUsedComparator : Comparator<TagToken> {
    /**
     * The arguments are swapped to sort in descending order. Because compareValues ranks null
     * lowest, a null lastUsedDate sorts last.
     */
    override fun compare(left: TagToken, right: TagToken): Int {
        return compareValues(right.lastUsedDate, left.lastUsedDate)
    }
}
