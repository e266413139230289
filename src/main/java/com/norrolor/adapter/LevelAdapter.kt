/*
 * Shows each ItemLevel as a card with its name, score and how many of its stages are open out of
 * its total questions. Scores and open-stage counts are read from DatabaseHelper each time a row
 * is bound. Card and button colors cycle through a string resource array by position. Taps on the
 * start button or the min-level text go to the RvOnClickListener set through
 * setOnItemClickListener.
 */
package com.norrolor.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.norrolor.db.DatabaseHelper
import com.norrolor.item.ItemLevel
import com.norrolor.patwari.MyApplication
import com.norrolor.patwari.R
import com.norrolor.util.RvOnClickListener

class LevelAdapter(context: Context?, private val dataList: ArrayList<ItemLevel>?) : RecyclerView.Adapter<LevelAdapter.ItemRowHolder>() {

    private var clickListener: RvOnClickListener? = null
    /**
     * Resources and the database helper use the application instance, not the context passed to
     * the constructor.
     */
    private val mContext: Context = MyApplication.getInstance()!!
    private val bgColors: Array<String> = mContext.resources.getStringArray(R.array.level_bg_color)
    private val databaseHelper: DatabaseHelper = DatabaseHelper(mContext)
    private val subject: Array<String> = mContext.resources.getStringArray(R.array.subject)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemRowHolder {
        return ItemRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_level, parent, false))
    }

    override fun onBindViewHolder(holder: ItemRowHolder, position: Int) {

        val item = dataList!![position]
        // Cycles colors by position, so with 5 colors position 7 uses color 2 and rebinding a row
        // always gives it the same color.
        val bgColor = bgColors[position % bgColors.size]
        holder.textLevelName.text=item.levelName
        // Color.parseColor throws IllegalArgumentException if an entry is not a valid color string
        // such as "#RRGGBB".
        holder.cardView.setCardBackgroundColor(Color.parseColor(bgColor))
        holder.btnStart.setTextColor(Color.parseColor(bgColor))
        // The lock icon is hidden for every level.
        holder.imageLock.visibility=View.GONE
        holder.textPoint.text=databaseHelper.getScoreByLevelWithoutLifeLine(item.id).toString()
        // Fills the total_que format with the open-stage count, then the level's question total.
        val openQue = mContext.getString(
            R.string.total_que,
            databaseHelper.getNumberOfStageOpen(item.id),
            item.totalQuestion
        )
        holder.textQue.text=openQue
        // The bar shows open stages against total questions, so 5 open out of 20 fills a quarter
        // of it.
        holder.progressBar.max= item.totalQuestion
        holder.progressBar.progress=databaseHelper.getNumberOfStageOpen(item.id)


    }

    override fun getItemCount(): Int {
        return dataList?.size ?: 0
    }

    fun setOnItemClickListener(itemClickListener: RvOnClickListener?) {
        clickListener = itemClickListener
    }

    /**
     * Inner so that clicks can reach the adapter's clickListener.
     */
    inner class ItemRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var imageLock: ImageView = itemView.findViewById(R.id.imageLock)
        var textLevelName: TextView = itemView.findViewById(R.id.textLevelNumber)
        var textPoint: TextView = itemView.findViewById(R.id.textPoint)
        var textQue: TextView = itemView.findViewById(R.id.textQue)
        var textMinLevel: TextView = itemView.findViewById(R.id.textMinLevel)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progress)
        var btnStart: Button = itemView.findViewById(R.id.buttonStart)
        var lytStart: LinearLayout = itemView.findViewById(R.id.lytStart)
        var cardView: CardView = itemView.findViewById(R.id.card_view)
        override fun onClick(v: View) {
            // Passes the clicked view as well, so the caller can tell the start button from the
            // min-level text. The !! throws if no listener was set before a tap.
            clickListener!!.onItemClick(adapterPosition, v)
        }
        init {
            btnStart.setOnClickListener(this)
            textMinLevel.setOnClickListener(this)
        }
    }
}
