package com.galbetra.familyorganizer.Models

/**
 * AutoJournalEntryData holds the data needed to display the auto journal entries in the layout
 */
class AutoJournalEntryData : JournalEntryDataInterface
