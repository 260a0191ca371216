/*
 * Looks up WalletTransactionRepeat documents by id through a Couchbase Lite view, and defines a
 * second view that indexes wallet transactions by their transactionRepeat value. Models are built
 * by DBDataSource.modelForDocument rather than by a hand-written mapper. One shared instance is
 * made by getInstance.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.WalletTransactionRepeat;

import java.util.Map;

public class DBDataSourceWalletTransactionRepeat {

    /**
     * Created by the first getInstance call; later calls ignore their arguments.
     */
    private static DBDataSourceWalletTransactionRepeat ourInstance;

    CouchbaseManager couchbaseManager;
    DBDataSource dbDataSource;

    public static DBDataSourceWalletTransactionRepeat getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager){
        if (ourInstance == null) {
            ourInstance = new DBDataSourceWalletTransactionRepeat(dbDataSource, couchbaseManager);
        }

        return ourInstance;
    }

    private DBDataSourceWalletTransactionRepeat(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    //-- Wallet Transaction Repeat Object Creator
    public WalletTransactionRepeat createNewWalletTransactionRepeat (){
        WalletTransactionRepeat repeat = new WalletTransactionRepeat();
        return repeat;
    }

    //-- Wallet Transaction Repeat Couchbase Query Accessors
    WalletTransactionRepeat getWalletTransactionRepeatFromDB(String id) {
        // Returns the first row whose key equals id, or null when there is none or when any
        // exception is swallowed without logging.
        Query allRepeat = allWalletRepeatsQuery();
        WalletTransactionRepeat result = null;

        try {
            allRepeat.setStartKey(id);
            allRepeat.setEndKey(id);

            QueryEnumerator queryEnumerator = allRepeat.run();
            if (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();
                result = dbDataSource.modelForDocument(doc, WalletTransactionRepeat.class);
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    Query allWalletRepeatsQuery(){
        // The key is the document's own _id, so equal start and end keys find at most that one
        // document.
        View view = couchbaseManager.getView("allWalletTransactionRepeat");
        if(view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_WALLET_TRANSACTION_REPEAT".equals(type) && !couchbaseManager.markDeleted(document)){
                        emitter.emit(document.get("_id"), document);
                    }
                }
            };
            // The version string goes with the map function; in Couchbase Lite the index is
            // rebuilt only when it changes.
            view.setMap(map, "1");
        }
        Query query = view.createQuery();
        return query;
    }

    Query allWalletCreditRepeatQuery(){
        // Unlike allWalletTransactionsWithRepeatQuery, this view also keeps transactions whose
        // transactionRepeat is an empty string; its different view name gives it a separate index.
        View view = couchbaseManager.getView("allWalletCreditRepeatQuery");
        if(view.getMap() == null){
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_WALLET_TRANSACTION".equals(type) && !couchbaseManager.markDeleted(document)  && document.get("transactionRepeat") != null) {
                        emitter.emit(document.get("transactionRepeat"), document);
                    }
                }
            };
            view.setMap(map, "1");
        }
        Query query = view.createQuery();
        return query;
    }
}
