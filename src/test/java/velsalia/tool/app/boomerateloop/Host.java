package velsalia.tool.app.boomerateloop;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import velsalia.tool.app.boomerateloop.helper.AppStorage;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for runs and tests: the machine's ffmpeg where FFmpegAndroid runs it, this run's
 * storage folders, local servers in place of the promo and products services, and waiting for
 * work that real threads post to the main looper.
 */
public final class Host {

    /**
     * Links the machine's ffmpeg at filesDir/ffmpeg and points AppStorage at this run's storage.
     * FFmpeg's constructor clears the flags of the application's ApplicationInfo ("&=" in its
     * debug check); on a device that object is the app's own copy, but under Robolectric the
     * package manager holds the same one, so its "installed" flag is set again.
     */
    public static void setUp() throws IOException {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        File ffmpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg");
        ffmpeg.getParentFile().mkdirs();
        Files.deleteIfExists(ffmpeg.toPath());
        Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
        AppStorage.rootDir = new File(Environment.getExternalStorageDirectory(), AppStorage.rootDirName);
        AppStorage.captureDir = new File(AppStorage.rootDir, AppStorage.captureDirName);
    }

    /** Runs the main looper until done holds; fails after timeoutMillis. */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** An HTTP server on 127.0.0.1 that answers each path with its body, and others with 404. */
    public static HttpServer serve(final Map<String, byte[]> bodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the connectivity broadcast that a device holds sticky. */
    public static void sendConnectivityChange() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
