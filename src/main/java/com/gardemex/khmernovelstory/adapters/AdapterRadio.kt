/*
 * Shows ItemRadio rows in a RecyclerView with a name, a category and a rounded Picasso thumbnail,
 * and narrows them by name through the inner NameFilter. arrayList is the list on screen and each
 * filter result replaces it, while filteredArrayList keeps the list passed in at construction so
 * every query searches the full set. A row tap is handed to a Tools instance built with
 * onItemClickListener. That listener's onClick plays through MainActivity when Tools reports a
 * network connection and shows a toast otherwise. The overflow button goes to an optional
 * listener.
 */
package com.gardemex.khmernovelstory.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.gardemex.khmernovelstory.Config
import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.Tools
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso

class AdapterRadio(private val context: Context, private var arrayList: ArrayList<ItemRadio>?) : RecyclerView.Adapter<AdapterRadio.MyViewHolder>() {
    private var mOnItemOverflowClickListener: OnItemClickListener? = null
    /**
     * Must stay above tools: Kotlin runs property initializers in declaration order, so if it came
     * later Tools would be built with this field still unset (null).
     */
    private val onItemClickListener = object : Tools.onItemClickListener {
        override fun onClick(position: Int, type: String) {
            // The position indexes arrayList, which is copied into Constant.item_radio first, so
            // the shared play queue matches the rows shown, filtered or not.
            if (tools?.isNetworkAvailable!!) {
                Constant.item_radio.clear()
                Constant.item_radio.addAll(arrayList!!)
                (context as MainActivity).clickPlay(position, true)
            } else {
                Toast.makeText(context, context.resources.getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show()
            }
        }
    }
    private lateinit var filter: NameFilter
    private var tools: Tools? = Tools(context, onItemClickListener)
    // Full, unfiltered list that NameFilter searches in
    private val filteredArrayList = arrayList!!

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val rl_home: RelativeLayout = view.findViewById(R.id.relativeLayout)
        val textView_radio: TextView = view.findViewById(R.id.row_label)
        val textView_category: TextView = view.findViewById(R.id.row_category)
        val imageView: ImageView = view.findViewById(R.id.row_logo)
        val imageView_overflow: ImageButton = view.findViewById(R.id.overflow)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, obj: ItemRadio, position: Int)

    }

    fun setOnItemOverflowClickListener(mItemOverflowClickListener: OnItemClickListener) {
        this.mOnItemOverflowClickListener = mItemOverflowClickListener
    }

    /**
     * Ids follow positions, so after filtering the same id can name a different item.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Every row uses the single layout lsv_item_radio.
     */
    override fun getItemViewType(position: Int): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder = MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.lsv_item_radio, parent, false))

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
         val itemRadio = arrayList!![position]
        holder.textView_radio.text = itemRadio.radio_name
        holder.textView_category.text = itemRadio.category_name
        val transformation = RoundedTransformationBuilder()
            .cornerRadiusDp(8.0f)
            .oval(false)
            .build()
        Picasso.with(context).load(Config.ADMIN_PANEL_URL + "/upload/" + itemRadio.radio_image)
                .placeholder(R.drawable.ic_thumbnail)
                .resizeDimen(R.dimen.img_row_radio, R.dimen.img_row_radio)
                .centerCrop().transform(transformation).into(holder.imageView
            );
        holder.imageView_overflow.setOnClickListener {
            if (mOnItemOverflowClickListener != null) mOnItemOverflowClickListener!!.onItemClick(it, itemRadio, position)
        }

        // adapterPosition is read at click time, so it gives the row's current place even if the
        // list changed after binding, unlike the position captured for the overflow button.
        holder.rl_home.setOnClickListener{
            tools?.clickListener(holder.adapterPosition, "")
        }
    }

    override fun getItemCount(): Int = arrayList!!.size

    private inner class NameFilter : Filter(){
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val sequence = constraint.toString().toLowerCase()
            val results = FilterResults()
            // The query was lower-cased above, so the match ignores case; for example "news" keeps
            // "City News". A null radio_name throws.
            if (sequence.length > 0) {
                val filt = ArrayList<ItemRadio>()
                val length = filteredArrayList.size
                for (i in 0 until length) {
                    if (filteredArrayList[i].radio_name!!.toLowerCase().contains(sequence)) {
                        filt.add(filteredArrayList[i])
                    }
                }
                results.count = filt.size
                results.values = filt
            } else {
                // An empty query returns the full list itself rather than a copy, with its size as
                // the count.
                synchronized(this) {
                    results.values = filteredArrayList
                    results.count = filteredArrayList.size
                }
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            // Runs on the UI thread; replacing arrayList changes what getItemCount,
            // onBindViewHolder and the play click all see.
            arrayList = filterResults.values as ArrayList<ItemRadio>
           notifyDataSetChanged()
        }


    }
}
