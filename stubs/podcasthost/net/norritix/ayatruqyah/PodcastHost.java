// Stand-in for the podcast's host (http://podcast.example/, which this machine cannot reach): a
// small HTTP server on 127.0.0.1 that Java uses as its HTTP proxy, so it answers for any host
// name. It serves the sample feed and the episode files of stubs/podcasthost/feed/; anything else
// is 404. Compiled with the tests only, never into the app.
package net.norritix.ayatruqyah;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PodcastHost {

    private static final File FOLDER = new File("stubs/podcasthost/feed");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile String feed;
    private volatile long chunkDelayMillis;
    private volatile String contentType;

    private PodcastHost() throws IOException {
        this.feed = new String(Files.readAllBytes(new File(FOLDER, "feed.xml").toPath()), StandardCharsets.UTF_8);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", this::serve);
        this.server.setExecutor(this.executor);
    }

    /** Starts a host on an ephemeral port and makes it Java's HTTP proxy (http.proxyHost/Port). */
    public static PodcastHost start() throws IOException {
        PodcastHost host = new PodcastHost();
        host.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.server.getAddress().getPort()));
        return host;
    }

    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Replaces the text served as /feed.xml; null makes it 404. */
    public void setFeed(String feed) {
        this.feed = feed;
    }

    /** Sends every body in 512-byte pieces, each after this delay (0: at once). */
    public void setChunkDelay(long millis) {
        this.chunkDelayMillis = millis;
    }

    /** Answers every episode file with this Content-Type (null: by its name). */
    public void setContentType(String type) {
        this.contentType = type;
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Only the last path segment counts, so /a/b/ep.mp3 and /ep.mp3 give the same file,
        // whatever host was asked.
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(FOLDER, name);
        byte[] body = null;
        String type = "application/octet-stream";
        if ("feed.xml".equals(name)) {
            body = (this.feed == null) ? null : this.feed.getBytes(StandardCharsets.UTF_8);
            type = "application/rss+xml";
        } else if (!name.isEmpty() && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            type = this.contentType != null ? this.contentType : name.endsWith(".mp3") ? "audio/mpeg" : type;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            if (body == null) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            for (int at = 0; at < body.length; at += 512) {
                // The delay comes before every piece, even the first: headers go out at once, the
                // body after one delay.
                Thread.sleep(this.chunkDelayMillis);
                out.write(body, at, Math.min(512, body.length - at));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
