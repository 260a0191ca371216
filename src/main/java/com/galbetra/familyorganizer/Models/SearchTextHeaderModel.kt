/*
 * Search list header row that holds only a title, empty by default.
 */
package com.galbetra.familyorganizer.Models

class SearchTextHeaderModel(var headerText: String = ""): SearchDataInterface
