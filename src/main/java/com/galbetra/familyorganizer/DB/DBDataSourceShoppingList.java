/*
 * Reads ShoppingList documents through a Couchbase Lite view and converts each one with
 * dbDataSource.modelForDocument. getAllShoppingLists returns every list not flagged by
 * markDeleted, sorted by its ordering value. getHighestOrderingNumber scans the same view for the
 * largest stored ordering. recentShoppingList builds on getAllShoppingLists to pick a list that
 * still has unfinished items. The single instance comes from the first getInstance call.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.ShoppingList;
import com.galbetra.familyorganizer.Model2.ShoppingListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Delegate for fetching ShoppingList objects from the database.
 * Shopping lists are returned sorted by their ordering number.
 */

public class DBDataSourceShoppingList {

    private static DBDataSourceShoppingList ourInstance;
    CouchbaseManager couchbaseManager;
    DBDataSource dbDataSource ;


    /**
     * Once set, later calls return this instance and ignore their arguments.
     */
    public static DBDataSourceShoppingList getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if(ourInstance==null){
            ourInstance = new DBDataSourceShoppingList(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceShoppingList(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;

    }
    public ShoppingList getNewShoppingList() {
        return new ShoppingList();
    }

    Query allShoppingListQuery() {
        View view = couchbaseManager.getView("allShoppingListQuery");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_SHOPPING_LIST".equals(type) && !couchbaseManager.markDeleted(document)) {
                        // Rows are keyed by shoppingListName; callers here run the query without
                        // keys and then re-sort, so name order only survives among ties.
                        emitter.emit(document.get("shoppingListName"), document);
                    }
                }
            };
            String version = "1";
            view.setMap(map, version);
        }
        Query query = view.createQuery();
        return  query;
    }


    public List<ShoppingList> getAllShoppingLists() {

        Query query = allShoppingListQuery();
        QueryEnumerator result = null;
        List<ShoppingList> shoppingLists = new ArrayList<ShoppingList>();
        try {
            result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                ShoppingList shoppingList = dbDataSource.modelForDocument(document, ShoppingList.class);
                shoppingLists.add(shoppingList);
            }
        } catch (Exception e) {

        }

        // Sorting by ordering replaces the view's name order. Equal orderings compare as 0, and
        // Collections.sort is stable, so ties keep name order. A failure partway through the scan
        // still sorts and returns the lists read so far.
        Collections.sort(shoppingLists, new Comparator<ShoppingList>() {
            @Override
            public int compare(ShoppingList lhs, ShoppingList rhs) {
                if (lhs.getOrdering().intValue()<rhs.getOrdering().intValue()) {
                    return -1;
                } else if (lhs.getOrdering().intValue()>rhs.getOrdering().intValue()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return shoppingLists;
    }


    public ShoppingList getShoppingListFromId(String shoppingListId) {
        Document document = couchbaseManager.getDocumentForId(shoppingListId);
        return dbDataSource.modelForDocument(document, ShoppingList.class);
    }

    public int getHighestOrderingNumber() {
        Query query = allShoppingListQuery();
        QueryEnumerator result = null;
        // Starts at 0, so with no lists, or only negative orderings, the result is 0.
        int maximum = 0;
        try {
            result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                result.getCount();
                Document document = row.getDocument();
                // ordering must be stored as an Integer; a missing or differently typed value
                // throws, and the catch ends the scan with the maximum found so far.
                int currentOrdering = ((Integer)document.getProperties().get("ordering")).intValue();
                maximum = Math.max(maximum, currentOrdering);
            }
        } catch (Exception e) {

        }
        return maximum;
    }

    public ShoppingList recentShoppingList() {
        List<ShoppingList> lists = getAllShoppingLists();
        // Lists whose item list is null or empty are dropped first; if none remain, the result is
        // null.
        List<ShoppingList> listsWithItems = new ArrayList<>();
        for (ShoppingList list : lists) {
            if (list.getShoppingListItems()!=null&&list.getShoppingListItems().size()>0) {
                listsWithItems.add(list);
            }
        }
        if (listsWithItems.isEmpty()) {
            return null;
        }
        // Sorted ascending by listLastAccessed, with never-accessed lists first and then the
        // oldest access first.
        Collections.sort(listsWithItems, new Comparator<ShoppingList>() {
            @Override
            public int compare(ShoppingList lhs, ShoppingList rhs) {
                Date lhsDate = lhs.getListLastAccessed();
                Date rhsDate = rhs.getListLastAccessed();
                if (lhsDate==null) {
                    if (rhsDate==null) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    if (rhsDate==null) {
                        return 1;
                    } else {
                        return lhs.getListLastAccessed().compareTo(rhs.getListLastAccessed());
                    }
                }
            }
        });

        // Returns the first list in that order that has any item whose completedGMT is null; if
        // every item of every list is completed, the result is null. For example, list A (no
        // access date, all items done) and list B (accessed, one open item) give B.
        for (ShoppingList list : listsWithItems) {
            List<ShoppingListItem> incompleteItems = new ArrayList<>();
            for (ShoppingListItem item : list.getShoppingListItems()) {
                if (item.getCompletedGMT()==null) {
                    incompleteItems.add(item);
                }
            }
            if (!incompleteItems.isEmpty()) {
                return list;
            }
        }

        return null;

    }
}
