// Stand-in for ExoPlayer 2 (not served here): only the members RadioPlayerService calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/** A stream to play: its URI and the factory of the DataSource that reads it. */
public class MediaSource {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Opens the stream to play. */
    public DataSource open() throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        source.open(uri);
        return source;
    }
}
