/*
 * Shows the items of one category in a swipe-to-refresh list. The items are fetched over Volley as
 * a JSON array from a URL built from the category id, then parsed with Gson into ItemRadio objects
 * and shown through AdapterCategoryDetail. onCreateView builds the views and starts the first
 * fetch. The retry buttons and swipe-to-refresh all go through refreshData, which clears the list,
 * waits, checks the network and fetches again. After each non-empty load, addFavorite installs an
 * overflow popup for sharing and toggling favorites in DatabaseHandler. The toolbar's search view
 * filters the adapter.
 */
package com.gardemex.khmernovelstory.fragments

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.activities.MyApplication
import com.gardemex.khmernovelstory.adapters.AdapterCategoryDetail
import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.DatabaseHandler
import com.gardemex.khmernovelstory.utils.Tools

import org.json.JSONArray

class FragmentCategoryDetail : Fragment() {

    internal var recyclerView: RecyclerView? = null
    /**
     * Category id read from the fragment arguments and appended to the request URL; fetchData
     * asserts it is non-null.
     */
    internal var cid: String? = null
    private var adapterCategoryDetail: AdapterCategoryDetail? = null
    /**
     * The same list instance is handed to the adapter, so fetchData and refreshData change it in
     * place and then notify the adapter rather than replacing it.
     */
    private var radioList: MutableList<ItemRadio>? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null

    internal var lyt_empty: View? = null
    internal var lyt_failed: View? = null
    internal var btn_empty_retry: Button? = null
    internal var btn_failed_retry: Button? = null
    internal var category_name: String? = null
    internal var tools: Tools? = null
    internal var searchView: SearchView? = null
    private var toolbar: Toolbar? = null
    /**
     * Created each time a popup opens and then used by that popup's click listener to add or
     * remove the favorite row.
     */
    var databaseHandler: DatabaseHandler? = null
    /**
     * Title given to the favorite menu item when the popup last opened; the click handler compares
     * it to the set and unset strings to decide which database call to make.
     */
    var charSequence: CharSequence? = null
    private var mainActivity: MainActivity? = null



    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The context is cast to MainActivity, so attaching to any other activity type throws
        // ClassCastException. A null context leaves the field null.
        mainActivity = context as MainActivity?
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_category_detail, container, false)

        // Both `!!` calls throw if the fragment was created without an arguments bundle; a missing
        // key yields null instead.
        cid = arguments!!.getString("category_id")
        category_name = arguments!!.getString("category_name")

        toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // Must run after category_name is read, because setupToolbar copies it into the toolbar
        // title and hands the toolbar to mainActivity.
        setupToolbar()
        tools = activity?.let { Tools(it) }

        setHasOptionsMenu(true)

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        swipeRefreshLayout!!.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue)


        // The spinner stays on until one of fetchData's response or error callbacks turns it off.
        showRefresh(true)

        lyt_empty = view.findViewById(R.id.lyt_empty)
        lyt_failed = view.findViewById(R.id.lyt_no_network)
        btn_empty_retry = view.findViewById(R.id.btn_empty_retry) as Button
        btn_failed_retry = view.findViewById(R.id.btn_failed_retry) as Button

        recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        radioList = ArrayList()
        // The cast holds because radioList was just created as an ArrayList. If activity is null,
        // the adapter stays null and the later `!!` uses in fetchData throw.
        adapterCategoryDetail = activity?.let { AdapterCategoryDetail(it, radioList as ArrayList<ItemRadio>) }
        val mLayoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = mLayoutManager
        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = adapterCategoryDetail

        // The first load runs immediately, with no network check or delay; only refreshData adds
        // the 1500 ms wait and the connectivity test.
        fetchData()
        onRetry()

        swipeRefreshLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshData()
            }
        })
        return view
    }

    /**
     * Both retry buttons take the same route as a swipe refresh, so every reload path behaves
     * identically.
     */
    private fun onRetry() {
        if (btn_empty_retry != null) {
            btn_empty_retry!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    refreshData()
                }
            })
        }
        if (btn_failed_retry != null) {
            btn_failed_retry!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    refreshData()
                }
            })
        }
    }

    private fun refreshData() {
        // Clearing before the delay makes the old items disappear while the spinner shows, instead
        // of staying visible for the 1.5 seconds.
        radioList!!.clear()
        adapterCategoryDetail?.notifyDataSetChanged()
        showRefresh(true)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                // The `!!` throws if tools is null, for example when no activity was available in
                // onCreateView. When offline, the spinner stops and the failed layout is shown
                // without fetching.
                if (tools?.isNetworkAvailable!!) {
                    fetchData()
                } else {
                    showRefresh(false)
                    if (lyt_failed != null) {
                        lyt_failed!!.visibility = View.VISIBLE
                    }
                }
            }
        }, 1500)
    }

    private fun fetchData() {
        // Example: if cid is "7", the request goes to URL_RADIO_BY_CATEGORY followed by "7".
        val url = Constant.URL_RADIO_BY_CATEGORY + cid!!

        val tRequest = JsonArrayRequest(url,
                object : Response.Listener<JSONArray> {
                    override fun onResponse(response: JSONArray?) {
                        // A null body is treated like a failure: the failed layout is shown and
                        // parsing is skipped.
                        if (response == null) {
                            if (lyt_failed != null) {
                                lyt_failed!!.visibility = View.VISIBLE
                            }
                            return
                        }

                        // The anonymous TypeToken subclass keeps the generic List<ItemRadio> type,
                        // which Gson needs to build ItemRadio objects rather than maps.
                        val items =
                                Gson().fromJson<List<ItemRadio>>(
                                        response.toString(),
                                        object : TypeToken<List<ItemRadio>>() {

                                        }.type
                                )


                        // An empty array only reveals the empty layout; whatever the list already
                        // holds stays in place.
                        if (items.size == 0) {
                            if (lyt_empty != null) {
                                lyt_empty!!.visibility = View.VISIBLE
                            }

                        } else {
                            // replace the list with the fetched items
                            radioList!!.clear()
                            radioList!!.addAll(items)
                            adapterCategoryDetail!!.notifyDataSetChanged()
                            // Called after every successful non-empty load, so the overflow
                            // listener is installed again each time.
                            addFavorite()
                            if (lyt_empty != null) {
                                lyt_empty!!.visibility = View.GONE
                            }
                        }
                        // Any parsed response, empty or not, hides the failed layout from an
                        // earlier error.
                        if (lyt_failed != null) {
                            lyt_failed!!.visibility = View.GONE
                        }
                        showRefresh(false)
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        if (lyt_failed != null) {
                            lyt_failed!!.visibility = View.VISIBLE
                        }
                        showRefresh(false)
                    }
                })
        // Volley runs the request on the shared queue held by MyApplication and delivers both
        // callbacks on the main thread. Those callbacks are what stop the spinner.
        MyApplication.instance!!.addToRequestQueue(tRequest)
    }

    /**
     * Registers the handler for the overflow button of each row. It builds a fresh popup per click
     * and labels the favorite entry from the database before any item can be picked.
     */
    fun addFavorite() {

        adapterCategoryDetail!!.setOnItemOverflowClickListener(object :
                        AdapterCategoryDetail.OnItemClickListener {
            override fun onItemClick(view: View, obj: ItemRadio, pos: Int) {
                val popup = PopupMenu(activity, view)
                val inflater = popup.menuInflater
                inflater.inflate(R.menu.menu_popup, popup.menu)
                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.menu_context_share -> {
                                // Html.fromHtml strips markup from the name and share text. The
                                // shared message is the name, a blank line, the share text, a
                                // blank line and a store link built from this app's package name.
                                val text = Html.fromHtml(obj.radio_name)
                                val body = Html.fromHtml(resources.getString(R.string.share_content))
                                val i = Intent()
                                i.action = Intent.ACTION_SEND
                                i.putExtra(
                                        Intent.EXTRA_TEXT, text.toString() +
                                        "\n\n" + body + "\n\n" + "https://play.google.com/store/apps/details?id=" + activity!!.packageName
                                )
                                i.type = "text/plain"
                                startActivity(i)
                                return true
                            }
                            R.id.menu_context_favorite -> {
                                // If charSequence matches neither string, for example because it
                                // was never set, nothing is written and the click is still
                                // reported as handled.
                                if (charSequence == getString(R.string.option_set_favorite)) {
                                    databaseHandler!!.AddtoFavorite(
                                            ItemRadio(
                                                    obj.radio_id,
                                                    obj.radio_name,
                                                    obj.radio_image,
                                                    obj.radio_url,
                                                    obj.category_name
                                            )
                                    )
                                    Toast.makeText(
                                            activity,
                                            getString(R.string.favorite_added),
                                            Toast.LENGTH_SHORT
                                    ).show()
                                } else if (charSequence == getString(R.string.option_unset_favorite)) {
                                    // Removal builds an ItemRadio from the id alone, so only the
                                    // id is passed.
                                    databaseHandler!!.RemoveFav(ItemRadio(obj.radio_id))
                                    Toast.makeText(
                                            activity,
                                            getString(R.string.favorite_removed),
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }
                                return true
                            }
                        }

                        // Returning false leaves any other menu item to default handling.
                        return false
                    }
                })
                popup.show()
                // The favorite title is set after show(). Menu clicks arrive later on the same
                // thread, so the title and charSequence are in place before the listener reads
                // them.
                databaseHandler = activity?.let { DatabaseHandler(it) }
                val favRow = databaseHandler!!.getFavRow(obj.radio_id)
                // No stored row means the item is not a favorite, so the entry offers to add it.
                if (favRow.isEmpty()) {
                    popup.menu.findItem(R.id.menu_context_favorite)
                            .setTitle(R.string.option_set_favorite)
                    charSequence = popup.menu.findItem(R.id.menu_context_favorite).title
                } else {
                    // The title changes only when the first returned row has this item's id.
                    // Otherwise both the title and charSequence keep their earlier values.
                    if (favRow[0].radio_id == obj.radio_id) {
                        popup.menu.findItem(R.id.menu_context_favorite)
                                .setTitle(R.string.option_unset_favorite)
                        charSequence = popup.menu.findItem(R.id.menu_context_favorite).title
                    }
                }
            }
        })

    }
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {

        inflater.inflate(R.menu.menu_search, menu);

        // The `!!` on activity and menu throw if either is missing. findItem must find R.id.search
        // in menu_search, and its action view must be a support SearchView.
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu!!.findItem(R.id.search)

        searchView = searchItem!!.actionView as SearchView
        if (searchView != null) {
            // Links the search view to the searchable configuration of the hosting activity's
            // component.
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
        }

        if (searchView != null) {
            // Without this the expanded search view keeps its default maximum width instead of
            // spreading across the toolbar.
            searchView!!.maxWidth = Integer.MAX_VALUE
        }

        // listening to search query text change
        if (searchView != null) {
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // filter recycler view when query submitted
                    adapterCategoryDetail!!.filter.filter(query)
                    // Returning false lets the SearchView also run its own default submit
                    // handling.
                    return false
                }

                // Filtering on every keystroke narrows the list live; an empty query is passed to
                // the filter like any other text.
                override fun onQueryTextChange(query: String): Boolean {
                    // filter recycler view when text is changed
                    adapterCategoryDetail!!.filter.filter(query)
                    return false
                }
            })
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Adds no menu handling of its own; items go to the default implementation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so the toolbar already exists when MainActivity attaches the
        // navigation drawer to it.
        toolbar?.let { mainActivity!!.setupNavigationDrawer(it) }
    }
    /**
     * Both `!!` throw if called before the toolbar is found or before onAttach has stored the
     * activity.
     */
    private fun setupToolbar() {
        toolbar!!.title = category_name
        mainActivity!!.setSupportActionBar(toolbar)
    }

    /**
     * Needs swipeRefreshLayout to be assigned first, which is why the first call in onCreateView
     * comes after the findViewById for it.
     */
    private fun showRefresh(show: Boolean) {
        swipeRefreshLayout!!.isRefreshing = show
    }


}
