/*
 * Lists recipes with a name, a five-star rating and a circular thumbnail. The adapter also serves
 * as the DeleteActionListener for a DeleteActionMenu that drives multi-select deletion. A long
 * press starts the action mode and tells the presenter. A tap either updates the row's selection
 * highlight in that mode or forwards the recipe to the presenter. Thumbnails load asynchronously
 * from DBDataSource. Results are posted to the main looper and applied only if the holder still
 * shows the same recipe, which is tracked through the photo view's tag.
 */
package com.galbetra.familyorganizer.Adapters

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.RecipeActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.DeleteActionListener
import com.galbetra.familyorganizer.utils.DeleteActionMenu

import java.lang.ref.WeakReference
import java.util.ArrayList

class RecipeRecyclerViewAdapter(val activity: RecipeActivity) : RecyclerView.Adapter<RecipeRecyclerViewAdapter.ViewHolder>(), DeleteActionListener {
    /**
     * Backing data for the rows. Selection checks, clicks and the delete menu all index into this
     * list by adapter position.
     */
    var list: MutableList<Recipe> = ArrayList()

    /**
     * The menu is created with this adapter as its listener. It calls back into
     * onDestroyActionResult, getAdapterList and baseModelToRemove.
     */
    private var deleteActionMenu: DeleteActionMenu = DeleteActionMenu(activity, this)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeRecyclerViewAdapter.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.list_item_recipe, false))
    }

    override fun onBindViewHolder(holder: RecipeRecyclerViewAdapter.ViewHolder, position: Int) {
        // The background is set on both branches because holders are recycled. Selection is looked
        // up by the bound position.
        if (deleteActionMenu.containsIndex(position)) {
            holder.layout.setBackgroundColor(activity.recipePresenter.highlightColor)
        } else {
            holder.layout.setBackgroundColor(Color.TRANSPARENT)
        }
        val recipe = list[position]
        holder.name.text = recipe.recipeName
        // A rating outside 0 to 5 matches no branch in setRating, so the stars keep whatever the
        // recycled holder last showed.
        setRating(recipe.starRating.toInt(), holder)

        val recipeImageName = recipe.recipeImageName
        // The thumbnail is fetched only when an image name is present and non-blank. The progress
        // bar stays visible until the load finishes.
        holder.photo.setImageDrawable(null)
        // The cleared drawable stops a recycled row from showing the previous recipe's photo. The
        // tag marks which recipe this binding belongs to. Example: a holder bound to recipe A is
        // rebound to B before A's thumbnail arrives, so the tag is B and A's result is ignored.
        holder.photo.tag = recipe
        if (recipeImageName != null && !recipeImageName.isBlank()) {
            holder.itemView.findViewById<ProgressBar>(R.id.recipePhotoProgressBar).visibility = View.VISIBLE

            // The pending load holds the holder only weakly, so it does not keep a discarded
            // holder's views alive. If the holder is gone, the callbacks do nothing.
            val weakHolder = WeakReference(holder)
            DBDataSource.getInstance(StartApp.INSTANCE.applicationContext)
                    .getRecipeThumbnail(recipe, object : BitmapLoadListener {
                        override fun onCompleted(bitmap: Bitmap?) {
                            // A null bitmap, or a failed conversion to a circular drawable, falls
                            // through the elvis to onFailure, so the spinner is still hidden.
                            bitmap?.getCircularDrawable(StartApp.INSTANCE.applicationContext)?.let { drawable ->
                                Handler(Looper.getMainLooper()).post {
                                    weakHolder.get()?.let { thisHolder ->
                                        if (thisHolder.photo.tag === recipe) {
                                            thisHolder.itemView.findViewById<ProgressBar>(R.id.recipePhotoProgressBar).visibility = View.GONE
                                            thisHolder.photo.setImageDrawable(drawable)
                                        }
                                    }
                                }
                            } ?: onFailure("")
                        }

                        // On failure the spinner is hidden and the photo stays empty, again only
                        // while the holder still shows this recipe.
                        override fun onFailure(error: String) {
                            Handler(Looper.getMainLooper()).post {
                                weakHolder.get()?.let { thisHolder ->
                                    if (thisHolder.photo.tag === recipe) {
                                        thisHolder.itemView.findViewById<ProgressBar>(R.id.recipePhotoProgressBar).visibility = View.GONE
                                    }
                                }
                            }
                        }

                    })
        } else {
            // With no image name, the spinner is hidden at once, so a recycled holder does not
            // keep one spinning from an earlier binding.
            holder.itemView.findViewById<ProgressBar>(R.id.recipePhotoProgressBar).visibility = View.GONE
        }
    }

    /**
     * Maps a count to filled stars. For example, 3 turns stars one to three on and four and five
     * off. Every branch sets all five views, so a recycled row is fully reset.
     */
    private fun setRating(starRating: Int, holder: RecipeRecyclerViewAdapter.ViewHolder) {
        when (starRating) {
            0 -> {
                holder.star1.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star2.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star3.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star4.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star5.setImageDrawable(activity.recipePresenter.offStarDrawable)
            }
            1 -> {
                holder.star1.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star2.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star3.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star4.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star5.setImageDrawable(activity.recipePresenter.offStarDrawable)
            }
            2 -> {
                holder.star1.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star2.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star3.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star4.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star5.setImageDrawable(activity.recipePresenter.offStarDrawable)
            }
            3 -> {
                holder.star1.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star2.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star3.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star4.setImageDrawable(activity.recipePresenter.offStarDrawable)
                holder.star5.setImageDrawable(activity.recipePresenter.offStarDrawable)
            }
            4 -> {
                holder.star1.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star2.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star3.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star4.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star5.setImageDrawable(activity.recipePresenter.offStarDrawable)
            }
            5 -> {
                holder.star1.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star2.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star3.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star4.setImageDrawable(activity.recipePresenter.onStarDrawable)
                holder.star5.setImageDrawable(activity.recipePresenter.onStarDrawable)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The menu calls this when its action mode ends, and the presenter is told the contextual list
     * is gone.
     */
    override fun onDestroyActionResult() {
        activity.recipePresenter.notifyPresenterOfContextListDestroyed()
    }

    /**
     * Hands the menu the live list, so it can map selected positions to recipes.
     */
    override fun getAdapterList(): List<BaseModel> {
        return list
    }

    /**
     * The cast assumes the menu only passes back items taken from this adapter's list. The removal
     * itself is left to the presenter.
     */
    override fun baseModelToRemove(baseModel: BaseModel) {
        activity.recipePresenter.notifyPresenterOfListItemToDelete(baseModel as Recipe)
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val layout: RelativeLayout = itemView.findViewById(R.id.layout)
        val name: TextView = itemView.findViewById(R.id.recipeName)
        val star1: ImageView = itemView.findViewById(R.id.recipeStarOne)
        val star2: ImageView = itemView.findViewById(R.id.recipeStarTwo)
        val star3: ImageView = itemView.findViewById(R.id.recipeStarThree)
        val star4: ImageView = itemView.findViewById(R.id.recipeStarFour)
        val star5: ImageView = itemView.findViewById(R.id.recipeStarFive)
        val photo: ImageView = itemView.findViewById(R.id.recipePhoto)


        init {
            // The action mode is started and the presenter told before the selection check, so the
            // pressed row becomes part of the selection. Returning true consumes the long press,
            // so no click follows it.
            itemView.setOnLongClickListener {
                deleteActionMenu.startActionMode()
                activity.recipePresenter.notifyPresenterOfContextListCreated()
                // adapterPosition is NO_POSITION while the holder is being removed or awaits
                // layout. Skipping that case avoids indexing the list with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (deleteActionMenu.isSelected(adapterPosition, list[adapterPosition])) {
                        layout.setBackgroundColor(activity.recipePresenter.highlightColor)
                    } else {
                        layout.setBackgroundColor(Color.TRANSPARENT)
                    }
                }

                true
            }

            // In multi-select mode a tap only updates selection and highlight. Outside it, the
            // tapped recipe goes to the presenter.
            itemView.setOnClickListener {
                if (deleteActionMenu.isInMultiSelectMode) {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        if (deleteActionMenu.isSelected(adapterPosition, list[adapterPosition])) {
                            layout.setBackgroundColor(activity.recipePresenter.highlightColor)
                        } else {
                            layout.setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                } else if (adapterPosition != RecyclerView.NO_POSITION) {
                    activity.recipePresenter.notifyPresenterOfItemClick(list[adapterPosition])
                }
            }
        }

    }
}
