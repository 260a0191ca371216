package com.galbetra.familyorganizer.Adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Activities.TodoActivity
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.DeleteActionListener
import com.galbetra.familyorganizer.utils.DeleteActionMenu
import java.util.Date

class ToDoRecyclerViewAdapter(val activity: TodoActivity) : RecyclerView.Adapter<ToDoRecyclerViewAdapter.ViewHolder>(), DeleteActionListener {

    private val red = ContextCompat.getColor(activity, R.color.mainTodoRed)
    private val gray = ContextCompat.getColor(activity, R.color.gray2)
    private val highLightColor = ContextCompat.getColor(activity, R.color.todoHighlight)
    /**
     * The presenter callbacks receive this same list instance, so it and the rows must stay in
     * step.
     */
    var list: MutableList<Todo> = mutableListOf()
    /**
     * Incremented each time a pinned item is bound; nothing in this class resets it.
     */
    var pinCount = 0
    private val deleteActionMenu = DeleteActionMenu(activity, this)
    /**
     * While true, the checkbox and pin listeners ignore changes, so changes made in code are not
     * reported as user clicks.
     */
    var onBind = true


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val memberMap = activity.familyMemberMap
        val item = list[position]
        holder.nameTextView.text = item.toDoName
        // Recycled views keep their old background, so both branches set it from the current
        // selection state.
        if (deleteActionMenu.containsIndex(position)) {
            holder.layout.setBackgroundColor(highLightColor)
        } else {
            holder.layout.setBackgroundColor(Color.TRANSPARENT)
        }
        if (item.completedGMT == null) {
            holder.strikeThrough.visibility = View.GONE
            // Overdue means the due time is before now; a due time of yesterday shows red, and one
            // of tomorrow shows gray.
            if (item.dueGMT.before(Date())) {
                holder.dateTextView.setTextColor(red)
            } else {
                holder.dateTextView.setTextColor(gray)
            }
            holder.dateTextView.text = DateUtility.dateStringForTodoNotCompletedOnTodo(item.dueGMT, item.notes)
            // The pin is shown only for items not yet completed; completed rows hide it but keep
            // its space (INVISIBLE).
            holder.pin.visibility = View.VISIBLE
        } else {
            holder.strikeThrough.visibility = View.VISIBLE
            holder.dateTextView.text = DateUtility.dateStringForTodoCompleted(item.completedGMT!!)
            holder.dateTextView.setTextColor(gray)
            holder.pin.visibility = View.INVISIBLE
        }
        // Setting isChecked on a recycled view fires its listener; without this flag every bind
        // would send a false click to the presenter.
        onBind = true
        holder.checkBox.isChecked = item.completedGMT!=null
        holder.pin.isChecked = item.pinnedGMT!=null
        onBind = false
        if (item.pinnedGMT!=null) { pinCount++ }
        // Ids missing from the member map are dropped before the lookup, so the non-null assertion
        // only sees present keys; ids [a, b] with only a in the map give one member.
        val memberList = item.memberIds.filter{memberMap.containsKey(it)}.map{memberMap[it]!!}
        DateDataGenerator.bindDividedProfilePhotos(holder.imageContainer, holder.imageOne, holder.imageTwo, holder.imageThree, holder.imageFour, holder.dividerLeft, holder.dividerRight, holder.dividerMiddle, memberList, activity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.list_item_todo, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The position is checked when the event fires, so a holder that is no longer bound to an item
     * is ignored.
     */
    fun checkChangedListener(holder: ViewHolder) = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        if (!onBind && holder.adapterPosition != RecyclerView.NO_POSITION) activity.toDoPresenter.notifyPresenterOfCheckBoxClick(holder, isChecked, list)
    }

    fun pinChangedListener(holder: ViewHolder) = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        if (!onBind && holder.adapterPosition != RecyclerView.NO_POSITION) activity.toDoPresenter.notifyPresenterOfPinItemClick(holder.adapterPosition, isChecked, list)
    }

    /**
     * Listeners are attached once here and read adapterPosition when they run, so a recycled
     * holder always acts on its current item.
     */
    inner class ViewHolder(item: View): RecyclerView.ViewHolder(item) {
        val checkBox: CheckBox = itemView.findViewById(R.id.todoCheckBox)
        val nameTextView: TextView = itemView.findViewById(R.id.todoName)
        val dateTextView: TextView = itemView.findViewById(R.id.todoDate)
        val imageContainer: View = itemView.findViewById(R.id.layoutInclude)
        val imageOne: ImageView = itemView.findViewById(R.id.userOne)
        val imageTwo: ImageView = itemView.findViewById(R.id.userTwo)
        val imageThree: ImageView = itemView.findViewById(R.id.userThree)
        val imageFour: ImageView = itemView.findViewById(R.id.userFour)
        val dividerLeft: View = itemView.findViewById(R.id.centerHorzLeft)
        val dividerRight: View = itemView.findViewById(R.id.centerHorzRight)
        val dividerMiddle: View = itemView.findViewById(R.id.centerVert)
        val strikeThrough: View = itemView.findViewById<ImageView>(R.id.strikeThrough)
        val pin: CheckBox = itemView.findViewById(R.id.pin)
        val layout: RelativeLayout = itemView.findViewById(R.id.todoLayout)
        init {
            checkBox.setOnCheckedChangeListener(checkChangedListener(this))
            pin.setOnCheckedChangeListener(pinChangedListener(this))
            layout.setOnClickListener {
                // In multi-select mode a tap changes the selection through isSelected, and the row
                // is highlighted to match the result; otherwise the tap opens the item.
                if (deleteActionMenu.isInMultiSelectMode) {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        if (deleteActionMenu.isSelected(adapterPosition, list[adapterPosition])) {
                            layout.setBackgroundColor(highLightColor)
                        } else {
                            layout.setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                } else if (adapterPosition != RecyclerView.NO_POSITION) {
                    activity.toDoPresenter.notifyPresenterOfItemClick(list[adapterPosition])
                }
            }
            // Starts the action menu and tells the presenter before selecting the pressed row;
            // returning true consumes the press so no normal click follows.
            layout.setOnLongClickListener {
                deleteActionMenu.startActionMode()
                activity.toDoPresenter.notifyPresenterOfContextListCreated()
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (deleteActionMenu.isSelected(adapterPosition, list[adapterPosition])) {
                        layout.setBackgroundColor(highLightColor)
                    } else {
                        layout.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
                true
            }
        }
    }

    /**
     * Called by DeleteActionMenu when its action mode ends.
     */
    override fun onDestroyActionResult() {
        activity.toDoPresenter.notifyPresenterOfContextListDestroyed()
    }

    /**
     * Lets DeleteActionMenu map selected positions to items.
     */
    override fun getAdapterList(): List<BaseModel> = list

    override fun baseModelToRemove(baseModel: BaseModel) {
        activity.toDoPresenter.notifyPresenterOfListItemToDelete(baseModel as Todo)
    }
}
