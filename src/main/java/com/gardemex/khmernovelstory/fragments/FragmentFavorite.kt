/*
 * Shows the user's favorite stations, read from DatabaseHandler, in a RecyclerView, and shows an
 * empty-state layout when there are none. onCreateView loads and binds the list. onResume reloads
 * it, builds a fresh AdapterRadio and then calls addFavorite, because the overflow listener has to
 * be set on each new adapter. Each overflow popup offers to add or remove the favorite, or to
 * share the station. The label picked when the popup opens is kept in charSequence and decides
 * what the favorite action does. The host must be a MainActivity: onAttach stores it before
 * onCreateView uses it for the toolbar and drawer.
 */
package com.gardemex.khmernovelstory.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast

import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.adapters.AdapterRadio
import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.DatabaseHandler

class FragmentFavorite : Fragment() {

    internal var root_view: View? = null
    internal var recyclerView: RecyclerView? = null
    internal var mAdapterFavorite: AdapterRadio? = null
    internal var databaseHandler: DatabaseHandler? = null
    private var data: List<ItemRadio> = ArrayList()
    internal var linearLayout: LinearLayout? = null
    private var toolbar: Toolbar? = null
    /**
     * Title the favorite menu item got when its popup opened; the click handler compares it with
     * the set/unset option strings, and if it matches neither, nothing is stored but the click is
     * still consumed.
     */
    var charSequence: CharSequence? = null
    private var mainActivity: MainActivity? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Any host that is not a MainActivity makes this cast throw ClassCastException;
        // setupToolbar and onActivityCreated depend on this field being set first.
        mainActivity = context as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null parent, the root's own layout params from the XML are not applied against
        // the container.
        root_view = inflater.inflate(R.layout.fragment_favorite, null)
        linearLayout = root_view?.findViewById(R.id.lyt_no_favorite)
        toolbar = root_view?.findViewById(R.id.toolbar)
        setupToolbar()
        recyclerView = root_view?.findViewById<RecyclerView>(R.id.recyclerView)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()

        databaseHandler = if (activity != null)
            DatabaseHandler(activity!!)
        else
            null
        // This snapshot of favorites is only the first load; onResume reads the database again and
        // replaces it.
        data = databaseHandler!!.allData

        mAdapterFavorite = if (activity != null)
            AdapterRadio(activity!!, data as ArrayList<ItemRadio>)
        else
            null
        recyclerView?.adapter = mAdapterFavorite
        // The "no favorite" layout is visible only when the stored list is empty; otherwise it is
        // hidden but still takes up its space.
        if (data.size == 0) {
            linearLayout?.visibility = View.VISIBLE
        } else {
            linearLayout?.visibility = View.INVISIBLE
        }
        return root_view
    }

    override fun onResume() {
        data = databaseHandler!!.allData
        // A new adapter replaces the one built in onCreateView, so it has no overflow listener
        // until addFavorite runs below.
        mAdapterFavorite = if (activity != null)
            AdapterRadio(activity!!, data as ArrayList<ItemRadio>)
        else
            null
        recyclerView?.adapter = mAdapterFavorite
        // This must follow the adapter swap above, or taps on a row's overflow would reach no
        // listener.
        addFavorite()
        if (data.isEmpty()) {
            linearLayout?.visibility = View.VISIBLE
        } else {
            linearLayout?.visibility = View.INVISIBLE
        }
        super.onResume()
    }

    fun addFavorite() {
        if (mAdapterFavorite != null) {
            mAdapterFavorite!!.setOnItemOverflowClickListener(object : AdapterRadio.OnItemClickListener {
                override fun onItemClick(view: View, obj: ItemRadio, position: Int) {
                    // The popup is anchored to the overflow view that was tapped, so it opens next
                    // to that row.
                    val popupMenu = PopupMenu(activity, view)
                    popupMenu.menuInflater.inflate(R.menu.menu_popup, popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

                        override fun onMenuItemClick(item: MenuItem): Boolean {

                            when (item.itemId) {
                                R.id.menu_context_favorite -> {
                                    // Adding shows a toast and updates the player's star, but this
                                    // list is not rebuilt until the next onResume.
                                    if (charSequence == getString(R.string.option_set_favorite)) {
                                        if (databaseHandler != null) {
                                            databaseHandler!!.AddtoFavorite(ItemRadio(obj.radio_id, obj.radio_name, obj.radio_image, obj.radio_url, obj.category_name))
                                        }
                                        Toast.makeText(activity, getString(R.string.favorite_added), Toast.LENGTH_SHORT).show()
                                        updateFav()
                                    } else if (charSequence == getString(R.string.option_unset_favorite)) {
                                        if (databaseHandler != null) {
                                            databaseHandler!!.RemoveFav(ItemRadio(obj.radio_id))
                                        }
                                        Toast.makeText(activity, getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show()
                                        // Removing rebuilds this fragment's view so the deleted
                                        // row disappears, then syncs the player's star.
                                        refreshFragment()
                                        updateFav()
                                    }
                                    return true
                                }
                                R.id.menu_context_share -> {
                                    // Html.fromHtml turns stored markup into plain text before it
                                    // is put into the share message.
                                    val title = Html.fromHtml(obj.radio_name).toString()
                                    val content = Html.fromHtml(resources.getString(R.string.share_content)).toString()
                                    val intent = Intent()
                                    intent.action = Intent.ACTION_SEND
                                    // The shared text is the station name, a blank line, the share
                                    // text, a blank line, then a store page for this app's package
                                    // name.
                                    intent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" +
                                            content + "\n\n" + "https://play.google.com/store/apps/details?id=" + activity!!.packageName)
                                    intent.type = "text/plain"
                                    startActivity(intent)
                                    return true
                                }
                            }
                            // Unhandled menu ids return false, so the click is not consumed.
                            return false
                        }
                    })

                    popupMenu.show()

                    /* Is the item a favorite or not */

                    databaseHandler = if (activity != null)
                        DatabaseHandler(activity!!)
                    else
                        null
                    var favRow: List<ItemRadio>? = null
                    if (databaseHandler != null) {
                        favRow = databaseHandler!!.getFavRow(obj.radio_id)
                    }
                    // An empty result means the station is not stored, so the item offers "set";
                    // otherwise only the first row's id is checked before offering "unset".
                    if (favRow != null) {
                        if (favRow.isEmpty()) {
                            popupMenu.menu.findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite)
                            charSequence = popupMenu.menu.findItem(R.id.menu_context_favorite).title
                        } else {
                            if (favRow[0].radio_id == obj.radio_id) {
                                popupMenu.menu.findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite)
                                charSequence = popupMenu.menu.findItem(R.id.menu_context_favorite).title
                            }
                        }
                    }

                }
            })
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (toolbar != null) {
            // The drawer is tied to the toolbar found in onCreateView, which runs before this
            // callback.
            mainActivity!!.setupNavigationDrawer(toolbar!!)
        }
    }

    private fun setupToolbar() {
        // This needs mainActivity, which onAttach set before onCreateView called this.
        toolbar!!.title = getString(R.string.drawer_favorite)
        mainActivity!!.setSupportActionBar(toolbar)
    }

    fun refreshFragment() {
        val fm = fragmentManager
        val currentFragment = this
        // Detaching and attaching in one transaction destroys and rebuilds this fragment's view,
        // so onCreateView and onResume reload favorites from the database.
        val fragmentTransaction = fm!!.beginTransaction()
        fragmentTransaction.detach(currentFragment)
        fragmentTransaction.attach(currentFragment)
        fragmentTransaction.commit()
    }

    /**
     * Refreshes the player's star for the station it shows; before any station is chosen there is
     * none. The host must be a MainActivity.
     */
    fun updateFav() {
        if (Constant.item_radio.size > 0) (activity as MainActivity).changeFav(Constant.item_radio[Constant.position])
    }
}
