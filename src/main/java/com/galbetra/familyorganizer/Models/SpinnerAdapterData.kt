/*
 * Mutable holder for a spinner label and three interval values, all empty or zero at first;
 * toString shows the label.
 */
package com.galbetra.familyorganizer.Models

class SpinnerAdapterData {
    var spinnerText: String
    var intervalType: Int
    var interval: Int
    var interval2: Int
    var interval3: Int
    init {
        spinnerText = ""
        intervalType = 0
        interval = 0
        interval2 = 0
        interval3 = 0
    }

    override fun toString(): String = spinnerText
}
