/*
 * Binds each ItemLeaderBoard to a row that shows rank number, name, formatted points and a profile
 * image. A null list gives an empty list, and Picasso loads each image into its row.
 */
package com.norrolor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import com.norrolor.item.ItemLeaderBoard
import com.norrolor.patwari.R
import com.squareup.picasso.Picasso

class LeaderBoardAdapter(private val mContext: Context?, private val dataList: ArrayList<ItemLeaderBoard>?) : RecyclerView.Adapter<LeaderBoardAdapter.ItemRowHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemRowHolder {
        return ItemRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_leaderboard, parent, false))
    }

    override fun onBindViewHolder(holder: ItemRowHolder, position: Int) {

        val item = dataList!![position]

        holder.textUserNum.text = item.userNumber
        holder.textUserName.text = item.userName
        // Points are placed into the leader_board_point format string, and the !! throws if the
        // adapter was built with a null context.
        holder.textUserPoint.text = mContext!!.getString( R.string.leader_board_point, item.userPoint)
        // Picasso loads the image off the main thread and sets it on the view when it is ready.
        Picasso.get().load(item.userImage).into(holder.imageView)

    }

    override fun getItemCount(): Int {
        return dataList?.size ?: 0
    }

    /**
     * Finds each row view once, when the holder is created, so binding only assigns values.
     */
    class ItemRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textUserNum: TextView = itemView.findViewById(R.id.textNumber)
        var textUserName: TextView = itemView.findViewById(R.id.textName)
        var textUserPoint: TextView = itemView.findViewById(R.id.textPoint)
        var imageView: ShapedImageView = itemView.findViewById(R.id.imageUser)
    }
}
