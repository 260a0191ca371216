package com.galbetra.familyorganizer.Models

import java.util.Date

/**
 * JournalHeaderData is the interface object for the division of journal entries that share a single day
 */
class JournalHeaderData : JournalEntryDataInterface {
    /**
     * This defaults to the moment the header object is created until it is assigned.
     */
    var date = Date()
}
