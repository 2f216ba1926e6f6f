/*
 * Fetches the category list from the admin panel with a Volley GET on the app's shared request
 * queue, turns the JSON array into ItemCategory rows and shows them in a RecyclerView through
 * AdapterCategory. The progress bar is shown before the request and hidden on both success and
 * error. A row tap builds FragmentCategoryDetail, passes it the category id and name as arguments,
 * and swaps it into the activity's fragment container with a back-stack entry. Each onCreateView
 * issues its own request, so a recreated view fetches the list again.
 */
package com.gardemex.khmernovelstory.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MyApplication
import com.gardemex.khmernovelstory.adapters.AdapterCategory
import com.gardemex.khmernovelstory.models.ItemCategory
import com.gardemex.khmernovelstory.utils.Constant

/**
 * The Category tab. A row opens FragmentCategoryDetail over the tabs, on the back stack.
 */
class FragmentCategory : Fragment() {

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.lyt_list, container, false)
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        progressBar?.visibility = View.VISIBLE

        val request = JsonObjectRequest(Request.Method.GET, Constant.URL_CATEGORY_RADIO + Constant.SECURITY_KEY, null,
            Response.Listener { response ->
                progressBar?.visibility = View.GONE
                // Rows are added in array order, so a list position is the same as the index in
                // the admin panel's array.
                val jsonArray = response.getJSONArray(Constant.JSON_ARRAY_NAME)
                val categories = ArrayList<ItemCategory>()
                for (i in 0 until jsonArray.length()) {
                    val objJson = jsonArray.getJSONObject(i)
                    categories.add(ItemCategory(objJson.getString("category_id"), objJson.getString("category_name"),
                        objJson.getString("category_image"), objJson.getInt("radio_count")))
                }
                // The response can arrive after the fragment has lost its activity; in that case
                // the parsed rows are dropped and no adapter is set.
                val context = activity ?: return@Listener
                val adapter = AdapterCategory(context, categories)
                // The click listener captures only the tapped ItemCategory; openCategory reads
                // nothing else from the adapter.
                adapter.setOnItemClickListenerEvent(object : AdapterCategory.OnItemClickListener {
                    override fun onItemClick(view: View, obj: ItemCategory, position: Int) {
                        openCategory(obj)
                    }
                })
                recyclerView?.adapter = adapter
            },
            Response.ErrorListener { progressBar?.visibility = View.GONE })
        // The request is only queued here; both listeners run later on the main thread, after this
        // method has returned the view.
        MyApplication.instance!!.addToRequestQueue(request)
        return view
    }

    private fun openCategory(category: ItemCategory) {
        val fragment = FragmentCategoryDetail()
        // FragmentCategoryDetail receives only the id and name through these keys.
        val args = Bundle()
        args.putString("category_id", category.category_id)
        args.putString("category_name", category.category_name)
        fragment.arguments = args
        // The category name is both the fragment tag and the back-stack name, so pressing Back
        // pops this transaction and the tabs show again.
        activity!!.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, category.category_name)
            .addToBackStack(category.category_name)
            .commit()
    }
}
