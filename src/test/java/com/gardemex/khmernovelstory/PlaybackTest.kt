package com.gardemex.khmernovelstory

import android.app.AlarmManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.fragments.FragmentCategory
import com.gardemex.khmernovelstory.services.RadioPlayerService
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.DatabaseHandler
import com.gardemex.khmernovelstory.utils.SharedPref
import com.gardemex.khmernovelstory.utils.SleepTimeReceiver
import com.gardemex.khmernovelstory.utils.Tools
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.warkiz.widget.IndicatorSeekBar
import es.claucookie.miniequalizerlibrary.EqualizerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Playback through RadioPlayerService, the player stand-in and the admin panel's streams. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * A lateinit field; it is reassigned after controller.recreate() so that view lookups reach
     * the new screen and not the destroyed one.
     */
    private lateinit var activity: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()

    // The Recent tab, newest first: 0 The Clever Hare (stream), 1 The Lost Station (missing .pls),
    // 2 The Banyan Tree at Night (.m3u8), 3 Letters from Kampot, 4 Moonlight River (.pls),
    // 5 The Crocodile and the Monkey (.m3u), 6 The Rabbit Judge.
    private fun recent() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Compares the resource id the drawable was created from, not its pixels, so the play, pause
     * and star icons can be told apart.
     */
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    /**
     * A station counts as playing only when three things agree: its name is shown, the collapsed
     * spinner is INVISIBLE, and the play button shows the pause icon.
     */
    private fun loaded(name: String) =
        text(R.id.txt_radio_name) == name && view<View>(R.id.progress_bar_collapse).visibility == View.INVISIBLE &&
            icon(R.id.img_player_play) == R.drawable.ic_pause_white

    private fun paused() = icon(R.id.img_player_play) == R.drawable.ic_play_arrow_white

    /** The player's notification as last posted. */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)

    /**
     * tapRow idles only once, so the loaded state is then polled for up to 10 s.
     */
    private fun play(position: Int, name: String) {
        AppHost.tapRow(recent(), position)
        assertTrue("$name plays", AppHost.idleUntil { loaded(name) })
    }

    /**
     * Position 0 is The Clever Hare, a plain stream, so the wait needs no playlist lookup.
     */
    private fun startAndPlay(): MainActivity {
        activity = AppHost.start().get()
        play(0, "The Clever Hare")
        return activity
    }

    /**
     * The idle after the click delivers any startService intent the click caused to the running
     * service.
     */
    private fun click(id: Int) {
        view<View>(id).performClick()
        AppHost.idle()
    }

    /**
     * Position 1's .pls file is missing, so the test expects the loading-error toast, the play
     * icon, and the spinner hidden again. It then expects the plain stream, the .m3u8, the .pls
     * and the .m3u stations each to reach the loaded state. The notification carries the station
     * name as title, the category as text, and four actions in a fixed order.
     */
    @Test
    fun playsEachKindOfStationUrl() {
        activity = AppHost.start().get()
        AppHost.tapRow(recent(), 1)
        assertTrue(AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_loading_radio) })
        assertTrue(paused())
        assertEquals(View.INVISIBLE, view<View>(R.id.progress_bar_collapse).visibility)

        AppHost.tapRow(recent(), 0)
        assertTrue(AppHost.idleUntil { loaded("The Clever Hare") })
        assertTrue(view<EqualizerView>(R.id.equalizer_view).isAnimating)
        assertEquals("The Clever Hare", notification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Folk Tales", notification().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Previous", "Pause", "Next", "Close"), notification().actions.map { it.title })
        // The large cover counts as loaded once Picasso has put its own drawable on the view.
        assertTrue(AppHost.idleUntil { view<ImageView>(R.id.img_cover_large).drawable.javaClass.simpleName == "PicassoDrawable" })

        play(2, "The Banyan Tree at Night")
        play(4, "Moonlight River")
        play(5, "The Crocodile and the Monkey")
    }

    /**
     * Expects each stream title to show in turn, then the category once the titles stop, while the
     * expanded panel shows the category.
     */
    @Test
    fun showsTheStreamTitleOrTheCategory() {
        startAndPlay()
        assertTrue(AppHost.idleUntil { text(R.id.txt_metadata) == "The Clever Hare - part 1" })
        assertTrue(AppHost.idleUntil { text(R.id.txt_metadata) == "The Clever Hare - part 2" })
        assertTrue(AppHost.idleUntil { text(R.id.txt_metadata) == "Folk Tales" })
        assertEquals("Folk Tales", text(R.id.txt_metadata_expand))
    }

    /**
     * Pause and resume must work from every source: the collapsed button, the FAB, notification
     * action 1, a media-button key, an audio-becoming-noisy broadcast, a ringing phone and the
     * loss of audio focus. Action 1's title follows the state ("Play" while paused, "Pause" while
     * playing).
     */
    @Test
    fun everyToggleSourcePausesAndResumes() {
        startAndPlay()
        click(R.id.img_player_play)
        assertTrue(AppHost.idleUntil { paused() })
        assertFalse(view<EqualizerView>(R.id.equalizer_view).isAnimating)
        assertEquals("Play", notification().actions[1].title)
        click(R.id.fab_play)
        assertTrue(AppHost.idleUntil { loaded("The Clever Hare") })
        assertEquals("Pause", notification().actions[1].title)

        notification().actions[1].actionIntent.send()
        assertTrue(AppHost.idleUntil { paused() })
        val button = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        app.sendOrderedBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, button), null)
        assertTrue(AppHost.idleUntil { !paused() })

        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(AppHost.idleUntil { paused() })
        // Resumes playback so that the next broadcast has something to pause.
        click(R.id.img_player_play)
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        assertTrue(AppHost.idleUntil { paused() })
        click(R.id.img_player_play)
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Calls the listener of the last audio-focus request directly, as the system would on a
        // permanent loss.
        shadowOf(audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(AppHost.idleUntil { paused() })
    }

    /**
     * From position 0, previous wraps to the last row, 6 (The Rabbit Judge), and next from 6 wraps
     * back to 0.
     */
    @Test
    fun nextAndPreviousWrapAroundAndNeedTheNetwork() {
        startAndPlay()
        click(R.id.img_player_previous)
        assertTrue(AppHost.idleUntil { loaded("The Rabbit Judge") })
        click(R.id.img_next_expand)
        assertTrue(AppHost.idleUntil { loaded("The Clever Hare") })

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, next must only show the not-connected toast; position staying 0
        // shows that the check comes before the move.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        click(R.id.img_player_next)
        assertEquals(app.getString(R.string.internet_not_connected), ShadowToast.getTextOfLatestToast())
        assertEquals(0, Constant.position)
    }

    @Test
    fun notificationCloseAndQuitStopThePlayerAndService() {
        startAndPlay()
        // Action 3 is Close: the service must stop and clear its static instance, and the UI must
        // return to the play icon.
        notification().actions[3].actionIntent.send()
        assertTrue(AppHost.idleUntil { AppHost.runningService() == null })
        assertNull(RadioPlayerService.instance)
        assertTrue(paused())

        play(0, "The Clever Hare")
        // Back on the player asks for confirmation, and its positive button finishes the activity
        // and stops the service.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertTrue(activity.isFinishing)
        assertTrue(AppHost.idleUntil { AppHost.runningService() == null })
    }

    /**
     * drawUntil draws the window on each pass, because the sliding panel moves only as it is
     * drawn.
     */
    private fun slideTo(state: PanelState) =
        AppHost.drawUntil(activity) { view<SlidingUpPanelLayout>(R.id.sliding_layout).panelState == state }

    /**
     * Expanding hides the collapsed bar and shows the expanded layout almost fully opaque;
     * collapsing swaps them back.
     */
    @Test
    fun playerPanelExpandsAndCollapses() {
        activity = AppHost.start().get()
        click(R.id.lyt_collapse)
        assertTrue(slideTo(PanelState.EXPANDED))
        assertEquals(View.VISIBLE, view<View>(R.id.ll_expand).visibility)
        assertTrue(view<View>(R.id.ll_expand).alpha > 0.9f)
        assertEquals(View.GONE, view<View>(R.id.lyt_collapse).visibility)
        click(R.id.img_collapse)
        assertTrue(slideTo(PanelState.COLLAPSED))
        assertEquals(View.GONE, view<View>(R.id.ll_expand).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.lyt_collapse).visibility)
    }

    /**
     * "7" is the radio_id of The Clever Hare in the admin panel's data. The star follows the
     * playing station: outline on The Rabbit Judge, filled again on returning to the favourite.
     */
    @Test
    fun starAddsAndRemovesThePlayingStation() {
        startAndPlay()
        val database = DatabaseHandler(app)
        click(R.id.img_favorite)
        assertTrue(database.checkFav("7"))
        assertEquals(R.drawable.ic_star_white, icon(R.id.img_favorite))
        click(R.id.img_player_previous)
        assertTrue(AppHost.idleUntil { loaded("The Rabbit Judge") })
        assertEquals(R.drawable.ic_star_outline, icon(R.id.img_favorite))
        click(R.id.img_player_next)
        assertTrue(AppHost.idleUntil { loaded("The Clever Hare") })
        assertEquals(R.drawable.ic_star_white, icon(R.id.img_favorite))
        click(R.id.img_favorite)
        assertFalse(database.checkFav("7"))
        assertEquals(R.drawable.ic_star_outline, icon(R.id.img_favorite))
    }

    @Test
    fun shareSendsTheStationName() {
        // The shared text is the station name followed by the app name and its store link.
        startAndPlay()
        click(R.id.img_share)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("I am listening to - The Clever Hare\nKhmer Novel Story - " +
            "http://play.google.com/store/apps/details?id=com.gardemex.khmernovelstory", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * The popup bar's max is the music stream's max volume and it starts at the current volume, 4;
     * moving the bar to 9 must set the stream to 9.
     */
    @Test
    fun volumeBarShowsAndSetsTheMusicVolume() {
        activity = AppHost.start().get()
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
        click(R.id.img_volume)
        val bar = shadowOf(app).latestPopupWindow.contentView.findViewById<SeekBar>(R.id.seek_bar_volume)
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.max)
        assertEquals(4, bar.progress)
        bar.progress = 9
        assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun sleepTimerIsSetShownStoppedAndFires() {
        // A timer already 1 s in the past must be cleared by the time playback starts.
        SharedPref(app).setSleepTime(true, System.currentTimeMillis() - 1000, 5)
        startAndPlay()
        assertFalse(SharedPref(app).isSleepTimeOn)

        click(R.id.img_timer)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<FrameLayout>(R.id.frameLayout)!!.getChildAt(0) as IndicatorSeekBar).setProgress(30f)
        assertEquals("30 min", dialog.findViewById<TextView>(R.id.txt_minutes)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // 30 minutes after now; the scheduled trigger must fall within 5 s of it and match the
        // time saved in SharedPref.
        val due = System.currentTimeMillis() + 30 * 60000
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm()!!.triggerAtTime - due) < 5000)
        assertEquals(alarms.peekNextScheduledAlarm()!!.triggerAtTime, SharedPref(app).sleepTime)

        click(R.id.img_timer)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val time = dialog.findViewById<TextView>(R.id.txt_time)!!
        val shown = time.text.toString()
        // Straight after setting 30 minutes the countdown shows either 00:30:00 or 00:29:ss.
        assertTrue(shown, shown.startsWith("00:29:") || shown == "00:30:00")
        // Fixed-width "HH:MM:SS" strings sort as text in time order, so a smaller string means the
        // countdown has ticked.
        assertTrue(AppHost.idleUntil(3000) { time.text.toString() < shown })
        // On the running timer's dialog the positive button cancels it: no alarm stays scheduled
        // and the flag is off.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertNull(alarms.peekNextScheduledAlarm())
        assertFalse(SharedPref(app).isSleepTimeOn)

        SharedPref(app).setSleepTime(true, System.currentTimeMillis() + 60000, 7)
        // Firing the receiver directly must stop the service, clear the timer flag and leave the
        // player paused.
        app.sendBroadcast(Intent(app, SleepTimeReceiver::class.java))
        assertTrue(AppHost.idleUntil { AppHost.runningService() == null })
        assertFalse(SharedPref(app).isSleepTimeOn)
        assertTrue(paused())
    }

    /**
     * Opens the first category, then plays its first station (The Rabbit Judge) from the detail
     * list.
     */
    @Test
    fun trackModeShowsAndSeeksThePosition() {
        val controller = AppHost.start()
        activity = controller.get()
        // fragments[0] is the tab host, and FragmentCategory is among its child fragments.
        val category = activity.supportFragmentManager.fragments[0].childFragmentManager.fragments
            .first { it is FragmentCategory }.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        AppHost.tapRow(category, 0)
        // FragmentCategory put the detail fragment into the container last, so it is the last
        // fragment of the activity's manager.
        val detail = activity.supportFragmentManager.fragments.last().view!!.findViewById<RecyclerView>(R.id.recyclerView)
        AppHost.tapRow(detail, 0)
        assertTrue(AppHost.idleUntil { loaded("The Rabbit Judge") })

        // clickPlay(1, false) plays The Crocodile and the Monkey, which has a duration, so the
        // seek bar appears with 4:10 as the total.
        activity.clickPlay(1, false)
        assertTrue(AppHost.idleUntil { loaded("The Crocodile and the Monkey") })
        assertEquals(View.VISIBLE, view<View>(R.id.lyt_song_seek_bar).visibility)
        assertEquals("4:10", text(R.id.txt_total_duration))
        // Two 1 s steps let the position updates run twice, giving 00:02.
        AppHost.idle(1000)
        AppHost.idle(1000)
        assertEquals("00:02", text(R.id.txt_song_duration))

        val bar = view<SeekBar>(R.id.seek_bar_song)
        // 50 % of 4:10 (250 s) is 125 s, so the player must seek to 125000 ms.
        bar.progress = 50
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(125000, Constant.simpleExoPlayer!!.currentPosition)

        // Rotation: the new screen takes over the position and the controls; the old one is let go.
        val oldPosition = view<TextView>(R.id.txt_song_duration)
        // After the recreate the old TextView must stop changing, while the new screen shows the
        // player's current position.
        activity = controller.recreate().get()
        AppHost.idle(1000)
        val shown = oldPosition.text.toString()
        AppHost.idle(1000)
        assertEquals(shown, oldPosition.text.toString())
        assertEquals(Tools.milliSecondsToTimer(Constant.simpleExoPlayer!!.currentPosition), text(R.id.txt_song_duration))
        // Back pops the category detail transaction, leaving the back stack empty.
        activity.onBackPressed()
        AppHost.idle()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }
}
