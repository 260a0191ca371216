/*
 * Wraps a Sticky with expand state and sorts by the sticky's GMT date.
 */
package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.Model2.Sticky
import java.util.Date

class StickyMainModel: DataModelInterface {
    override fun getSortByDate(): Date = sticky.dateGMT
    var isGoingToExpand: Boolean = false
    var isExpanded: Boolean = false
    var sticky: Sticky = Sticky()
    /**
     * Compares the sticky and isExpanded only; isGoingToExpand is ignored.
     */
    fun equal(otherStickyModel: StickyMainModel): Boolean {
        return sticky.equal(otherStickyModel.sticky) && isExpanded == otherStickyModel.isExpanded
    }
}
