/*
 * Runs the app's only screen shown here: a navigation drawer that swaps fragments in one
 * container, and a sliding-up player panel whose collapsed bar and expanded view show the same
 * station or track. Playback lives in RadioPlayerService, and this activity only sends it intents
 * (play, toggle, next, previous, stop) after making sure an instance exists and is initialized.
 * The playlist, current position, stream-or-track flag, playing flag and last metadata are shared
 * through Constant. The sleep timer and theme colors come from SharedPref, and favorites from
 * DatabaseHandler. onCreate must run first: it looks up the views, then initComponent wires them,
 * then ads load, a notification link may open and the package check runs.
 */
package com.gardemex.khmernovelstory.activities

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.transition.Slide
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import com.gardemex.khmernovelstory.Config
import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.fragments.FragmentAbout
import com.gardemex.khmernovelstory.fragments.FragmentFavorite
import com.gardemex.khmernovelstory.fragments.FragmentRadio
import com.gardemex.khmernovelstory.fragments.FragmentTabLayout
import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.services.RadioPlayerService
import com.gardemex.khmernovelstory.utils.AppBarLayoutBehavior
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.DatabaseHandler
import com.gardemex.khmernovelstory.utils.GDPR
import com.gardemex.khmernovelstory.utils.SharedPref
import com.gardemex.khmernovelstory.utils.SleepTimeReceiver
import com.gardemex.khmernovelstory.utils.StatusBarView
import com.gardemex.khmernovelstory.utils.Tools
import com.labo.kaji.relativepopupwindow.RelativePopupWindow
import com.makeramen.roundedimageview.RoundedImageView
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.squareup.picasso.Picasso
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import es.claucookie.miniequalizerlibrary.EqualizerView

import java.util.Random
import java.util.concurrent.TimeUnit

import jp.wasabeef.picasso.transformations.BlurTransformation

import org.json.JSONObject

/**
 * Implements the drawer listener interface, so taps on drawer items reach onNavigationItemSelected
 * once onCreate registers this activity on the NavigationView.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    internal var tools: Tools? = null
    internal var databaseHandler: DatabaseHandler? = null
    /**
     * Tracks which way the panel is sliding: the slide listener sets it to true at full expansion
     * and to false at full collapse, and reads it in between to choose a fade branch.
     */
    internal var isExpand: Boolean? = false
    internal val PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0x66
    internal var equalizerView: EqualizerView? = null
    internal var sharedPref: SharedPref? = null
    internal var fab_play_expand: FloatingActionButton? = null
    internal var txt_name: TextView? = null
    internal var txt_radio_expand: TextView? = null
    internal var txt_radio_music_song: TextView? = null
    internal var txt_song: TextView? = null
    internal var txt_song_expand: TextView? = null
    internal var txt_duration: TextView? = null
    internal var txt_total_duration: TextView? = null
    internal var img_play: ImageButton? = null
    internal var img_next: ImageButton? = null
    internal var img_next_expand: ImageButton? = null
    internal var img_previous: ImageButton? = null
    internal var img_previous_expand: ImageButton? = null
    internal var img_volume: ImageButton? = null
    internal var img_share: ImageButton? = null
    internal var img_timer: ImageButton? = null
    internal var img_player: RoundedImageView? = null
    internal var img_favorite: ImageButton? = null
    internal var img_collapse: ImageButton? = null
    internal var img_radio: ImageView? = null
    internal var lyt_expand: RelativeLayout? = null
    internal var lyt_music_screen: View? = null
    internal var lyt_collapse: RelativeLayout? = null
    internal var lyt_collapse_color: LinearLayout? = null
    internal var lyt_player_expand: LinearLayout? = null
    internal var lyt_play_collapse: LinearLayout? = null
    internal var slidingUpPanelLayout: SlidingUpPanelLayout? = null
    /**
     * Dedicated to the progress tick, kept apart from handler so that onDestroy's
     * removeCallbacks(run) cancels only the seek bar loop and leaves the sleep countdown alone.
     */
    private val seekHandler = Handler()
    internal var lyt_seek_bar: RelativeLayout? = null
    internal var seek_bar_song: SeekBar? = null
    internal var img_music_background: ImageView? = null
    private var drawerLayout: DrawerLayout? = null
    internal var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    internal var navigationView: NavigationView? = null
    internal var progressBar: ProgressBar? = null
    internal var progressBarCollapse: ProgressBar? = null
    internal var statusBarView: StatusBarView? = null
    internal var fragmentManager: FragmentManager? = null
    /**
     * Drives the once-per-second refresh of the sleep countdown text in updateTimer.
     */
    internal var handler: Handler = Handler()
    /**
     * Read when the delayed notification action fires; while it is true that action is skipped.
     */
    internal var isCancelled: Boolean? = false
    /**
     * Filled from the launching intent's "nid" extra; the delayed action opens a link only while
     * this is 0.
     */
    internal var id: Long = 0
    /**
     * Filled from the "external_link" extra; the value "no_url" counts as having no link.
     */
    internal var page_url: String = ""
    private var interstitialAd: InterstitialAd? = null
    private var adView: AdView? = null

    /**
     * Progress loop body. seekBarUpdate reposts this same runnable while audio plays, so the loop
     * ends by itself once playback stops or the track checks fail.
     */
    private val run = object : Runnable {
        override fun run() {
            try {
                seekBarUpdate()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * On recreation the checked drawer item is restored and the fragment container is left to the
     * FragmentManager's own restore; notification handling runs on the first start only.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Forces the whole window into right-to-left layout; the API check is needed because
        // View.layoutDirection exists only from Jelly Bean MR1 (API 17).
        if (Config.ENABLE_RTL_MODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val window = window
                val decorView = window.decorView
                decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }


        // The custom behavior is set on the app bar's CoordinatorLayout params, which exist only
        // after setContentView has inflated the layout.
        val appBarLayout = findViewById<View>(R.id.tab_appbar_layout) as AppBarLayout
        val params = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = AppBarLayoutBehavior()


        // Read by seekBarUpdate before it touches any view; onDestroy clears it and removes a
        // pending progress tick, so that tick stops updating this screen.
        Constant.is_app_open = true
        databaseHandler = DatabaseHandler(this)

        sharedPref = SharedPref(this)
        if (sharedPref != null) {
            sharedPref!!.setCheckSleepTime()
        }
        // initComponent dereferences tools with !!, so it has to be created before initComponent
        // runs below.
        tools = Tools(this)

        navigationView = findViewById<NavigationView>(R.id.navigation_view)
        if (navigationView != null) {
            navigationView!!.setNavigationItemSelectedListener(this)
        }

        // Index 0 is the first header view; both values stay null when the layout has no
        // NavigationView, and the checks below handle that.
        val headerLayout = if (navigationView != null) navigationView!!.getHeaderView(0) else null
        val lyt_drawer_info = headerLayout?.findViewById<LinearLayout>(R.id.lyt_drawer_header_info)
        if (Config.ENABLE_DRAWER_INFO) {
            if (lyt_drawer_info != null) {
                lyt_drawer_info.visibility = View.VISIBLE
            }
        } else {
            if (lyt_drawer_info != null) {
                lyt_drawer_info.visibility = View.GONE
            }
        }

        // setupNavigationDrawer and onBackPressed dereference this with !!, so the layout has to
        // contain drawer_layout.
        drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)

        // On recreation, the index saved in onSaveInstanceState picks the drawer item to check.
        // selectedIndex is private to this class and is only ever set to COLLAPSING_TOOLBAR (0)
        // here, so the saved value is 0 and the first menu item gets checked.
        if (savedInstanceState != null) {
            if (navigationView != null) {
                if (navigationView!!.menu != null) {
                    val mi = navigationView!!.menu
                        .getItem(savedInstanceState.getInt(SELECTED_TAG))
                    if (mi != null) {
                        mi.isChecked = true
                    }
                }
            }
        } else {
            // First start only: the tab layout fragment is added. On recreation the
            // FragmentManager restores the existing fragment itself, and adding another here would
            // stack a second copy in the container.
            selectedIndex = COLLAPSING_TOOLBAR
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, FragmentTabLayout(), COLLAPSING_TOOLBAR_FRAGMENT_TAG)
                .commit()
        }

        statusBarView = findViewById<StatusBarView>(R.id.statusBar)

        // initComponent needs tools (created above) and drawerLayout. GDPR consent is refreshed
        // before both ad loads, which build their requests through GDPR helpers.
        initComponent()
        GDPR.updateConsentStatus(this)
        loadBannerAd()
        loadInterstitialAd()
        // Skipped on recreation so a rotation does not open the notification link a second time.
        if (savedInstanceState == null) pushNotificationHandler()
        validate()
    }

    /**
     * Opens a link that a notification put in the launching intent. With no "nid" extra, id stays
     * 0 and page_url keeps its initial value, so only the log line runs. With nid = 0 and a real
     * URL, the URL opens in the browser or in ActivityWebView, depending on Config. With a nonzero
     * nid, this method does nothing.
     */
    fun pushNotificationHandler() {
        if (intent.hasExtra("nid")) {
            id = intent.getLongExtra("nid", 0)
            page_url = intent.getStringExtra("external_link")
        }

        // The action runs 100 ms later on the main thread, after onCreate has returned, and
        // isCancelled is checked at that later moment rather than now.
        Handler().postDelayed(Runnable {
            if (!isCancelled!!) {
                if (id == 0L) {
                    if (page_url != "" && page_url != "no_url") {
                        if (Config.OPEN_NOTIFICATION_LINK_IN_EXTERNAL_BROWSER) {
                            // trim drops leading and trailing whitespace and control characters
                            // (every char ≤ ' ') before the URI is parsed.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page_url.trim { it <= ' ' })))
                        } else {
                            // ActivityWebView receives the link under the "url" extra.
                            val i = Intent(applicationContext, ActivityWebView::class.java)
                            i.putExtra("url", page_url)
                            startActivity(i)
                        }
                    } else {
                        Log.d("NOTIF", "do nothing")
                    }
                }
            }
        }, 100)
    }

    /**
     * Looks up every player view, sets the starting state and attaches all listeners. Views are
     * nullable fields reached with ?. or null checks, so a layout that lacks an id just leaves
     * that control inert.
     */
    fun initComponent() {
        fragmentManager = supportFragmentManager
        slidingUpPanelLayout = findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        lyt_music_screen = findViewById<View>(R.id.layout_music_player)
        img_music_background = findViewById<ImageView>(R.id.img_music_background)
        equalizerView = findViewById<EqualizerView>(R.id.equalizer_view)
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBarCollapse = findViewById<ProgressBar>(R.id.progress_bar_collapse)
        seek_bar_song = findViewById<SeekBar>(R.id.seek_bar_song)
        img_share = findViewById<ImageButton>(R.id.img_share)
        img_timer = findViewById<ImageButton>(R.id.img_timer)
        img_player = findViewById<RoundedImageView>(R.id.img_cover_small)

        img_previous = findViewById<ImageButton>(R.id.img_player_previous)
        img_previous_expand = findViewById<ImageButton>(R.id.img_previous_expand)
        img_next = findViewById<ImageButton>(R.id.img_player_next)
        img_next_expand = findViewById<ImageButton>(R.id.img_next_expand)
        img_play = findViewById<ImageButton>(R.id.img_player_play)
        img_favorite = findViewById<ImageButton>(R.id.img_favorite)
        img_volume = findViewById<ImageButton>(R.id.img_volume)
        img_collapse = findViewById<ImageButton>(R.id.img_collapse)

        txt_name = findViewById<TextView>(R.id.txt_radio_name)
        txt_song = findViewById<TextView>(R.id.txt_metadata)
        fab_play_expand = findViewById<FloatingActionButton>(R.id.fab_play)

        img_radio = findViewById<ImageView>(R.id.img_cover_large)
        txt_radio_expand = findViewById<TextView>(R.id.txt_radio_name_expand)
        txt_radio_music_song = findViewById<TextView>(R.id.txt_radio_music_expand)
        txt_song_expand = findViewById<TextView>(R.id.txt_metadata_expand)
        txt_duration = findViewById<TextView>(R.id.txt_song_duration)
        txt_total_duration = findViewById<TextView>(R.id.txt_total_duration)
        lyt_player_expand = findViewById<LinearLayout>(R.id.lyt_player_expand)
        lyt_play_collapse = findViewById<LinearLayout>(R.id.lyt_play_collapse)
        lyt_seek_bar = findViewById<RelativeLayout>(R.id.lyt_song_seek_bar)
        lyt_collapse = findViewById<RelativeLayout>(R.id.lyt_collapse)
        lyt_collapse_color = findViewById<LinearLayout>(R.id.lyt_collapse_color)
        lyt_expand = findViewById<RelativeLayout>(R.id.ll_expand)

        if (lyt_expand != null) {
            // The expanded player starts fully transparent, and the slide listener fades it in as
            // the panel opens.
            lyt_expand!!.alpha = 0f
        }
        // When offline at startup, the app name is shown in place of a station title. The play
        // buttons later compare txt_name against app_name to decide that no radio has been
        // selected.
        if (!tools!!.isNetworkAvailable) {
            if (txt_name != null) {
                txt_name!!.text = resources.getString(R.string.app_name)
            }
            if (txt_radio_expand != null) {
                txt_radio_expand!!.text = resources.getString(R.string.app_name)
            }
            if (txt_song != null) {
                txt_song!!.text = resources.getString(R.string.internet_not_connected)
            }
            if (txt_song_expand != null) {
                txt_song_expand!!.text = resources.getString(R.string.internet_not_connected)
            }
            if (lyt_seek_bar != null) {
                lyt_seek_bar!!.visibility = View.GONE
            }
        }

        // Brings the panel in line with a service instance that may already exist, for example
        // when the activity is reopened while audio keeps playing.
        setIfPlaying()

        seek_bar_song?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // jump to the same percentage of the current track
                val totalDuration = Tools.calculateTime(Constant.item_radio.get(Constant.position).duration)
                // The duration is widened to Long before multiplying so the product cannot
                // overflow Int. If calculateTime gives 180000 ms and the bar is released at 50,
                // the player seeks to 180000 * 50 / 100 = 90000 ms.
                Constant.simpleExoPlayer?.seekTo(totalDuration.toLong() * seekBar.progress / 100)
            }
        })

        // Tapping the collapsed bar opens the panel fully.
        lyt_collapse?.setOnClickListener {
            if (slidingUpPanelLayout != null) {
                slidingUpPanelLayout!!.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            }
        }


        // keeps taps on the expanded player from reaching the views below it
        lyt_expand?.setOnClickListener { }

        // Dragging is limited to the collapsed bar, so touches on the expanded controls do not
        // start a panel drag.
        slidingUpPanelLayout?.setDragView(lyt_collapse)
        slidingUpPanelLayout?.setShadowHeight(0)
        // slideOffset runs from 0 (collapsed) to 1 (expanded), and the two layouts cross-fade. At
        // offset 0.3 the expanded view has alpha 0.3 and the collapsed bar 0.7. Each end state
        // hides the layout that is no longer visible, and the middle branches make it visible
        // again when a slide starts.
        slidingUpPanelLayout?.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
                if (slideOffset == 0f) {
                    isExpand = false
                    if (lyt_expand != null) {
                        lyt_expand!!.visibility = View.GONE
                    }
                } else if (slideOffset > 0f && slideOffset < 1f) {
                    // The panel is coming down from full expansion, where the collapsed bar was
                    // set to GONE, so the bar has to be made visible again before it can fade back
                    // in.
                    if (isExpand!!) {
                        if (lyt_collapse != null) {
                            lyt_collapse!!.visibility = View.VISIBLE
                        }
                        if (lyt_expand != null) {
                            lyt_expand!!.alpha = slideOffset
                        }
                        if (lyt_collapse != null) {
                            lyt_collapse!!.alpha = 1 - slideOffset
                        }
                    } else {
                        // The panel is coming up from the collapsed state, where the expanded view
                        // was set to GONE, so it has to be made visible before its alpha matters.
                        if (lyt_expand != null) {
                            lyt_expand!!.visibility = View.VISIBLE
                        }
                        if (lyt_expand != null) {
                            lyt_expand!!.alpha = 0f + slideOffset
                        }
                        if (lyt_collapse != null) {
                            lyt_collapse!!.alpha = 1 - slideOffset
                        }
                    }
                } else {
                    // Covers offset 1 (fully expanded): the collapsed bar is removed entirely, and
                    // isExpand now sends the next slide through the downward branch.
                    isExpand = true
                    if (lyt_collapse != null) {
                        lyt_collapse!!.visibility = View.GONE
                    }
                }
            }

            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    Log.d("INFO", "Do nothing")
                }
            }
        })

        // Both play buttons share the same checks: no network gives a toast, the placeholder title
        // gives a "no radio selected" toast, and otherwise the current Constant position and type
        // are replayed through clickPlay.
        img_play?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!tools!!.isNetworkAvailable) {
                    Toast.makeText(this@MainActivity, resources.getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show()
                } else {
                    if (txt_name?.text == getString(R.string.app_name)) {
                        Toast.makeText(this@MainActivity, resources.getString(R.string.no_radio_selected), Toast.LENGTH_SHORT).show()
                    } else {
                        clickPlay(Constant.position, Constant.radio_type)
                    }
                }
            }
        })
        fab_play_expand?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!tools!!.isNetworkAvailable) {
                    Toast.makeText(this@MainActivity, resources.getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show()
                } else {
                    if (txt_name?.text == getString(R.string.app_name)) {
                        Toast.makeText(this@MainActivity, resources.getString(R.string.no_radio_selected), Toast.LENGTH_SHORT).show()
                    } else {
                        clickPlay(Constant.position, Constant.radio_type)
                    }
                }
            }
        })
        // Next and previous, in both the collapsed and expanded layouts, all go through
        // togglePlayPosition.
        img_next?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                togglePlayPosition(true)
            }
        })
        img_next_expand?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                togglePlayPosition(true)
            }
        })
        img_previous?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                togglePlayPosition(false)
            }
        })
        img_previous_expand?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                togglePlayPosition(false)
            }
        })

        // With a sleep timer already set, the countdown dialog with its stop button opens;
        // otherwise the dialog for choosing a duration opens.
        img_timer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (sharedPref!!.isSleepTimeOn) {
                    openTimeDialog()
                } else {
                    openTimeSelectDialog()
                }
            }
        })
        // Runs only when the playlist is non-empty. The shared text joins the current item's name
        // with a store link built from this app's package name.
        img_share?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (Constant.item_radio.size > 0) {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_radio_text) + " - " + Constant.item_radio.get(Constant.position).radio_name + "\n" + getString(R.string.app_name) + " - http://play.google.com/store/apps/details?id=" + packageName)
                    startActivity(sendIntent)
                }
            }
        })
        img_collapse?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (slidingUpPanelLayout != null) {
                    slidingUpPanelLayout!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                }
            }
        })
        img_volume?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                changeVolume()
            }
        })

        // Favorite toggle for the item at Constant.position, done only while online. An empty
        // lookup result adds the item with its id, name, image, url and category and fills the
        // star. Otherwise, if the first row's id matches the current item, the row is removed and
        // the star is outlined.
        img_favorite?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (tools!!.isNetworkAvailable) {
                    val favRow = databaseHandler?.getFavRow(Constant.item_radio.get(Constant.position).radio_id)
                    if (favRow != null && favRow.size == 0) {
                        databaseHandler?.AddtoFavorite(ItemRadio(Constant.item_radio.get(Constant.position).radio_id, Constant.item_radio.get(Constant.position).radio_name, Constant.item_radio.get(Constant.position).radio_image, Constant.item_radio.get(Constant.position).radio_url, Constant.item_radio.get(Constant.position).category_name))
                        Toast.makeText(applicationContext, getString(R.string.favorite_added), Toast.LENGTH_SHORT).show()
                        img_favorite?.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_star_white))
                    } else {
                        if (favRow!!.get(0).radio_id == Constant.item_radio.get(Constant.position).radio_id) {
                            databaseHandler?.RemoveFav(ItemRadio(Constant.item_radio.get(Constant.position).radio_id))
                            Toast.makeText(applicationContext, getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show()
                            img_favorite?.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_star_outline))
                        }
                    }
                }
            }
        })
        // Runtime permissions are requested last, once the screen is wired.
        checkPermission()
    }

    /**
     * Stores the drawer index under SELECTED_TAG so that onCreate can check the same item again
     * after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SELECTED_TAG, selectedIndex)
    }

    /**
     * Favorite and About load their fragment only when the item is not already checked, so tapping
     * the current screen again just closes the drawer. Recent always reloads the tab layout. More
     * and Rate leave the app and do not close the drawer. Returning true marks the item as
     * selected, and false for unknown ids leaves the selection as it was.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {


        when (menuItem.itemId) {
            R.id.drawer_favorite -> {
                if (!menuItem.isChecked) {
                    menuItem.isChecked = true
                    val frg = FragmentFavorite()
                    // The new screen slides in from the end edge, and it slides out toward the
                    // start edge when replaced.
                    frg.enterTransition = Slide(Gravity.END)
                    frg.exitTransition = Slide(Gravity.START)

                    loadFrag(frg, fragmentManager!!)
                    showInterstitialAd()
                }
                drawerLayout!!.closeDrawer(GravityCompat.START)
                hideKeyboard()
                return true
            }
            R.id.drawer_about -> {
                if (!menuItem.isChecked) {
                    menuItem.isChecked = true

                    val frg = FragmentAbout()
                    frg.enterTransition = Slide(Gravity.END)
                    frg.exitTransition = Slide(Gravity.START)

                    loadFrag(frg, fragmentManager!!)
                    showInterstitialAd()
                }
                drawerLayout!!.closeDrawer(GravityCompat.START)
                hideKeyboard()
                return true
            }
            R.id.drawer_more -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_more_apps))))
                showInterstitialAd()
                hideKeyboard()
                return true
            }
            R.id.drawer_rate -> {
                val appPackageName = packageName // getPackageName() from Context or Activity object
                // A market: URI needs a store app to handle it. When none is installed,
                // startActivity throws ActivityNotFoundException and the same listing opens as a
                // web URL.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)))
                } catch (anfe: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)))
                }

                showInterstitialAd()
                hideKeyboard()
                return true
            }
            R.id.drawer_recent -> {
                val rc = FragmentTabLayout()
                loadFrag(rc, fragmentManager!!)
                showInterstitialAd()
                drawerLayout!!.closeDrawer(GravityCompat.START)
                hideKeyboard()
                return true
            }
            else -> return false
        }
    }

    /**
     * Ties the drawer to the given toolbar's navigation button. syncState makes the indicator
     * match the drawer's current open or closed state. Both open and close invalidate the options
     * menu so it is rebuilt, and opening also hides the keyboard. drawerLayout must already be
     * set, which onCreate does.
     */
    fun setupNavigationDrawer(toolbar: Toolbar) {
        actionBarDrawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                invalidateOptionsMenu()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                invalidateOptionsMenu()
                hideKeyboard()
            }
        }
        drawerLayout!!.addDrawerListener(actionBarDrawerToggle!!)
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle!!.syncState()
        }
    }

    /**
     * Clears the back stack, then swaps the container's fragment. With two back stack entries, two
     * pops are queued and then the replace is committed. The pops and the commit run
     * asynchronously in that order. The replace is not added to the back stack, so Back from the
     * new screen finds a count of 0 and opens the exit dialog.
     */
    fun loadFrag(f1: Fragment, fm: FragmentManager) {
        val f = fm.backStackEntryCount
        for (i in 0..f - 1) {
            fm.popBackStack()
        }
        val ft = fm.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        ft.replace(R.id.fragment_container, f1)
        ft.commit()
    }

    /**
     * Does nothing when the playlist is empty. If no service instance exists yet, one is created
     * and initialized with the current item, so the next or previous intent reaches an initialized
     * instance.
     */
    private fun togglePlayPosition(isNext: Boolean?) {
        if (Constant.item_radio.size > 0) {
            if (RadioPlayerService.instance == null) {
                RadioPlayerService.createInstance().initialize(this, Constant.item_radio.get(Constant.position))
            }
            val mIntent = Intent(this, RadioPlayerService::class.java)
            if (isNext!!) {
                mIntent.action = RadioPlayerService.ACTION_NEXT
            } else {
                mIntent.action = RadioPlayerService.ACTION_PREVIOUS
            }
            startService(mIntent)
        }
    }


    /**
     * Stores position and type in Constant first, because changeText, seekBarUpdate and the
     * buttons read them from there. A missing instance, or an instance with no station, gets
     * initialized and receives PLAY. The same radio_id as the playing station sends TOGGLE: if id
     * 5 is playing, clicking 5 pauses or resumes it, while clicking 7 reinitializes with 7 and
     * sends PLAY.
     */
    fun clickPlay(position: Int, isRadio: Boolean?) {
        Constant.radio_type = isRadio
        Constant.position = position
        val radio = Constant.item_radio.get(Constant.position)
        val context = this
        val i = Intent(context, RadioPlayerService::class.java)
        if (RadioPlayerService.instance != null) {
            if (RadioPlayerService.instance?.playingRadioStation != null) {
                if (radio.radio_id != RadioPlayerService.instance!!.playingRadioStation.radio_id) {
                    RadioPlayerService.instance!!.initialize(context, radio)
                    i.action = RadioPlayerService.ACTION_PLAY
                } else {
                    i.action = RadioPlayerService.ACTION_TOGGLE
                }
            } else {
                RadioPlayerService.instance!!.initialize(context, radio)
                i.action = RadioPlayerService.ACTION_PLAY
            }
        } else {
            RadioPlayerService.createInstance().initialize(context, radio)
            i.action = RadioPlayerService.ACTION_PLAY
        }
        startService(i)
    }

    /**
     * Sets Constant.is_playing before calling changeText, which reads that flag to decide whether
     * the subtitle shows the category. While playing, the text comes from the service's own
     * station. When paused, it comes from the list at Constant.position. If playing but the
     * service has no station, only the flag changes.
     */
    fun changePlayPause(isPlay: Boolean) {
        Constant.is_playing = isPlay
        if (isPlay) {
            val radioStation: ItemRadio? = RadioPlayerService.instance?.playingRadioStation
            if (radioStation != null) {
                changeText(radioStation)
                changeFav(radioStation)
                img_play?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_white))
                fab_play_expand?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_white))
                equalizerView?.animateBars()
            }
        } else {
            if (Constant.item_radio.size > 0) {
                changeText(Constant.item_radio.get(Constant.position))
                changeFav(Constant.item_radio.get(Constant.position))
            }
            img_play?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_white))
            fab_play_expand?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_white))
            equalizerView?.stopBars()
        }
    }

    fun changeFav(itemRadio: ItemRadio) {
        checkFav(itemRadio.radio_id)
    }

    /**
     * Shows a filled or outlined star depending on whether the database lists this id as a
     * favorite.
     */
    fun checkFav(id: String) {
        val isFav = databaseHandler!!.checkFav(id)
        if (isFav) {
            img_favorite?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_white))
        } else {
            img_favorite?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_outline))
        }
    }

    /**
     * With radio_type true (live stream), the subtitle shows the stored metadata, the timer button
     * is shown, the seek bar is hidden and the radio list adapter is refreshed. With radio_type
     * false (track), the total duration and seek bar are shown and the timer is hidden. When
     * nothing is playing, the category name then overwrites either subtitle. One image URL feeds
     * three targets: a blurred background (radius 25, sampling 1), a cover with 8dp rounded
     * corners and a center-cropped thumbnail.
     */
    fun changeText(itemRadio: ItemRadio) {

        if (Constant.radio_type!!) {
            changeSongName(Constant.metadata)
            txt_song_expand?.visibility = View.VISIBLE
            img_timer?.visibility = View.VISIBLE
            lyt_seek_bar?.visibility = View.GONE
            FragmentRadio.adapterRadio?.notifyDataSetChanged()
        } else {
            txt_total_duration?.text = itemRadio.duration
            txt_radio_music_song?.text = ""
            txt_song?.text = ""
            txt_song_expand?.text = itemRadio.radio_name
            txt_song_expand?.visibility = View.INVISIBLE
            img_timer?.visibility = View.GONE
            lyt_seek_bar?.visibility = View.VISIBLE
        }
        txt_name?.text = itemRadio.radio_name
        txt_radio_expand?.text = itemRadio.radio_name
        if (!Constant.is_playing!!) {
            txt_song?.text = itemRadio.category_name
            txt_song_expand?.text = itemRadio.category_name
        }
        val transformation = RoundedTransformationBuilder()
            .cornerRadiusDp(8f)
            .oval(false)
            .build()
        Picasso.with(this)
            .load(Config.ADMIN_PANEL_URL + "/upload/" + itemRadio.radio_image)
            .transform(BlurTransformation(this, 25, 1))
            .placeholder(R.drawable.ic_artwork)
            .into(img_music_background)
        Picasso.with(this)
            .load(Config.ADMIN_PANEL_URL + "/upload/" + itemRadio.radio_image)
            .placeholder(R.drawable.ic_artwork)
            .transform(transformation)
            .into(img_radio)
        Picasso.with(this)
            .load(Config.ADMIN_PANEL_URL + "/upload/" + itemRadio.radio_image)
            .placeholder(R.drawable.ic_artwork)
            .resizeDimen(R.dimen.img_row_radio, R.dimen.img_row_radio)
            .centerCrop()
            .into(img_player)
    }

    /**
     * Keeping the text in Constant lets a later changeText, for example from a recreated activity,
     * show the same song name again.
     */
    fun changeSongName(songName: String?) {
        Constant.metadata = songName
        txt_song?.text = songName
        txt_song_expand?.text = songName
    }

    /**
     * With a live service instance, it is given this activity through initNewContext, the buttons
     * match its playing state, and the progress loop restarts. Without one, the panel shows the
     * paused state.
     */
    fun setIfPlaying() {
        if (RadioPlayerService.instance != null) {
            RadioPlayerService.initNewContext(this)
            changePlayPause(RadioPlayerService.instance!!.isPlaying!!)
            seekBarUpdate()
        } else {
            changePlayPause(false)
        }
    }

    /**
     * Requests storage and phone-state permissions together when either one is missing. The
     * request only runs on API 23 and later, where runtime permissions exist; earlier versions
     * grant them at install.
     */
    fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), 1)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return
            }
        }
    }

    /**
     * Updates only for tracks (radio_type false) and only while Constant.is_app_open is true. At
     * position 45000 ms of a 180000 ms track, the bar gets the percentage from
     * getProgressPercentage, on the same 0–100 scale onStopTrackingTouch divides by. The secondary
     * progress shows ExoPlayer's buffered percentage. Removing before posting keeps at most one
     * pending tick, so repeated calls do not stack loops. Any exception from the !! dereferences
     * is printed, and no new tick is posted.
     */
    fun seekBarUpdate() {
        try {
            if (!Constant.radio_type!!) {
                if (Constant.is_app_open!!) {
                    seek_bar_song?.progress = Tools.getProgressPercentage(Constant.simpleExoPlayer!!.currentPosition, Tools.calculateTime(Constant.item_radio.get(Constant.position).duration).toLong())
                    txt_duration?.text = Tools.milliSecondsToTimer(Constant.simpleExoPlayer!!.currentPosition)
                    Log.e("duration", "" + Tools.milliSecondsToTimer(Constant.simpleExoPlayer!!.currentPosition))
                    seek_bar_song?.secondaryProgress = Constant.simpleExoPlayer!!.bufferedPercentage
                    if (RadioPlayerService.instance!!.isPlaying!!) {
                        seekHandler.removeCallbacks(run)
                        seekHandler.postDelayed(run, Constant.DELAY_PROGRESS.toLong())
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Swaps the controls for spinners in both layouts while buffering. INVISIBLE keeps the
     * controls' space in the layout, so the bars do not jump when they return.
     */
    fun setBuffer(buffer: Boolean) {
        if (buffer) {
            progressBar?.visibility = View.VISIBLE
            lyt_player_expand?.visibility = View.INVISIBLE
            progressBarCollapse?.visibility = View.VISIBLE
            lyt_play_collapse?.visibility = View.INVISIBLE
        } else {
            progressBar?.visibility = View.INVISIBLE
            lyt_player_expand?.visibility = View.VISIBLE
            progressBarCollapse?.visibility = View.INVISIBLE
            lyt_play_collapse?.visibility = View.VISIBLE
        }
    }

    /**
     * Opens a popup with a vertical seek bar for the music stream, anchored on the volume button.
     * Its range runs from 0 to the stream's maximum, it starts at the current volume, and every
     * change is applied at once with flags 0, so no system volume UI appears. The thumb and track
     * take the two theme colors from SharedPref.
     */
    fun changeVolume() {
        val popup = RelativePopupWindow(this)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.lyt_volume, null)

        val img_volume_max = layout.findViewById<View>(R.id.img_volume_max) as ImageView
        val img_volume_min = layout.findViewById<View>(R.id.img_volume_min) as ImageView
        img_volume_max.setColorFilter(Color.BLACK)
        img_volume_min.setColorFilter(Color.BLACK)
        val volumeSeekbar = layout.findViewById<View>(R.id.seek_bar_volume) as VerticalSeekBar

        if (sharedPref != null) {
            volumeSeekbar.thumb.setColorFilter(sharedPref!!.firstColor, PorterDuff.Mode.SRC_IN)
        }
        if (sharedPref != null) {
            volumeSeekbar.progressDrawable.setColorFilter(sharedPref!!.secondColor, PorterDuff.Mode.SRC_IN)
        }

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volumeSeekbar.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volumeSeekbar.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })


        popup.isFocusable = true
        popup.width = RelativeLayout.LayoutParams.WRAP_CONTENT
        popup.height = RelativeLayout.LayoutParams.WRAP_CONTENT
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        popup.contentView = layout

        img_volume?.let { popup.showOnAnchor(it, 1, 0) }

    }

    /**
     * Builds a 1–120 minute picker in code and adds it to the dialog's frame. The label starts at
     * "1 min" to match the initial progress and follows the seek bar while it moves. Set converts
     * the choice to an absolute alarm time.
     */
    fun openTimeSelectDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.sleep_time))
        val inflater = layoutInflater
        val frameView = inflater.inflate(R.layout.lyt_dialog_select_time, null)
        builder.setView(frameView)

        val tv_min = frameView.findViewById<View>(R.id.txt_minutes) as TextView
        tv_min.text = "1 " + getString(R.string.min)

        val layout = frameView.findViewById<View>(R.id.frameLayout) as FrameLayout

        var seekbar: IndicatorSeekBar? = null
        if (sharedPref != null) {
            seekbar = IndicatorSeekBar.with(this)
                .min(1f)
                .max(120f)
                .progress(1f)
                .thumbColor(sharedPref!!.secondColor)
                .indicatorColor(sharedPref!!.firstColor)
                .trackProgressColor(sharedPref!!.firstColor)
                .build()
        }
        if (seekbar != null) {
            seekbar!!.setOnSeekChangeListener(object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {
                    tv_min.text = seekParams.progress.toString() + " " + getString(R.string.min)
                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {

                }
            })
        }
        layout.addView(seekbar)

        // Minutes are turned into zero-padded "HH:MM": 75 gives "01:15" and 5 gives "00:05". The
        // converted duration plus the current time is the wall-clock wake time. A random request
        // code from 0 to 99 is stored with it, so openTimeDialog can rebuild a matching
        // PendingIntent and cancel it.
        builder.setPositiveButton(getString(R.string.set)) { di, i ->
            var hours = (seekbar!!.progress / 60).toString()
            var minutes = (seekbar!!.progress % 60).toString()
            if (hours.length == 1) {
                hours = "0$hours"
            }
            if (minutes.length == 1) {
                minutes = "0$minutes"
            }
            val time = "$hours:$minutes"

            val milliSeconds = tools?.convertToMilliSeconds(time)
            val sleepTime = milliSeconds!! + System.currentTimeMillis()
            val sleepID = Random().nextInt(100)
            if (sharedPref != null) {
                sharedPref!!.setSleepTime(true, sleepTime, sleepID)
            }
            // start sleep time alarm
            val myIntent = Intent(this@MainActivity, SleepTimeReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(applicationContext, sleepID /* Request code */, myIntent,
                PendingIntent.FLAG_ONE_SHOT)
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // From KitKat (API 19) on, set() may be deferred or batched, so setExact is used
            // there. RTC_WAKEUP uses wall-clock time and wakes the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, sleepTime, pendingIntent)
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, sleepTime, pendingIntent)
            }
        }
        builder.setNegativeButton(getString(R.string.cancel)) { di, i -> di.dismiss() }
        builder.create().show()
    }

    /**
     * Shows the time left on an active sleep timer. Stop rebuilds the PendingIntent with the same
     * receiver and the stored request code. Matching intents with the same request code resolve to
     * the scheduled PendingIntent, so cancelling it and the alarm stops the timer. The stored
     * state is then reset to off.
     */
    fun openTimeDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.sleep_time))
        val inflater = layoutInflater
        val frameView = inflater.inflate(R.layout.lyt_dialog_time, null)
        builder.setView(frameView)
        val txt_time = frameView.findViewById<View>(R.id.txt_time) as TextView

        builder.setNegativeButton(getString(R.string.cancel)) { di, i -> di.dismiss() }
        builder.setPositiveButton(getString(R.string.stop)) { di, i ->
            val myIntent = Intent(this@MainActivity, SleepTimeReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(this@MainActivity, sharedPref?.sleepID!! /* Request code */, myIntent,
                PendingIntent.FLAG_ONE_SHOT)
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            pendingIntent.cancel()
            alarmManager.cancel(pendingIntent)
            if (sharedPref != null) {
                sharedPref!!.setSleepTime(false, 0, 0)
            }
        }
        var sleepTime: Long? = null
        if (sharedPref != null) {
            sleepTime = sharedPref!!.sleepTime
        }
        // The countdown starts before the dialog is shown, so the first value is already in place
        // when it appears.
        updateTimer(txt_time, sleepTime!!)
        builder.show()
    }

    /**
     * Formats the time left as HH:MM:SS. With 3,725,000 ms left: 1 hour, 62 % 60 = 2 minutes, 3725
     * % 60 = 5 seconds, giving "01:02:05". It reposts itself every second while the timer stays
     * on, reading the stored time again each time. Once the time has passed, the text keeps its
     * last value.
     */
    private fun updateTimer(textView: TextView, futureTime: Long) {
        val currentTime = System.currentTimeMillis()
        val diff = futureTime - currentTime
        if (diff > 0) {

            val time = java.lang.String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(diff),
                TimeUnit.MILLISECONDS.toMinutes(diff) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(diff) % TimeUnit.MINUTES.toSeconds(1))
            textView.text = time
            handler.postDelayed({ if (sharedPref!!.isSleepTimeOn) updateTimer(textView, sharedPref!!.sleepTime) }, 1000)
        }
    }

    private fun validate() {
        // ValidateResponseListener compares the admin panel's package name with this app's and
        // blocks the app on a mismatch. Errors are ignored, so the app keeps running.
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, Constant.URL_PACKAGE_NAME, null, ValidateResponseListener<Any>(this), ValidateErrorListener)

        // Access the RequestQueue through your singleton class.
        MyApplication.instance!!.addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Back is handled in priority order: close the drawer, then collapse an expanded player, then
     * offer the exit dialog when the back stack is empty. Otherwise the toolbar title is set from
     * a fragment's tag before the normal pop.
     */
    override fun onBackPressed() {
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            drawerLayout!!.closeDrawer(GravityCompat.START)
        } else if (slidingUpPanelLayout != null && slidingUpPanelLayout!!.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        } else if (fragmentManager != null && fragmentManager!!.backStackEntryCount == 0) {
            exitDialog()
        } else {
            supportActionBar!!.title = fragmentManager!!.fragments[fragmentManager!!.backStackEntryCount - 1].tag
            super.onBackPressed()
        }
    }

    /**
     * Quit finishes the activity and, when the player service is running, sends it ACTION_STOP.
     * Minimize only moves to the home screen, so playback continues. Cancel just closes the
     * dialog.
     */
    fun exitDialog() {
        val builder = AlertDialog.Builder(this)

        builder.setIcon(R.mipmap.ic_launcher)
        builder.setTitle(R.string.app_name)
        builder.setMessage(resources.getString(R.string.message))

        builder.setPositiveButton(resources.getString(R.string.quit)) { _, _ ->

            finish()
            if (isServiceRunning(RadioPlayerService::class.java)) {
                val mIntent = Intent(this@MainActivity, RadioPlayerService::class.java)
                mIntent.action = RadioPlayerService.ACTION_STOP
                startService(mIntent)
                Log.d("RADIO_SERVICE", "Service Running")
            } else {
                Log.d("RADIO_SERVICE", "Service Not Running")
            }
        }

        builder.setNegativeButton(resources.getString(R.string.minimize)) { _, _ -> minimizeApp() }
        builder.setNeutralButton(resources.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Brings the home screen to the front without finishing this activity, so the activity's state
     * and any playback stay alive.
     */
    fun minimizeApp() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    override fun onDestroy() {
        Constant.is_app_open = false
        seekHandler.removeCallbacks(run)
        super.onDestroy()
    }

    /**
     * Only when banner ads are enabled in Config. The request carries the GDPR extras bundle for
     * the AdMob adapter. The listener shows the banner once an ad loads and removes it on failure,
     * so no empty slot is left.
     */
    fun loadBannerAd() {
        if (Config.ENABLE_ADMOB_BANNER_ADS) {
            MobileAds.initialize(this, resources.getString(R.string.admob_app_id))
            adView = findViewById<AdView>(R.id.adView)
            adView!!.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, GDPR.getBundleAd(this)).build())
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdOpened() {

                }

                override fun onAdLeftApplication() {

                }

                override fun onAdClosed() {

                }
            }
        }
    }

    /**
     * Compares class names against the running services list, with Integer.MAX_VALUE as the limit
     * so no entry is cut off. On newer Android versions this list is limited to the caller's own
     * services, which still includes RadioPlayerService.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Loaded once at startup under the same Config flag that showInterstitialAd checks, so
     * interstitialAd is non-null whenever the show path dereferences it.
     */
    private fun loadInterstitialAd() {
        if (Config.ENABLE_ADMOB_INTERSTITIAL_ADS_ON_DRAWER_MENU) {
            MobileAds.initialize(this, resources.getString(R.string.admob_app_id))
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.adUnitId = resources.getString(R.string.admob_interstitial_unit_id)
            interstitialAd!!.loadAd(GDPR.getAdRequest(this))
        }
    }

    /**
     * Called after drawer navigation; it shows the ad only when one has finished loading, and
     * otherwise does nothing.
     */
    private fun showInterstitialAd() {
        if (Config.ENABLE_ADMOB_INTERSTITIAL_ADS_ON_DRAWER_MENU) {
            if (interstitialAd!!.isLoaded) {
                interstitialAd!!.show()
            }
        }
    }

    /**
     * Sets the window's soft input mode to always hidden, and also closes a keyboard that is
     * already open through the focused view's window token. Any exception is printed.
     */
    fun hideKeyboard() {
        try {
            this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            if (this.currentFocus != null && this.currentFocus!!.windowToken != null) {
                val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Companion values live for the whole process and are shared by every instance of this
     * activity. SELECTED_TAG is the bundle key for the drawer index.
     */
    companion object {
        private val COLLAPSING_TOOLBAR = 0
        private var selectedIndex = 0
        private var COLLAPSING_TOOLBAR_FRAGMENT_TAG = ""
        private var SELECTED_TAG = "selected_index"
    }

}
