// Stand-in for ExoPlayer 2 (not served here): only the members RadioPlayerService calls.
// A player that opens the stream and reads it, but decodes and plays no sound. prepare() opens the
// MediaSource (for HLS, its playlist's first media URI) on a background thread and keeps reading it (so an ICY
// data source sees the stream's metadata); listeners hear of each state change on the main thread.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer {
    private final Set<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Stands for the current prepare(); stop() clears it, which ends that preparation's reading. */
    private volatile Object current;
    private DataSource dataSource;
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private boolean notifiedPlayWhenReady;
    private int notifiedState = Player.STATE_IDLE;
    /** Play time up to playingSince, and the clock reading since which it plays (-1: not playing). */
    private long position;
    private long playingSince = -1;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        stop();
        final Object token = new Object();
        synchronized (this) {
            current = token;
            position = 0;
            setState(Player.STATE_BUFFERING);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSource source;
                try {
                    source = mediaSource.open();
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (stopIfCurrent(token)) {
                                for (Player.EventListener listener : listeners) {
                                    listener.onPlayerError(ExoPlaybackException.createForSource(e));
                                }
                            }
                        }
                    });
                    return;
                }
                synchronized (SimpleExoPlayer.this) {
                    if (current == token) {
                        dataSource = source;
                    }
                }
                setStateIfCurrent(token, Player.STATE_READY);
                byte[] buffer = new byte[4096];
                try {
                    // the bytes would go to the decoder
                    while (current == token && source.read(buffer, 0, buffer.length) != -1) {
                    }
                    setStateIfCurrent(token, Player.STATE_ENDED);
                    source.close();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "player-loader").start();
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        long now = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        restartClock(now);
        notifyState();
    }

    public synchronized long getCurrentPosition() {
        return playingSince < 0 ? position : position + SystemClock.elapsedRealtime() - playingSince;
    }

    public synchronized void seekTo(long positionMs) {
        restartClock(positionMs);
    }

    /** A live stream's duration is unknown, so nothing counts as buffered. */
    public int getBufferedPercentage() {
        return 0;
    }

    public synchronized void stop() {
        current = null;
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (IOException ignored) {
                // already closed
            }
            dataSource = null;
        }
        if (playbackState != Player.STATE_IDLE) {
            setState(Player.STATE_IDLE);
        }
    }

    public void release() {
        stop();
    }

    private void setStateIfCurrent(final Object token, final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SimpleExoPlayer.this) {
                    if (current == token) {
                        setState(state);
                    }
                }
            }
        });
    }

    private synchronized boolean stopIfCurrent(Object token) {
        if (current != token) {
            return false;
        }
        stop();
        return true;
    }

    private void setState(int state) {
        long now = getCurrentPosition();
        playbackState = state;
        restartClock(now);
        notifyState();
    }

    private void restartClock(long positionMs) {
        position = positionMs;
        playingSince = playWhenReady && playbackState == Player.STATE_READY ? SystemClock.elapsedRealtime() : -1;
    }

    /** Tells the listeners, on the main thread and in order, of each change of playWhenReady or state. */
    private void notifyState() {
        final boolean ready = playWhenReady;
        final int state = playbackState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ready == notifiedPlayWhenReady && state == notifiedState) {
                    return;
                }
                notifiedPlayWhenReady = ready;
                notifiedState = state;
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(ready, state);
                }
            }
        });
    }
}
