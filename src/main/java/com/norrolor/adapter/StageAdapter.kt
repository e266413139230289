/*
 * Renders a list of ItemStage entries as stage tiles in a RecyclerView and marks each tile as open
 * or locked. On each bind it asks DatabaseHelper whether the stage id has a cleared record, except
 * at position 0, which is always drawn open. Taps on a tile go to the RvOnClickListener set
 * through setOnItemClickListener, along with the adapter position. That listener must be set
 * before the first tap.
 */
package com.norrolor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.norrolor.db.DatabaseHelper
import com.norrolor.item.ItemStage
import com.norrolor.patwari.R
import com.norrolor.util.RvOnClickListener

import java.util.ArrayList

class StageAdapter(private val mContext: Context, private val dataList: ArrayList<ItemStage>?) : RecyclerView.Adapter<StageAdapter.ItemRowHolder>() {
    private var clickListener: RvOnClickListener? = null
    /**
     * One helper is created per adapter and queried on every bind after the first row, so each row
     * bound past position 0 runs one database lookup.
     */
    private val databaseHelper: DatabaseHelper

    init {
        this.databaseHelper = DatabaseHelper(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemRowHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_stage, parent, false)
        return ItemRowHolder(v)
    }

    override fun onBindViewHolder(holder: ItemRowHolder, position: Int) {
        // dataList must be non-null here; when it is null, getItemCount reports 0, so no bind
        // takes place.
        val singleItem = dataList!![position]

        holder.textLevelName.text = mContext.getString(R.string.stage_que, singleItem?.questionOrder)

        // Rows after the first depend on the database: a stage shows open only if isStageClearById
        // finds a point_store row with its id, and otherwise shows the lock icon and closed
        // styling.
        if (position != 0) {
            if (databaseHelper.isStageClearById(singleItem?.id)) {
                // when open
                holder.imageLock.visibility = View.GONE
                holder.imageView.strokeColor = mContext.resources.getColor(R.color.stage_open_radius)
                holder.lytStage.setBackgroundResource(R.drawable.stage_open)
            } else {
                // when close
                holder.imageLock.visibility = View.VISIBLE
                holder.imageView.strokeColor = mContext.resources.getColor(R.color.stage_close)
                holder.lytStage.setBackgroundResource(R.drawable.stage_close)
            }
        } else {
            // first stage is always open
            holder.imageLock.visibility = View.GONE
            holder.imageView.strokeColor = mContext.resources.getColor(R.color.stage_open_radius)
            holder.lytStage.setBackgroundResource(R.drawable.stage_open)
        }
    }

    override fun getItemCount(): Int {
        return dataList?.size ?: 0
    }

    fun setOnItemClickListener(clickListener: RvOnClickListener?) {
        this.clickListener = clickListener
    }

    inner class ItemRowHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        var textLevelName: TextView
        var imageView: ShapedImageView
        var imageLock: ImageView
        var lytStage: RelativeLayout

        init {
            textLevelName = v.findViewById(R.id.textOption)
            imageView = v.findViewById(R.id.avatar)
            imageLock = v.findViewById(R.id.imageLock)
            lytStage = v.findViewById(R.id.lytStage)
            lytStage.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is read at tap time, so it gives the row's current position rather
            // than the one it was bound with.
            clickListener!!.onItemClick(adapterPosition, v)
        }
    }
}
