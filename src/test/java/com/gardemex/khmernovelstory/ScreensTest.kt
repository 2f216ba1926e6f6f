/*
 * Drives MainActivity under Robolectric the way a user would, through `AppHost.start`, taps, the
 * back key and menus, then checks which views, fragments, toasts, dialogs and intents follow. Each
 * test must assign `activity` before any helper runs, because every helper looks views and
 * fragments up through it. The network is switched off through the `ConnectivityManager` shadow
 * and restored afterwards. The HTTP server inside `AppHost.adminPanel` is stopped and restarted by
 * `adminPanelDown`. Helpers such as `openCategory`, `rowMenu` and `search` chain the same steps as
 * the screens do, so a later step relies on the screen that the earlier one left on top.
 */
package com.gardemex.khmernovelstory

import adminpanel.AdminPanel
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.MenuView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.gardemex.khmernovelstory.activities.ActivityWebView
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.fragments.FragmentAbout
import com.gardemex.khmernovelstory.fragments.FragmentCategory
import com.gardemex.khmernovelstory.fragments.FragmentCategoryDetail
import com.gardemex.khmernovelstory.fragments.FragmentFavorite
import com.gardemex.khmernovelstory.fragments.FragmentRadio
import com.gardemex.khmernovelstory.fragments.FragmentSearch
import com.gardemex.khmernovelstory.fragments.FragmentTabLayout
import com.gardemex.khmernovelstory.utils.DatabaseHandler
import com.gardemex.khmernovelstory.utils.GDPR
import com.google.ads.mediation.admob.AdMobAdapter
import com.sun.net.httpserver.HttpServer
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** The screens, as a user reaches them from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Set by each test from `AppHost.start()`. Reading it before then throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var activity: MainActivity
    /**
     * A getter, so it reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The store link that ends the expected share text.
     */
    private val store = "https://play.google.com/store/apps/details?id=com.gardemex.khmernovelstory"

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * The tabs are children of the first fragment in the activity's manager, so they are found in
     * its child manager. `first` throws if no child is of the given type.
     */
    private fun tab(type: Class<out Fragment>) = activity.supportFragmentManager.fragments[0].childFragmentManager.fragments.first { type.isInstance(it) }

    /**
     * The fragment now in the main container. `!!` fails the test if the container is empty.
     */
    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /** The next activity the app started, leaving out the permission request. */
    private fun opened(): Intent? = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /**
     * `!!` fails if the fragment has no view yet, for example before it is added.
     */
    private fun list(fragment: Fragment) = fragment.view!!.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * True once the adapter holds exactly `count` rows. A list that overshoots, such as 8 rows
     * instead of 7, never matches.
     */
    private fun loaded(list: RecyclerView, count: Int) = AppHost.idleUntil { list.adapter?.itemCount == count }

    /** Taps the drawer's entry. */
    private fun drawer(id: Int) {
        // `NavigationView` keeps its menu rows in the `RecyclerView` that is its first child.
        val entries = view<NavigationView>(R.id.navigation_view).getChildAt(0) as RecyclerView
        // A lambda, so each call searches again among the rows laid out at that moment, matching a
        // row by the menu item id behind it.
        val entry = { (0 until entries.childCount).map { entries.getChildAt(it) }.firstOrNull { (it as? MenuView.ItemView)?.itemData?.itemId == id } }
        // Waits until the entry's row exists before tapping it.
        assertTrue(AppHost.idleUntil { entry() != null })
        entry()!!.performClick()
        AppHost.idle()
    }

    /** Taps a ripple row of an About-like screen: the ripple hands the tap to its child. */
    private fun tapRipple(fragment: Fragment, id: Int) {
        (fragment.view!!.findViewById<ViewGroup>(id)).getChildAt(0).performClick()
        // Lets the click's work run before the caller checks the result.
        AppHost.idle()
    }

    /**
     * `position` indexes the category list, which must have loaded all 4 categories first.
     */
    private fun openCategory(position: Int): FragmentCategoryDetail {
        val categories = list(tab(FragmentCategory::class.java))
        assertTrue(loaded(categories, 4))
        AppHost.tapRow(categories, position)
        // The cast fails the test unless the tap put a `FragmentCategoryDetail` in the container.
        return top() as FragmentCategoryDetail
    }

    /** Opens a row's overflow menu and picks the item. */
    private fun rowMenu(list: RecyclerView, position: Int, item: Int): String {
        // Only the row's overflow button opens the popup; `ShadowPopupMenu` then holds it as the
        // latest.
        AppHost.row(list, position).findViewById<View>(R.id.overflow).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The title is read before the click because the favourite item's title changes once the
        // click is handled. Tests therefore see what the menu offered, for example "Add to
        // favourites".
        val title = popup.menu.findItem(item).title.toString()
        // Calls the popup's listener directly instead of clicking a shown menu entry.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        AppHost.idle()
        return title
    }

    /** Runs a list filter's half that its worker thread runs, leaving the main thread's half. */
    private fun filterOnWorker(list: RecyclerView, query: String) {
        val filter = (list.adapter as Filterable).filter
        // `performFiltering` is protected, so it is reached by reflection. Looked up on `Filter`,
        // the call still runs the adapter filter's override. `publishResults` is not called, so
        // the adapter's rows stay as they were.
        Filter::class.java.getDeclaredMethod("performFiltering", CharSequence::class.java).apply { isAccessible = true }.invoke(filter, query)
    }

    /** The admin panel is down while the block runs. */
    private fun adminPanelDown(block: () -> Unit) {
        // Reads the private `server` field and stops it at once with delay 0, so requests fail
        // until the `finally` block starts a new server on `PORT`.
        val server = AdminPanel::class.java.getDeclaredField("server").apply { isAccessible = true }
        (server.get(AppHost.adminPanel) as HttpServer).stop(0)
        try {
            block()
        } finally {
            // Runs even when the block's assertions fail, so later tests still find the server.
            AppHost.adminPanel.start(AdminPanel.PORT)
        }
    }

    private fun search(query: String): FragmentSearch {
        val search = top() as FragmentSearch
        // Sends the keyboard's search action, as pressing the search key would.
        search.view!!.findViewById<EditText>(R.id.et_search).apply { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        AppHost.idle()
        return search
    }

    /**
     * Also checks the `READ_PHONE_STATE` request and the "Validated" log line under tag
     * `PACKAGE_NAME`.
     */
    @Test
    fun startShowsTabsPlayerBarAndChecks() {
        activity = AppHost.start().get()
        val tabs = view<TabLayout>(R.id.tabs)
        // Exactly two tabs, in this order.
        assertEquals(listOf("Recent", "Category"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Khmer Novel Story", text(R.id.txt_radio_name))
        assertEquals(View.VISIBLE, view<View>(R.id.lyt_drawer_header_info).visibility)
        assertTrue(Manifest.permission.READ_PHONE_STATE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(AppHost.idleUntil { ShadowLog.getLogsForTag("PACKAGE_NAME").any { it.msg.contains("Validated") } })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun recentTabListsTheNewestStations() {
        activity = AppHost.start().get()
        val recent = list(tab(FragmentRadio::class.java))
        // Waits for all 7 rows before checking the first and last.
        assertTrue(loaded(recent, 7))
        assertEquals(listOf("The Clever Hare", "Folk Tales"), AppHost.texts(AppHost.row(recent, 0)))
        assertEquals(listOf("The Rabbit Judge", "Folk Tales"), AppHost.texts(AppHost.row(recent, 6)))
        val logo = AppHost.row(recent, 0).findViewById<ImageView>(R.id.row_logo)
        // The logo counts as loaded only once Picasso's own drawable class is on the view.
        assertTrue(AppHost.idleUntil { logo.drawable.javaClass.simpleName == "PicassoDrawable" })
    }

    @Test
    fun categoryTabOpensItsStationsOnTheBackStack() {
        activity = AppHost.start().get()
        val categories = list(tab(FragmentCategory::class.java))
        assertTrue(loaded(categories, 4))
        // The count text keeps "station" singular, so 3 reads "3 station".
        assertEquals(listOf("Folk Tales", "3 station"), AppHost.texts(AppHost.row(categories, 0)))
        assertEquals(listOf("Poems", "0 station"), AppHost.texts(AppHost.row(categories, 3)))
        // Running only the worker half with "poems" must leave all 4 rows, because results reach
        // the list only when they are published on the main thread.
        filterOnWorker(categories, "poems")
        assertEquals(4, categories.adapter!!.itemCount)
        val image = AppHost.row(categories, 0).findViewById<ImageView>(R.id.img_category)
        assertTrue(AppHost.idleUntil { image.drawable.javaClass.simpleName == "PicassoDrawable" })

        val detail = openCategory(0)
        // Opening a category adds one back-stack entry, and the action bar takes the category's
        // name.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        assertEquals("Folk Tales", activity.supportActionBar!!.title)
        activity.onBackPressed()
        AppHost.idle()
        assertTrue(top() is FragmentTabLayout)
        // After back is pressed, the popped detail fragment is no longer added.
        assertFalse(detail.isAdded)
    }

    @Test
    fun categoryDetailRefreshesFiltersAndShowsEmptyAndFailed() {
        activity = AppHost.start().get()
        val detail = openCategory(1)
        val stations = list(detail)
        assertTrue(loaded(stations, 2))
        assertEquals(listOf("Moonlight River", "Love Stories"), AppHost.texts(AppHost.row(stations, 0)))

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val swipe = detail.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The refresh listener is private, so it is read by reflection and called as a swipe would
        // call it.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val failed = detail.view!!.findViewById<View>(R.id.lyt_no_network)
        assertTrue(AppHost.idleUntil { failed.visibility == View.VISIBLE })
        // A failed refresh must also stop the spinner.
        assertFalse(swipe.isRefreshing)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        detail.view!!.findViewById<View>(R.id.btn_failed_retry).performClick()
        assertTrue(AppHost.idleUntil { failed.visibility == View.GONE && stations.adapter!!.itemCount == 2 })
        filterOnWorker(stations, "kampot")
        assertEquals(2, stations.adapter!!.itemCount)
        val toolbar = detail.view!!.findViewById<Toolbar>(R.id.toolbar)
        (toolbar.menu.findItem(R.id.search).actionView as SearchView).setQuery("kampot", false)
        assertTrue(loaded(stations, 1))
        assertEquals("Letters from Kampot", AppHost.texts(AppHost.row(stations, 0))[0])

        activity.onBackPressed()
        // Poems, with 0 stations, must show the empty layout rather than a list.
        val poems = openCategory(3)
        assertTrue(AppHost.idleUntil { poems.view!!.findViewById<View>(R.id.lyt_empty).visibility == View.VISIBLE })
    }

    @Test
    fun searchFromTheRecentTab() {
        activity = AppHost.start().get()
        // Starts the toolbar's search item as a tap on it would.
        view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.search, 0)
        AppHost.idle()
        val search = top() as FragmentSearch
        val field = search.view!!.findViewById<EditText>(R.id.et_search)
        val clear = search.view!!.findViewById<View>(R.id.bt_clear)
        // The clear button is shown only while the field holds text.
        assertEquals(View.GONE, clear.visibility)
        field.setText("river")
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", field.text.toString())
        assertEquals(View.GONE, clear.visibility)

        // A query of only spaces counts as empty: nothing is requested and a toast asks for input.
        search("  ")
        assertEquals(app.getString(R.string.msg_search_input), ShadowToast.getTextOfLatestToast())
        search("zzz")
        assertTrue(AppHost.idleUntil { search.view!!.findViewById<View>(R.id.lyt_empty).visibility == View.VISIBLE })
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        search("river")
        val failed = search.view!!.findViewById<View>(R.id.lyt_no_network)
        // Checked without waiting, so with no network the failure layout is shown before any
        // request.
        assertEquals(View.VISIBLE, failed.visibility)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        search("river")
        // With the network back, "river" matches 1 station.
        assertTrue(loaded(list(search), 1))
        assertEquals(listOf("Moonlight River", "Love Stories"), AppHost.texts(AppHost.row(list(search), 0)))
        assertEquals(View.GONE, failed.visibility)
        // With the server down, a failed request shows the empty layout and hides the progress
        // bar, unlike the offline case, which shows `lyt_no_network`.
        adminPanelDown {
            search("river")
            assertTrue(AppHost.idleUntil { search.view!!.findViewById<View>(R.id.lyt_empty).visibility == View.VISIBLE })
            assertEquals(View.GONE, search.view!!.findViewById<View>(R.id.progressBar).visibility)
        }
    }

    @Test
    fun rowMenuAddsRemovesAndShares() {
        activity = AppHost.start().get()
        view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.search, 0)
        AppHost.idle()
        val results = list(search("hare"))
        assertTrue(loaded(results, 1))
        assertEquals("Add to favourites", rowMenu(results, 0, R.id.menu_context_favorite))
        // A fresh `DatabaseHandler` reads the stored favourite by its id, "7" for this station.
        assertTrue(DatabaseHandler(app).checkFav("7"))
        assertEquals(app.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast())
        // Picking the item again removes the favourite, so the second menu offers removal.
        assertEquals("Remove from favourites", rowMenu(results, 0, R.id.menu_context_favorite))
        assertFalse(DatabaseHandler(app).checkFav("7"))

        rowMenu(results, 0, R.id.menu_context_share)
        val share = opened()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The text is the station name, a blank line, the invitation, a blank line and the store
        // link.
        assertEquals("The Clever Hare\n\nListen to it with this app.\n\n$store", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun favouritesListNewestFirstAndDropsRemovedRows() {
        activity = AppHost.start().get()
        drawer(R.id.drawer_favorite)
        assertTrue(top() is FragmentFavorite)
        // With no favourites stored, the empty layout shows.
        assertEquals(View.VISIBLE, top().view!!.findViewById<View>(R.id.lyt_no_favorite).visibility)

        drawer(R.id.drawer_recent)
        val detail = list(openCategory(0))
        assertTrue(loaded(detail, 3))
        // Adds the 3 stations of the first category, rows 0 to 2 in order.
        for (row in 0..2) rowMenu(detail, row, R.id.menu_context_favorite)
        drawer(R.id.drawer_favorite)
        assertEquals(listOf("The Clever Hare", "The Crocodile and the Monkey", "The Rabbit Judge"),
            (0..2).map { AppHost.texts(AppHost.row(list(top()), it))[0] })

        // before any station is chosen, then with the player showing the removed station
        assertEquals("Remove from favourites", rowMenu(list(top()), 0, R.id.menu_context_favorite))
        // Removing a row from the favourites screen drops it from the list.
        assertTrue(AppHost.idleUntil { list(top()).adapter!!.itemCount == 2 })
        // Playing row 1 shows it in the player with a filled star, since it is a favourite.
        AppHost.tapRow(list(top()), 1)
        assertTrue(AppHost.idleUntil { shadowOf(view<ImageView>(R.id.img_favorite).drawable).createdFromResId == R.drawable.ic_star_white })
        rowMenu(list(top()), 1, R.id.menu_context_favorite)
        // Removing the playing station turns the player's star to outline at once, with no wait.
        assertEquals(R.drawable.ic_star_outline, shadowOf(view<ImageView>(R.id.img_favorite).drawable).createdFromResId)
        assertTrue(AppHost.idleUntil { list(top()).adapter!!.itemCount == 1 })
        rowMenu(list(top()), 0, R.id.menu_context_favorite)
        // Removing the last favourite brings the empty layout back.
        assertTrue(AppHost.idleUntil { top().view!!.findViewById<View>(R.id.lyt_no_favorite).visibility == View.VISIBLE })
    }

    @Test
    fun aboutRowsOpenTheirLinksAndThePrivacyPolicy() {
        activity = AppHost.start().get()
        drawer(R.id.drawer_about)
        val about = top() as FragmentAbout
        val links = mapOf(R.id.row_website to "https://www.example.com", R.id.row_facebook to "https://www.facebook.com/example",
            R.id.row_twitter to "https://twitter.com/example", R.id.row_instagram to "https://www.instagram.com/example",
            R.id.row_rate_us to "market://details?id=com.gardemex.khmernovelstory",
            R.id.row_more_apps to app.getString(R.string.play_more_apps))
        // Each row must be visible and open an intent whose data is its link.
        for ((row, link) in links) {
            assertEquals(View.VISIBLE, about.view!!.findViewById<View>(row).visibility)
            tapRipple(about, row)
            assertEquals(link, opened()!!.dataString)
        }
        tapRipple(about, R.id.row_email)
        // The email opens through a chooser, so the mail intent is read from the chooser's
        // `EXTRA_INTENT`.
        val email = opened()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:support@example.com", email.dataString)

        // The tap sits inside the condition, so it repeats on each check until a dialog has shown.
        assertTrue(AppHost.idleUntil {
            tapRipple(about, R.id.row_privacy_policy)
            ShadowDialog.getLatestDialog() != null
        })
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The message is passed as the assertion message, so a failure prints the policy text.
        assertTrue(message, message.contains("The app keeps your favourites on your device"))

        // The policy request fails after the user has left About: no toast is built without a screen.
        drawer(R.id.drawer_recent)
        ShadowToast.reset()
        adminPanelDown {
            // A socket holding the port accepts no request, so the policy request made on reaching
            // About gets no answer. It is closed only after the drawer has left About again.
            ServerSocket(AdminPanel.PORT).use {
                drawer(R.id.drawer_about)
                drawer(R.id.drawer_recent)
            }
            // The condition never holds, so this only lets the pending request finish within the
            // limit of 1000.
            AppHost.idleUntil(1000) { false }
        }
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun drawerEntries() {
        activity = AppHost.start().get()
        drawer(R.id.drawer_about)
        drawer(R.id.drawer_recent)
        assertTrue(top() is FragmentTabLayout)
        drawer(R.id.drawer_more)
        // The "more" entry opens the same page as the About row for more apps.
        assertEquals(app.getString(R.string.play_more_apps), opened()!!.dataString)

        // No store app: the market link fails and the web page opens instead.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.gardemex.khmernovelstory"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        drawer(R.id.drawer_rate)
        assertEquals(web.dataString, opened()!!.dataString)
    }

    @Test
    fun backClosesDrawerPanelAndPagesThenAsksToExit() {
        activity = AppHost.start().get()
        val drawerLayout = view<DrawerLayout>(R.id.drawer_layout)
        // Opened without animation so that the state changes at once.
        drawerLayout.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        assertTrue(AppHost.drawUntil(activity) { !drawerLayout.isDrawerOpen(GravityCompat.START) })

        val panel = view<SlidingUpPanelLayout>(R.id.sliding_layout)
        // Tapping the collapsed player bar expands the panel, and back then collapses it.
        view<View>(R.id.lyt_collapse).performClick()
        assertTrue(AppHost.drawUntil(activity) { panel.panelState == PanelState.EXPANDED })
        activity.onBackPressed()
        assertTrue(AppHost.drawUntil(activity) { panel.panelState == PanelState.COLLAPSED })

        openCategory(0)
        activity.onBackPressed()
        AppHost.idle()
        assertTrue(top() is FragmentTabLayout)

        // Positive comes last because it finishes the activity, while the other two leave it
        // running for the next pass.
        for (button in listOf(AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            activity.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Each back press on the tab screen shows the exit dialog.
            assertEquals(app.getString(R.string.message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(button).performClick()
            AppHost.idle()
            assertFalse(dialog.isShowing)
            when (button) {
                AlertDialog.BUTTON_NEUTRAL -> assertFalse(activity.isFinishing)
                // The negative button sends the user to the home screen rather than closing the
                // activity.
                AlertDialog.BUTTON_NEGATIVE -> assertTrue(opened()!!.hasCategory(Intent.CATEGORY_HOME))
                else -> assertTrue(activity.isFinishing)
            }
        }
    }

    @Test
    fun notificationLinkOpensInTheWebView() {
        val link = "https://example.com/news"
        // A notification's extras: an id and a link to open.
        activity = AppHost.start(Intent(app, MainActivity::class.java).putExtra("nid", 0L).putExtra("external_link", link)).get()
        AppHost.idle(200)
        val opened = opened()!!
        assertEquals(ActivityWebView::class.java.name, opened.component!!.className)
        // Starts the web activity with the very intent that was sent, and reads the URL loaded by
        // the `WebView` that is the content's first child.
        val page = Robolectric.buildActivity(ActivityWebView::class.java, opened).setup().get()
        assertEquals(link, shadowOf(page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)

        // The link "no_url" opens nothing.
        activity = AppHost.start(Intent(app, MainActivity::class.java).putExtra("nid", 0L).putExtra("external_link", "no_url")).get()
        AppHost.idle(200)
        assertNull(opened())
    }

    @Test
    fun adsAreRequestedWithTheConsentBundle() {
        activity = AppHost.start().get()
        // The ad view stays hidden at start.
        assertEquals(View.GONE, view<View>(R.id.adView).visibility)
        // With no consent stored, ad requests carry `npa` "1".
        assertEquals("1", GDPR.getAdRequest(activity).getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
        drawer(R.id.drawer_favorite)
        // Changing screens starts no activity.
        assertNull(opened())

        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1101").commit()
        GDPR.updateConsentStatus(activity)
        assertEquals("1", GDPR.getBundleAd(activity).getString("npa"))
        // With this longer consent string, the bundle has no `npa` key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_PurposeConsents", "1111111111").commit()
        GDPR.updateConsentStatus(activity)
        assertNull(GDPR.getBundleAd(activity).getString("npa"))
    }

    @Test
    fun anotherPackageNameBlocksTheApp() {
        // A package name other than the one the server reports.
        activity = AppHost.start(packageName = "com.example.copy").get()
        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.msg_validate), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The dialog cannot be dismissed with back, so only its button leaves it, and that
        // finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineShowsNoConnection() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network is off before the activity starts.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity = AppHost.start().get()
        assertEquals("Khmer Novel Story", text(R.id.txt_radio_name))
        assertEquals(app.getString(R.string.internet_not_connected), text(R.id.txt_metadata))
        // Offline, the player keeps its default name, shows the no-connection text and hides the
        // seek bar.
        assertEquals(View.GONE, view<View>(R.id.lyt_song_seek_bar).visibility)
        view<View>(R.id.img_player_play).performClick()
        assertEquals(app.getString(R.string.internet_not_connected), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        val recent = list(tab(FragmentRadio::class.java))
        // The recent list still fills to 7 rows with no active network.
        assertTrue(loaded(recent, 7))
        AppHost.tapRow(recent, 0)
        assertEquals(app.getString(R.string.internet_not_connected), ShadowToast.getTextOfLatestToast())
        // The tapped station does not replace the player's name.
        assertEquals("Khmer Novel Story", text(R.id.txt_radio_name))
    }
}
