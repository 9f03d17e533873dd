/*
 * Drives one end-to-end run. A local HTTP server answers canned JSON bodies keyed by request path.
 * The activities' static endpoint fields are pointed at it before any activity is built. Each
 * screen is then laid out at a fixed size and dumped as an indented view tree, once its
 * asynchronous load has filled it.
 */
package velsalia.tool.app.boomerateloop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import velsalia.tool.app.boomerateloop.activity.AppListActivity;
import velsalia.tool.app.boomerateloop.activity.MainActivity;
import velsalia.tool.app.boomerateloop.promo.AppConfig;
import velsalia.video.maker.forandroidfreemakevideo.R;

/**
 * The README's start: runs the app under Robolectric with MyApplication from the manifest, points
 * the promo and products services at a local server with a small sample, starts each launcher
 * activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setUp();
        // Format template filled with the display name, the package suffix and the icon name. Its
        // icon links go to port 1 on loopback, not to the sample server.
        String app = "{\"application_name\":\"Sample %s\",\"application_link\":\"market://details?id=sample.%s\","
                + "\"icon_link\":\"http://127.0.0.1:1/%s.png\"}";
        Map<String, byte[]> bodies = new HashMap<>();
        // Products body: success flag 1 and three entries with uids 1, 4 and 5.
        bodies.put("/products", Host.utf8("{\"success\":1,\"products\":[" + product(1, "one") + "," + product(4, "two")
                + "," + product(5, "three") + "]}"));
        // The key is built from AppConfig's own splashPath and appId, so the served path follows
        // those fields if they change. The body has empty privacy and ac links and two apps, A and
        // B.
        bodies.put(AppConfig.splashPath + "/" + AppConfig.appId, Host.utf8("{\"privacy_link\":\"\",\"ac_link\":\"\",\"data\":["
                + String.format(app, "A", "a", "a") + "," + String.format(app, "B", "b", "b") + "]}"));
        HttpServer server = Host.serve(bodies);
        try {
            // All three static URLs are set before the first buildActivity, so the activities'
            // first requests already go to the local server.
            MainActivity.productsUrl = Host.url(server) + "/products";
            MainActivity.imageBaseUrl = Host.url(server) + "/image/";
            AppConfig.serviceUrl = Host.url(server);

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits up to 10000 ms for productNames to gain an entry, so the screen is printed
            // only after product data has arrived.
            Host.idleUntil(() -> !MainActivity.productNames.isEmpty(), 10000);
            print(main);

            final AppListActivity home = Robolectric.buildActivity(AppListActivity.class).setup().get();
            // The connectivity broadcast comes before the wait. The grid is printed only once it
            // has at least one child view.
            Host.sendConnectivityChange();
            Host.idleUntil(() -> ((GridView) home.findViewById(R.id.rvApplist)).getChildCount() > 0, 10000);
            print(home);
        } finally {
            // stop(0) shuts the server down with no grace period, even when a wait or a print has
            // thrown.
            server.stop(0);
        }
    }

    private static String product(int uid, String name) {
        return "{\"uid\":\"" + uid + "\",\"name\":\"" + name + ".png\",\"url\":\"market://details?id=sample." + name
                + "\",\"appname\":\"Sample " + name + "\",\"icontype\":\"1\"}";
    }

    private static void print(Activity activity) {
        // Measures and lays out the whole decor view at exactly 1080x1920, so the dump reflects a
        // laid-out screen of that size.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root, "");
    }

    private static void print(View view, String indent) {
        // isShown is false when the view or any ancestor is not VISIBLE, so a hidden view's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Views with no positive id print as "-"; otherwise the resource entry name is used.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
        // Only TextView and its subclasses add their text, in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            // Each level of depth adds two spaces to the indent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
