// Stand-in for ExoPlayer 2 (not served here): only the members RadioPlayerService calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the URI; returns the length in bytes, or -1 when it is not known. */
    long open(Uri uri) throws IOException;

    /** Reads up to length bytes; returns -1 at the end of the stream. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
