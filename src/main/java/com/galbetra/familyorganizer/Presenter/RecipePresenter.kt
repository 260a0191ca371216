/*
 * Connects the recipe screen to its data stores. The activity reports lifecycle, tab, list,
 * floating-button and rating events here, and the presenter answers by calling back into the
 * activity, the recipe database or the local preference store. Both recipe lists come from one
 * database read and are pushed to the activity together. Refreshes from resume and from closing
 * the context list wait until tab creation has done the first load and set listsInstantiated. A
 * deletion writes to the database first and then removes the recipe in place from both adapters
 * instead of reloading them.
 */
package com.galbetra.familyorganizer.Presenter

import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.google.android.material.tabs.TabLayout
import com.galbetra.familyorganizer.Activities.RecipeActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateDataGenerator

class RecipePresenter(private var recipeActivity: RecipeActivity) {

    val dbDataSource: DBDataSource = DBDataSource.getInstance(recipeActivity.applicationContext)
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(recipeActivity.applicationContext)

    /**
     * Colours and star drawables are resolved once, from the activity, when the presenter is
     * constructed.
     */
    var accentColor: Int = ContextCompat.getColor(recipeActivity, R.color.colorTabOffWhite)
    var highlightColor: Int = ContextCompat.getColor(recipeActivity, R.color.colorHighlightRecipe)

    var onStarDrawable: Drawable? = recipeActivity.getDrawable(R.drawable.recipe_star_on)
    var offStarDrawable: Drawable? = recipeActivity.getDrawable(R.drawable.recipe_star_off)

    fun notifyPresenterOfOnCreateCompleted() {

    }

    fun notifyPresenterOfOnResumeCompleted() {
        recipeActivity.showFab()

        // Skipped until notifyPresenterOfTabsCreation has set listsInstantiated, so the first load
        // happens there and not on the first resume.
        if (recipeActivity.listsInstantiated) {
            val pair = getListsFromDb()
            updateListsFromDb(pair.first, pair.second)
        }
    }

    fun notifyPresenterOfTabsCreation() {
        val pair = getListsFromDb()
        updateListsFromDb(pair.first, pair.second)
        // Set only after the first load, so later resumes and context-list closes know they can
        // refresh.
        recipeActivity.listsInstantiated = true
    }

    // First list: by star rating (highest first), then by name; second list: by name only.
    private fun getListsFromDb(): Pair<MutableList<Recipe>, MutableList<Recipe>> {
        val list = dbDataSource.allRecipe
        val starList: MutableList<Recipe> = mutableListOf()
        val alphabetList: MutableList<Recipe> = mutableListOf()

        // Every recipe needs a non-null starRating, compared as an Int. For example, C rated 3, A
        // rated 5 and B rated 3 come out as A, B, C, because ties fall back to the name.
        starList.addAll((list.sortedWith(compareByDescending<Recipe> { it.starRating!!.toInt() }.thenBy { it.recipeName })).asIterable())
        // sortedWith returns a new list, so both orderings come from the same read without
        // changing it.
        alphabetList.addAll((list.sortedWith(compareBy { it.recipeName })).asIterable())

        return Pair(starList, alphabetList)
    }

    private fun updateListsFromDb(starList: MutableList<Recipe>, alphabetList: MutableList<Recipe>) {
        recipeActivity.recipeStarChangeData(starList)
        recipeActivity.recipeAlphabetChangeData(alphabetList)
    }

    fun notifyPresenterOfTabSelected(tab: TabLayout.Tab) {
        recipeActivity.tabSelected(tab)
    }

    fun notifyPresenterOfTabUnselected(tab: TabLayout.Tab) {
        recipeActivity.tabUnselected(tab)
    }

    fun notifyPresenterOfItemClick(recipe: Recipe) {
        recipeActivity.startEditRecipeActivity(recipe)
    }

    fun notifyPresenterOfFabPressed() {
        // The new recipe is created in the database before the activity opens, and that record is
        // handed to it.
        val newRecipe = dbDataSource.createNewRecipe()
        recipeActivity.startNewRecipeActivity(newRecipe)
    }

    fun notifyPresenterOfContextListCreated() {
        recipeActivity.disableTabs()
        recipeActivity.hideFab()
    }

    fun notifyPresenterOfContextListDestroyed() {
        recipeActivity.enableTabs()
        recipeActivity.showFab()

        if (recipeActivity.listsInstantiated) {
            val pair = getListsFromDb()
            updateListsFromDb(pair.first, pair.second)
        }
    }

    fun notifyPresenterOfListItemToDelete(recipe: Recipe) {
        // Attachments are removed before the recipe record itself.
        dbDataSource.deleteRecipeAttachment(recipe)
        dbDataSource.deleteModel(recipe)
        removeItemFromLists(recipe)
        recipeActivity.toggleVisibilityOfAlphabetRecycler()
        recipeActivity.toggleVisibilityOfStarRecycler()
        recipeActivity.enableTabs()
        recipeActivity.showFab()
    }

    private fun removeItemFromLists(recipe: Recipe) {
        val starListIndex = recipeActivity.recipeStarAdapter.list.indexOfFirst {it._id == recipe._id}
        val alphabetListIndex = recipeActivity.recipeAlphabetAdapter.list.indexOfFirst {it._id == recipe._id}

        // Both indices are found before anything is removed. If the recipe is missing from either
        // adapter, neither list changes, and each removal notification uses that list's own index.
        if (starListIndex != -1 && alphabetListIndex != -1) {
            recipeActivity.recipeAlphabetAdapter.list.removeAt(alphabetListIndex)
            recipeActivity.recipeStarAdapter.list.removeAt(starListIndex)

            recipeActivity.notifyViewToNotifyStarItemRemoved(starListIndex)
            recipeActivity.notifyViewToNotifyAlphabetItemRemoved(alphabetListIndex)
        }
    }



    fun notifyPresenterOfOnDestroy() {
        dbDataSource.clearCacheRecipe()
    }

    fun notifyPresenterOfRatePositive() {
        localDataSource.hasRated = true
        // A negative answer sets only the session flag and leaves hasRated as it was.
        localDataSource.hasShownRateDuringThisSession = true
        recipeActivity.startGoogleRateActivity()
    }

    fun notifyPresenterOfRateNegative() {
        localDataSource.hasShownRateDuringThisSession = true
    }


    fun notifyPresenterOfEnterAnimationCompleted() {
        // Whether to prompt is decided by DateDataGenerator using the recipe-specific preference
        // key.
        if (DateDataGenerator.shouldShowRateAppDialog(recipeActivity.applicationContext, R.string.rate_recipes_key)) {
            recipeActivity.showRateDialog()
        }
    }


}
