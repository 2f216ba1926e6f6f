// Stand-in for ExoPlayer 2 (not served here): only the members RadioPlayerService calls.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
