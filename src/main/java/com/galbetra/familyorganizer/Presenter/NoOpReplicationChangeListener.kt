/*
 * Accepts replication change events and ignores them, giving a listener that does nothing on any
 * change.
 */
package com.galbetra.familyorganizer.Presenter

import com.couchbase.lite.replicator.Replication
import com.galbetra.familyorganizer.DB.DBDataSource

class NoOpReplicationChangeListener : DBDataSource.ReplicationChangeListener {
    override fun onChange(event: Replication.ChangeEvent) {
        //do nothing
    }
}
