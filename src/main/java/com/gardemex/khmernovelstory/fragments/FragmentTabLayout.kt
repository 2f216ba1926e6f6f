/*
 * Hosts a two-tab pager, with the recent radio list on tab 0 and the category list on tab 1,
 * linked to a TabLayout under its own toolbar. onCreateView installs a custom AppBarLayout
 * behavior, builds the pager on the child fragment manager, and links the tabs after a post. The
 * TabLayout and ViewPager are kept in the companion object, so other code can reach them; they are
 * reassigned each time the view is created. The toolbar becomes the host MainActivity's action bar
 * and drawer toggle.
 */
package com.gardemex.khmernovelstory.fragments

import android.content.Context
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.gardemex.khmernovelstory.Config
import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.utils.AppBarLayoutBehavior

class FragmentTabLayout : Fragment() {

    private var mainActivity: MainActivity? = null
    private var toolbar: Toolbar? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.mainActivity = context as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.lyt_tab, container, false)

        val lyt_app_bar = view.findViewById<AppBarLayout>(R.id.tab_appbar_layout)
        // The app bar's layout params are cast to CoordinatorLayout.LayoutParams, so the app bar
        // must sit directly inside a CoordinatorLayout.
        val layoutParams = lyt_app_bar.layoutParams as CoordinatorLayout.LayoutParams
        val appBarLayoutBehavior = AppBarLayoutBehavior()
        layoutParams.behavior = appBarLayoutBehavior

        tabLayout = view.findViewById<TabLayout>(R.id.tabs)
        viewPager = view.findViewById<ViewPager>(R.id.viewpager)
        // With the limit equal to tab_count, the other page is kept alive instead of being rebuilt
        // when the user swipes between the two tabs.
        viewPager.offscreenPageLimit = tab_count

        toolbar = view.findViewById(R.id.toolbar)
        setupToolbar()

        val fragmentManager = childFragmentManager
        // The child fragment manager nests the tab fragments inside this one, so they are removed
        // along with it.
        viewPager.adapter = MyAdapter(fragmentManager)
        // Posting delays the tab setup until the TabLayout handles its message queue.
        tabLayout.post { tabLayout.setupWithViewPager(viewPager) }

        if (Config.ENABLE_RTL_MODE) {
            // Turning the pager 180 degrees about the Y axis mirrors it, so swipe order reads
            // right to left.
            viewPager.rotationY = 180f
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (toolbar != null) {
            mainActivity!!.setupNavigationDrawer(toolbar!!)
        }
    }

    private fun setupToolbar() {
        toolbar!!.title = getString(R.string.app_name)
        mainActivity!!.setSupportActionBar(toolbar)
    }

    inner class MyAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Only positions 0 and 1 have pages; any other index gets null.
         */
        override fun getItem(position: Int): Fragment? {
            when (position) {
                0 -> return FragmentRadio()
                1 -> return FragmentCategory()
            }
            return null
        }

        override fun getCount(): Int {
            return tab_count
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return resources.getString(R.string.tab_recent)
                1 -> return resources.getString(R.string.tab_category)
            }
            return null
        }
    }

    companion object {
        /**
         * Both the pager's page count and its offscreen limit read this value.
         */
        var tab_count = 2
        /**
         * These are lateinit, so reading them before the first onCreateView throws
         * UninitializedPropertyAccessException.
         */
        lateinit var tabLayout: TabLayout
        lateinit var viewPager: ViewPager
    }
}
