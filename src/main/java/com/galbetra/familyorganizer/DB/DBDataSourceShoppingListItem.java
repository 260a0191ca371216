/*
 * Reads shopping-list items from a Couchbase Lite view that indexes each non-deleted item document
 * by the id of the list it belongs to. Every public query method builds a fresh query from
 * shoppingListItemQuery and runs it. Per-list methods set the start and end key to the same list
 * id. Rows are turned into ShoppingListItem objects in one of two ways: through
 * dbDataSource.modelForDocument, or through the local shoppingListItemMapper, which copies raw
 * document properties. Exceptions thrown while a query runs are swallowed, and the method returns
 * whatever it had gathered so far.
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
import com.galbetra.familyorganizer.utils.CgUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public class DBDataSourceShoppingListItem {
    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static DBDataSourceShoppingListItem ourInstance;

    DBDataSource dbDataSource;
    CouchbaseManager couchbaseManager;

    /**
     * Later calls return the instance built on the first call and ignore their arguments, so the
     * first caller's DBDataSource and CouchbaseManager are used from then on.
     */
    public static DBDataSourceShoppingListItem getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceShoppingListItem(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceShoppingListItem(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    public ShoppingListItem getNewShoppingListItem() {
        return new ShoppingListItem();
    }

    /**
     * Returns the number of items with no completion time, plus a flag that is true only when that
     * number is zero and the list has at least one row. Example: three rows, all with completedGMT
     * set, give (0, true); a list with no rows gives (0, false).
     */
    public Pair<Integer, Boolean> shoppingListItemsCountAndIsCompleted(ShoppingList shoppingList) {
        Query query = shoppingListItemQuery();
        Integer itemCount = 0;
        Integer itemCompletedCount = 0;
        boolean isCompleted = false;

        try {
            // Equal start and end keys select exactly the rows whose emitted key, the item's
            // shoppingList value, equals this list id.
            query.setStartKey(shoppingList._id);
            query.setEndKey(shoppingList._id);
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                Document document = result.next().getDocument();
                ShoppingListItem shoppingListItem = (ShoppingListItem) dbDataSource.modelForDocument(document, ShoppingListItem.class);
                if (shoppingListItem.getCompletedGMT() == null)
                    itemCount++;
                // Incremented for every row whatever its completion state, so it is non-zero
                // whenever the list has any item at all.
                itemCompletedCount++;
            }
            if (itemCount == 0 && itemCompletedCount != 0) {
                isCompleted = true;
            }
        } catch (Exception ex) {

        }
        return new Pair<Integer, Boolean>(itemCount, isCompleted);
    }

    /**
     * Counts the open items of a list by id, using the local mapper instead of modelForDocument;
     * one date formatter is created per call and reused for every row.
     */
    public int shoppingListItemsCount(String shoppingListId) {
        Query query = shoppingListItemQuery();
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        int count = 0;

        try {
            query.setStartKey(shoppingListId);
            query.setEndKey(shoppingListId);
            QueryEnumerator result = query.run();

            while (result.hasNext()) {
                QueryRow nextRow = result.next();
                ShoppingListItem shoppingListItem = shoppingListItemMapper(dateFormat, nextRow.getDocument());
                if (shoppingListItem.getCompletedGMT() == null)
                    count++;
            }
        } catch (Exception ex) {

        }

        return count;
    }

    /**
     * Returns all items of the list, with open items first; within each group, items are ordered
     * by ascending ordering value.
     */
    public List<ShoppingListItem> shoppingListItems(ShoppingList shoppingList) {
        Query query = shoppingListItemQuery();
        List<ShoppingListItem> allShoppingListItems = new ArrayList<ShoppingListItem>();
        try {
            query.setStartKey(shoppingList._id);
            query.setEndKey(shoppingList._id);
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document doc = row.getDocument();
                allShoppingListItems.add((ShoppingListItem) dbDataSource.modelForDocument(doc, ShoppingListItem.class));
            }
        } catch (Exception ex) {

        }
        // Sort by ordering, then (stable sort) move incomplete items ahead of completed ones
        Collections.sort(allShoppingListItems, new Comparator<ShoppingListItem>() {
            @Override
            public int compare(ShoppingListItem o1, ShoppingListItem o2) {
                if (o1.getOrdering().intValue() < o2.getOrdering().intValue()) {
                    return -1;
                }
                if (o1.getOrdering().intValue() > o2.getOrdering().intValue()) {
                    return 1;
                }
                return 0;
            }
        });
        // Collections.sort is stable, so this pass keeps the ordering order inside each group.
        // Example: items with ordering 2 (completed), 1 and 3 (both open) become 1, 2, 3 after the
        // first pass and 1, 3, 2 after this one.
        Collections.sort(allShoppingListItems, new Comparator<ShoppingListItem>() {
            @Override
            public int compare(ShoppingListItem o1, ShoppingListItem o2) {
                if (o1.getCompletedGMT() != null && o2.getCompletedGMT() != null) {
                    return 0; //they are the same
                }

                if (o1.getCompletedGMT() == null && o2.getCompletedGMT() != null) {
                    return -1; //o1 is before o2
                } else if (o1.getCompletedGMT() != null && o2.getCompletedGMT() == null) {
                    return 1; //o1 is after o2
                }
                return 0; //they are the same
            }
        });
        return allShoppingListItems;
    }

    /**
     * Returns every non-deleted item across all lists in view key order, with no key range and no
     * sorting.
     */
    public ArrayList<ShoppingListItem> allShoppingListItems() {
        Query query = shoppingListItemQuery();
        ArrayList<ShoppingListItem> allShoppingListItems = new ArrayList<ShoppingListItem>();
        SimpleDateFormat dateFormat = CgUtils.getNewDateStringConverter();
        try {
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document doc = row.getDocument();
                allShoppingListItems.add(shoppingListItemMapper(dateFormat, doc));
            }
        } catch (Exception ex) {

        }
        return allShoppingListItems;
    }

    /**
     * The map function is installed only while the view has none, so it is set once per view.
     * Couchbase Lite reindexes when the version string passed to setMap changes, so any edit to
     * the map body needs a new version value.
     */
    Query shoppingListItemQuery() {
        View view = couchbaseManager.getView("shoppingListItemQuery");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    Object type = document.get("type");
                    // Emits a row only for item documents that couchbaseManager.markDeleted does
                    // not flag. The row key is the document's shoppingList value and the row value
                    // is the whole document.
                    if ("DOC_TYPE_SHOPPING_LIST_ITEM".equals(type)
                            && couchbaseManager.markDeleted(document)==false) {
                        emitter.emit(document.get("shoppingList"), document);
                    }
                }
            };
            view.setMap(map, "3");
        }
        Query query = view.createQuery();

        return query;
    }

    /**
     * Builds an item straight from raw document properties. Date strings are parsed with the
     * caller's formatter, missing or non-string text fields become "", and a missing ordering
     * becomes 0.
     */
    ShoppingListItem shoppingListItemMapper(SimpleDateFormat dateFormat, Document doc) {
        ShoppingListItem shoppingListItem = new ShoppingListItem();
        shoppingListItem.setCompletedGMT(CgUtils.convertFromDateString(dateFormat, (String) doc.getProperties().get("completedGMT")));
        shoppingListItem.created_at = CgUtils.convertFromDateString(dateFormat, (String) doc.getProperties().get("created_at"));
        shoppingListItem._id = parseString(doc.getProperties().get("_id"));
        shoppingListItem.setItemDescription(parseString(doc.getProperties().get("itemDescription")));
        shoppingListItem.setItemName(parseString(doc.getProperties().get("itemName")));
        shoppingListItem.setShoppingList(parseString(doc.getProperties().get("shoppingList")));
        shoppingListItem.type = parseString(doc.getProperties().get("type"));
        shoppingListItem.setOrdering(parseNumber(doc.getProperties().get("ordering")));
        return shoppingListItem;
    }

    /**
     * Null and non-String values both map to "", so callers cannot tell a missing field from one
     * of another type.
     */
    String parseString(Object obj) {
        if (obj == null) {
            return "";
        } else if (obj instanceof String) {
            return (String) obj;
        } else {
            return "";
        }
    }

    /**
     * Numbers pass through unchanged, true becomes 1 and false becomes 0, and null or any other
     * type, such as the string "5", becomes 0.
     */
    Number parseNumber(Object obj) {
        if (obj == null) {
            return 0;
        } else if (obj instanceof Number) {
            return (Number) obj;
        } else if (obj instanceof Boolean) {
            if ((Boolean) obj) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
