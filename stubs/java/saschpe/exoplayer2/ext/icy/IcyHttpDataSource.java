// Stand-in for the ExoPlayer ICY extension (not served here): only the members RadioPlayerService calls.
// Asks the server for ICY metadata ("Icy-MetaData: 1"). When the answer carries "icy-metaint", a
// metadata block follows every icy-metaint bytes of audio: one length byte (in 16-byte units) and
// that many bytes of text such as "StreamTitle='...';". read() returns the audio alone and reports
// the StreamTitle of each non-empty block to the metadata listener.
package saschpe.exoplayer2.ext.icy;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyHttpDataSource implements DataSource {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

    private final String userAgent;
    private final IcyHeadersListener headersListener;
    private final IcyMetadataListener metadataListener;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private int metadataInterval;
    private int bytesUntilMetadata;

    IcyHttpDataSource(String userAgent, IcyHeadersListener headersListener, IcyMetadataListener metadataListener) {
        this.userAgent = userAgent;
        this.headersListener = headersListener;
        this.metadataListener = metadataListener;
    }

    @Override
    public long open(Uri uri) throws IOException {
        connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("Response code: " + code);
        }
        metadataInterval = connection.getHeaderFieldInt("icy-metaint", 0);
        bytesUntilMetadata = metadataInterval;
        if (headersListener != null) {
            headersListener.onIcyHeaders(new IcyHeaders(metadataInterval));
        }
        inputStream = connection.getInputStream();
        return connection.getContentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (metadataInterval > 0 && bytesUntilMetadata == 0) {
            if (!readMetadata()) {
                return -1;
            }
            bytesUntilMetadata = metadataInterval;
        }
        int count = inputStream.read(buffer, offset, metadataInterval > 0 ? Math.min(length, bytesUntilMetadata) : length);
        if (count > 0 && metadataInterval > 0) {
            bytesUntilMetadata -= count;
        }
        return count;
    }

    /** Reads one metadata block; false at the end of the stream. */
    private boolean readMetadata() throws IOException {
        int units = inputStream.read();
        if (units < 0) {
            return false;
        }
        byte[] block = new byte[units * 16];
        int filled = 0;
        while (filled < block.length) {
            int count = inputStream.read(block, filled, block.length - filled);
            if (count < 0) {
                return false;
            }
            filled += count;
        }
        if (block.length > 0 && metadataListener != null) {
            Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
            metadataListener.onIcyMetaData(new IcyMetadata(matcher.find() ? matcher.group(1) : ""));
        }
        return true;
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public interface IcyHeadersListener {
        void onIcyHeaders(IcyHeaders icyHeaders);
    }

    public interface IcyMetadataListener {
        void onIcyMetaData(IcyMetadata icyMetadata);
    }

    public static final class IcyHeaders {
        /** Audio bytes between two metadata blocks; 0 when the stream carries none. */
        public final int metadataInterval;

        IcyHeaders(int metadataInterval) {
            this.metadataInterval = metadataInterval;
        }
    }

    public static final class IcyMetadata {
        private final String streamTitle;

        IcyMetadata(String streamTitle) {
            this.streamTitle = streamTitle;
        }

        public String getStreamTitle() {
            return streamTitle;
        }
    }
}
