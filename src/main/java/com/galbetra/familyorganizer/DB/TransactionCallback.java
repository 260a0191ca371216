package com.galbetra.familyorganizer.DB;

import java.util.List;

/**
 * Result of CouchbaseManager.runInTransaction. Both methods are called inside the transaction.
 */
public interface TransactionCallback {

    // the saved document ids, in the order of the revisions given
    void onSuccess(List<String> documentIds);

    void onFailed();
}
