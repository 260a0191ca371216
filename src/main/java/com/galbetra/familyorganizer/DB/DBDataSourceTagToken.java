/*
 * Loads tag-token documents through a Couchbase Lite view that indexes every non-deleted tag token
 * by its tagName. Each method runs the unfiltered query from allTagTokensQuery and converts each
 * row with dbDataSource.modelForDocument. Results are returned as one token found by name, a list
 * of all tokens, or a map keyed by name or by id.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.TagToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DBDataSourceTagToken {
    /**
     * Single shared instance, created by the first getInstance call; later calls ignore their
     * arguments.
     */
    private static DBDataSourceTagToken ourInstance;

    DBDataSource dbDataSource;
    CouchbaseManager couchbaseManager;

    public static DBDataSourceTagToken getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceTagToken(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceTagToken(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    public TagToken getNewTagToken() {
        return new TagToken();
    }

    /**
     * Scans every row, since no key range is set, and returns the first token whose tagName equals
     * tagName. Returns null when none matches or when the query fails.
     */
    public TagToken getTagToken(String tagName) {
        Query query = allTagTokensQuery();
        TagToken tagToken = null;

        try {
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document doc = row.getDocument();
                TagToken tToken = (TagToken) dbDataSource.modelForDocument(doc, TagToken.class);
                if (tToken.tagName.equals(tagName)) {
                    tagToken = tToken;
                    break;
                }
            }
        } catch (Exception ex) {
        }

        return tagToken;
    }

    public List<TagToken> getAllTagTokens() {
        Query query = allTagTokensQuery();
        List<TagToken> allTagTokens = new ArrayList<TagToken>();

        try {
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document doc = row.getDocument();
                TagToken tagToken = (TagToken) dbDataSource.modelForDocument(doc, TagToken.class);
                allTagTokens.add(tagToken);
            }
        } catch (Exception ex) {
        }

        return allTagTokens;
    }

    /**
     * Later rows overwrite earlier ones under the same key, so when names are duplicated only the
     * last token in view key order is kept.
     */
    public Map<String, TagToken> allTagTokensMapByName() {
        Query query = allTagTokensQuery();
        Map<String, TagToken> allTagTokens = new HashMap<String, TagToken>();

        try {
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document doc = row.getDocument();
                TagToken tagToken = (TagToken) dbDataSource.modelForDocument(doc, TagToken.class);
                allTagTokens.put(tagToken.tagName, tagToken);
            }
        } catch (Exception ex) {
        }

        return allTagTokens;
    }

    /**
     * Keyed by document _id. Unlike the other lookups, a failure here is logged through Timber
     * before the partial map is returned.
     */
    public Map<String, TagToken> getTagTokensMapByID() {
        Query query = allTagTokensQuery();
        Map<String, TagToken> allTagTokens = new HashMap<String, TagToken>();

        try {
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document doc = row.getDocument();
                TagToken tagToken = (TagToken) dbDataSource.modelForDocument(doc, TagToken.class);

                allTagTokens.put(tagToken._id, tagToken);
            }
        } catch (Exception ex) {
            Timber.e(ex);
        }

        return allTagTokens;
    }

    /**
     * The mapper is installed only when the view has none, with version "1"; Couchbase Lite
     * rebuilds the index when that version string changes.
     */
    Query allTagTokensQuery() {
        View view = couchbaseManager.getView("allTagToken");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("DOC_TYPE_TAG_TOKEN".equals(type)
                            && couchbaseManager.markDeleted(document)==false) {
                        // The row key is the tag name and the row value is the whole document, but
                        // the lookups above read documents through row.getDocument.
                        emitter.emit(document.get("tagName"), document);
                    }
                }
            };
            view.setMap(map, "1");
        }

        return view.createQuery();
    }
}
