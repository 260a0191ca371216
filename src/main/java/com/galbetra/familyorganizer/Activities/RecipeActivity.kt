/*
 * Shows recipes in two swipeable tabs (a starred list on page 0 and an A-Z list on page 1), with a
 * floating add button and a rating dialog. The activity only draws: lifecycle events, tab changes,
 * button taps and dialog answers go to RecipePresenter. The presenter then calls the public
 * methods here to recolor tabs, show or hide the button and tab strip, replace or remove list
 * items, or open the detail screen. Both adapter fields are assigned outside this class and must
 * be set before any data-change or removal method runs, or Kotlin throws on the lateinit access.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.galbetra.familyorganizer.Adapters.RecipeRecyclerViewAdapter
import com.galbetra.familyorganizer.Adapters.RecipeViewPagerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.Presenter.RecipePresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CustomViewPager
import com.galbetra.familyorganizer.utils.SLViewUtils

class RecipeActivity : AppCompatActivity() {
    /**
     * Created in onCreate before initTabs, because the tab setup already reads its accentColor.
     */
    lateinit var recipePresenter: RecipePresenter
    /**
     * Drives the list on pager page 0. Reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recipeStarAdapter: RecipeRecyclerViewAdapter
    /**
     * Drives the list on pager page 1, under the same lateinit rule as the starred adapter.
     */
    lateinit var recipeAlphabetAdapter: RecipeRecyclerViewAdapter
    var listsInstantiated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe)
        val toolbar: Toolbar = findViewById(R.id.recipeToolbar)
        setSupportActionBar(toolbar)
        // The action bar title is blanked so the activity title appears only once, in the custom
        // toolbar TextView set just below.
        supportActionBar?.title = ""
        val textTitle = findViewById<TextView>(R.id.recipeTitleTextView)
        textTitle.text = title

        // Must come before initTabs, which colors the A-Z tab with recipePresenter.accentColor.
        recipePresenter = RecipePresenter(this)
        initTabs()
        // Plays the slide-in transition for opening; finish plays the reverse pair when the screen
        // closes.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)

        // Sent last, so the presenter sees the tabs and pager adapter already in place.
        recipePresenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()
        recipePresenter.notifyPresenterOfOnResumeCompleted()
    }

    override fun onDestroy() {
        super.onDestroy()
        recipePresenter.notifyPresenterOfOnDestroy()
    }

    /*****************************/
    /* Initialization Methods    */
    /*****************************/

    private fun initTabs() {
        // The pager adapter has to be set before setupWithViewPager, because the TabLayout builds
        // one tab per page. Without pages, getTabAt returns null and the ?. calls below skip the
        // custom views.
        findViewById<CustomViewPager>(R.id.recipeViewPager).adapter =
            RecipeViewPagerAdapter(this)

        findViewById<TabLayout>(R.id.tabsRecipe).setupWithViewPager(findViewById(R.id.recipeViewPager))

        val inflater = LayoutInflater.from(this)
        // Tab 0 starts with a white star and tab 1 with accent-colored text, which fits tab 0
        // being selected at launch. SRC_IN tinting repaints the drawable in one color but keeps
        // its alpha shape.
        findViewById<TabLayout>(R.id.tabsRecipe).getTabAt(0)?.customView =
            (inflater.inflate(R.layout.tab_recipe_item_star, null) as ImageView).apply {
                this.setImageDrawable(getDrawable(R.drawable.star_tab_off))
                this.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }
        findViewById<TabLayout>(R.id.tabsRecipe).getTabAt(1)?.customView =
            (inflater.inflate(R.layout.tab_recipe_item_alpha, null) as TextView).apply {
                this.text = "A-Z"
                this.setTextColor(recipePresenter.accentColor)
            }


        // The ViewPagerOnTabSelectedListener base class moves the pager to the chosen tab, so each
        // override calls super first. The presenter then receives the selection change and answers
        // through tabSelected and tabUnselected.
        findViewById<TabLayout>(R.id.tabsRecipe).addOnTabSelectedListener(object:
            TabLayout.ViewPagerOnTabSelectedListener(findViewById<CustomViewPager>(R.id.recipeViewPager)) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                recipePresenter.notifyPresenterOfTabSelected(tab)
            }

            // Reselecting a tab only runs the base behavior; the presenter is not told.
            override fun onTabReselected(tab: TabLayout.Tab) {
                super.onTabReselected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                super.onTabUnselected(tab)
                recipePresenter.notifyPresenterOfTabUnselected(tab)
            }

        })

    }

    /**************************/
    /* Click Listener Methods    */
    /************************/

    fun onFabPressed(v: View) {
        // The View parameter fits the signature that a layout onClick attribute expects; the view
        // itself is ignored.
        recipePresenter.notifyPresenterOfFabPressed()
    }

    fun startNewRecipeActivity(recipe: Recipe) {
        // New and edit launches differ only in the "eventtype" extra. The recipe travels under
        // "recipe", so Recipe must be Parcelable or Serializable for putExtra to accept it.
        val intent = Intent(this, RecipeDetailActivity::class.java)
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.getValue())
        intent.putExtra("recipe", recipe)
        startActivity(intent)
    }

    fun startEditRecipeActivity(recipe: Recipe) {
        val intent = Intent(this, RecipeDetailActivity::class.java)
        intent.putExtra("eventtype", AppConstants.EventType.editEvent.getValue())
        intent.putExtra("recipe", recipe)
        startActivity(intent)
    }

    fun onBackPressed(v: View) {
        // Uses the default back handling, which finishes the activity and so triggers the
        // slide-out in finish.
        super.onBackPressed()
    }

    /**********************/
    /* View Update Methods */
    /**********************/

    fun tabSelected(tab: TabLayout.Tab) {
        // The color is applied by view type: a TextView gets a text color and an ImageView gets a
        // tint. Custom views of any other type are left unchanged.
        val view = tab.customView
        if (view is TextView) {
            view.setTextColor(Color.WHITE)
        }
        if (view is ImageView) {
            view.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
    }

    fun tabUnselected(tab: TabLayout.Tab) {
        // This is the reverse of tabSelected: the tab goes back to the accent color used when it
        // was first drawn.
        val view = tab.customView
        if (view is TextView) {
            view.setTextColor(recipePresenter.accentColor)
        }
        if (view is ImageView) {
            view.setColorFilter(recipePresenter.accentColor, PorterDuff.Mode.SRC_IN)
        }
    }

    fun disableTabs() {
        // GONE removes the strip from the layout. Turning off pager swiping as well keeps the user
        // on the current page while tabs are hidden.
        findViewById<TabLayout>(R.id.tabsRecipe).visibility = View.GONE
        findViewById<CustomViewPager>(R.id.recipeViewPager).disableScroll(true)
    }

    fun enableTabs() {
        findViewById<TabLayout>(R.id.tabsRecipe).visibility = View.VISIBLE
        findViewById<CustomViewPager>(R.id.recipeViewPager).disableScroll(false)
    }

    fun showFab() {
        // The slide animation starts before the visibility change.
        findViewById<ImageView>(R.id.fabRecipe).startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.animator_slide_up
            )
        )
        findViewById<ImageView>(R.id.fabRecipe).visibility = View.VISIBLE
    }

    fun hideFab() {
        findViewById<ImageView>(R.id.fabRecipe).startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.animator_slide_down
            )
        )
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // it hides.
        findViewById<ImageView>(R.id.fabRecipe).visibility = View.INVISIBLE
    }

    /************************/
    /* Data Change Methods */
    /**********************/

    fun recipeStarChangeData(newDataList: List<Recipe>) {
        // toMutableList makes a new list, so later changes to the caller's list do not reach the
        // adapter. After that comes a full refresh and an empty-state check.
        recipeStarAdapter.list = newDataList.toMutableList()
        applyDataSetChangeForStarAdapter()
    }

    fun applyDataSetChangeForStarAdapter() {
        recipeStarAdapter.notifyDataSetChanged()
        toggleVisibilityOfStarRecycler()
    }

    fun toggleVisibilityOfStarRecycler() {
        // With 0 recipes the list hides and the blank image and text appear; with 1 or more it is
        // the other way round.
        if (recipeStarAdapter.list.size == 0) {
            hideStarRecycler()
        } else {
            showStarRecycler()
        }
    }

    fun recipeAlphabetChangeData(newDataList: List<Recipe>) {
        // Same flow as the starred list, but for pager page 1.
        recipeAlphabetAdapter.list = newDataList.toMutableList()
        applyDataSetChangeForAlphabetAdapter()
    }

    fun applyDataSetChangeForAlphabetAdapter() {
        recipeAlphabetAdapter.notifyDataSetChanged()
        toggleVisibilityOfAlphabetRecycler()
    }

    fun toggleVisibilityOfAlphabetRecycler() {
        if (recipeAlphabetAdapter.list.size == 0) {
            hideAlphabetRecycler()
        } else {
            showAlphabetRecycler()
        }
    }

    /**************************/
    /* Private View Update Methods    */
    /************************/

    private fun showStarRecycler() {
        // The page is found by its index among the pager's child views, so this relies on child 0
        // being the starred page. If that page is not attached yet, getChildAt returns null and
        // every step here does nothing.
        val child = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(0)
        val recycler = child?.findViewById<RecyclerView>(R.id.recipeRecycler)
        recycler?.visibility = View.VISIBLE

        val noElementsText = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(0)
        val messageRecycler = noElementsText?.findViewById<ImageView>(R.id.blankRecipeImage)
        messageRecycler?.visibility = View.GONE

        val noElementsImage = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(0)
        val messageText = noElementsImage?.findViewById<TextView>(R.id.blankRecipeText)
        messageText?.visibility = View.GONE
    }

    private fun hideStarRecycler() {
        val child = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(0)
        val recycler = child?.findViewById<RecyclerView>(R.id.recipeRecycler)
        // INVISIBLE keeps the list's layout space while the placeholder image and text are shown
        // in its place.
        recycler?.visibility = View.INVISIBLE

        val noElementsText = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(0)
        val messageRecycler = noElementsText?.findViewById<ImageView>(R.id.blankRecipeImage)
        messageRecycler?.visibility = View.VISIBLE

        val noElementsImage = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(0)
        val messageText = noElementsImage?.findViewById<TextView>(R.id.blankRecipeText)
        messageText?.visibility = View.VISIBLE
    }

    private fun showAlphabetRecycler() {
        // Same lookup as the starred methods, using child index 1 for the A-Z page.
        val child = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(1)
        val recycler = child?.findViewById<RecyclerView>(R.id.recipeRecycler)
        recycler?.visibility = View.VISIBLE

        val noElementsText = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(1)
        val messageRecycler = noElementsText?.findViewById<ImageView>(R.id.blankRecipeImage)
        messageRecycler?.visibility = View.GONE

        val noElementsImage = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(1)
        val messageText = noElementsImage?.findViewById<TextView>(R.id.blankRecipeText)
        messageText?.visibility = View.GONE
    }

    private fun hideAlphabetRecycler() {
        val child = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(1)
        val recycler = child?.findViewById<RecyclerView>(R.id.recipeRecycler)
        recycler?.visibility = View.INVISIBLE

        val noElementsText = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(1)
        val messageRecycler = noElementsText?.findViewById<ImageView>(R.id.blankRecipeImage)
        messageRecycler?.visibility = View.VISIBLE

        val noElementsImage = findViewById<CustomViewPager>(R.id.recipeViewPager).getChildAt(1)
        val messageText = noElementsImage?.findViewById<TextView>(R.id.blankRecipeText)
        messageText?.visibility = View.VISIBLE
    }

    /**************************/
    /* Animations    */
    /************************/
    override fun finish() {
        super.finish()
        // Must run after super.finish so the closing transition replaces the default one; it
        // mirrors the pair set in onCreate.
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    /**************************/
    /* Lifecycle Methods    */
    /************************/

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        // The presenter learns when the opening slide has finished, after onCreate and onResume
        // have already been reported.
        recipePresenter.notifyPresenterOfEnterAnimationCompleted()
    }

    /*************************/
    /* Rating App Dialog    */
    /***********************/

    fun showRateDialog() {
        val builder = AlertDialog.Builder(this, R.style.RateAlertDialog)
        builder.setTitle(getString(R.string.rate_title))
        builder.setMessage(getString(R.string.rate_message))
        // The dialog can't be canceled, so the user has to press one of the two buttons. Each
        // button reports to the presenter and then closes the dialog.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.rate_positive) { dialog, _ ->
            recipePresenter.notifyPresenterOfRatePositive()
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.rate_negative) { dialog, _ ->
            recipePresenter.notifyPresenterOfRateNegative()
            dialog.dismiss()
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    fun startGoogleRateActivity() {
        // The store rating screen is opened by the SLViewUtils helper.
        SLViewUtils.startGoogleRateActivity(this as Activity)
    }

    /*********************************/
    /* Remove Events    */
    /********************************/

    fun notifyViewToNotifyAlphabetItemRemoved(position: Int) {
        // Only animates the removal at that position; the adapter's list must already be missing
        // that item. The empty-state check is not rerun here.
        recipeAlphabetAdapter.notifyItemRemoved(position)
    }

    fun notifyViewToNotifyStarItemRemoved(position: Int) {
        // Same as the A-Z removal, for the starred list.
        recipeStarAdapter.notifyItemRemoved(position)
    }


}
