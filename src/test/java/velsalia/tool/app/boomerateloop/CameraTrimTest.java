/*
 * Robolectric tests for recording, camera settings, picking a gallery video and trimming. setUp
 * grants the four permissions and reports a flash unit. The tests drive screens by clicks, read
 * settings through AppStorage, and inspect CameraView and player fields by reflection. The trim
 * test follows a real clip end to end: FFmpeg writes slot 103, which is copied to 102 and 0. The
 * edit screen then builds slot 100, checked by measured length and frame comparison.
 */
package velsalia.tool.app.boomerateloop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.VideoQuality;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import velsalia.tool.app.boomerateloop.activity.CameraActivity;
import velsalia.tool.app.boomerateloop.activity.MyCreationActivity;
import velsalia.tool.app.boomerateloop.activity.TrimVideoActivity;
import velsalia.tool.app.boomerateloop.activity.VideoEditActivity;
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
public class CameraTrimTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a flash reported, the flash toggle is visible. facingAndFlashToggles switches this
        // off at its end to check the hidden case.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private static CameraActivity camera() {
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    private static CameraView cam(Activity a) {
        return (CameraView) a.findViewById(R.id.camera);
    }

    /**
     * Recording and encoding finish on other threads, so this polls for up to 20 seconds.
     * getNextStartedActivity consumes what it returns, so each call sees only later starts.
     */
    private static Intent next(Activity a) throws InterruptedException {
        ShadowActivity s = shadowOf(a);
        Intent[] got = new Intent[1];
        Host.idleUntil(() -> (got[0] = s.getNextStartedActivity()) != null, 20000);
        return got[0];
    }

    /**
     * Preference keys are string resources, and def is returned when a key was never written.
     */
    private int pref(int key, int def) {
        return AppStorage.getIntPref(app, app.getString(key), def);
    }

    /**
     * A tap starts a two-second countdown shown as 00:02, and each idled second lowers it. At the
     * end the label hides and the button image resets. The edit screen then opens with file 0,
     * both positions 0, and CameraActivity as caller. The clip measures 2.2 s within 0.15.
     */
    @Test
    public void recordOpensEditScreenWithClip() throws Exception {
        CameraActivity a = camera();
        TextView seconds = (TextView) a.findViewById(R.id.tvSeconds);
        a.findViewById(R.id.btnCapture).performClick();
        assertEquals("00:02", seconds.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", seconds.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, seconds.getVisibility());
        assertEquals(R.drawable.capture_unselected, shadowOf(((ImageView) a.findViewById(R.id.btnCapture)).getDrawable()).getCreatedFromResId());
        Intent edit = next(a);
        File clip = FileUtils.getOutputFile(0);
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(clip.toString(), edit.getStringExtra("video"));
        assertEquals(0, edit.getIntExtra("startPosition", -1));
        assertEquals(0, edit.getIntExtra("endPosition", -1));
        assertEquals(CameraActivity.class.getName(), edit.getStringExtra("caller"));
        assertEquals(2.2, Host.seconds(clip), 0.15);
    }

    @Test
    public void secondPressStopsRecordingEarly() throws Exception {
        CameraActivity a = camera();
        File clip = FileUtils.getOutputFile(0);
        a.findViewById(R.id.btnCapture).performClick();
        // Waits until data reaches the file, so recording has really begun before the second
        // press.
        Host.idleUntil(() -> clip.length() > 0, 5000);
        // Half a second of recording keeps the clip well short of the two-second limit.
        Thread.sleep(500);
        a.findViewById(R.id.btnCapture).performClick();
        TextView seconds = (TextView) a.findViewById(R.id.tvSeconds);
        assertEquals(View.GONE, seconds.getVisibility());
        assertEquals(R.drawable.capture_unselected, shadowOf(((ImageView) a.findViewById(R.id.btnCapture)).getDrawable()).getCreatedFromResId());
        CharSequence left = seconds.getText();
        // Three idle seconds leave the label unchanged, showing the countdown stopped together
        // with the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, seconds.getText());
        assertEquals(clip.toString(), next(a).getStringExtra("video"));
        double s = Host.seconds(clip);
        // Any length above zero and under 1.8 s shows the second press cut the clip short.
        assertTrue(s + " s", s > 0 && s < 1.8);
    }

    @Test
    public void facingAndFlashToggles() {
        CameraActivity a = camera();
        CameraView cam = cam(a);
        ToggleButton flash = (ToggleButton) a.findViewById(R.id.btnFlashToggle);
        assertEquals(Facing.BACK, cam.getFacing());
        flash.performClick();
        // The flash mode has no getter used here, so it is read from CameraView's field. The
        // toggle sets TORCH.
        assertEquals(Flash.TORCH, ReflectionHelpers.getField(cam, "flash"));
        // Switching to the front camera stores id 1, turns the flash off and hides its toggle. A
        // new screen then opens on the front camera, read back from that preference. Switching
        // back stores 0 and shows the toggle again.
        a.findViewById(R.id.btnCamToggle).performClick();
        assertEquals(Facing.FRONT, cam.getFacing());
        assertEquals(1, pref(R.string.camera_id, -1));
        assertEquals(Flash.OFF, ReflectionHelpers.getField(cam, "flash"));
        assertEquals(View.INVISIBLE, flash.getVisibility());
        assertEquals(Facing.FRONT, cam(camera()).getFacing());
        a.findViewById(R.id.btnCamToggle).performClick();
        assertEquals(Facing.BACK, cam.getFacing());
        assertEquals(0, pref(R.string.camera_id, -1));
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(Facing.BACK, cam(camera()).getFacing());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // Without the flash feature, the toggle is GONE rather than INVISIBLE.
        assertEquals(View.GONE, camera().findViewById(R.id.btnFlashToggle).getVisibility());
    }

    private static Dialog settings(Activity a) {
        a.findViewById(R.id.btnCamSetting).performClick();
        // Idling lets the dialog appear before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static boolean checked(Dialog d, int id) {
        return ((RadioButton) d.findViewById(id)).isChecked();
    }

    /**
     * Places a value on screen the way the bar draws it: x = pad + (value - min) / span * (width -
     * 2 * pad). For instance, with pad 10, width 1020 and range 0..60, the value 15.5 gives 10 +
     * 15.5 / 60 * 1000 ≈ 268.3. The down event must land on the current upper thumb for the bar to
     * pick it up, and the up event moves it to x.
     */
    @SuppressWarnings("unchecked")
    private static void dragUpperThumb(RangeSeekBar<Integer> bar, double to) {
        float pad = ReflectionHelpers.getField(bar, "padding");
        double min = bar.getAbsoluteMinValue(), span = bar.getAbsoluteMaxValue() - min;
        float from = (float) (pad + (bar.getSelectedMaxValue() - min) / span * (bar.getWidth() - 2 * pad));
        float x = (float) (pad + (to - min) / span * (bar.getWidth() - 2 * pad));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsDialogStoresChoices() {
        CameraActivity a = camera();
        Dialog d = settings(a);
        RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) d.findViewById(R.id.rangeSeekBar);
        // Defaults are 30 fps, a 2 s limit and low quality, and the bar's upper value mirrors the
        // fps button.
        assertTrue(checked(d, R.id.rbFps30) && checked(d, R.id.rbTimeLimit2) && checked(d, R.id.rbQualityLow));
        assertEquals(30, (int) bar.getSelectedMaxValue());
        d.findViewById(R.id.rbFps45).performClick();
        assertEquals(45, (int) bar.getSelectedMaxValue());
        // Dragging to 15.5 settles on 15 and checks the 15 fps button. Dragging to 20.5 gives 20,
        // which matches no button, so all three clear. The 20 is still what OK saves.
        dragUpperThumb(bar, 15.5);
        assertEquals(15, (int) bar.getSelectedMaxValue());
        assertTrue(checked(d, R.id.rbFps15));
        dragUpperThumb(bar, 20.5);
        assertFalse(checked(d, R.id.rbFps15) || checked(d, R.id.rbFps30) || checked(d, R.id.rbFps45));
        d.findViewById(R.id.rbTimeLimit5).performClick();
        d.findViewById(R.id.rbQualityHigh).performClick();
        // Only OK writes the choices. High quality is stored together with maximum resolution 1920
        // and applied to the camera as MAX_1080P.
        d.findViewById(R.id.btnOk).performClick();
        assertFalse(d.isShowing());
        assertEquals(20, pref(R.string.video_fps, 0));
        assertEquals(5, pref(R.string.video_length, 0));
        assertEquals("high", AppStorage.getStringPref(app, app.getString(R.string.video_qual_pref), ""));
        assertEquals(1920, pref(R.string.max_resolution, 0));
        assertEquals(VideoQuality.MAX_1080P, ReflectionHelpers.getField(cam(a), "videoQuality"));
    }

    @Test
    public void settingsCancelKeepsAndNewScreenReadsBack() {
        CameraActivity a = camera();
        Dialog d = settings(a);
        d.findViewById(R.id.rbTimeLimit10).performClick();
        d.findViewById(R.id.rbQualityMedium).performClick();
        d.findViewById(R.id.btnOk).performClick();
        // Medium quality maps to resolution 1280 and MAX_720P.
        assertEquals(1280, pref(R.string.max_resolution, 0));
        assertEquals(VideoQuality.MAX_720P, ReflectionHelpers.getField(cam(a), "videoQuality"));
        d = settings(a);
        assertTrue(checked(d, R.id.rbTimeLimit10) && checked(d, R.id.rbQualityMedium));
        d.findViewById(R.id.rbFps15).performClick();
        d.findViewById(R.id.rbTimeLimit1).performClick();
        d.findViewById(R.id.rbQualityHigh).performClick();
        // Cancel discards every change made since the dialog opened. The preferences and the
        // camera's quality stay as last saved.
        d.findViewById(R.id.btnCancel).performClick();
        assertFalse(d.isShowing());
        assertEquals(30, pref(R.string.video_fps, 0));
        assertEquals(10, pref(R.string.video_length, 0));
        assertEquals(1280, pref(R.string.max_resolution, 0));
        assertEquals(VideoQuality.MAX_720P, ReflectionHelpers.getField(cam(a), "videoQuality"));

        // A value of 45 written straight into preferences comes back as 30 on a new screen, both
        // in the dialog and in the stored preference.
        AppStorage.putIntPref(app, app.getString(R.string.video_fps), 45);
        d = settings(camera());
        assertTrue(checked(d, R.id.rbFps30) && checked(d, R.id.rbTimeLimit10) && checked(d, R.id.rbQualityMedium));
        assertEquals(30, pref(R.string.video_fps, 0));
    }

    /**
     * Clicks the pick button and checks that a chooser wrapping ACTION_PICK was started for result
     * 112. It then registers stream as the content of a fixed content URI and delivers that URI as
     * the picked result. The chooser intent is also consumed as a plain start, so later checks see
     * only what follows.
     */
    private static Uri pick(CameraActivity a, InputStream stream) {
        a.findViewById(R.id.btnGalleryPick).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(112, picker.requestCode);
        assertEquals(picker.intent, shadowOf(a).getNextStartedActivity());
        Intent inner = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, inner.getAction());
        Uri uri = Uri.parse("content://gallery.provider/video/7");
        shadowOf(a.getContentResolver()).registerInputStream(uri, stream);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    @Test
    public void pickedVideoOpensTrimScreen() throws Exception {
        CameraActivity a = camera();
        // A one-second clip's bytes, returned to the screen as the picked content.
        byte[] video = Files.readAllBytes(Host.clip(new File(app.getCacheDir(), "in.mp4"), 1).toPath());
        // the gallery answers with no row and no "_data" column
        Robolectric.buildContentProvider(Gallery.class).create("gallery.provider");
        pick(a, new ByteArrayInputStream(video));
        Intent trim = shadowOf(a).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), trim.getComponent().getClassName());
        // Without a file path from the gallery, the screen copies the stream into trimmed.mp4 in
        // the temp dir, and the copy must match byte for byte.
        File copy = new File(FileUtils.getTempDir(), "trimmed.mp4");
        assertEquals(copy.toString(), trim.getStringExtra("video"));
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void unreadablePickAndReadPermission() {
        CameraActivity a = camera();
        // A stream whose first read throws makes the copy fail. Nothing starts and a toast reports
        // a corrupt video.
        pick(a, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        });
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("You selected corrupt Video!", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.btnGalleryPick).performClick();
        // Robolectric records the permission request as an activity started for result, so code
        // 114 appears here as well as in the permission request.
        assertEquals(114, shadowOf(a).getNextStartedActivityForResult().requestCode);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(114, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, req.requestedPermissions);
        // a refusal asks again only while the system still shows the request; an interrupted one asks nothing
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        Host.answer(a, PackageManager.PERMISSION_DENIED);
        assertEquals(114, shadowOf(a).getNextStartedActivityForResult().requestCode);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        Host.answer(a, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(114, req.requestedPermissions, new int[0]);
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once the permission is granted, the pick proceeds and opens the gallery chooser under
        // 112.
        a.onRequestPermissionsResult(114, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(112, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    /**
     * Minimal provider for the pick. A query returns an empty cursor with only a title column, the
     * type is always video/mp4, and writes change nothing. The picked bytes come from the stream
     * registered on the resolver, not from this provider.
     */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[]{"title"});
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Worked span: a 3-second clip whose metadata says 3000 ms, with 1000..2000 selected, so
     * FFmpeg seeks 1.0 s and keeps 1.0 s. Slots 103, 102 and 0 then each measure about one second.
     * The edit screen's result in slot 100 measures about 4 s within 0.4. Its frames at 0 and 1.95
     * s both match the input at 1.0 s.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void trimBuildsBoomerangFromSpan() throws Exception {
        File input = Host.clip(new File(app.getCacheDir(), "three.mp4"), 3);
        // Robolectric's retriever only returns metadata registered for a data source, so the
        // duration that sets the bar's range is added here.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(input.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        TrimVideoActivity t = Robolectric.buildActivity(TrimVideoActivity.class,
                new Intent(app, TrimVideoActivity.class).putExtra("video", input.toString())).setup().get();
        View player = t.findViewById(R.id.videoplayer);
        // The player's source and playing state are read from its fields: the clip must be loaded
        // and started by onPrepared.
        assertEquals(Uri.fromFile(input), ReflectionHelpers.getField(player, "source"));
        assertTrue(ReflectionHelpers.<Boolean>getField(player, "playing"));
        RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) t.findViewById(R.id.rangeSeekBar);
        assertEquals(3000, (int) bar.getAbsoluteMaxValue());
        bar.setSelectedMinValue(1000);
        bar.setSelectedMaxValue(2000);
        t.findViewById(R.id.btnDone).performClick();
        Intent edit = next(t);
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(FileUtils.getOutputFile(102).toString(), edit.getStringExtra("video"));
        assertEquals(1000, edit.getIntExtra("startPosition", -1));
        assertEquals(2000, edit.getIntExtra("endPosition", -1));
        // One-second length in all three slots: 103 from FFmpeg, 102 and 0 as copies of it.
        for (int n : new int[]{103, 102, 0}) {
            assertEquals(1.0, Host.seconds(FileUtils.getOutputFile(n)), 0.1);
        }
        // The first output frame must match the input at 1.0 s, the start of the span, with Host's
        // difference measure under 3.
        assertTrue(Host.difference(Host.frame(input, 1.0), Host.frame(FileUtils.getOutputFile(0), 0)) < 3);

        // Snapshot of slot 102 taken before the edit screen opens, for the comparison after it
        // finishes.
        byte[] trimmed = Files.readAllBytes(FileUtils.getOutputFile(102).toPath());
        VideoEditActivity e = Robolectric.buildActivity(VideoEditActivity.class, edit).setup().get();
        ProgressDialog progress = ReflectionHelpers.getField(e, "progressDialog");
        // The edit screen's progress dialog closes when its processing ends; this waits up to 30
        // seconds.
        Host.idleUntil(() -> !progress.isShowing(), 30000);
        View edPlayer = e.findViewById(R.id.videoplayer);
        File boomerang = FileUtils.getOutputFile(100);
        assertEquals(Uri.fromFile(boomerang), ReflectionHelpers.getField(edPlayer, "source"));
        assertTrue(ReflectionHelpers.<Boolean>getField(edPlayer, "playing"));
        // no forward pass: the trimmed clip is taken as it is
        assertArrayEquals(trimmed, Files.readAllBytes(FileUtils.getOutputFile(102).toPath()));
        assertEquals(4.0, Host.seconds(boomerang), 0.4);
        assertTrue(Host.difference(Host.frame(input, 1.0), Host.frame(boomerang, 0)) < 3);
        assertTrue(Host.difference(Host.frame(input, 1.0), Host.frame(boomerang, 1.95)) < 3);
    }

    @Test
    public void galleryOpensMyCreations() {
        CameraActivity a = camera();
        a.findViewById(R.id.btnGallery).performClick();
        // The camera screen's gallery button opens MyCreationActivity; the picker has its own
        // button.
        assertEquals(MyCreationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
