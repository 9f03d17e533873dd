/*
 * Robolectric tests for the saved-videos list, the share screen, and the AppStorage and FileUtils
 * helpers. setUp fills AppStorage.rootDir with two short clips plus two files that must not be
 * listed. It also registers metadata for the clips so thumbnails can be drawn. The list tests
 * grant or deny read permission through the shadow application before building the activity.
 */
package velsalia.tool.app.boomerateloop.creation;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import velsalia.tool.app.boomerateloop.Host;
import velsalia.tool.app.boomerateloop.activity.MyCreationActivity;
import velsalia.tool.app.boomerateloop.activity.ShareActivity;
import velsalia.tool.app.boomerateloop.helper.AppStorage;
import velsalia.tool.app.boomerateloop.helper.FileUtils;
import velsalia.video.maker.forandroidfreemakevideo.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreationsShareTest {
    private Application app;
    private File older, newer;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        // videoPaths is static and collectVideos appends to it, so it is cleared to stop earlier
        // tests' paths from leaking in.
        AppStorage.videoPaths.clear();
        older = Host.clip(new File(AppStorage.rootDir, "a.mp4"), 0.5);
        newer = Host.clip(new File(AppStorage.rootDir, "b.mp4"), 0.5);
        // small.mp4 is exactly 1024 bytes, one short of what collectVideos keeps. notes.txt is not
        // an mp4.
        Files.write(new File(AppStorage.rootDir, "small.mp4").toPath(), new byte[1024]);
        Files.write(new File(AppStorage.rootDir, "notes.txt").toPath(), new byte[4096]);
        for (File f : new File[]{older, newer}) {
            // The shadow retriever answers only for paths registered here: size, a 500 ms
            // duration, and a frame at 250000 microseconds.
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
            ShadowMediaMetadataRetriever.addFrame(f.getPath(), 250000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        }
    }

    /**
     * Checks that the list, not the empty text, is showing. It then measures and lays the list out
     * at 720x1280, because RecyclerView adds child views only during layout.
     */
    private static RecyclerView shownList(MyCreationActivity activity) {
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoVideo).getVisibility());
        RecyclerView list = activity.findViewById(R.id.rv_videolist);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    @Test
    public void myCreationsListsSavedVideosNewestFirstAndOpensThem() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        RecyclerView list = shownList(activity);
        // Newest first: b.mp4, written last, comes before a.mp4, and its thumbnail holds a bitmap.
        assertEquals(2, list.getChildCount());
        assertEquals("b.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("a.mp4", ((TextView) list.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.ivThumb)).getDrawable()).getBitmap());

        list.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newer), view.getData());
        assertEquals("video/*", view.getType());

        activity.findViewById(R.id.icBack).performClick();
        // -1 is RESULT_OK; back also finishes the screen.
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void myCreationsAsksForReadPermissionAndGrantFillsList() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MyCreationActivity> controller = Robolectric.buildActivity(MyCreationActivity.class).setup();
        MyCreationActivity activity = controller.get();
        // The request uses code 5 and leaves the empty-state text showing with the list hidden.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoVideo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_videolist).getVisibility());
        // a refusal asks again only while the system still shows the request; after "don't ask
        // again", or an interrupted request, the screen stays and asks nothing more
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(read[0], true);
        Host.answer(activity, PackageManager.PERMISSION_DENIED);
        assertNotNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(read[0], false);
        Host.answer(activity, PackageManager.PERMISSION_DENIED);
        // An empty results array stands for an interrupted request.
        activity.onRequestPermissionsResult(5, read, new int[0]);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(activity.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant result, the main looper must run before the list fills; controller.get()
        // is the same activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shownList(controller.get()).getChildCount());
    }

    @Test
    public void shareSendsSavedVideoThroughProvider() throws Exception {
        Intent start = new Intent(app, ShareActivity.class).putExtra("video", newer.getPath()).putExtra("outputFormat", "mp4");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, start).setup().get();
        BetterVideoPlayer player = activity.findViewById(R.id.videoplayer);
        // The share screen plays the given file as soon as setup finishes.
        assertEquals(Uri.fromFile(newer), ReflectionHelpers.getField(player, "source"));
        assertTrue(player.isPlaying());

        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The send intent carries the read grant, so the receiving app can open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream is a content URI from the app's provider, not the file path, and reading it
        // returns the file's bytes.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("velsalia.video.maker.forandroidfreemakevideo.provider", uri.getAuthority());
        // not closed: closing a provider's stream needs java.io opened to Robolectric
        assertArrayEquals(Files.readAllBytes(newer.toPath()), ByteStreams.toByteArray(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void collectVideosKeepsMp4PathsOver1024BytesAndAppends() throws Exception {
        File part = new File(AppStorage.rootDir, "c.mp4.part");
        // c.mp4.part has 1025 bytes and is kept, so the name check is not an ending match.
        Files.write(part.toPath(), new byte[1025]);
        AppStorage.collectVideos(AppStorage.rootDir);
        AppStorage.collectVideos(AppStorage.rootDir);
        String[] found = AppStorage.videoPaths.toArray(new String[0]);
        Arrays.sort(found);
        // Two scans list each kept path twice, because videoPaths is appended to, not replaced.
        assertArrayEquals(new String[]{older.getPath(), older.getPath(), newer.getPath(), newer.getPath(),
                part.getPath(), part.getPath()}, found);
        // A missing directory adds nothing, and the count stays at 6.
        AppStorage.collectVideos(new File(AppStorage.rootDir, "missing"));
        assertEquals(6, AppStorage.videoPaths.size());
    }

    @Test
    public void outputFileNamesAndFormatTime() {
        // Indexes 0 to 3 and 100 map to names in captureDir; 2, 3 and 100 share output.mp4.
        String[] names = {"original", "reversed", "output", "output"};
        for (int i = 0; i < 4; i++) {
            assertEquals(new File(AppStorage.captureDir, names[i] + ".mp4"), FileUtils.getOutputFile(i));
        }
        assertEquals(new File(AppStorage.captureDir, "output.mp4"), FileUtils.getOutputFile(100));
        names = new String[]{"outputemp", "trimvideo", "sourcetemp", "sourcetemprev"};
        for (int i = 0; i < 4; i++) {
            assertEquals(new File(AppStorage.captureDir, names[i] + ".mp4"), FileUtils.getOutputFile(101 + i));
        }
        // Indexes outside 0 to 3 and 100 to 104 return null.
        assertNull(FileUtils.getOutputFile(4));
        assertNull(FileUtils.getOutputFile(105));
        assertTrue(AppStorage.captureDir.isDirectory());
        // 3725 seconds is 62 minutes 5 seconds and shows as 02:05; minutes wrap at 60, so 3600
        // shows 00:00.
        assertEquals("02:05", FileUtils.formatTime(3725));
        assertEquals("59:59", FileUtils.formatTime(3599));
        assertEquals("00:00", FileUtils.formatTime(3600));
    }
}
