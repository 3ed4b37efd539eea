/*
 * MediaHost: a stand-in for the app's remote media host, for running and testing here, where the
 * real server cannot be reached. It serves, on localhost only:
 *   /files/<name>  the files of stubs/media-host/files/ (remote1.wav, remote2.wav, remote.m3u)
 *   /live          an endless live stream: a WAV header with its sizes at their maximum, then a
 *                  tone paced at real time, until the client goes away
 *   /7.html        the SHOUTcast v1 status page of /live, from the host's own listener counts
 * Start it from the project folder with `java stubs/media-host/MediaHost.java [port]`; tests call
 * MediaHost.start() and stop(). The port is PORT, or the system property mediahost.port.
 * Written for Java 8 source level, which the project's test compiler uses.
 */
package com.cyrevik.nihayat_alalam.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaHost {
    public static final int PORT = 8765;
    public static final int MAX_LISTENERS = 16;
    public static final String LIVE_TITLE = "MediaHost live tone 440 Hz";

    private static final Path FILES = Paths.get("stubs", "media-host", "files");
    private static final int SAMPLE_RATE = 8000;
    private static final int BITS = 16;
    private static final int BITRATE_KBPS = SAMPLE_RATE * BITS / 1000;
    /** 100 ms of 440 Hz: exactly 44 periods, so the block repeats without a click. */
    private static final byte[] TONE = tone(440, SAMPLE_RATE / 10);

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int currentListeners, peakListeners;
    private volatile boolean running = true;

    private MediaHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(threads);
        server.start();
    }

    /** Starts the host on localhost at PORT (or the system property mediahost.port). */
    public static MediaHost start() {
        try {
            return new MediaHost(Integer.getInteger("mediahost.port", PORT));
        } catch (IOException e) {
            throw new IllegalStateException("MediaHost cannot bind its port", e);
        }
    }

    public void stop() {
        running = false;
        server.stop(0);
        threads.shutdownNow();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("mediahost.port", args[0]);
        }
        MediaHost host = start();
        System.out.println("MediaHost serving " + host.url() + " : " + host.url() + "files/<name>, "
                + host.url() + "live, " + host.url() + "7.html");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = FILES.resolve(name).normalize();
        if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        send(exchange, 200, contentType(name), body);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m3u": return "audio/x-mpegurl";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        if (!addListener(exchange.getRemoteAddress().getAddress().getHostAddress())) {
            send(exchange, 503, "text/plain", "Listener limit reached");
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", LIVE_TITLE);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            long started = System.currentTimeMillis();
            for (long sent = 0; running; sent++) {
                out.write(TONE);
                out.flush();
                long due = started + (sent + 1) * 100;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (broken pipe) or the host stopped: end this connection.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private synchronized boolean addListener(String address) {
        if (currentListeners >= MAX_LISTENERS) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
        return true;
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            // The second field, stream status, is fixed at 1 here, whereas a SHOUTcast v1 server
            // puts 0 there while no source is feeding its stream.
            figures = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE_KBPS + "," + LIVE_TITLE;
        }
        send(exchange, 200, "text/html", "<html><body>" + figures + "</body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // The JDK server drops a HEAD answer's length unless it is set by hand.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 16-bit mono PCM WAV header whose RIFF and data sizes are 0xFFFFFFFF: a stream of no set end. */
    private static byte[] wavHeader() {
        byte[] header = new byte[44];
        int blockAlign = BITS / 8;
        put(header, 0, "RIFF");
        putInt(header, 4, 0xFFFFFFFF);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, 1);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE * blockAlign);
        putShort(header, 32, blockAlign);
        putShort(header, 34, BITS);
        put(header, 36, "data");
        putInt(header, 40, 0xFFFFFFFF);
        return header;
    }

    private static byte[] tone(int hz, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            putShort(pcm, i * 2, (int) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return pcm;
    }

    private static void put(byte[] b, int at, String ascii) {
        System.arraycopy(ascii.getBytes(StandardCharsets.US_ASCII), 0, b, at, ascii.length());
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void putInt(byte[] b, int at, int v) {
        putShort(b, at, v);
        putShort(b, at + 2, v >> 16);
    }
}
