package com.galbetra.familyorganizer.Models

import com.galbetra.familyorganizer.Model2.BaseModel

/**
 * AdModel is used to hold data and functions for the ads that are displayed on screen
 */
class AdModel : BaseModel() {

    override fun docType(): String? {
        return ""
    }

    /**
     * Any two AdModel instances compare as equal, whatever their contents.
     */
    fun equal(otherAdModel: AdModel): Boolean {
        return true
    }
}
