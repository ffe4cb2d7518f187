package com.mivorio.dev137436.app215378;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio stations (SHOUTcast v1 servers), which can't be had here: one
 * small HTTP server on localhost, port from the system property station.port (default 18763, the
 * port of the station URLs in res/values/arrays.xml).
 * <ul>
 * <li>/jazz, /news, /classic: the stations, a silent MP3 stream (audio/mpeg, 128 kbps), for at
 * most STREAM_MS per connection;</li>
 * <li>/7.html: the SHOUTcast v1 stats page
 * (&lt;body&gt;current,status,peak,max,unique,bitrate,song&lt;/body&gt;) from the server's own state:
 * current = open station connections, peak = most seen at once, max = MAX_LISTENERS, unique =
 * distinct client addresses, song = what the program plays now;</li>
 * <li>/&lt;name&gt;.mp3: a small finite MP3 file with Content-Length; /&lt;name&gt;.html: a text/html page.</li>
 * </ul>
 * Run alone through {@code main}, it serves until killed.
 */
public class StationServer {
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final long STREAM_MS = 60000L;
    private static final String[] STATIONS = {"/jazz", "/news", "/classic"};
    private static final String[] PROGRAM = {"Blue Evening", "The Hour's News", "Morning Sonata"};
    private static final long SONG_MS = 180000L;
    // One MPEG-1 layer III frame, 128 kbps, 44.1 kHz, no padding: 417 bytes (26 ms) of silence.
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x44;
    }

    private static StationServer instance;

    private final HttpServer server;
    private final long startedAt = System.currentTimeMillis();
    private int listeners;
    private int peakListeners;
    private final Set<String> clients = new HashSet<String>();

    private StationServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server once per JVM and returns it. Robolectric loads this class once per
     * sandbox, so the running server is kept in the system properties, which every class loader
     * shares.
     */
    public static synchronized StationServer ensureStarted() {
        if (instance == null) {
            synchronized (System.getProperties()) {
                HttpServer server = (HttpServer) System.getProperties().get(StationServer.class.getName());
                if (server == null) {
                    try {
                        server = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
                    }
                    catch (IOException e) {
                        throw new IllegalStateException("The station server can't listen on localhost:" + port(), e);
                    }
                    ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                        Thread thread = new Thread(runnable, "StationServer");
                        thread.setDaemon(true);
                        return thread;
                    });
                    server.setExecutor(executor);
                    server.createContext("/", new StationServer(server)::serve);
                    server.start();
                    System.getProperties().put(StationServer.class.getName(), server);
                }
                instance = new StationServer(server);
            }
        }
        return instance;
    }

    public static int port() {
        return Integer.getInteger("station.port", 18763);
    }

    public void stop() {
        synchronized (StationServer.class) {
            if (instance == this) instance = null;
        }
        System.getProperties().remove(StationServer.class.getName(), server);
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Station server on http://localhost:" + port() + "/ (jazz, news, classic, 7.html)");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String stats;
                synchronized (this) {
                    stats = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + clients.size() + "," + BITRATE
                            + "," + PROGRAM[(int) ((System.currentTimeMillis() - startedAt) / SONG_MS % PROGRAM.length)];
                }
                send(exchange, "text/html", "<html><head></head><body>" + stats + "</body></html>");
            }
            else if (isStation(path)) {
                stream(exchange);
            }
            else if (path.endsWith(".mp3")) {
                byte[] file = new byte[FRAME.length * 40];
                for (int i = 0; i < 40; i++) {
                    System.arraycopy(FRAME, 0, file, i * FRAME.length, FRAME.length);
                }
                send(exchange, "audio/mpeg", file);
            }
            else if (path.endsWith(".html")) {
                send(exchange, "text/html", "<html><body>" + path + "</body></html>");
            }
            else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
        finally {
            exchange.close();
        }
    }

    private static boolean isStation(String path) {
        for (String station : STATIONS) {
            if (station.equals(path)) return true;
        }
        return false;
    }

    private static void send(HttpExchange exchange, String contentType, String page) throws IOException {
        send(exchange, contentType, page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    // The connection counts as a listener while it streams; a client that goes away ends it.
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            OutputStream out = exchange.getResponseBody();
            long end = System.currentTimeMillis() + STREAM_MS;
            while (System.currentTimeMillis() < end) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(26);
            }
        }
        catch (IOException | InterruptedException e) {
            // The listener tuned out, or the server stops.
        }
        finally {
            synchronized (this) {
                listeners--;
            }
        }
    }
}
