/*
 * Robolectric tests for the home screen. Each test serves promo JSON from a local HTTP server
 * built by Host and points AppConfig.serviceUrl at it. The tests then check the app grid, ad
 * visibility, drawer menu, device auto-start prompt, permission flow and exit prompt. setUp resets
 * the static AppConfig lists and links and grants all four permissions, so no test inherits
 * another's state.
 */
package velsalia.tool.app.boomerateloop;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import velsalia.tool.app.boomerateloop.activity.AppListActivity;
import velsalia.tool.app.boomerateloop.activity.CameraActivity;
import velsalia.tool.app.boomerateloop.activity.ExitActivity;
import velsalia.tool.app.boomerateloop.activity.MyCreationActivity;
import velsalia.tool.app.boomerateloop.activity.WebActivity;
import velsalia.tool.app.boomerateloop.promo.AppConfig;
import velsalia.tool.app.boomerateloop.promo.AppInfo;
import velsalia.video.maker.forandroidfreemakevideo.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static velsalia.tool.app.boomerateloop.Host.answer;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    /**
     * Every path the server looked up, in order and with repeats. It is a concurrent list because
     * the server thread writes while the test thread reads.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Overriding get records each request path in asked before answering. This lets a test count
     * how many times a given promo list was fetched.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>() {
        @Override
        public byte[] get(Object path) {
            asked.add((String) path);
            return super.get(path);
        }
    };
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private HttpServer server;
    private String splash, exit;
    /**
     * The application context, used for preferences, the package manager and the connectivity
     * service.
     */
    private Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        server = Host.serve(bodies);
        AppConfig.serviceUrl = Host.url(server);
        // The two paths the home screen requests: the configured splash or exit path followed by
        // the app id.
        splash = AppConfig.splashPath + "/" + AppConfig.appId;
        exit = AppConfig.exitPath + "/" + AppConfig.appId;
        AppConfig.splashLinks = new ArrayList<>();
        AppConfig.exitLinks = new ArrayList<>();
        // The chained assignment empties both links, so a test can tell whether the parsed
        // response set them.
        AppConfig.privacyLink = AppConfig.accountLink = "";
        // Granted in advance so that only permissionsAndButtons and
        // refusedPermissionsAreAskedAgainOrEnd exercise the request flow, after denying again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so its port is free before the next test.
        server.stop(0);
    }

    private String entry(String name) {
        return "{\"application_name\":\"" + name + "\",\"application_link\":\"market://details?id=" + name
                + "\",\"icon_link\":\"" + Host.url(server) + "/" + name + ".png\"}";
    }

    /**
     * data is appended raw inside the object, so it must be empty or start with a comma. body("")
     * produces an object with no data array.
     */
    private String body(String data) {
        return "{\"privacy_link\":\"http://p.test/privacy\",\"ac_link\":\"http://p.test/more\"" + data + "}";
    }

    /**
     * promo("a", "b") yields the two links followed by "data":[entry(a),entry(b)].
     */
    private String promo(String... names) {
        List<String> entries = new ArrayList<>();
        for (String name : names) {
            entries.add(entry(name));
        }
        return body(",\"data\":[" + String.join(",", entries) + "]");
    }

    private AppListActivity home() {
        // setup() runs create, start and resume and makes the window visible, so views can be
        // found and clicked.
        return Robolectric.buildActivity(AppListActivity.class).setup().get();
    }

    /**
     * Waits up to five seconds for the adapter that the asynchronous fetch sets. It then measures
     * and lays out the grid at 1080x1920 so the grid creates child views. Without the layout pass,
     * getChildAt would return null.
     */
    private static GridView grid(android.app.Activity activity, int id) throws InterruptedException {
        GridView grid = activity.findViewById(id);
        Host.idleUntil(() -> grid.getAdapter() != null, 5000);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    private static String name(GridView grid, int position) {
        // The position is a child index. This works because the small test lists fit on screen, so
        // child i shows item i.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.txtname)).getText().toString();
    }

    private void offline() {
        // With no active network info, the home screen behaves as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void draw(View root, BooleanSupplier done) throws InterruptedException {
        // Draws the view tree again and again, advancing the main looper 50 ms before each draw.
        // This lets animations that progress on draw, such as the drawer slide, reach the state
        // that done checks, within five seconds.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        Host.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
            return done.getAsBoolean();
        }, 5000);
    }

    private static void maker(String name) {
        // Build.MANUFACTURER is a static final field, so it can only be changed through
        // reflection.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", name);
    }

    /**
     * The online path: the splash list fills the grid, the links and raw JSON are stored, and the
     * exit list loads on its own. A second connectivity change fetches the splash list again but
     * leaves the exit list at a single request.
     */
    @Test
    public void onlineFetchShowsPromotedApps() throws Exception {
        bodies.put(splash, Host.utf8(promo("one", "two")));
        bodies.put(exit, Host.utf8(promo("bye")));
        AppListActivity home = home();
        // The connectivity broadcast is what prompts the screen to fetch. grid() then waits for
        // the resulting adapter.
        Host.sendConnectivityChange();
        GridView grid = grid(home, R.id.rvApplist);
        assertEquals(2, grid.getChildCount());
        assertTrue(grid.isShown());
        assertEquals("two", name(grid, 1));
        // Online, the banner is hidden and the native ad container shown. offlineShowsCachedApps
        // checks the reverse.
        assertEquals(View.GONE, home.bannerView.getVisibility());
        assertEquals(View.VISIBLE, home.nativeAdContainer.getVisibility());
        assertEquals("http://p.test/privacy", AppConfig.privacyLink);
        assertEquals("http://p.test/more", AppConfig.accountLink);
        // The raw response is cached under splash1_json. offlineShowsCachedApps seeds this same
        // key.
        assertTrue(app.getSharedPreferences(app.getString(R.string.app_name), 0).getString("splash1_json", "").contains("two"));
        // The exit list is loaded separately from the grid, so it is awaited rather than asserted
        // at once.
        Host.idleUntil(() -> AppConfig.exitLinks.size() == 1, 5000);
        assertEquals("bye", AppConfig.exitLinks.get(0).applicationName);

        Host.sendConnectivityChange();
        Host.idleUntil(() -> Collections.frequency(asked, splash) == 2, 5000);
        assertEquals(1, Collections.frequency(asked, exit));
    }

    /**
     * Three failures in turn: a response with no data array, one whose second entry lacks
     * icon_link although the first is complete, and a port with no server. Each must leave the
     * grid empty, so a single bad entry discards the whole list.
     */
    @Test
    public void badResponseOrNoServerGivesEmptyGrid() throws Exception {
        AppListActivity home = home();
        GridView grid = home.findViewById(R.id.rvApplist);
        String noIcon = entry("two").replace("icon_link", "icon");
        for (String body : new String[]{body(""), body(",\"data\":[" + entry("one") + "," + noIcon + "]"), null}) {
            if (body == null) {
                // Port 1 on loopback normally has no listener, so the request fails to connect.
                AppConfig.serviceUrl = "http://127.0.0.1:1";
            } else {
                bodies.put(splash, Host.utf8(body));
            }
            // Clearing the adapter first makes grid() wait for the adapter from this round instead
            // of returning the previous one.
            grid.setAdapter(null);
            Host.sendConnectivityChange();
            assertEquals(0, grid(home, R.id.rvApplist).getCount());
        }
    }

    @Test
    public void offlineShowsCachedApps() throws Exception {
        // Seeds the cache the online fetch would have written. commit() writes synchronously, so
        // the value exists before the screen starts.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit()
                .putString("splash1_json", promo("one", "two")).commit();
        offline();
        AppListActivity home = home();
        Host.sendConnectivityChange();
        GridView grid = grid(home, R.id.rvApplist);
        assertEquals("one", name(grid, 0));
        assertEquals(2, grid.getChildCount());
        assertTrue(grid.isShown());
        assertEquals(View.VISIBLE, home.bannerView.getVisibility());
        assertEquals(View.GONE, home.nativeAdContainer.getVisibility());
        assertEquals("http://p.test/privacy", AppConfig.privacyLink);
        assertEquals("http://p.test/more", AppConfig.accountLink);
    }

    /**
     * Tapping an item opens its market link. With activity resolution checked, an unresolvable
     * link gives a toast instead. Offline, a tap starts nothing and only reports the missing
     * connection.
     */
    @Test
    public void tapOpensPromotedApp() throws Exception {
        bodies.put(splash, Host.utf8(promo("one", "two")));
        AppListActivity home = home();
        Host.sendConnectivityChange();
        GridView grid = grid(home, R.id.rvApplist);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=two", view.getDataString());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // is what triggers the toast on the next tap.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());

        offline();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerAndItsMenu() throws Exception {
        AppConfig.accountLink = "http://p.test/more";
        // The privacy link points at the local server, so the WebView load targets a reachable
        // address.
        AppConfig.privacyLink = Host.url(server) + "/privacy";
        AppListActivity home = home();
        ShadowActivity shadow = shadowOf(home);
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        NavigationView nav = home.findViewById(R.id.navigationView);
        home.findViewById(R.id.ivDrawer).performClick();
        // Opening and closing both animate, so each step draws until the drawer reaches the
        // expected state. Back closes the drawer rather than leaving the screen.
        draw(home.getWindow().getDecorView(), () -> drawer.isDrawerOpen(nav));
        home.onBackPressed();
        draw(home.getWindow().getDecorView(), () -> !drawer.isDrawerVisible(nav));
        // Back with the drawer open starts nothing, in particular not the exit prompt.
        assertNull(shadow.getNextStartedActivity());

        Menu menu = nav.getMenu();
        menu.performIdentifierAction(R.id.idRate, 0);
        assertEquals("market://details?id=" + home.getPackageName(), shadow.getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.idShare, 0);
        // Share starts a chooser, and the actual ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared image is written to the external cache as image.png, and it must not be
        // empty.
        File png = new File(home.getExternalCacheDir(), "image.png");
        assertTrue(png.length() > 0);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("https://play.google.com/store/apps/details?id=" + home.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.idMore, 0);
        assertEquals(AppConfig.accountLink, shadow.getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.idPrivacy, 0);
        // The intent the privacy item started is replayed to build WebActivity, which must load
        // the same link.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadow.getNextStartedActivity()).setup().get();
        // WebActivity sets the WebView itself as its content, so it is the first child of
        // android.R.id.content.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AppConfig.privacyLink, shadowOf(page).getLastLoadedUrl());
    }

    /**
     * For a maker whose auto-start settings screen is registered, the prompt names the app. OK
     * opens that screen and closes the dialog. A second home screen shows no new dialog: the
     * latest dialog is still the first one.
     */
    @Test
    public void autoStartPromptOnXiaomi() {
        maker("Xiaomi");
        ComponentName screen = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // The settings screen must resolve through the package manager, or there would be nothing
        // for OK to open.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        AppListActivity home = home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.txtDescription2)).getText().toString()
                .contains(app.getString(R.string.app_name)));
        dialog.findViewById(R.id.txtOk).performClick();
        assertEquals(screen, shadowOf(home).getNextStartedActivity().getComponent());
        assertFalse(dialog.isShowing());
        home();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoStartScreenPerMakerOrNone() {
        // A maker with no known auto-start screen gets no prompt at all.
        maker("samsung");
        home();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        // Each row pairs a maker with the package that OK should open. null marks a maker that
        // still gets the prompt but whose OK starts nothing.
        String[][] makers = {{"oppo", "com.coloros.safecenter"}, {"vivo", "com.vivo.permissionmanager"}, {"huawei", null}};
        for (String[] m : makers) {
            maker(m[0]);
            // Clearing the package-named preferences removes the stored isPermission flag, so
            // every maker sees a fresh prompt.
            app.getSharedPreferences(app.getPackageName(), 0).edit().clear().commit();
            AppListActivity home = home();
            ShadowDialog.getLatestDialog().findViewById(R.id.txtOk).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(m[1], started == null ? null : started.getComponent().getPackageName());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // OK sets isPermission whether or not a screen was opened.
            assertTrue(AppConfig.getFlag(app, "isPermission"));
        }
    }

    @Test
    public void permissionsAndButtons() {
        // With everything denied, the home screen asks for all four permissions at once under
        // request code 123.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        AppListActivity home = home();
        ShadowActivity shadow = shadowOf(home);
        assertEquals(123, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadow.getLastRequestedPermission().requestedPermissions);
        // answer delivers one result per requested permission. 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        answer(home, 0, 0, 0, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        home.findViewById(R.id.ll_gallery).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(112, camera.requestCode);
        home.findViewById(R.id.ll_creation).performClick();
        assertEquals(MyCreationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Refusal paths for the start-up request and for each button's own request. A refusal with a
     * rationale available asks again. A refusal without one stops asking. Refusing a button's
     * request finishes the screen, while granting it opens that button's screen.
     */
    @Test
    public void refusedPermissionsAreAskedAgainOrEnd() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        AppListActivity home = home();
        ShadowActivity shadow = shadowOf(home);
        // One refusal with no rationale available starts nothing.
        answer(home, 0, 0, 0, -1);
        assertNull(shadow.peekNextStartedActivity());
        AppListActivity again = home();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // While the system still shows a rationale for the refused permission, the screen requests
        // again under 123 and something is started.
        answer(again, 0, 0, -1, 0);
        assertEquals(123, shadowOf(again).getLastRequestedPermission().requestCode);
        assertNotNull(shadowOf(again).peekNextStartedActivity());
        // "don't ask again" ends the repeats
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        answer(again, 0, 0, -1, 0);
        assertNull(shadowOf(again).peekNextStartedActivity());
        // The creations button makes its own request, and refusing it finishes the screen.
        again.findViewById(R.id.ll_creation).performClick();
        answer(again, -1);
        assertNull(shadowOf(again).peekNextStartedActivity());
        assertTrue(again.isFinishing());

        // The creations button asks under 1003 and the gallery button under 1001. A grant opens
        // the target screen.
        home.findViewById(R.id.ll_creation).performClick();
        assertEquals(1003, shadow.getLastRequestedPermission().requestCode);
        answer(home, 0);
        assertEquals(MyCreationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.ll_gallery).performClick();
        assertEquals(1001, shadow.getLastRequestedPermission().requestCode);
        answer(home, -1);
        assertTrue(home.isFinishing());
        // Answering the gallery request again with CAMERA now granted opens CameraActivity.
        home.findViewById(R.id.ll_gallery).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(home, 0);
        assertEquals(CameraActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        // The exit prompt reads AppConfig.exitLinks when it is created, so the entry must be added
        // before the prompt is built.
        AppInfo bye = new AppInfo();
        bye.applicationName = "bye";
        bye.applicationLink = "market://details?id=bye";
        AppConfig.exitLinks.add(bye);
        AppListActivity home = home();
        home.onBackPressed();
        // Back with the drawer closed opens the exit prompt for a result, with request code 1020.
        ShadowActivity.IntentForResult asking = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1020, asking.requestCode);
        // "no" runs first because "yes" finishes home. Each answer gets a fresh prompt whose
        // result code is passed back to home, and only "yes" finishes it.
        for (int answer : new int[]{R.id.no, R.id.yes}) {
            ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, asking.intent).setup().get();
            assertEquals("bye", name(grid(exit, R.id.gvExitApps), 0));
            exit.findViewById(answer).performClick();
            assertTrue(exit.isFinishing());
            shadowOf(home).receiveResult(asking.intent, shadowOf(exit).getResultCode(), null);
            assertEquals(answer == R.id.yes, home.isFinishing());
        }
    }
}
