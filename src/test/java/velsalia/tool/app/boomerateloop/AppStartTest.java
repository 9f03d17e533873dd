/*
 * Checks that the application class and both home screens start under Robolectric. Both screens
 * run against a local server whose map holds no bodies, so every start-up request finds nothing.
 * It asserts that the main screen's camera and album entries are visible and its ad grid exists,
 * and that the app list's drawer, navigation view and list are present.
 */
package velsalia.tool.app.boomerateloop;

import android.view.View;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import velsalia.tool.app.boomerateloop.activity.AppListActivity;
import velsalia.tool.app.boomerateloop.activity.MainActivity;
import velsalia.tool.app.boomerateloop.helper.MyApplication;
import velsalia.tool.app.boomerateloop.promo.AppConfig;
import velsalia.video.maker.forandroidfreemakevideo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // An empty map means no requested path has a body.
        server = Host.serve(new HashMap<>());
        // Both the products URL and the promo service point at the local server, so no start-up
        // request leaves the machine.
        MainActivity.productsUrl = Host.url(server) + "/products";
        AppConfig.serviceUrl = Host.url(server);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void applicationAndBothHomeScreensStart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // the FFmpeg load declined on this CPU: no load task was started
        assertNull(ReflectionHelpers.getField(FFmpeg.getInstance(RuntimeEnvironment.getApplication()), "ffmpegLoadLibraryAsyncTask"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llCamera).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llAlbum).getVisibility());
        assertNotNull(main.findViewById(R.id.recyler_grid_ads));

        AppListActivity home = Robolectric.buildActivity(AppListActivity.class).setup().get();
        assertNotNull(home.findViewById(R.id.drawerLayout));
        assertNotNull(home.findViewById(R.id.navigationView));
        // The list stays visible even though no promo data arrived.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rvApplist).getVisibility());
    }
}
