/*
 * Shows one image tile per stickerIds entry in a RecyclerView, loaded through Glide, but position
 * 0 shows a fixed drawable instead of its entry. A tap stores the position in selectedPosition,
 * rebinds every row so only that row keeps the highlight, then reports "0" or the tapped entry to
 * myClick.
 */
package com.myproject

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.belrovio.R
import com.bumptech.glide.Glide

class EmojiAdapter(private val context: Context, private val stickerIds: List<String>) :
    RecyclerView.Adapter<EmojiAdapter.OverlayViewHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    var myClick: MyClick? = null
    /**
     * Starts at 1, so the second tile is highlighted before any tap, and myClick is not called for
     * it.
     */
    var selectedPosition = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OverlayViewHolder {
        val view =
            layoutInflater.inflate(R.layout.rowlayout_overlay, parent, false)
        return OverlayViewHolder(view)
    }

    override fun onBindViewHolder(holder: OverlayViewHolder, position: Int) {

        // The first item always shows the user's own photo instead of a sticker
        if (position == 0) {

            Glide.with(context)
                .load(R.drawable.ic_your_photo).into(holder.itemView.findViewById<ImageView>(R.id.imgeffect))

        } else {
            Glide.with(context)
                .load(stickerIds[position]).into(holder.itemView.findViewById<ImageView>(R.id.imgeffect))
        }


        if (selectedPosition == position) {
            holder.itemView.findViewById<View>(R.id.viewSelected)
                .setBackgroundResource(R.drawable.highlight)

        } else {
            holder.itemView.findViewById<View>(R.id.viewSelected).background = null
        }

        holder.itemView.setOnClickListener {
            selectedPosition = position
            // Rebinding all rows is what clears the highlight from the previously selected row.
            notifyDataSetChanged()
            if (selectedPosition == 0) {
                // The photo tile reports the literal "0", not stickerIds[0].
                myClick?.onClick("0")
            } else {
                myClick?.onClick(stickerIds[position])
            }
        }

    }

    override fun getItemCount(): Int = stickerIds.size

    interface MyClick {
        fun onClick(resource: String)

    }

    inner class OverlayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


}
