/*
 * Finds the ingredient documents that belong to one recipe through a Couchbase Lite view keyed by
 * the recipe id each ingredient stores in ingredientRecipe. Each matching row is turned into a
 * RecipeIngredient by DBDataSource.modelForDocument.
 */
package com.galbetra.familyorganizer.DB;

import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.galbetra.familyorganizer.Model2.Recipe;
import com.galbetra.familyorganizer.Model2.RecipeIngredient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DB interactions for Recipe Ingredients
 */
public class DBDataSourceRecipeIngredient {

    CouchbaseManager couchbaseManager;
    DBDataSource dbDataSource;
    private static DBDataSourceRecipeIngredient ourInstance;

    /**
     * Lazy singleton: only the first call's arguments are kept.
     */
    public static DBDataSourceRecipeIngredient getInstance(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        if (ourInstance == null) {
            ourInstance = new DBDataSourceRecipeIngredient(dbDataSource, couchbaseManager);
        }
        return ourInstance;
    }

    private DBDataSourceRecipeIngredient(DBDataSource dbDataSource, CouchbaseManager couchbaseManager) {
        this.couchbaseManager = couchbaseManager;
        this.dbDataSource = dbDataSource;
    }

    /**
     * Equal start and end keys restrict rows to ingredients whose ingredientRecipe equals this
     * recipe's id. Any exception stops the loop and returns what was collected so far, possibly
     * nothing.
     */
    public List<RecipeIngredient> getRecipeIngredients(Recipe recipe) {
        Query query = recipeIngredientQuery();
        List<RecipeIngredient> recipeIngredients = new ArrayList<>();
        try {
            query.setStartKey(recipe._id);
            query.setEndKey(recipe._id);
            QueryEnumerator rows = query.run();
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                Document doc = row.getDocument();
                RecipeIngredient recipeIngredient = dbDataSource.modelForDocument(doc, RecipeIngredient.class);
                recipeIngredients.add(recipeIngredient);
            }
        } catch (Exception e) {

        }
        return recipeIngredients;
    }

    /**
     * The mapper is set only when the view has none, under version "1", which must change whenever
     * the map logic changes. Documents that markDeleted reports as deleted are not indexed.
     */
    Query recipeIngredientQuery() {
        View v = couchbaseManager.getView("recipeIngredientQuery");
        if (v.getMap() == null) {
            Mapper map = new Mapper() {

                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String)document.get("type");
                    if ("DOC_TYPE_RECIPE_INGREDIENT".equals(type)) {
                        if (!couchbaseManager.markDeleted(document)) {
                            emitter.emit(document.get("ingredientRecipe"), document);
                        }
                    }
                }
            };
            v.setMap(map, "1");
        }
        return v.createQuery();
    }

    public RecipeIngredient getNewRecipeIngredient() {
        return new RecipeIngredient();
    }
}
