/*
 * Test helpers shared by the test classes: setting up files and static storage paths, answering
 * permission requests, pumping the Robolectric main looper while real threads finish, serving
 * fixed bodies over a local HTTP server, and running the machine's ffmpeg and ffprobe to make and
 * measure clips. Every method is static and keeps no state. A caller of serve owns the returned
 * server and must stop it. setUp comes first in a test's setup, as HomeScreenTest does.
 */
package velsalia.tool.app.boomerateloop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
        // mkdirs makes sure the parent exists on a fresh run. The delete is needed because
        // createSymbolicLink throws if the path already exists, for example from an earlier test.
        ffmpeg.getParentFile().mkdirs();
        Files.deleteIfExists(ffmpeg.toPath());
        Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
        // Both paths are rebuilt on every setUp, so AppStorage follows the current external
        // storage directory.
        AppStorage.rootDir = new File(Environment.getExternalStorageDirectory(), AppStorage.rootDirName);
        AppStorage.captureDir = new File(AppStorage.rootDir, AppStorage.captureDirName);
    }

    /** Answers the activity's oldest permission request, as the system does, with these results. */
    public static void answer(Activity activity, int... results) {
        // The request appears as a started activity intent. The result code -1 equals
        // Activity.RESULT_OK. The names are copied from the request, so results[i] answers
        // names[i].
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, -1, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs the main looper until done holds; fails after timeoutMillis. */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        // The deadline uses wall-clock time because the work comes from real threads. The
        // condition is checked right after each idle, so one that already holds returns without
        // sleeping. The timeout is tested after that check, so a final attempt is always made.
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
        // Port 0 lets the system choose a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body for a 404. The exchange is closed in both cases.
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

    /** Runs the machine's ffmpeg (or ffprobe) with these arguments; returns its standard output. */
    public static byte[] run(String... command) throws IOException, InterruptedException {
        // Standard error is inherited so ffmpeg's messages appear in the test output. Standard
        // output is read fully before waitFor, so a full pipe cannot stall the child. A nonzero
        // exit becomes an IOException naming the command.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = readAll(process.getInputStream());
        if (process.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
        return out;
    }

    /** Writes a clip of the given length at 30 fps whose every frame differs (ffmpeg's test source). */
    public static File clip(File file, double seconds) throws IOException, InterruptedException {
        file.getParentFile().mkdirs();
        // At a rate of 30, a length of 2.0 seconds gives 60 frames. A timescale of 30 gives one
        // tick per frame.
        run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30",
                "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", "-video_track_timescale", "30", file.getPath());
        return file;
    }

    /** The length of a video in seconds, as ffprobe reads it. */
    public static double seconds(File video) throws IOException, InterruptedException {
        // csv=p=0 prints the bare number, and trim drops the trailing newline before parsing.
        return Double.parseDouble(new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", video.getPath()), StandardCharsets.UTF_8).trim());
    }

    /** The number of video frames, decoded. */
    public static int frames(File video) throws IOException, InterruptedException {
        // -count_frames decodes every frame, which is slower than reading the header count but
        // exact.
        return Integer.parseInt(new String(run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.getPath()), StandardCharsets.UTF_8).trim());
    }

    /** The frame at a time, scaled to 8x8 RGB: 192 bytes to compare frames by. */
    public static byte[] frame(File video, double atSeconds) throws IOException, InterruptedException {
        // 8 × 8 pixels × 3 bytes = 192 bytes. The output "-" sends them to standard output, which
        // run returns.
        return run("ffmpeg", "-nostdin", "-v", "error", "-ss", String.valueOf(atSeconds), "-i", video.getPath(),
                "-frames:v", "1", "-vf", "scale=8:8", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
    }

    /** The mean absolute difference of two frames from frame(), 0 to 255. */
    public static double difference(byte[] a, byte[] b) {
        // For example, if every byte differs by 10 the result is 10.0. The mask & 0xff turns
        // signed bytes into 0 to 255 before subtracting.
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        }
        return (double) sum / a.length;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reading stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Sends the connectivity broadcast that a device holds sticky. */
    public static void sendConnectivityChange() {
        // Idling lets receivers on the main thread handle the broadcast before this returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
