/*
 * Declares an empty HistoryRecyclerAdapter class with no members.
 */
package com.galbetra.familyorganizer.Adapters

class HistoryRecyclerAdapter
