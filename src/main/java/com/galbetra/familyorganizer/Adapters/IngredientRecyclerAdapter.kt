/*
 * Lists a recipe's ingredients, showing each name and, when non-empty, its notes. A tap on a row's
 * layout passes the ingredient and its position to the host activity's recipeDetailPresenter.
 * swapItems replaces the whole list and redraws every row.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.RecipeDetailActivity
import com.galbetra.familyorganizer.Model2.RecipeIngredient
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate

class IngredientRecyclerAdapter(private val activity: RecipeDetailActivity) :
    RecyclerView.Adapter<IngredientRecyclerAdapter.ViewHolder>() {

    var list = mutableListOf<RecipeIngredient>()

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        var name: TextView = item.findViewById(R.id.ingredientName)
        var notes: TextView = item.findViewById(R.id.ingredientDescription)
        var layout: RelativeLayout = item.findViewById(R.id.layout)


        init {
            layout.setOnClickListener {
                val position = adapterPosition
                // adapterPosition is NO_POSITION (-1) while the holder is detached or its data is
                // changing; indexing list with it would throw.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                activity.recipeDetailPresenter.notifyPresenterOfIngredientClick(list[position],position)
            }
        }




    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ingredient = list[position]

        holder.name.text = ingredient.ingredientName
        // An empty notes string hides the view with GONE so the row collapses; both branches set
        // visibility, which recycled rows need.
        if (ingredient.notes != ""){
            holder.notes.text = ingredient.notes
            holder.notes.visibility = View.VISIBLE
        } else {
            holder.notes.visibility = View.GONE
        }

    }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.list_item_ingredient, false))
    }

    fun swapItems(ingredientsList : List<RecipeIngredient>) {

        // toMutableList makes a copy, so later edits to the caller's list do not reach the adapter
        // until swapItems is called again.
        list = ingredientsList.toMutableList()
        notifyDataSetChanged()
    }


}
