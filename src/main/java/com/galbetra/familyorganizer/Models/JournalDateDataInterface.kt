package com.galbetra.familyorganizer.Models

/**
 * JournalDateDataInterface holds marker for interface for the journal buttons and the titles when we change months
 */
interface JournalDateDataInterface
