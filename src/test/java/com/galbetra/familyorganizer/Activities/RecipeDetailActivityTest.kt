/*
 * Runs RecipeDetailActivity through its new and edit flows. start() builds the intent extras the
 * recipe list would send. savedRecipeWithIngredient stores a recipe with one ingredient so
 * edit-mode tests have data. Each test calls a click handler directly with a throwaway View, or
 * clicks a menu item or dialog button, then idles the main looper. It then checks the DBDataSource
 * singleton or the intent the activity started. Names carry a random UUID because the database
 * lasts for the whole JVM and lookups go by name.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RecipeDetailActivityTest {
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    /**
     * eventType takes an EventType value and selects the new or the edit flow. The recipe travels
     * under the "recipe" extra.
     */
    private fun start(recipe: Recipe, eventType: Int): RecipeDetailActivity {
        // As RecipeActivity.startNewRecipeActivity / startEditRecipeActivity put them.
        val intent = Intent(RuntimeEnvironment.getApplication(), RecipeDetailActivity::class.java)
            .putExtra("eventtype", eventType).putExtra("recipe", recipe)
        return Robolectric.buildActivity(RecipeDetailActivity::class.java, intent).setup().get()
    }

    private fun savedRecipeWithIngredient(name: String): Recipe {
        val recipe = dbDataSource.createNewRecipe()
        recipe.recipeName = name
        // The id is written back before the ingredient is built, because the ingredient points to
        // the recipe through ingredientRecipe.
        recipe._id = dbDataSource.saveModel(recipe)
        val ingredient = dbDataSource.createNewRecipeIngredients(recipe)
        ingredient.ingredientName = "Flour"
        ingredient.notes = "2 cups"
        ingredient.ingredientRecipe = recipe._id
        dbDataSource.saveModel(ingredient)
        return recipe
    }

    @Test
    fun doneSavesANewRecipeUnderItsName() {
        val name = "Soup " + UUID.randomUUID()
        // An unsaved recipe combined with newEvent is the create flow.
        val activity = start(dbDataSource.createNewRecipe(), AppConstants.EventType.newEvent.value)
        activity.findViewById<EditText>(R.id.recipeNameEditText).setText(name)
        activity.onDonePressed(View(activity))
        shadowOf(Looper.getMainLooper()).idle()

        // The count must be exactly one, so the recipe has to be saved exactly once under the
        // typed name.
        assertEquals(1, dbDataSource.allRecipe.count { it.recipeName == name })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun doneWithoutANameShowsTheErrorAndSavesNothing() {
        // The count is taken before the activity starts, so recipes left by other tests do not
        // matter.
        val countBefore = dbDataSource.allRecipe.size
        val activity = start(dbDataSource.createNewRecipe(), AppConstants.EventType.newEvent.value)
        activity.onDonePressed(View(activity))
        shadowOf(Looper.getMainLooper()).idle()

        // A blank name shows an alert dialog, leaves the database count unchanged and keeps the
        // screen open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(countBefore, dbDataSource.allRecipe.size)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun checklistButtonTurnsTheIngredientsIntoAShoppingList() {
        val name = "Bread " + UUID.randomUUID()
        val activity = start(savedRecipeWithIngredient(name), AppConstants.EventType.editEvent.value)
        activity.onRecipeCheckListClicked(View(activity))
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The new list takes the recipe's name, which is why the name is unique.
        val list = dbDataSource.allShoppingLists.single { it.shoppingListName == name }
        val items = dbDataSource.getAllShoppingListItemsForShoppingList(list)
        // Each ingredient becomes one item: its name becomes itemName and its notes become
        // itemDescription.
        assertEquals(listOf("Flour" to "2 cups"), items.map { it.itemName to it.itemDescription })
    }

    @Test
    fun shareMenuOpensAMailChooserWithTheRecipe() {
        val name = "Cake " + UUID.randomUUID()
        val activity = start(savedRecipeWithIngredient(name), AppConstants.EventType.editEvent.value)
        // clickMenuItem sends the share item to the activity's options-menu handling.
        shadowOf(activity).clickMenuItem(R.id.menu_share)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real mail intent in EXTRA_INTENT. The !! fails the test if it is
        // absent.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", mail.dataString)
        assertEquals(name, mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body lists each ingredient as its name followed by its notes in brackets.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Flour [2 cups]"))
    }

    @Test
    fun deletedPhotoStaysDeletedWhenTheRecipeIsOpenedAgain() {
        val recipe = savedRecipeWithIngredient("Pie " + UUID.randomUUID())
        dbDataSource.saveAttachmentForRecipe(recipe, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        // The recipe is saved again after the attachment, so the stored copy keeps the image name.
        dbDataSource.saveModel(recipe)
        // The activity receives the copy read back from the database, so it opens with the photo
        // attached.
        val activity = start(dbDataSource.getRecipeFromId(recipe._id), AppConstants.EventType.editEvent.value)
        // The photo, then Delete in its bottom sheet.
        activity.onPhotoAddPressed(View(activity))
        clickBottomSheetRow(3)
        shadowOf(Looper.getMainLooper()).idle()

        // The recipe is read again from the database, so the check covers what was stored, not the
        // activity's copy.
        assertNull(dbDataSource.getRecipeFromId(recipe._id).recipeImageName)
    }
}
