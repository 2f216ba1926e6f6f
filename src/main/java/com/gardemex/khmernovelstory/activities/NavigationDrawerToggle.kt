/*
 * Drawer toggle built on the support-library ActionBarDrawerToggle. It links the drawer layout to
 * the toolbar's navigation button. The two resource ids are the open and close descriptions.
 */
package com.gardemex.khmernovelstory.activities

import android.app.Activity
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.view.View

class NavigationDrawerToggle(private val mainActivity: MainActivity, private val toolbar: Toolbar, activity: Activity, layout: DrawerLayout, drawerToolbar: Toolbar, openRes: Int, closeRes: Int) : ActionBarDrawerToggle(activity, layout, drawerToolbar, openRes, closeRes) {

    /**
     * Both overrides only call the base class, which updates the drawer indicator.
     */
    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
    }

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
    }
}
