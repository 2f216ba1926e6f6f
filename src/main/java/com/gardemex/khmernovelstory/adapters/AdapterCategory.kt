/*
 * RecyclerView adapter that shows category rows and can narrow them with a text filter.
 * categoryList always keeps the full data. categoryListFiltered is what the rows and the item
 * count read, and the filter replaces it. Clicks on a row go to the listener passed to
 * setOnItemClickListenerEvent, together with the bound category and its row index.
 */
package com.gardemex.khmernovelstory.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.balysv.materialripple.MaterialRippleLayout
import com.gardemex.khmernovelstory.Config
import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.models.ItemCategory
import com.squareup.picasso.Picasso

class AdapterCategory(private val context: Context, private val categoryList: List<ItemCategory>) : RecyclerView.Adapter<AdapterCategory.MyViewHolder>(), Filterable {

    /**
     * This starts as the full list (see init) and is replaced each time filter results are
     * published.
     */
    private var categoryListFiltered: List<ItemCategory>

    /**
     * This stays null until a listener is set, and row clicks are ignored while it is null.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, obj: ItemCategory, position: Int)
    }

    fun setOnItemClickListenerEvent(mItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mItemClickListener
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rippleLayout = view.findViewById<View>(R.id.ripple) as MaterialRippleLayout
        val txt_category_name = view.findViewById<View>(R.id.txt_category_name) as TextView
        val txt_radio_count = view.findViewById<View>(R.id.txt_radio_count) as TextView
        val img_category = view.findViewById<View>(R.id.img_category) as ImageView
    }

    init {
        this.categoryListFiltered = categoryList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.lsv_item_category, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemCategory = categoryListFiltered[position]
        holder.txt_category_name.text = itemCategory.category_name
        // For example, a radio_count of 5 shows "5 " followed by the station string resource.
        holder.txt_radio_count.text = itemCategory.radio_count.toString() + " " + context.resources.getString(R.string.station)

        // The image URL is ADMIN_PANEL_URL plus "/upload/category/" plus the category's image
        // name. The thumbnail shows while it loads.
        Picasso.with(context).load(Config.ADMIN_PANEL_URL + "/upload/category/" + itemCategory.category_image)
            .placeholder(R.drawable.ic_thumbnail)
            .into(holder.img_category)

        // A new listener is attached on every bind, so it always holds that bind's item and
        // position.
        holder.rippleLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mOnItemClickListener != null) {
                    // The position is an index into the filtered list, not into categoryList.
                    mOnItemClickListener!!.onItemClick(view, itemCategory, position)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return categoryListFiltered.size
    }


    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this on a worker thread and publishResults on the UI thread, so only
             * publishResults touches the list the adapter reads.
             */
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                val filterResults = Filter.FilterResults()
                // An empty query brings back the full, unfiltered list.
                if (charString.length == 0) {
                    filterResults.values = categoryList
                } else {
                    val filteredList = ArrayList<ItemCategory>()
                    for (item in categoryList) {
                        // The match is a case-insensitive substring test, so "ro" keeps "Rock". A
                        // null category_name throws here.
                        if (item.category_name!!.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(item)
                        }
                    }

                    filterResults.values = filteredList
                }

                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                categoryListFiltered = filterResults.values as ArrayList<ItemCategory>
                // The whole list changed, so every row is redrawn rather than single items.
                notifyDataSetChanged()
            }
        }
    }
}
