/*
 * Runs a text search against a remote endpoint and lists the matching items in a RecyclerView,
 * with a popup on each item for favoriting and sharing. A query reaches searchAction from the
 * keyboard's search action or from either retry button. searchAction posts a RadioTask, which
 * downloads JSON off the main thread, parses it into itemRadios and hands that list to a new
 * AdapterRadio. setEmpty then shows either the list or the empty layout, based on the size of
 * itemRadios. The host must be a MainActivity, because onAttach casts the context to it and the
 * toolbar setup calls into it.
 */
package com.gardemex.khmernovelstory.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.Toast

import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.adapters.AdapterRadio
import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.services.parser.JSONParser
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.DatabaseHandler
import com.gardemex.khmernovelstory.utils.SharedPref
import com.gardemex.khmernovelstory.utils.Tools

import org.json.JSONObject
import java.net.URLEncoder

class FragmentSearch : Fragment() {

    internal var tools: Tools? = null
    /**
     * Shared list that RadioTask fills and setEmpty reads; it is created in onCreateView, so both
     * rely on that method having run first.
     */
    internal var itemRadios: ArrayList<ItemRadio>? = null
    internal var sharedPref: SharedPref? = null
    /**
     * Assigned inside each overflow tap before any menu item can be clicked, so the favorite
     * branch of the popup always finds it set.
     */
    var databaseHandler: DatabaseHandler? = null
    internal var adapterRadio: AdapterRadio? = null
    private var toolbar: Toolbar? = null
    internal var progressBar: ProgressBar? = null
    internal var lyt_empty: View? = null
    internal var lyt_failed: View? = null
    internal var btn_empty_retry: Button? = null
    internal var btn_failed_retry: Button? = null
    /**
     * Set in onAttach; setupToolbar and onActivityCreated use it with !!.
     */
    private var mainActivity: MainActivity? = null
    private var et_search: EditText? = null
    private var bt_clear: ImageButton? = null
    internal var recyclerView: RecyclerView? = null
    // Title of the favorite menu entry shown for the item whose popup is open
    var charSequence: CharSequence? = null


    // Shows the clear button only while the query has non-blank text
    internal var textWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // The trim drops spaces and control characters, so a field holding "   " counts as
            // empty and hides the button.
            if (charSequence.toString().trim { it <= ' ' }.length == 0) {
                bt_clear!!.visibility = View.GONE
            } else {
                bt_clear!!.visibility = View.VISIBLE
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that is not a MainActivity makes this cast throw.
        mainActivity = context as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_search, container, false)
        toolbar = root.findViewById(R.id.toolbar) as Toolbar
        // Needs the toolbar found on the line above and mainActivity from onAttach.
        setupToolbar()
        et_search = root.findViewById(R.id.et_search) as EditText
        // Together with showKeyboard at the end of this method, this leaves the field focused and
        // the keyboard open when the screen appears.
        et_search!!.requestFocus()
        et_search!!.isFocusable = true
        bt_clear = root.findViewById(R.id.bt_clear) as ImageButton
        bt_clear!!.visibility = View.GONE

        et_search!!.addTextChangedListener(textWatcher)
        // Setting empty text fires textWatcher, which hides this button again.
        bt_clear!!.setOnClickListener { et_search!!.setText("") }

        // Only the search action is consumed by returning true; any other action returns false so
        // the default editor handling still runs.
        et_search!!.setOnEditorActionListener { textView, actionId, keyEvent ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    hideKeyboard(activity)
                    searchAction()
                    true
                }
                else -> false
            }
        }

        sharedPref = SharedPref(activity!!)
        tools = Tools(activity!!)
        itemRadios = ArrayList()
        progressBar = root.findViewById(R.id.progressBar) as ProgressBar
        lyt_empty = root.findViewById(R.id.lyt_empty)
        lyt_failed = root.findViewById(R.id.lyt_no_network)
        btn_empty_retry = root.findViewById(R.id.btn_empty_retry) as Button
        btn_failed_retry = root.findViewById(R.id.btn_failed_retry) as Button
        recyclerView = root.findViewById(R.id.recyclerView) as RecyclerView
        val layoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.setHasFixedSize(true)

        // Both retry buttons rerun searchAction with whatever text is in the field now.
        btn_empty_retry?.setOnClickListener { searchAction() }
        btn_failed_retry?.setOnClickListener { searchAction() }
        showKeyboard(activity)

        return root
    }

    private fun searchAction() {
        // With no network, only the failed layout is made visible; no request is posted, and the
        // list and progress bar keep their current state.
        if (tools!!.isNetworkAvailable) {
            val search = et_search!!.text.toString().trim { it <= ' ' }
            // A query of only blanks trims to an empty string and produces a toast instead of a
            // request.
            if (search != "") {
                val handler = Handler()
                // The request starts 250 ms after the search action, which itself runs after
                // hideKeyboard. The query is placed between the search URL and the key, trimmed and
                // URL-encoded.
                handler.postDelayed({ RadioTask().execute(Constant.URL_RADIO_SEARCH + URLEncoder.encode(search, "UTF-8") + Constant.SECURITY_KEY) }, 250)
            } else {
                Toast.makeText(activity, resources.getString(R.string.msg_search_input), Toast.LENGTH_SHORT).show()
            }
        } else {
            lyt_failed?.visibility = View.VISIBLE
        }
    }


    /**
     * Inner class so it can reach the fragment's views and itemRadios; onPreExecute shows only the
     * progress bar, and onPostExecute decides what replaces it.
     */
    private inner class RadioTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            lyt_empty?.visibility = View.GONE
            lyt_failed?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
            super.onPreExecute()
        }

        override fun doInBackground(vararg strings: String): String {
            // strings[0] is the single URL passed to execute in searchAction; the body returned
            // here becomes the response in onPostExecute.
            return JSONParser.okHttpGET(strings[0])
        }

        override fun onPostExecute(response: String?) {
            super.onPostExecute(response)
            // A null activity means the fragment was detached while the request ran, so the
            // results are dropped without touching any views.
            if (activity == null) {
                return
            }
            // Clearing the list here, when the results arrive, keeps results from an earlier
            // search, or from a search started before this one, out of the new adapter.
            itemRadios?.clear()
            // A null or empty body goes straight to setEmpty, which shows the empty layout because
            // the list was just cleared.
            if (response != null && response.length != 0) {
                try {
                    val jsonObject = JSONObject(response)
                    // Each object in the named array becomes one ItemRadio built from five string
                    // fields; getString throws when a key is missing, which sends control to the
                    // catch.
                    val jsonArray = jsonObject.getJSONArray(Constant.JSON_ARRAY_NAME)
                    for (i in 0 until jsonArray.length()) {
                        val objJson = jsonArray.getJSONObject(i)
                        val objItem = ItemRadio(
                                objJson.getString(Constant.RECENT_RADIO_ID),
                                objJson.getString(Constant.RECENT_RADIO_NAME),
                                objJson.getString(Constant.RECENT_RADIO_IMAGE),
                                objJson.getString(Constant.RECENT_RADIO_URL),
                                objJson.getString(Constant.RECENT_CATEGORY_NAME)
                        )
                        itemRadios?.add(objItem)
                    }
                    // setAdapterToRecyclerView ends in setEmpty, which sets lyt_empty again from
                    // the list size.
                    lyt_empty?.visibility = View.VISIBLE
                } catch (e: Exception) {
                    // Items parsed before the failure remain in itemRadios: with three objects
                    // where the third lacks a key, two items are still shown by the adapter below.
                    lyt_failed?.visibility = View.VISIBLE
                    e.printStackTrace()
                }
                // The adapter must exist before addFavorite, because addFavorite registers its
                // listener on adapterRadio.
                setAdapterToRecyclerView()
                addFavorite()
            } else {
                setEmpty()
            }
        }
    }

    fun setAdapterToRecyclerView() {
        // Each search creates a new adapter over the same list object.
        adapterRadio = activity?.let { AdapterRadio(it, itemRadios) }
        recyclerView?.adapter = adapterRadio
        setEmpty()
    }

    /**
     * Each overflow tap builds a popup, checks the database to see whether the item is a favorite,
     * and sets the menu title and charSequence to the set or unset option.
     */
    fun addFavorite() {
        adapterRadio?.setOnItemOverflowClickListener(object : AdapterRadio.OnItemClickListener {
            override fun onItemClick(v: View, obj: ItemRadio, position: Int) {
                val popup = PopupMenu(activity, v)

                popup.menuInflater.inflate(R.menu.menu_popup, popup.menu)

                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {

                        R.id.menu_context_favorite -> {
                            // The action is chosen by comparing the stored title with the two
                            // option strings; if neither matches, nothing is stored, but the click
                            // is still consumed.
                            if (charSequence == getString(R.string.option_set_favorite)) {
                                databaseHandler!!.AddtoFavorite(ItemRadio(obj.radio_id, obj.radio_name, obj.radio_image, obj.radio_url, obj.category_name))
                                Toast.makeText(activity, getString(R.string.favorite_added), Toast.LENGTH_SHORT).show()
                            } else if (charSequence == getString(R.string.option_unset_favorite)) {
                                databaseHandler!!.RemoveFav(ItemRadio(obj.radio_id))
                                Toast.makeText(activity, getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show()
                            }
                            true
                        }

                        R.id.menu_context_share -> {
                            val text = Html.fromHtml(obj.radio_name)
                            val content = Html.fromHtml(resources.getString(R.string.share_content))
                            val mShareIntent = Intent()
                            mShareIntent.action = Intent.ACTION_SEND
                            // The shared text is the item name and share_content, each converted
                            // from HTML to plain text and separated by blank lines, followed by a
                            // store link that ends with this app's package name.
                            mShareIntent.putExtra(Intent.EXTRA_TEXT, text.toString() + "\n\n" + content.toString() + "\n\n" + "https://play.google.com/store/apps/details?id=" + activity!!.packageName)
                            mShareIntent.type = "text/plain"
                            startActivity(mShareIntent)
                            true
                        }
                        else -> false
                    }
                }
                popup.show()

                // This runs after show, but in the same callback, so the title and charSequence
                // are set before the user can pick an item.
                databaseHandler = activity?.let { DatabaseHandler(it) }

                val fav = databaseHandler!!.getFavRow(obj.radio_id)
                // No matching rows means the item is not a favorite and gets the set option; a
                // first row with the same id gets the unset option.
                if (fav.size == 0) {
                    popup.menu.findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite)
                    charSequence = popup.menu.findItem(R.id.menu_context_favorite).title
                } else {
                    if (fav[0].radio_id == obj.radio_id) {
                        popup.menu.findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite)
                        charSequence = popup.menu.findItem(R.id.menu_context_favorite).title
                    }
                }
            }
        })
    }

    fun setEmpty() {
        progressBar?.visibility = View.GONE
        // Uses !!, so this depends on onCreateView having created the list.
        if (itemRadios!!.size > 0) {
            recyclerView?.visibility = View.VISIBLE
            lyt_empty?.visibility = View.GONE
        } else {
            recyclerView?.visibility = View.GONE
            lyt_empty?.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The property is copied to a local value so the null check can smart-cast it.
        val toolbar = this.toolbar
        if (toolbar != null) {
            // Runs after onCreateView, so setupToolbar has already made this toolbar the support
            // action bar.
            mainActivity!!.setupNavigationDrawer(toolbar)
        }
    }

    private fun setupToolbar() {
        toolbar!!.title = resources.getString(R.string.menu_search)
        mainActivity!!.setSupportActionBar(toolbar)
    }

    companion object {
        /**
         * Marks the window's soft input as hidden, then hides the keyboard using the focused
         * view's window token; a null or non-Activity context makes the cast throw, and the catch
         * only prints the trace.
         */
        fun hideKeyboard(context: Context?) {
            try {
                (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                val view = (context as Activity).currentFocus
                if (view != null && view.windowToken != null) {
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(context.currentFocus!!.windowToken, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun showKeyboard(context: Context?) {
            // toggleSoftInput flips the keyboard's current state rather than only opening it;
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }
    }

}
