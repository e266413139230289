/*
 * Shows quiz stages as rows, each with a text label and a colored bar, and reports a tapped row's
 * position to the listener passed in. Labels read "Test Series N", counting from 1, except for
 * stages whose levelId is 6. Those get a calendar label from calculateMonth, which writes the
 * month and date fields that onBindViewHolder reads right after the call. Bar colors come from a
 * resource array loaded once at construction and are handed out in turn through a shared counter.
 */
package com.norrolor.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norrolor.item.ItemStage
import com.norrolor.patwari.MyApplication
import com.norrolor.patwari.R

class CategoryQuizAdapter(private val dataList: ArrayList<ItemStage>?,  private val mOnCategoryQuizClickListener: OnCategoryQuizClickListener) : RecyclerView.Adapter<CategoryQuizAdapter.ViewHolder>() {

    /**
     * Next slot in barColor to use; it advances on every bind, so a row's color depends on the
     * order rows are bound, not on its position.
     */
    private var index = 0
    private val barColor: IntArray
    /**
     * Slot 0 is a placeholder so that month numbers 1 to 12 index straight into this array.
     */
    private val monthList = arrayOf("Unspecified", "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER")
    private var month = 1
    private var date = 1

    init {
        val applicationContext = MyApplication.getInstance()
        // Loaded from the application instance rather than a view context; the !! throws at
        // construction if the instance is null.
        barColor = applicationContext?.resources?.getIntArray(R.array.barColor)!!
    }
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.category_item_list, parent, false)
        return ViewHolder(view, mOnCategoryQuizClickListener)
    }
    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {


        val itemCategory = dataList!![i]
        // Position 0 becomes "Test Series 1".
        var test = "Test Series " + (i + 1)


        val levelId = itemCategory.levelId
        // For levelId 6 the label is a date, for example position 0 gives "JUNE 1" and position 30
        // gives "JULY 1".
        if (levelId != null && levelId.toInt() == 6) {
            calculateMonth(i)
            test = monthList[month] + " " + date
        }

        viewHolder.textView.text = test

        // Wraps the color counter, so with 3 colors the fourth bind uses color 0 again.
        if (index == barColor.size) {
            index = 0
        }
        if (index <= barColor.size) {
            viewHolder.view.setBackgroundColor(barColor[index])
            index++
        }

    }
    override fun getItemCount(): Int {
        return dataList!!.size
    }
    /**
     * The whole row is clickable and passes its adapter position, not the view, to the listener.
     */
    class ViewHolder(itemView: View, var onCategoryQuizClickListener: OnCategoryQuizClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var view: View
        var textView: TextView
        override fun onClick(v: View) {
            onCategoryQuizClickListener.onItemClick(adapterPosition)
        }
        init {
            textView = itemView.findViewById(R.id.stageText)
            view = itemView.findViewById(R.id.vertical_bar)
            itemView.setOnClickListener(this)
        }
    }

    interface OnCategoryQuizClickListener{
        fun onItemClick(pos: Int)
    }

    // Maps a day offset (starting at June 1) onto a month and day of a 365-day year
    fun calculateMonth(daysPassed: Int) {
        // Offsets of 365 or more are reduced by whole years through the recursion in the else
        // branch, so 365 maps the same as 0.
        if (daysPassed < 365) {
            when {
                // Each branch subtracts the offset at which its month starts, which leaves a
                // zero-based day, for example 61 gives day 0 of month 8.
                daysPassed < 30 -> {
                    date = daysPassed
                    month = 6
                }
                daysPassed < 61 -> {
                    date = daysPassed - 30
                    month = 7
                }
                daysPassed < 92 -> {
                    date = daysPassed - 61
                    month = 8
                }
                daysPassed < 122 -> {
                    date = daysPassed - 92
                    month = 9
                }
                daysPassed < 153 -> {
                    date = daysPassed - 122
                    month = 10
                }
                daysPassed < 183 -> {
                    date = daysPassed - 153
                    month = 11
                }
                daysPassed < 214 -> {
                    date = daysPassed - 183
                    month = 12
                }
                daysPassed < 245 -> {
                    date = daysPassed - 214
                    month = 1
                }
                // February spans offsets 245 to 272, 28 days, with no leap day.
                daysPassed < 273 -> {
                    date = daysPassed - 245
                    month = 2
                }
                daysPassed < 304 -> {
                    date = daysPassed - 273
                    month = 3
                }
                daysPassed < 334 -> {
                    date = daysPassed - 304
                    month = 4
                }
                daysPassed < 365 -> {
                    date = daysPassed - 334
                    month = 5
                }
            }
            // Turns the zero-based day into the 1-based day shown in the label.
            date++
        } else {
            calculateMonth(daysPassed - 365)
        }
    }


}
