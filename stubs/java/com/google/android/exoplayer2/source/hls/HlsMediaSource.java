// Stand-in for ExoPlayer 2 (not served here): only the members RadioPlayerService calls.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

/**
 * Unlike ExoPlayer, there is no variant choice, no segment after the first and no live playlist
 * reload, and a master playlist's first entry is read as media.
 */
public final class HlsMediaSource extends MediaSource {
    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    /** Reads the playlist and opens its first media URI (relative ones against the playlist's). */
    @Override
    public DataSource open() throws IOException {
        DataSource playlist = super.open();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = playlist.read(buffer, 0, buffer.length)) != -1; ) {
            text.write(buffer, 0, count);
        }
        playlist.close();
        for (String line : text.toString("UTF-8").split("\\r?\\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                DataSource media = dataSourceFactory.createDataSource();
                media.open(Uri.parse(URI.create(uri.toString()).resolve(line.trim()).toString()));
                return media;
            }
        }
        throw new IOException("No media in playlist " + uri);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }
}
