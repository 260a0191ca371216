/*
 * Checks that a delete reported to RecipePresenter removes the recipe from the database and from
 * the star adapter's list. The recipe is saved before the activity starts, so it appears in the
 * alphabet adapter once the main looper idles. The instance taken from that adapter, not the one
 * that was saved, is what the presenter receives.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import com.galbetra.familyorganizer.DB.DBDataSource
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RecipeActivityTest {
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun deleteInContextModeRemovesTheRecipe() {
        val recipe = dbDataSource.createNewRecipe()
        // A random UUID keeps the name unique in the database, which is shared by every test in
        // the JVM.
        recipe.recipeName = "Stew " + UUID.randomUUID()
        val id = dbDataSource.saveModel(recipe)
        val activity = Robolectric.buildActivity(RecipeActivity::class.java).setup().get()
        // Idling lets the activity finish loading its lists before the test looks in them.
        shadowOf(Looper.getMainLooper()).idle()

        // What the context menu's Delete reports through RecipeRecyclerViewAdapter.baseModelToRemove.
        val listed = activity.recipeAlphabetAdapter.list.single { it._id == id }
        activity.recipePresenter.notifyPresenterOfListItemToDelete(listed)
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(dbDataSource.allRecipe.any { it._id == id })
        // The star adapter's list must drop the recipe as well as the database.
        assertFalse(activity.recipeStarAdapter.list.any { it._id == id })
    }
}
