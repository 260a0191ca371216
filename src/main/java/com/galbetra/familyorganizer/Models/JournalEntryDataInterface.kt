package com.galbetra.familyorganizer.Models

/**
 * JournalEntryDataInterface holds marker for interface for the journal header and the journal entries
 */
interface JournalEntryDataInterface
