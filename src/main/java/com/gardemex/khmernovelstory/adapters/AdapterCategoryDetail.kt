/*
 * Shows a searchable list of ItemRadio rows in a RecyclerView, each with a name, a category and a
 * rounded thumbnail loaded by Picasso. getFilter matches the query against radioList on a worker
 * thread. publishResults then swaps in radioListFiltered, which both onBindViewHolder and
 * getItemCount read, and calls notifyDataSetChanged. Tapping a row copies the rows now shown into
 * Constant.item_radio before asking MainActivity to play, so the position and the shared list
 * agree. The overflow button goes to an optional listener set through
 * setOnItemOverflowClickListener, and row taps need the context to be a MainActivity.
 */
package com.gardemex.khmernovelstory.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.balysv.materialripple.MaterialRippleLayout
import com.gardemex.khmernovelstory.Config
import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.utils.Constant
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso

/**
 * radioList is only read here, so it is the source every query is matched against and clearing the
 * query brings back all rows.
 */
class AdapterCategoryDetail(private val context: Context, private val radioList: List<ItemRadio>) : RecyclerView.Adapter<AdapterCategoryDetail.MyViewHolder>(), Filterable {
    private var mOnItemOverflowClickListener: OnItemClickListener? = null
    /**
     * The list that is displayed. It starts as the full radioList, and getFilter replaces it
     * with the matches for the current query.
     */
    private var radioListFiltered: List<ItemRadio>? = radioList

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rl_home: RelativeLayout = view.findViewById(R.id.relativeLayout)
        val textView_radio: TextView = view.findViewById(R.id.row_label)
        val textView_category: TextView = view.findViewById(R.id.row_category)
        val imageView: ImageView = view.findViewById(R.id.row_logo)
        val imageView_overflow: ImageButton = view.findViewById(R.id.overflow)
        var ripple: MaterialRippleLayout = view.findViewById(R.id.ripple)

    }

    /**
     * Callback for the overflow button; it gets the tapped view, the bound item and that item's
     * position in the filtered list.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, obj: ItemRadio, position: Int)

    }

    fun setOnItemOverflowClickListener(mItemOverflowClickListener: OnItemClickListener) {
        this.mOnItemOverflowClickListener = mItemOverflowClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder = MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.lsv_item_radio, parent, false))

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
         // Position indexes the filtered list, not radioList.
         val itemRadio = radioListFiltered!![position]
        holder.textView_radio.text = itemRadio.radio_name
        holder.textView_category.text = itemRadio.category_name
        // Rounded 8dp corners rather than a circle; the transformation is rebuilt on every bind.
        val transformation = RoundedTransformationBuilder()
            .cornerRadiusDp(8.0f)
            .oval(false)
            .build()
        // The URL joins the admin panel base, "/upload/" and radio_image; the image is resized
        // square to img_row_radio, center-cropped and then rounded, with ic_thumbnail shown until
        // it loads.
        Picasso.with(context).load(Config.ADMIN_PANEL_URL + "/upload/" + itemRadio.radio_image)
                .placeholder(R.drawable.ic_thumbnail)
                .resizeDimen(R.dimen.img_row_radio, R.dimen.img_row_radio)
                .centerCrop().transform(transformation).into(holder.imageView
            );
        holder.ripple.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Clearing then refilling makes the shared play queue exactly the rows on screen:
                // if a filter leaves three matches and the second is tapped, position 1 is passed
                // and Constant.item_radio holds those three items.
                Constant.item_radio.clear()
                Constant.item_radio.addAll(radioListFiltered!!)
                (context as MainActivity).clickPlay(position, true)
            }

        })
        holder.imageView_overflow.setOnClickListener {
            // Does nothing when no listener has been set; the position is the one captured at bind
            // time.
            if (mOnItemOverflowClickListener != null) mOnItemOverflowClickListener!!.onItemClick(it, itemRadio, position)
        }
    }

    override fun getItemCount(): Int = radioListFiltered!!.size

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filterResults = FilterResults()
                // An empty query yields all of radioList, which restores the full list.
                if (charString.isEmpty()) {
                    filterResults.values = radioList;
                } else {
                    val filteredList = ArrayList<ItemRadio>()
                    for (row in radioList) {
                        // Case-insensitive substring match on the name only, so the query "fm"
                        // keeps "Radio FM" but not a row whose category alone contains it; a null
                        // radio_name throws here.
                        if (row.radio_name!!.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row)
                        }
                    }
                    filterResults.values = filteredList
                }
                return filterResults
            }
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Runs on the UI thread, so replacing the list and notifying here keeps
                // getItemCount and onBindViewHolder in step.
                radioListFiltered = filterResults.values as ArrayList<ItemRadio>
                notifyDataSetChanged()
            }
        };
    }
}
