/*
 * Robolectric tests drive the main screen and the exit screen against a local HTTP server that
 * stands in for the products feed and its icon images. setUp clears the static product lists and
 * flags that MainActivity and AdHelper keep across tests, and destroys the image loader singleton.
 * It then starts a server on a free port and points MainActivity's products and image URLs at it;
 * tearDown stops that server. Each test fills the shared bodies map before building an activity.
 * Helpers wait on the main looper for the grid's adapter or decoded icons, force a layout so the
 * grid creates cells, then check the cells and the intents their taps start.
 */
package velsalia.tool.app.boomerateloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import velsalia.tool.app.boomerateloop.activity.AdHelper;
import velsalia.tool.app.boomerateloop.activity.AdScreen;
import velsalia.tool.app.boomerateloop.activity.CameraActivity;
import velsalia.tool.app.boomerateloop.activity.MainActivity;
import velsalia.tool.app.boomerateloop.activity.MyCreationActivity;
import velsalia.video.maker.forandroidfreemakevideo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Maps a request path to its response bytes. The server looks it up on every request, so
     * entries put after setUp are still served, and paths that are absent answer 404.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // These lists are static and outlive each test in the same JVM, so without clearing them,
        // items from an earlier test would add to the counts asserted here.
        for (List<?> list : Arrays.asList(MainActivity.mainProducts, MainActivity.featuredProducts, MainActivity.bannerProducts,
                MainActivity.extraProducts, MainActivity.productNames, MainActivity.appNames, MainActivity.productUrls)) {
            list.clear();
        }
        MainActivity.hasSpecialAd = false;
        AdHelper.interstitialAd = null;
        // ImageLoader is a process-wide singleton, so destroying it keeps one left from an earlier
        // test out of the next screen.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // The server binds to port 0, so the URLs can only be built after it starts and its real
        // port is known.
        server = Host.serve(bodies);
        MainActivity.productsUrl = Host.url(server) + "/products";
        MainActivity.imageBaseUrl = Host.url(server) + "/img/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void tilesOpenCameraAndMyCreations() {
        // setup() runs create, start and resume. getNextStartedActivity pops the recorded intent,
        // so the second assertion sees the album intent and not the camera one again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.llCamera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.llAlbum).performClick();
        assertEquals(MyCreationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void productsShowInGridAndTopAdAndOpenTheirUrl() throws Exception {
        MainActivity main = startWithProducts();
        assertEquals("App m", ((TextView) main.findViewById(R.id.topadname)).getText().toString());
        // The width 12 matches png(12) served as m.png, so the top ad's icon must be the decoded m
        // image. iconWidth gives -1 until a BitmapDrawable is set.
        Host.idleUntil(() -> iconWidth(main.findViewById(R.id.topadicon)) == 12, 10000);
        checkGridOpensUrls(main);
        // With this feed the flag must stay false, unlike the feed in checkProductRules, where it
        // must become true.
        assertFalse(MainActivity.hasSpecialAd);
    }

    @Test
    public void productRulesSkipOwnAndInstalledAndPutFeaturedFirst() throws Exception {
        // Installing p.i and p.when means the products i and when are among those that must not
        // appear in the names.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "p.i";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        PackageInfo named = new PackageInfo();
        named.packageName = "p.when";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(named);
        String body = "{\"success\":1,\"products\":[" + product(4, 1, "velsalia.video.maker.forandroidfreemakevideo") + ","
                + product(4, 1, "i") + "," + product(4, 1, "d") + "," + product(1, 1, "a") + "," + product(2, 1, "b") + ","
                + product(7, 1, "e") + "," + product(3, 1, "c") + "," + product(1, 0, "g") + "," + product(100, 2, "h") + ","
                + product(3, 2, "k") + "," + product(5, 1, "when") + "]}";
        // The static lists are not cleared between the two launches, so the second pass checks
        // that a reload replaces them rather than adds to them: 5 names each time, not 10.
        for (int launch = 0; launch < 2; launch++) {
            start(body);
            checkProductRules();
        }
    }

    /**
     * From the icontype 1 entries, only a, b, c (uids 1 to 3) and d, e (uids 4 and 7) may remain,
     * with the first group ahead of the second. The own package and the installed i and when must
     * be absent. The icontype 0 entry g is the only banner, and the two icontype 2 entries h and k
     * make up the extras.
     */
    private static void checkProductRules() {
        List<String> names = MainActivity.appNames;
        assertEquals(5, names.size());
        // Each group is compared as a set, so order inside a group is left free.
        assertEquals(new HashSet<>(Arrays.asList("App a", "App b", "App c")), new HashSet<>(names.subList(0, 3)));
        assertEquals(new HashSet<>(Arrays.asList("App d", "App e")), new HashSet<>(names.subList(3, 5)));
        assertEquals("g.png", MainActivity.bannerProducts.get(0).get("name"));
        assertEquals(1, MainActivity.bannerProducts.size());
        assertEquals(2, MainActivity.extraProducts.size());
        assertTrue(MainActivity.hasSpecialAd);
    }

    @Test
    public void failedOrNonJsonProductsLeaveGridEmpty() throws Exception {
        // A reply with success 0 and a body that is not JSON must both end with no grid cells.
        // start still waits for an adapter, so one must be set even on these paths.
        for (String body : new String[]{"{\"success\":0,\"products\":[" + product(5, 1, "m") + "]}", "<html>busy</html>"}) {
            MainActivity main = start(body);
            RecyclerView grid = main.findViewById(R.id.recyler_grid_ads);
            assertEquals(0, grid.getChildCount());
        }
    }

    @Test
    public void backOpensAdScreenOnlineAndAsksToExitOffline() {
        // Before offline() the shadow ConnectivityManager reports an active network, so back takes
        // the online path.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals(AdScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Once the active network info is cleared, the same back press shows the exit dialog
        // instead.
        offline();
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.sure_exit), shadowOf(dialog).getMessage().toString());
        assertEquals(main.getString(R.string.rateus), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The negative button only dismisses the dialog. click idles the looper so the dismissal
        // is processed before the assertions.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The positive button both finishes the activity and kills the process, as the two
        // assertions require.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
        // Robolectric's killProcess only records the pid
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void adScreenShowsProductsAndYesFinishesMain() throws Exception {
        MainActivity main = startWithProducts();
        // Building AdScreen from the intent that main recorded gives it the same extras a real
        // launch would.
        AdScreen ad = adScreen(main);
        checkGridOpensUrls(ad);
        // Yes must close the exit screen and main together.
        click(ad.findViewById(R.id.yes));
        assertTrue(ad.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void adScreenNoClosesOnlyItselfAndBackTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = startWithProducts();
        AdScreen ad = adScreen(main);
        click(ad.findViewById(R.id.no));
        assertTrue(ad.isFinishing());
        assertFalse(main.isFinishing());

        ad = adScreen(main);
        // Trace: the first back shows the toast. After 2 seconds pass, the next back only shows it
        // again and does not finish. A third back right after it exits. So the window is at most 2
        // seconds.
        ad.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        ad.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isFinishing());
        assertTrue(main.isFinishing());

        // Offline, a fresh exit screen must show an empty grid.
        offline();
        ad = Robolectric.buildActivity(AdScreen.class).setup().get();
        layout(ad);
        assertEquals(0, ((RecyclerView) ad.findViewById(R.id.recyler_grid_ads)).getChildCount());
    }

    /**
     * The feed holds f (uid 1), b (icontype 0), m (uid 5) and x (icontype 2). The grid must show f
     * then m. Their icons are 11 and 12 pixels wide, so each cell's bitmap can be matched to its
     * image.
     */
    private MainActivity startWithProducts() throws Exception {
        bodies.put("/img/f.png", png(11));
        bodies.put("/img/m.png", png(12));
        return start("{\"success\":1,\"products\":[" + product(1, 1, "f") + "," + product(6, 0, "b") + ","
                + product(5, 1, "m") + "," + product(101, 2, "x") + "]}");
    }

    /**
     * The body is stored before the activity is built, so the fetch made during setup finds it.
     * The fetch finishes on another thread, hence the wait of up to 10 seconds for the adapter,
     * followed by a layout so the grid has cells.
     */
    private MainActivity start(String products) throws Exception {
        bodies.put("/products", Host.utf8(products));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recyler_grid_ads);
        Host.idleUntil(() -> grid.getAdapter() != null, 10000);
        layout(main);
        return main;
    }

    private AdScreen adScreen(MainActivity main) {
        main.onBackPressed();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AdScreen.class, intent).setup().get();
    }

    /**
     * Expects exactly two cells, in the order f then m, each with its name and its own decoded
     * icon.
     */
    private static void checkGridOpensUrls(Activity activity) throws Exception {
        layout(activity);
        RecyclerView grid = activity.findViewById(R.id.recyler_grid_ads);
        assertEquals(2, grid.getChildCount());
        String[] names = {"f", "m"};
        for (int i = 0; i < 2; i++) {
            View cell = grid.getChildAt(i);
            assertEquals("App " + names[i], ((TextView) cell.findViewById(R.id.appname_gridview_ads)).getText().toString());
            // Cell 0 expects width 11 (f.png) and cell 1 expects width 12 (m.png).
            int width = 11 + i;
            Host.idleUntil(() -> iconWidth(cell.findViewById(R.id.android_gridview_image_ads)) == width, 10000);
        }
        // Tapping cell 1 must start ACTION_VIEW on the market link for p.m.
        grid.getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=p.m", view.getDataString());
        // with no app for market links, a tap opens nothing and the screen stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The tap on cell 0 must be absorbed without the test failing and must leave no started
        // activity.
        grid.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static int iconWidth(View icon) {
        return ((ImageView) icon).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) icon).getDrawable()).getBitmap().getWidth() : -1;
    }

    /**
     * Measures and lays out the whole window at a fixed 1080x1920. The grid's RecyclerView
     * attaches its cells only after this, and getChildCount and getChildAt depend on it.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Idling after the click lets posted work, such as a dismissal or a finish, run before the
     * caller asserts.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static String product(int uid, int icontype, String id) {
        String pkg = id.contains(".") ? id : "p." + id;
        return "{\"uid\":\"" + uid + "\",\"name\":\"" + id + ".png\",\"url\":\"market://details?id=" + pkg
                + "\",\"appname\":\"App " + id + "\",\"icontype\":\"" + icontype + "\"}";
    }

    /**
     * A black square PNG whose side length is the marker the tests read back as the bitmap width.
     */
    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
