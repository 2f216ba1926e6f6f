// Stand-in for the app's admin panel, which can't be had here: its JSON API
// (/services/api.php), its uploaded images (/upload/...) and the streams its stations list, served
// on this machine by the JDK's HTTP server from the data in stubs/admin/data.txt.
// Start: java stubs/admin/adminpanel/AdminPanel.java [data file]   (port 8765)
package adminpanel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class AdminPanel {
    public static final int PORT = 8765;
    /** Audio bytes between two ICY metadata blocks. */
    static final int META_INT = 4096;
    /** A stream's title changes this often; every third title is empty. */
    static final long TITLE_MILLIS = 3000;
    /** Every stream ends after this long, so that no client hangs on it. */
    static final long STREAM_MILLIS = 90_000;

    /** The package name that get_package_name answers; a test may set another. */
    public volatile String packageName;
    private String privacyPolicy = "";
    private final List<String[]> categories = new ArrayList<>();
    private final List<String[]> stations = new ArrayList<>();
    private HttpServer server;
    private String base;

    public AdminPanel(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            switch (f[0]) {
                case "package_name": packageName = f[1]; break;
                case "privacy_policy": privacyPolicy = f[1]; break;
                case "category": categories.add(f); break;
                case "station": stations.add(f); break;
                default: throw new IOException("Unknown record: " + line);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/admin/data.txt");
        new AdminPanel(data).start(PORT);
        System.out.println("Admin panel stand-in on http://localhost:" + PORT);
    }

    /** Starts serving; false when the port is taken (e.g. by a stand-in already running). */
    public boolean start(int port) throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (BindException e) {
            return false;
        }
        base = "http://localhost:" + port;
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "admin-panel");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/services/api.php", this::api);
        server.createContext("/upload/", this::upload);
        server.createContext("/playlist/", this::playlist);
        server.createContext("/stream/", this::stream);
        server.start();
        return true;
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String json;
        if (query.containsKey("get_recent_radio")) {
            List<String[]> newest = new ArrayList<>(stations);
            newest.sort(Comparator.comparingInt((String[] s) -> Integer.parseInt(s[1])).reversed());
            json = wrap(newest.stream().map(this::station).collect(Collectors.joining(",")));
        } else if (query.containsKey("get_category_index")) {
            json = wrap(categories.stream().map(this::category).collect(Collectors.joining(",")));
        } else if (query.containsKey("category_id")) {
            json = "[" + stations.stream().filter(s -> s[2].equals(query.get("category_id")))
                    .map(this::station).collect(Collectors.joining(",")) + "]";
        } else if (query.containsKey("search")) {
            String text = query.get("search").toLowerCase(Locale.ROOT);
            json = wrap(stations.stream().filter(s -> s[3].toLowerCase(Locale.ROOT).contains(text))
                    .map(this::station).collect(Collectors.joining(",")));
        } else if (query.containsKey("get_privacy_policy")) {
            json = "{\"privacy_policy\":" + quote(privacyPolicy) + "}";
        } else if (query.containsKey("get_package_name")) {
            json = "{\"package_name\":" + quote(packageName) + "}";
        } else {
            send(exchange, 404, "text/plain", "Unknown request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private String wrap(String items) {
        return "{\"YourRadioApp\":[" + items + "]}";
    }

    private String station(String[] s) {
        String category = categories.stream().filter(c -> c[1].equals(s[2])).map(c -> c[2]).findFirst().orElse("");
        return "{\"radio_id\":" + quote(s[1]) + ",\"radio_name\":" + quote(s[3]) + ",\"radio_image\":" + quote(s[4])
                + ",\"radio_url\":" + quote(base + url(s)) + ",\"category_id\":" + quote(s[2])
                + ",\"category_name\":" + quote(category) + ",\"duration\":" + quote(s[6]) + "}";
    }

    private String category(String[] c) {
        long count = stations.stream().filter(s -> s[2].equals(c[1])).count();
        return "{\"category_id\":" + quote(c[1]) + ",\"category_name\":" + quote(c[2])
                + ",\"category_image\":" + quote(c[3]) + ",\"radio_count\":" + count + "}";
    }

    /** The path of a station's stream or playlist; a broken station's playlist is not served. */
    private static String url(String[] s) {
        switch (s[5]) {
            case "stream": return "/stream/" + s[1];
            case "broken": return "/playlist/" + s[1] + ".pls";
            default: return "/playlist/" + s[1] + "." + s[5];
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/upload/".length());
        boolean known = name.startsWith("category/")
                ? categories.stream().anyMatch(c -> name.equals("category/" + c[3]))
                : stations.stream().anyMatch(s -> name.equals(s[4]));
        if (!known) {
            send(exchange, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Each known name gets a freshly drawn 64x64 PNG of one colour, taken from the low 24 bits
        // of the name's hash, so a name always gets the same colour; the real panel instead serves
        // the image file that was uploaded under that name.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void playlist(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/playlist/".length());
        String[] station = stations.stream().filter(s -> !s[5].equals("broken") && file.equals(s[1] + "." + s[5]))
                .findFirst().orElse(null);
        if (station == null) {
            send(exchange, 404, "text/plain", "No such playlist".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String stream = base + "/stream/" + station[1];
        String body;
        switch (station[5]) {
            case "m3u": body = "#EXTM3U\n#EXTINF:-1," + station[3] + "\n" + stream + "\n"; break;
            case "pls": body = "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=" + station[3]
                    + "\nLength1=-1\nVersion=2\n"; break;
            default: body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n" + stream
                    + "\n#EXT-X-ENDLIST\n";
        }
        send(exchange, 200, station[5].equals("m3u8") ? "application/vnd.apple.mpegurl" : "audio/x-mpegurl",
                body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Silence in chunks of 1 KiB, 4 a second. Asked with "Icy-MetaData: 1", the answer carries
     * icy-metaint and, after every META_INT bytes, a metadata block: the StreamTitle when it has
     * changed, else an empty block.
     */
    private void stream(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/stream/".length());
        String[] station = stations.stream().filter(s -> s[1].equals(id)).findFirst().orElse(null);
        if (station == null) {
            send(exchange, 404, "text/plain", "No such stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", station[3]);
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        exchange.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis();
        String sentTitle = null;
        byte[] chunk = new byte[1024];
        int sinceMeta = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() - start < STREAM_MILLIS) {
                out.write(chunk);
                sinceMeta += chunk.length;
                if (icy && sinceMeta == META_INT) {
                    long slot = (System.currentTimeMillis() - start) / TITLE_MILLIS;
                    String title = slot % 3 == 2 ? "" : station[3] + " - part " + (slot + 1);
                    out.write(title.equals(sentTitle) ? new byte[1] : metadata(title));
                    sentTitle = title;
                    sinceMeta = 0;
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < ' ') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
