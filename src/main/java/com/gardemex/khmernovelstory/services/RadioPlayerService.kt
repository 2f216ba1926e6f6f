/*
 * Runs background radio playback as an Android service around a single ExoPlayer stored in
 * Constant.simpleExoPlayer. Intents carrying the ACTION_* strings arrive in onStartCommand and are
 * sent on to play, toggle, skip or stop. newPlay builds a media source for the current station on
 * an AsyncTask and prepares the player. When the player reports it is ready and playing, the event
 * listener updates the MainActivity held in the companion context, then creates or refreshes a
 * foreground notification whose buttons send the same intents back. initialize or initNewContext
 * must set that context before onCreate, because onCreate and most callbacks dereference it and
 * cast it to MainActivity.
 */
package com.gardemex.khmernovelstory.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.support.v4.media.app.NotificationCompat.MediaStyle
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.telephony.TelephonyManager
import android.widget.RemoteViews

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.gardemex.khmernovelstory.Config
import com.gardemex.khmernovelstory.R
import com.gardemex.khmernovelstory.activities.MainActivity
import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.services.parser.ParserM3UToURL
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.Tools

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import saschpe.exoplayer2.ext.icy.IcyHttpDataSource
import saschpe.exoplayer2.ext.icy.IcyHttpDataSourceFactory

class RadioPlayerService : Service() {

    /**
     * True only when an object is stored in the companion's instance, the shared player exists and
     * its playWhenReady is set. It never returns null, even though the type is nullable.
     */
    val isPlaying: Boolean?
        get() = instance != null && Constant.simpleExoPlayer != null && Constant.simpleExoPlayer!!.playWhenReady

    /**
     * Throws if no station has been stored yet, by initialize or by next/previous, because of the
     * non-null assertion.
     */
    val playingRadioStation: ItemRadio get() {
        return RadioPlayerService.itemRadio!!
    }

    /**
     * Built once by createNotification on the first ready event. Once it is non-null, later ready
     * events call updateNoti instead.
     */
    internal var mBuilder: NotificationCompat.Builder? = null
    /**
     * Holds the most recent LoadSong started by newPlay.
     */
    internal var loadSong: LoadSong? = null

    /**
     * Custom notification layouts, created only below Android O. On O and above they stay null,
     * which is why the later updates use safe calls.
     */
    internal var bigViews: RemoteViews? = null
    internal var smallViews: RemoteViews? = null

    internal var tools: Tools? = null

    /**
     * Station logo that getBitmapFromURL writes on a background task before it is put into the
     * notification. It keeps its previous value when the download throws an IOException.
     */
    internal var bitmap: Bitmap? = null

    /**
     * If this is true when playback becomes ready, the listener resets it and stops the player
     * instead of announcing playback.
     */
    var isCanceled: Boolean? = false

    /**
     * Identifies the media-button receiver that is registered in onCreate and unregistered in stop
     * and onDestroy.
     */
    internal var componentName: ComponentName? = null
    internal var mAudioManager: AudioManager? = null

    /**
     * Only the READY state combined with playWhenReady drives the UI and the notification;
     * buffering, idle and ended states change nothing here.
     */
    internal var eventListener: Player.EventListener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_READY && playWhenReady) {
                if (!isCanceled!!) {
                    (context as MainActivity).seekBarUpdate()
                    (context as MainActivity).setBuffer(false)

                    // The first ready event after the service is created builds and starts the
                    // foreground notification. Later ones, for example after next or previous,
                    // only refresh the title, image and toggle button.
                    if (mBuilder == null) {
                        createNotification()
                    } else {
                        updateNoti()
                    }
                    changePlayPause(true)

                } else {
                    isCanceled = false
                    stopExoPlayer()
                }
            }
        }

        // The teardown is posted to the main looper so that stopping the service and the activity
        // UI calls run on the main thread. A delay of 0 only queues the work behind what is
        // already running.
        override fun onPlayerError(error: ExoPlaybackException?) {
            Handler(Looper.getMainLooper()).postDelayed({
                stopExoPlayer()
                this@RadioPlayerService.stopForeground(true)
                this@RadioPlayerService.stopSelf()
                (context as MainActivity).setBuffer(false)
                (context as MainActivity).changePlayPause(false)
            }, 0)
            super.onPlayerError(error)
        }

        // Passes track changes straight to the default listener.
        override fun onTracksChanged(
            trackGroups: TrackGroupArray?,
            trackSelections: TrackSelectionArray?
        ) {
            super.onTracksChanged(trackGroups, trackSelections)
        }
    }

    /**
     * Writes the context and station into the companion, so they are shared by every
     * RadioPlayerService object in the process. This must run before the service is started.
     */
    fun initialize(context: Context, station: ItemRadio) {
        RadioPlayerService.context = context
        RadioPlayerService.itemRadio = station
        mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Order matters here: tools and the audio manager both come from the companion context, so
     * onCreate throws if that context was never set. Audio focus is requested for STREAM_MUSIC
     * with full gain, and onAudioFocusChangeListener pauses playback when focus is lost.
     */
    override fun onCreate() {
        tools = if (context != null) Tools(context!!) else null
        mAudioManager = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (mAudioManager != null) {
            mAudioManager!!.requestAudioFocus(
                onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        // Registers the media-button receiver through the older AudioManager API, keyed by this
        // component name. The phone-state and becoming-noisy receivers registered next are removed
        // again in stop and onDestroy.
        componentName = ComponentName(this.packageName, MediaButtonIntentReceiver::class.java.name)
        if (mAudioManager != null) mAudioManager!!.registerMediaButtonEventReceiver(componentName)

        //Register phone call Listener
        registerReceiver(onCallIncome, IntentFilter("android.intent.action.PHONE_STATE"))
        //Register HeadPhone unplugged Listener
        registerReceiver(
                onHeadPhoneDetect,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            )

        //Instantiate ExoPlayer
        Constant.simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(
            applicationContext,
            DefaultTrackSelector(AdaptiveTrackSelection.Factory(DefaultBandwidthMeter()))
        )
        // The listener is attached right after the player is created, so the ready and error
        // events from the first newPlay reach eventListener.
        Constant.simpleExoPlayer!!.addListener(eventListener)

    }

    /**
     * Chooses a handler by the intent's action string; unknown actions do nothing. Any exception a
     * handler throws is printed and swallowed, so a failed command leaves the service running.
     * START_NOT_STICKY stops the system from recreating the service with a null intent after it
     * has been killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try {
            val action = intent.action
            if (action == ACTION_STOP) {
                stop(intent)

            } else if (action == ACTION_PLAY) {
                newPlay()

            } else if (action == ACTION_TOGGLE) {
                togglePlayPause()

            } else if (action == ACTION_PREVIOUS) {
                // Skipping needs a network connection because newPlay streams the new station at
                // once. Without one, a toast is shown and the position is left unchanged.
                if (tools?.isNetworkAvailable!!) {
                    previous()
                } else {
                    tools?.showToast(
                        getString(
                            R.string.internet_not_connected
                        )
                    )
                }

            } else if (action == ACTION_NEXT) {//next
                if (tools?.isNetworkAvailable!!) {
                    next()
                } else {
                    tools?.showToast(
                        getString(
                            R.string.internet_not_connected
                        )
                    )
                }
            }

        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

        return Service.START_NOT_STICKY
    }

    /**
     * Forwards the state to the activity; a null argument throws.
     */
    internal fun changePlayPause(play: Boolean?) {
        (context as MainActivity).changePlayPause(play!!)
    }

    /**
     * When the phone state becomes ringing or off-hook while audio plays, this sends a TOGGLE
     * intent to the service, which pauses playback. The idle state triggers nothing, so playback
     * stays paused after a call ends.
     */
    internal var onCallIncome: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val stringExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
            if (isPlaying!! == true) {
                if (stringExtra == TelephonyManager.EXTRA_STATE_OFFHOOK || stringExtra == TelephonyManager.EXTRA_STATE_RINGING) {
                    val i = Intent(context, RadioPlayerService::class.java)
                    i.action = ACTION_TOGGLE
                    startService(i)
                }
            }
        }
    }

    /**
     * On the becoming-noisy broadcast, such as headphones being unplugged, this toggles only while
     * Constant.is_playing is true. The toggle pauses because togglePlayPause sees playWhenReady
     * set.
     */
    internal var onHeadPhoneDetect: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Constant.is_playing!!) {
                togglePlayPause()
            }
        }
    }

    /**
     * Only permanent and transient focus loss cause a pause; ducking and focus gain are ignored,
     * so regaining focus does not resume playback.
     */
    internal var onAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (isPlaying!!) {
                    //pause
                    togglePlayPause()

                }
            }
        }

    /**
     * Decides from the player's playWhenReady, not from the UI state. Resuming needs a network
     * connection; pausing does not.
     */
    private fun togglePlayPause() {
        if (Constant.simpleExoPlayer!!.playWhenReady) {
            pause()

        } else {
            if (tools?.isNetworkAvailable!!) {
                play()
            } else {
                tools?.showToast(getString(R.string.internet_not_connected))
            }
        }
    }

    /**
     * Pausing keeps the prepared source, so play only sets playWhenReady back without rebuilding
     * anything.
     */
    private fun pause() {
        Constant.simpleExoPlayer!!.playWhenReady = false
        changePlayPause(false)
        updateNotiPlay(false)
    }

    private fun play() {
        Constant.simpleExoPlayer!!.playWhenReady = true
        changePlayPause(true)
        updateNotiPlay(true)
        (context as MainActivity).seekBarUpdate()

    }

    /**
     * Each call creates a new task because an AsyncTask object can only be executed once.
     */
    private fun newPlay() {
        loadSong = LoadSong()
        loadSong!!.execute()
    }

    /**
     * Prepares the player off the main thread. onPreExecute and onPostExecute run on the main
     * thread and update the activity. The displayed name comes from Constant.item_radio at
     * Constant.position, while the stream URL comes from itemRadio.
     */
    @SuppressLint("StaticFieldLeak")
    inner class LoadSong : AsyncTask<String, Void, Boolean>() {

        /**
         * Shows buffering and the station's category name until ICY metadata supplies a stream
         * title.
         */
        override fun onPreExecute() {
            (context as MainActivity).setBuffer(true)
            (context as MainActivity).changeSongName((Constant.item_radio[Constant.position]).category_name)
        }

        /**
         * Returns true once the player has been prepared. Any exception, including a missing
         * station or URL, is printed and returns false, which makes onPostExecute show the error
         * toast.
         */
        override fun doInBackground(vararg strings: String): Boolean? {
            try {
                val radioURL = itemRadio!!.radio_url!!

                val dataSourceFactory = DefaultDataSourceFactory(
                    applicationContext,
                    null,
                    icy
                )

                // Picks the source type by substring, in this order. A URL containing .m3u8
                // becomes an HLS source. Next come .m3u or the shoutcast m3u tune-in path, then
                // the .pls variants; these are first resolved with ParserM3UToURL using the "m3u"
                // or "pls" hint. Anything else is played directly. Any URL containing .m3u8 also
                // contains .m3u, so the HLS test has to come first or HLS streams would be sent to
                // the parser.
                val audioSource: MediaSource = if (radioURL.contains(".m3u8")) {
                    HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.parse(radioURL))

                } else if (radioURL.contains(".m3u") || radioURL.contains("yp.shoutcast.com/sbin/tunein-station.m3u?id=")) {
                    val parseUrl = ParserM3UToURL.parse(radioURL, "m3u")
                    ExtractorMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(DefaultExtractorsFactory())
                        .createMediaSource(
                            Uri.parse(
                                parseUrl
                            )
                        )

                } else if (radioURL.contains(".pls") || radioURL.contains("listen.pls?sid=") || radioURL
                    .contains("yp.shoutcast.com/sbin/tunein-station.pls?id=")
                ) {

                    val parseUrl = ParserM3UToURL.parse(radioURL, "pls")
                    ExtractorMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(DefaultExtractorsFactory())
                        .createMediaSource(
                            Uri.parse(
                                parseUrl
                            )
                        )
                } else {
                    ExtractorMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(DefaultExtractorsFactory())
                        .createMediaSource(Uri.parse(radioURL))
                }

                // Setting playWhenReady here is what lets the listener's ready branch run once
                // buffering finishes.
                Constant.simpleExoPlayer!!.prepare(audioSource)
                Constant.simpleExoPlayer!!.playWhenReady = true

                return true

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        /**
         * Nothing is reported when the companion context is null. On failure, buffering is cleared
         * and an error toast is shown.
         */
        override fun onPostExecute(aBoolean: Boolean?) {
            if (context != null) {
                super.onPostExecute(aBoolean)
                if (!aBoolean!!) {
                    (context as MainActivity).setBuffer(false)
                    if (tools != null) {
                        tools!!.showToast(getString(R.string.error_loading_radio))
                    }
                }
            }
        }
    }

    /**
     * Acts only when the shared player exists. unregisterReceiver throws for a receiver that is
     * not registered, such as on a second stop, so that block is wrapped and its errors do not
     * skip the rest. Clearing instance makes isPlaying false from then on. stopService with the
     * same intent and stopForeground(true) end the service and remove the notification.
     */
    fun stop(intent: Intent) {
        if (Constant.simpleExoPlayer != null) {
            try {
                //UnRegister Listener
                if (mAudioManager != null) mAudioManager!!.abandonAudioFocus(
                    onAudioFocusChangeListener
                )
                unregisterReceiver(onCallIncome)
                unregisterReceiver(onHeadPhoneDetect)

                //UnRegister Broadcast
                if (mAudioManager != null) mAudioManager!!.unregisterMediaButtonEventReceiver(
                    componentName
                )
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

            changePlayPause(false)
            stopExoPlayer()

            instance = null
            stopService(intent)
            stopForeground(true)
        }
    }

    /**
     * Stops playback but keeps the player object, so the next newPlay can prepare it again;
     * release happens only in onDestroy.
     */
    fun stopExoPlayer() {
        if (Constant.simpleExoPlayer != null) {
            Constant.simpleExoPlayer!!.stop()
            Constant.simpleExoPlayer!!.addListener(eventListener)
        }
    }

    /**
     * Relies on tools.getPosition to move Constant.position. The station at the resulting position
     * becomes itemRadio and is streamed.
     */
    private fun previous() {
        tools?.getPosition(false)
        itemRadio = Constant.item_radio[Constant.position]
        newPlay()
    }

    private fun next() {
        tools?.getPosition(true)
        itemRadio = Constant.item_radio[Constant.position]
        newPlay()
    }

    /**
     * Builds the foreground notification from a launcher intent that reopens MainActivity and from
     * service intents for previous, toggle, next and close. All the service PendingIntents use
     * request code 0, but their actions differ, so the system keeps them as separate intents.
     */
    internal fun createNotification() {
        val context = this

        val nIntent = Intent(context, MainActivity::class.java)
        nIntent.action = Intent.ACTION_MAIN
        nIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val intent = PendingIntent.getActivity(applicationContext, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val previousIntent = Intent(context, RadioPlayerService::class.java)
        previousIntent.action = ACTION_PREVIOUS
        val pendingPreviousIntent = PendingIntent.getService(context, 0, previousIntent, 0)

        val playIntent = Intent(context, RadioPlayerService::class.java)
        playIntent.action = ACTION_TOGGLE
        val pendingPlayIntent = PendingIntent.getService(context, 0, playIntent, 0)

        val nextIntent = Intent(context, RadioPlayerService::class.java)
        nextIntent.action = ACTION_NEXT
        val pendingNextIntent = PendingIntent.getService(context, 0, nextIntent, 0)

        val closeIntent = Intent(context, RadioPlayerService::class.java)
        closeIntent.action = ACTION_STOP
        // FLAG_CANCEL_CURRENT cancels any earlier close PendingIntent and issues a new one.
        val pendingCloseIntent =
            PendingIntent.getService(context, 0, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        // This channel id must match the channel created below for O and above, or the
        // notification has no channel to post to there.
        mBuilder = NotificationCompat.Builder(RadioPlayerService.context!!, "your_radio_app_channel_001")
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setTicker(itemRadio?.radio_name)
            .setContentTitle(itemRadio?.radio_name)
            .setContentText(itemRadio?.category_name)
            .setContentIntent(intent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSmallIcon(R.drawable.ic_radio_notif)
            .setChannelId("your_radio_app_channel_001")
            .setOnlyAlertOnce(true)


        //Notification For Oreo & Above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "your_radio_app_channel_001"
            val channelName = getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel =
                NotificationChannel(channelId, channelName, importance)

            mNotificationManager?.createNotificationChannel(notificationChannel)

            // A new media session is created on every call and is used only to give MediaStyle its
            // token.
            val mMediaSession =
                MediaSessionCompat(RadioPlayerService.context!!, getString(R.string.app_name))
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

            // The compact view shows actions 0, 1 and 2 (previous, toggle and next), so Close
            // appears only when the notification is expanded. The addAction order below fixes
            // these indices, and updateNotiPlay relies on the toggle being at index 1.
            mBuilder!!.setStyle(
                MediaStyle()
                    .setMediaSession(mMediaSession.sessionToken)
                    .setShowCancelButton(true)
                    .setShowActionsInCompactView(0, 1, 2)
                    .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            RadioPlayerService.context!!,
                            PlaybackStateCompat.ACTION_STOP
                        )
                    )
            )


            mBuilder!!
                .addAction(
                    NotificationCompat.Action(
                        R.drawable.ic_noti_previous,
                        "Previous",
                        pendingPreviousIntent
                    )
                )
                .addAction(
                    NotificationCompat.Action(
                        R.drawable.ic_noti_pause,
                        "Pause",
                        pendingPlayIntent
                    )
                )
                .addAction(NotificationCompat.Action(R.drawable.ic_noti_next, "Next", pendingNextIntent))
                .addAction(NotificationCompat.Action(R.drawable.ic_noti_close, "Close", pendingCloseIntent))

        } else {
            // Below O, custom layouts are used. The play button starts with the pause icon because
            // this method only runs once playback is ready.
            bigViews = RemoteViews(packageName, R.layout.lyt_notification_large)
            smallViews = RemoteViews(packageName, R.layout.lyt_notification_small)

            bigViews!!.setOnClickPendingIntent(R.id.img_notification_play, pendingPlayIntent)
            bigViews!!.setOnClickPendingIntent(R.id.img_notification_next, pendingNextIntent)
            bigViews!!.setOnClickPendingIntent(R.id.img_notification_previous, pendingPreviousIntent)
            bigViews!!.setOnClickPendingIntent(R.id.img_notification_close, pendingCloseIntent)
            smallViews!!.setOnClickPendingIntent(R.id.status_bar_collapse, pendingCloseIntent)

            bigViews!!.setImageViewResource(R.id.img_notification_play, android.R.drawable.ic_media_pause)
            bigViews!!.setTextViewText(
                R.id.txt_notification_name,
                Constant.item_radio[Constant.position].radio_name
            )

            smallViews!!.setTextViewText(
                R.id.status_bar_track_name,
                Constant.item_radio[Constant.position].radio_name
            )
            bigViews!!.setImageViewResource(R.id.img_notification, R.mipmap.ic_launcher)
            smallViews!!.setImageViewResource(R.id.status_bar_album_art, R.mipmap.ic_launcher)


            mBuilder!!
                .setCustomContentView(smallViews)
                .setCustomBigContentView(bigViews)

        }

        // Shares NOTIFICATION_ID with every later notify call, so each update replaces this
        // notification instead of adding another one.
        startForeground(
            RadioPlayerService.NOTIFICATION_ID,
            mBuilder!!.build()
        )

        // Load the station image into the notification
        updateNotiImage()
    }

    /**
     * Downloads the logo for the station at Constant.position on a background task. It sets the
     * logo as the large icon on O and above, or into both custom layouts below O, then reposts the
     * notification. onPostExecute posts again on the main thread, so the notification is refreshed
     * even when the download fails.
     */
    private fun updateNotiImage() {
        @SuppressLint("StaticFieldLeak")
        val loadLogo = object : AsyncTask<String, String, String>() {

            override fun doInBackground(vararg strings: String): String? {
                try {
                    // The image URL is the admin panel base, then "/upload/", then the station's
                    // radio_image value.
                    getBitmapFromURL(
                        Config.ADMIN_PANEL_URL + "/upload/"
                                + Constant.item_radio[Constant.position].radio_image
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder!!.setLargeIcon(this@RadioPlayerService.bitmap)
                    } else {
                        bigViews?.setImageViewBitmap(
                            R.id.img_notification,
                            this@RadioPlayerService.bitmap
                        )
                        smallViews?.setImageViewBitmap(
                            R.id.status_bar_album_art,
                            this@RadioPlayerService.bitmap
                        )
                    }
                    if (mNotificationManager != null) {
                        mNotificationManager!!.notify(
                            RadioPlayerService.NOTIFICATION_ID,
                            mBuilder!!.build()
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return null
            }

            override fun onPostExecute(s: String?) {
                if (mNotificationManager != null) mNotificationManager!!.notify(
                    RadioPlayerService.NOTIFICATION_ID,
                    mBuilder!!.build()
                )
                super.onPostExecute(s)
            }
        }
        loadLogo.execute()
    }

    /**
     * Refreshes the text for the station at Constant.position, restarts the logo download and
     * syncs the toggle button with the player's current playWhenReady.
     */
    internal fun updateNoti() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder!!.setContentTitle(Constant.item_radio[Constant.position].radio_name)
            mBuilder!!.setContentText(Constant.item_radio[Constant.position].category_name)
        } else {
            bigViews?.setTextViewText(
                R.id.txt_notification_name,
                Constant.item_radio[Constant.position].radio_name
            )
            smallViews?.setTextViewText(
                R.id.status_bar_track_name,
                Constant.item_radio[Constant.position].radio_name
            )
        }
        updateNotiImage()
        updateNotiPlay(Constant.simpleExoPlayer!!.playWhenReady)
    }

    /**
     * On O and above, the toggle action is replaced in place at index 1 of the builder's action
     * list, which needs the restricted-API suppression. For example, with isPlay false, [Previous,
     * Pause, Next, Close] becomes [Previous, Play, Next, Close]. createNotification must have run
     * first, because mBuilder is asserted non-null.
     */
    @SuppressLint("RestrictedApi")
    private fun updateNotiPlay(isPlay: Boolean?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder!!.mActions.removeAt(1)
            val context = this
            val intent = Intent(context, RadioPlayerService::class.java)
            intent.action = ACTION_TOGGLE
            val pendingPlayIntent = PendingIntent.getService(context, 0, intent, 0)
            if (isPlay!!) {
                mBuilder!!.mActions.add(1, NotificationCompat.Action(R.drawable.ic_noti_pause, "Pause", pendingPlayIntent))
            } else {
                mBuilder!!.mActions.add(1, NotificationCompat.Action(R.drawable.ic_noti_play, "Play", pendingPlayIntent))
            }

        } else {
            if (isPlay!!) {
                bigViews?.setImageViewResource(R.id.img_notification_play, android.R.drawable.ic_media_pause)
            } else {
                bigViews?.setImageViewResource(R.id.img_notification_play, android.R.drawable.ic_media_play)
            }
        }
        if (mNotificationManager != null) mNotificationManager!!.notify(
            RadioPlayerService.NOTIFICATION_ID,
            mBuilder!!.build()
        )

    }

    /**
     * Spaces are percent-encoded before the URL is opened, and the decoded image goes to the
     * bitmap field. Only IOException is caught here; other errors reach the catch in the caller's
     * task.
     */
    private fun getBitmapFromURL(src: String) {
        try {
            val imgUrl = src.replace(" ", "%20", ignoreCase = false)
            val connection = URL(imgUrl).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Stops and releases the shared player; a released player cannot be prepared again, so
     * playback after this needs a new player, as onCreate makes. The inner try keeps receiver
     * errors from stopping the teardown.
     */
    override fun onDestroy() {
        try {
            Constant.simpleExoPlayer!!.stop()
            Constant.simpleExoPlayer!!.release()
            Constant.simpleExoPlayer!!.removeListener(eventListener)

            try {
                //UnRegister Listener
                if (mAudioManager != null) mAudioManager!!.abandonAudioFocus(
                    onAudioFocusChangeListener
                )
                unregisterReceiver(onCallIncome)
                unregisterReceiver(onHeadPhoneDetect)
                //UnRegister Broadcast
                if (mAudioManager != null) mAudioManager!!.unregisterMediaButtonEventReceiver(
                    componentName
                )
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    /**
     * ICY-aware network data source factory that LoadSong passes to DefaultDataSourceFactory. It
     * is built when each service object is constructed.
     */
    var icy = IcyHttpDataSourceFactory.Builder(getUserAgent())
        .setIcyHeadersListener(object : IcyHttpDataSource.IcyHeadersListener {
            override fun onIcyHeaders(icyHeaders: IcyHttpDataSource.IcyHeaders) {

            }

        })
        .setIcyMetadataChangeListener(object : IcyHttpDataSource.IcyMetadataListener {
            // Title changes are posted to the main thread before the activity is touched. An empty
            // stream title falls back to the current station's category name.
            override fun onIcyMetaData(metadata: IcyHttpDataSource.IcyMetadata) {
                try {
                    Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                        override fun run() {
                            if (metadata.streamTitle == "") {
                                (context as MainActivity).changeSongName((Constant.item_radio[Constant.position]).category_name)
                            } else {
                                (context as MainActivity).changeSongName(metadata.streamTitle)
                            }
                        }
                    }, 0)
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                }
            }

        })
        .build()

    private fun getUserAgent(): String {
        return "radio"
    }

    /**
     * State shared by every service object in the process: the activity context, the notification
     * manager, the current station and the intent action strings.
     */
    companion object {
        var instance: RadioPlayerService? = null
            private set

        private var context: Context? = null
        internal var mNotificationManager: NotificationManager? = null
        /**
         * Used by both startForeground and notify, so that updates replace the same notification.
         */
        private val NOTIFICATION_ID = 1
        internal var itemRadio: ItemRadio? = null

        val ACTION_STOP = "com.gardemex.khmernovelstory.action.STOP"
        val ACTION_PLAY = "com.gardemex.khmernovelstory.action.PLAY"
        val ACTION_PREVIOUS = "com.gardemex.khmernovelstory.action.PREVIOUS"
        val ACTION_NEXT = "com.gardemex.khmernovelstory.action.NEXT"
        val ACTION_TOGGLE = "com.gardemex.khmernovelstory.action.TOGGLE_PLAYPAUSE"

        /**
         * Sets the context and notification manager the same way initialize does, but leaves the
         * station unchanged.
         */
        fun initNewContext(context: Context) {
            this.context = context
            RadioPlayerService.mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        /**
         * Returns the stored object, creating it with the constructor on the first call. stop
         * clears it, so the next call creates a new one.
         */
        fun createInstance(): RadioPlayerService {
            if (instance == null) {
                instance = RadioPlayerService()
            }
            return instance!!
        }
    }

}
