/*
 * Robolectric tests for the video edit screen. They press its buttons and dialog options, wait for
 * the progress dialog to close, and then inspect the numbered files from FileUtils.getOutputFile
 * using ffprobe, ffmpeg frames and byte comparisons run through Host. Those files (0, 1 and 100 to
 * 104) are the state shared between the activity and the test. Their presence changes what the
 * activity does, so every test starts by deleting them. Durations are checked within a tolerance,
 * frames by a pixel difference, and byte arrays wherever a file must be left untouched.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import velsalia.tool.app.boomerateloop.Host;
import velsalia.tool.app.boomerateloop.helper.AppStorage;
import velsalia.tool.app.boomerateloop.helper.FileUtils;
import velsalia.video.maker.forandroidfreemakevideo.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    /**
     * Source clip made once per test in the cache dir. It is never handed to the activity
     * directly; start copies it to file 0 first.
     */
    private File clip;
    /**
     * Progress message captured right after create, before the activity is started, so it holds
     * the first pass's text.
     */
    private String shown;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // A leftover file would change which passes run. For example, an existing 102 skips the
        // first pass, as withFile102OnlyTheReversePassRuns shows.
        for (int f : new int[]{0, 1, 100, 101, 102, 103, 104}) {
            out(f).delete();
        }
        clip = Host.clip(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"), 2);
    }

    private VideoEditActivity start(File video) throws Exception {
        return start(video, 0, 0);
    }

    private VideoEditActivity start(File video, int startPosition, int endPosition) throws Exception {
        // The activity reads file 0 and later rewrites it (aRangeCutsTheForwardPass finds it cut
        // to one second). Copying first keeps the test's own clip unchanged.
        Files.copy(video.toPath(), out(0).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putExtra("video", out(0).getPath()).putExtra("startPosition", startPosition)
                .putExtra("endPosition", endPosition).putExtra("caller", CameraActivity.class.getName());
        // Only create runs at this point, so the dialog's first message can be read before start
        // and resume move processing on.
        ActivityController<VideoEditActivity> c = Robolectric.buildActivity(VideoEditActivity.class, intent).create();
        shown = shadowOf(c.get().progressDialog).getMessage().toString();
        // The returned activity may still be processing; callers wait with await.
        return c.start().postCreate(null).resume().visible().get();
    }

    private VideoEditActivity start() throws Exception {
        VideoEditActivity a = start(clip);
        await(a);
        return a;
    }

    private static void await(final VideoEditActivity a) throws Exception {
        // Processing counts as finished when the progress dialog stops showing. The wait is
        // bounded at 120000 ms.
        Host.idleUntil(() -> !a.progressDialog.isShowing(), 120000);
    }

    /**
     * btnReverse is clicked first so reverseDialog holds the radio views. The chosen id is then
     * clicked and applied, and the rebuild is awaited.
     */
    private static void order(VideoEditActivity a, int choice) throws Exception {
        a.findViewById(R.id.btnReverse).performClick();
        a.reverseDialog.findViewById(choice).performClick();
        a.reverseDialog.findViewById(R.id.tvApply).performClick();
        await(a);
    }

    /**
     * Same sequence as order, using the loop dialog and its own apply button.
     */
    private static void loop(VideoEditActivity a, int choice) throws Exception {
        a.findViewById(R.id.btnLoop).performClick();
        a.loopDialog.findViewById(choice).performClick();
        a.loopDialog.findViewById(R.id.tvLoopApply).performClick();
        await(a);
    }

    private static void apply(VideoEditActivity a) throws Exception {
        a.speedDialog.findViewById(R.id.tvSpeedApply).performClick();
        await(a);
    }

    /**
     * Asks ffprobe for the first video stream's size, printed as "WxH", for example 720x540.
     */
    private static String size(File video) throws Exception {
        return new String(Host.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0:s=x", video.getPath()), StandardCharsets.UTF_8).trim();
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private static boolean same(File a, File b) throws Exception {
        return Arrays.equals(read(a), read(b));
    }

    /**
     * Compares a frame of a at time at with a frame of b at time bt; a small result means the same
     * picture.
     */
    private static double diff(File a, double at, File b, double bt) throws Exception {
        return Host.difference(Host.frame(a, at), Host.frame(b, bt));
    }

    /** Largest difference between two colour channels of one pixel: 0 for grey. */
    private static int spread(byte[] rgb) {
        int max = 0;
        // Reads three bytes per pixel in R, G, B order, each masked to 0..255. For example, (10,
        // 12, 30) gives max(2, 18) = 18.
        for (int i = 0; i < rgb.length; i += 3) {
            int r = rgb[i] & 0xff, g = rgb[i + 1] & 0xff, b = rgb[i + 2] & 0xff;
            max = Math.max(max, Math.max(Math.abs(r - g), Math.abs(g - b)));
        }
        return max;
    }

    private static File out(int n) {
        return FileUtils.getOutputFile(n);
    }

    /** File 0 lasts three times file 1, and 100 holds three forward-reverse units. */
    private static void forwardLastsThreeReverses() throws Exception {
        // The forward/reverse ratio must be 3 within 0.15, for example 1.5 s against 0.5 s. File
        // 100 must then last 3 × (f + r) within 0.3 s.
        double f = Host.seconds(out(0)), r = Host.seconds(out(1));
        assertEquals(3, f / r, 0.15);
        seconds(3 * (f + r), out(100));
    }

    private static void seconds(double expected, File video) throws Exception {
        // Durations match within 0.3 seconds.
        assertEquals(expected, Host.seconds(video), 0.3);
    }

    @Test
    public void buildsBoomerang() throws Exception {
        VideoEditActivity a = start();
        // A fresh clip runs two passes: the first message ends in (1/2) and the last in (2/2).
        assertTrue(shown.endsWith("(1/2)"));
        assertTrue(shadowOf(a.progressDialog).getMessage().toString().endsWith("(2/2)"));
        // With no quality or resolution set by this test, the forward copy 102 comes out at
        // 720x540. scaleFollowsQualityAndMaxResolution covers the other settings.
        assertEquals("720x540", size(out(102)));
        // Files 0, 102 and 103 hold identical forward bytes, and 104 holds the same bytes as the
        // reversed file 1.
        assertTrue(same(out(102), out(0)) && same(out(102), out(103)) && same(out(104), out(1)));
        double unit = Host.seconds(out(0));
        // The default result lasts four forward lengths.
        seconds(4 * unit, out(100));
        assertTrue(diff(out(100), 0, clip, 0) < 3);
        // The frame one unit in matches the clip near its end (1.95), so the second unit plays
        // backward.
        assertTrue(diff(out(100), unit, clip, 1.95) < 3);
        // The private source field of the player is read to show it plays file 100.
        assertEquals(Uri.fromFile(out(100)), ReflectionHelpers.getField(a.videoPlayer, "source"));
    }

    @Test
    public void aRangeCutsTheForwardPass() throws Exception {
        // 500 to 1500 ms selects one second of the clip, and file 100 is four such units.
        await(start(clip, 500, 1500));
        seconds(1, out(0));
        seconds(4, out(100));
    }

    @Test
    public void orderDialogRebuildsReverseForward() throws Exception {
        VideoEditActivity a = start();
        double unit = Host.seconds(out(0));
        order(a, R.id.rbRevFor);
        // Reverse-forward gives six units. It opens on the clip's end and reaches the clip's start
        // one unit in.
        seconds(6 * unit, out(100));
        assertTrue(diff(out(100), 0, clip, 1.95) < 3);
        assertTrue(diff(out(100), unit, clip, 0) < 3);
    }

    @Test
    public void loopDialogSetsExtraUnits() throws Exception {
        VideoEditActivity a = start();
        a.findViewById(R.id.btnLoop).performClick();
        // rbLoop2 is preselected. Cancelling first shows that the dialog still applies a later
        // choice.
        assertTrue(((RadioButton) a.loopDialog.findViewById(R.id.rbLoop2)).isChecked());
        a.loopDialog.findViewById(R.id.tvLoopCancel).performClick();
        loop(a, R.id.rbLoop4);
        // rbLoop4 makes file 100 ten forward lengths long.
        seconds(10 * Host.seconds(out(0)), out(100));
    }

    @Test
    public void speedPresetsRetimeBothSides() throws Exception {
        VideoEditActivity a = start();
        a.findViewById(R.id.btnSpeed).performClick();
        a.speedDialog.findViewById(R.id.rbFor15).performClick();
        a.speedDialog.findViewById(R.id.rbRev45).performClick();
        // A preset sets both the seek bar and its text label.
        assertEquals(15, a.forwardSeekBar.getProgress());
        assertEquals(45, a.reverseSeekBar.getProgress());
        assertEquals("15", a.forwardSeekValueText.getText().toString());
        assertEquals("45", a.reverseSeekValueText.getText().toString());
        apply(a);
        // After applying 15 forward and 45 reverse, the forward side lasts three times the
        // reverse.
        forwardLastsThreeReverses();
    }

    @Test
    public void filtersGrayscaleThenNone() throws Exception {
        VideoEditActivity a = start();
        // Unfiltered result, taken before any filter is applied.
        byte[] plain = read(out(100));
        View panel = a.findViewById(R.id.slideView);
        a.findViewById(R.id.btnEffects).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        a.findViewById(R.id.filterGrayscale).performClick();
        await(a);
        // Grayscale saves the unfiltered result as 101, byte for byte, before rewriting 100.
        assertArrayEquals(plain, read(out(101)));
        // File 100 is now grey (spread under 8), while the copy in 101 keeps its colour (spread
        // over 60).
        assertTrue(spread(Host.frame(out(100), 1)) < 8 && spread(Host.frame(out(101), 1)) > 60);
        a.findViewById(R.id.filterNone).performClick();
        // None restores 100 to the unfiltered bytes without any wait.
        assertArrayEquals(plain, read(out(100)));
        assertEquals(Uri.fromFile(out(100)), ReflectionHelpers.getField(a.videoPlayer, "source"));
        final TextView note = a.findViewById(R.id.tvFilterApply);
        a.findViewById(R.id.filterNone).performClick();
        // A second None, with no filter on, shows tvFilterApply, which must hide itself within
        // 5000 ms.
        assertEquals(View.VISIBLE, note.getVisibility());
        Host.idleUntil(() -> note.getVisibility() == View.GONE, 5000);
        // btnEffects toggles the slide panel: visible after the first click, gone after the
        // second.
        a.findViewById(R.id.btnEffects).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void resetBackAndIcBack() throws Exception {
        VideoEditActivity a = start();
        double unit = Host.seconds(out(0));
        // File 100 is deleted first, so the six-unit result proves that reset rebuilt it.
        out(100).delete();
        a.findViewById(R.id.btnReset).performClick();
        await(a);
        seconds(6 * unit, out(100));
        a.findViewById(R.id.icBack).performClick();
        assertCamera(a);
        // The first back press only shows a toast.
        a.onBackPressed();
        assertEquals("Press again back to exit!", ShadowToast.getTextOfLatestToast());
        // After 1500 ms the next press counts as a first press again: it shows a second toast and
        // starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        a.onBackPressed();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A third press soon after leaves for the camera without another toast, so the count stays
        // at 2.
        a.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertCamera(a);
    }

    private static void assertCamera(VideoEditActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), i.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the camera replaces the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        assertTrue(a.isFinishing());
    }

    @Test
    public void trimOpensTrimScreenWithFile102() throws Exception {
        VideoEditActivity a = start();
        a.findViewById(R.id.btnTrim).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), i.getComponent().getClassName());
        // Trim receives the forward copy 102, not the final file 100.
        assertEquals(out(102).getPath(), i.getStringExtra("video"));
    }

    @Test
    public void doneSavesAndShares() throws Exception {
        VideoEditActivity a = start();
        byte[] result = read(out(100));
        a.findViewById(R.id.btnDone).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), i.getComponent().getClassName());
        File saved = new File(i.getStringExtra("video"));
        assertEquals(AppStorage.rootDir, saved.getParentFile());
        // Saved name pattern: VID_, eight digits, six digits and three digits, then .mp4.
        assertTrue(saved.getName().matches("VID_\\d{8}_\\d{6}_\\d{3}\\.mp4"));
        // The saved file holds the final result's bytes, is passed to the media scanner, and
        // captureDir is left empty.
        assertArrayEquals(result, read(saved));
        assertEquals("mp4", i.getStringExtra("outputFormat"));
        assertEquals(VideoEditActivity.class.getName(), i.getStringExtra("caller"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertEquals(0, AppStorage.captureDir.list().length);
    }

    @Test
    public void scaleFollowsQualityAndMaxResolution() throws Exception {
        File portrait = new File(clip.getParent(), "portrait.mp4");
        Host.run("ffmpeg", "-v", "error", "-i", clip.getPath(), "-vf", "transpose=1", portrait.getPath());
        // Each case gives the quality pref, the max-resolution pref, the input and the expected
        // size of 102. transpose=1 turns the clip a quarter turn, so the portrait case swaps width
        // and height.
        Object[][] cases = {{"medium", 1920, clip, "1280x960"}, {"high", 1280, clip, "1280x960"},
                {"low", 600, clip, "480x360"}, {"low", 1920, portrait, "540x720"}};
        Context app = RuntimeEnvironment.getApplication();
        for (Object[] c : cases) {
            AppStorage.putStringPref(app, app.getString(R.string.video_qual_pref), (String) c[0]);
            AppStorage.putIntPref(app, app.getString(R.string.max_resolution), (Integer) c[1]);
            // 102 is deleted each round so the scaling pass runs again instead of reusing the
            // previous output.
            out(102).delete();
            await(start((File) c[2]));
            assertEquals((String) c[0], c[3], size(out(102)));
        }
    }

    @Test
    public void withFile102OnlyTheReversePassRuns() throws Exception {
        File trimmed = new File(clip.getParent(), "trimmed.mp4");
        // A silent mpeg4 copy at qscale 1. Placing it in 102 and 103 before start lets the
        // activity use it as the forward copy.
        Host.run("ffmpeg", "-v", "error", "-i", clip.getPath(), "-an", "-qscale", "1", "-c:v", "mpeg4", trimmed.getPath());
        Files.copy(trimmed.toPath(), out(102).toPath());
        Files.copy(trimmed.toPath(), out(103).toPath());
        await(start(trimmed));
        // 102 keeps its bytes, so the forward pass did not run.
        assertArrayEquals(read(trimmed), read(out(102)));
        seconds(8, out(100));
        // Eight seconds, with the frame at 2 s matching the clip's end: the reverse was made from
        // the trimmed file.
        assertTrue(diff(out(100), 2, clip, 1.95) < 3);
    }

    @Test
    public void aClipFFmpegCannotReadShowsTheError() throws Exception {
        File broken = new File(clip.getParent(), "broken.mp4");
        Files.write(broken.toPath(), Host.utf8("not a video"));
        VideoEditActivity a = start(broken);
        // Bytes that are not a video end in the error toast within 60000 ms.
        Host.idleUntil(() -> a.getString(R.string.error_msg).equals(ShadowToast.getTextOfLatestToast()), 60000);
        // Neither 102 nor 100 is created, and the dialog is closed.
        assertFalse(out(102).exists() || out(100).exists());
        assertFalse(a.progressDialog.isShowing());
    }

    @Test
    public void orderAndLoopCountsMakeTheUnits() throws Exception {
        VideoEditActivity a = start();
        double unit = Host.seconds(out(0));
        loop(a, R.id.rbLoop0);
        // Loop 0 leaves two units.
        seconds(2 * unit, out(100));
        order(a, R.id.rbForward);
        // With order Forward or Reverse alone, file 100 becomes a byte copy of file 0 or file 1.
        assertTrue(same(out(0), out(100)));
        order(a, R.id.rbReverse);
        assertTrue(same(out(1), out(100)));
        loop(a, R.id.rbLoop1);
        seconds(2 * unit, out(100));
        // Loop 1 after Reverse repeats the reverse pass: one unit in, the picture is the clip's
        // end again.
        assertTrue(diff(out(100), unit, clip, 1.95) < 3);
        order(a, R.id.rbForward);
        seconds(2 * unit, out(100));
        // Forward with loop 1 gives two forward passes, so one unit in the picture is the clip's
        // start.
        assertTrue(diff(out(100), unit, clip, 0) < 3);
    }

    @Test
    public void speedRetimesOnlyTheSideThatDiffers() throws Exception {
        VideoEditActivity a = start();
        a.findViewById(R.id.filterGrayscale).performClick();
        await(a);
        byte[] reverse = read(out(1));
        a.findViewById(R.id.btnSpeed).performClick();
        // a drag's first step unchecks the preset, whose group puts the bar back: the second stays
        a.forwardSeekBar.setProgress(4);
        a.forwardSeekBar.setProgress(4);
        apply(a);
        // Only the forward value changed, so the reverse file 1 keeps its bytes.
        assertArrayEquals(reverse, read(out(1)));
        // the rebuilt video has no filter, and its unfiltered copy is taken afresh
        assertFalse(out(101).exists());
        // Forward bytes are taken before the second apply, which must leave file 0 unchanged while
        // retiming the reverse.
        byte[] forward = read(out(0));
        a.findViewById(R.id.btnSpeed).performClick();
        a.speedDialog.findViewById(R.id.rbFor30).performClick();
        a.speedDialog.findViewById(R.id.rbRev15).performClick();
        apply(a);
        assertArrayEquals(forward, read(out(0)));
        forwardLastsThreeReverses();
    }

    @Test
    public void aRebuiltVideoTakesTheFilterAfresh() throws Exception {
        // left by an earlier edit screen, as before a trim
        Files.write(out(101).toPath(), Host.utf8("stale"));
        VideoEditActivity a = start();
        a.findViewById(R.id.filterGrayscale).performClick();
        await(a);
        // The stale 101 is not used as the unfiltered copy: 100 comes out grey.
        assertTrue(spread(Host.frame(out(100), 1)) < 8);
        loop(a, R.id.rbLoop0);
        byte[] plain = read(out(100));
        a.findViewById(R.id.filterGrayscale).performClick();
        await(a);
        // After the loop rebuild, grayscale saves the new unfiltered result as 101, and the grey
        // 100 lasts as long as it.
        assertArrayEquals(plain, read(out(101)));
        assertTrue(spread(Host.frame(out(100), 1)) < 8);
        seconds(Host.seconds(out(101)), out(100));
        a.findViewById(R.id.filterNone).performClick();
        // None restores the rebuilt unfiltered bytes.
        assertArrayEquals(plain, read(out(100)));
    }

    @Test
    public void eachOtherFilterReencodesTheUnfilteredCopy() throws Exception {
        VideoEditActivity a = start();
        byte[] plain = read(out(100));
        for (int id : new int[]{R.id.filterWillow, R.id.filterVintage, R.id.filter50s, R.id.filterLofi, R.id.filterHudson}) {
            a.findViewById(id).performClick();
            await(a);
            // Each filter changes the picture by more than 5 compared with the unfiltered copy,
            // and the player stays on file 100.
            assertTrue(diff(out(100), 1, out(101), 1) > 5);
            assertEquals(Uri.fromFile(out(100)), ReflectionHelpers.getField(a.videoPlayer, "source"));
        }
        // 101 still holds the first result's bytes after five filters, so each filter starts from
        // it, not from the previous filter's output.
        assertArrayEquals(plain, read(out(101)));
    }
}
