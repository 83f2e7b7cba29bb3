/*
 * RecyclerView adapter for AllAppsPojo records that fixes the display order once at construction,
 * shows each row's name, rating and Glide-loaded icon, and opens that app's store page when the
 * row is tapped.
 */
package com.belrovio.inhousead

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belrovio.R
import com.belrovio.network.pojo.AllAppsPojo

class AllAppsAdapter(private val context:Context, allApps: List<AllAppsPojo>) :
    RecyclerView.Adapter<AllAppsAdapter.ViewHolder>() {

    private val finalArr = mutableListOf<AllAppsPojo>()
    init {
        // Pinned entries (showontop == 1) keep their input order and come first, and the rest are
        // shuffled once here, so the order stays stable for this adapter's life; for example [A1,
        // B0, C1, D0] becomes A, C, then B and D in random order.
        finalArr.addAll(allApps.filter { it.showontop==1 })
        finalArr.addAll(allApps.filter { it.showontop!=1 }.shuffled())
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.activity_ad_item,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvName).text = finalArr[position].name
        holder.itemView.findViewById<TextView>(R.id.tvRating).text = finalArr[position].rating.toString()
        Glide.with(context).load(finalArr[position].icon).into(holder.itemView.findViewById<ImageView>(R.id.ivIcon))
        holder.itemView.setOnClickListener {
            try {
                // Tries the market: scheme first; if startActivity throws, for instance when no
                // installed app handles that scheme, the same id is opened as an https store URL
                // instead.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${finalArr[position].id}&referrer=utm_source%3Dinhouse")
                    )
                )
            } catch (e: Exception) {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${finalArr[position].id}&referrer=utm_source%3Dinhouse")
                    )
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return finalArr.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
