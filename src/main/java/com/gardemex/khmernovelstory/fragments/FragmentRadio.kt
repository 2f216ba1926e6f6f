/*
 * Loads the admin panel's newest stations through RadioTask and shows them with AdapterRadio,
 * keeping that adapter in the companion field so other code can refresh the list. RadioTask
 * reports through its listener: onStart shows the progress bar, and onEnd hides it and fills the
 * list when the result is "1". The fragment also puts a search action on the toolbar, which hands
 * a new FragmentSearch to MainActivity.loadFrag.
 */
package com.gardemex.khmernovelstory.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.adapters.AdapterRadio
import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.RadioTask

/**
 * The Recent tab: the admin panel's newest stations. Its toolbar action opens FragmentSearch.
 */
class FragmentRadio : Fragment() {

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.lyt_list, container, false)
        // Without this call the fragment's onCreateOptionsMenu is never called, and the search
        // action would not appear.
        setHasOptionsMenu(true)
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(activity)

        RadioTask(object : RadioTask.RadioListListener {
            override fun onStart() {
                progressBar?.visibility = View.VISIBLE
            }

            // Any success value other than "1" leaves the list without an adapter, and the
            // progress bar stays hidden.
            override fun onEnd(success: String, arrayList: ArrayList<ItemRadio>) {
                progressBar?.visibility = View.GONE
                // When the task ends after the fragment has lost its activity, neither the adapter
                // nor the companion field changes.
                val context = activity ?: return
                if (success == "1") {
                    // The companion field is overwritten each time the list loads, so it always
                    // holds the adapter of the newest list.
                    adapterRadio = AdapterRadio(context, arrayList)
                    recyclerView?.adapter = adapterRadio
                }
            }
        }).execute(Constant.URL_RECENT_RADIO + Constant.SECURITY_KEY)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        // The item reuses the R.id.search id, and onOptionsItemSelected matches on that id.
        menu?.add(Menu.NONE, R.id.search, Menu.NONE, R.string.menu_search)
            ?.setIcon(android.R.drawable.ic_menu_search)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items go to the default handling, which returns false for ones the fragment does
        // not know.
        if (item.itemId == R.id.search) {
            val mainActivity = activity as MainActivity
            mainActivity.loadFrag(FragmentSearch(), mainActivity.supportFragmentManager)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /** The Recent list's adapter, refreshed by MainActivity when the playing station changes. */
        var adapterRadio: AdapterRadio? = null
    }
}
