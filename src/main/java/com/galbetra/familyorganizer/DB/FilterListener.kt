/*
 * Callback interface that answers, for a Couchbase Lite Document, whether it may be pushed.
 */
package com.galbetra.familyorganizer.DB

import com.couchbase.lite.Document

interface FilterListener {
    fun canDocumentBePushed(document : Document) : Boolean
}
