/*
 * Loads wallet categories from a Couchbase Lite view keyed by categoryName and presents them
 * either as an ordered list or as a map keyed by _id. Both readers single out the category named
 * "No Category", and both log failures through Timber and return whatever they gathered. One
 * shared instance from getInstance holds the manager and data source.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.WalletCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

public class DBDataSourceWalletCategory {

    private static DBDataSourceWalletCategory ourInstance;
    CouchbaseManager couchbaseManager;
    DBDataSource dbDataSource;

    /**
     * Creates the instance on the first call; later calls return that same instance and ignore
     * their arguments.
     */
    public static DBDataSourceWalletCategory getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager)
    {
        if(ourInstance == null)
        {
            ourInstance = new DBDataSourceWalletCategory(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceWalletCategory(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }


    public WalletCategory getNewWalletCategory() {
        return new WalletCategory();
    }

    /**
     * Builds the list in the view's name order but pulls "No Category" out. If that category
     * exists, it goes first, followed by the unsaved placeholder "- New Category -". For rows
     * Food, No Category, Rent the result is No Category, - New Category -, Food, Rent; without a
     * No Category row, neither entry is added. If several rows are named No Category, only the
     * last one read is kept.
     */
    public ArrayList<WalletCategory> walletCategories()
    {
        Query query = allCategoriesQuery();

        ArrayList<WalletCategory> categories = new ArrayList<>();

        WalletCategory newCategoryTemp = new WalletCategory("- New Category -");
        WalletCategory noCategory = null;

        try {
            QueryEnumerator result = query.run();

            for (Iterator<QueryRow> it = result; it.hasNext();) {
                QueryRow row = it.next();
                Document document = row.getDocument();
                WalletCategory walletCategory = dbDataSource.modelForDocument(document, WalletCategory.class);
                // A null categoryName is treated as an ordinary category.
                if("No Category".equals(walletCategory.categoryName))
                {
                    noCategory = walletCategory;
                }
                else {
                    categories.add(walletCategory);
                }
            }
            if(noCategory != null) {
                categories.add(0,noCategory);
                categories.add(1,newCategoryTemp);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return categories;
    }

    /**
     * Maps the same rows by _id and puts No Category in last, with no placeholder entry. A later
     * row whose _id is already in the map replaces the earlier one.
     */
    public Map<String, WalletCategory> walletCategoriesAsMap()
    {
        Query query = allCategoriesQuery();

        Map<String,WalletCategory> categories = new HashMap<String,WalletCategory>();
        WalletCategory noCategory = null;

        try {
            QueryEnumerator result = query.run();

            for (Iterator<QueryRow> it = result; it.hasNext();) {
                QueryRow row = it.next();
                Document document = row.getDocument();
                WalletCategory walletCategory = dbDataSource.modelForDocument(document, WalletCategory.class);
                if("No Category".equals(walletCategory.categoryName))
                {
                    noCategory = walletCategory;
                }
                else {
                    categories.put(walletCategory._id, walletCategory);
                }
            }
            if(noCategory != null)
            {
                categories.put(noCategory._id, noCategory);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return categories;
    }

    /**
     * Emits DOC_TYPE_WALLET_CATEGORY documents that are not marked deleted, keyed by categoryName,
     * which sets the order walletCategories starts from.
     */
    Query allCategoriesQuery()
    {
        View authUser = couchbaseManager.getView("allWalletCategories");
        if (authUser.getMap() == null) {
            authUser.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_WALLET_CATEGORY".equals(type) && couchbaseManager.markDeleted(document) == false) {
                        emitter.emit(document.get("categoryName"), document);
                    }
                }
            }, "1");
        }
        return authUser.createQuery();
    }



}
