/*
 * Holds the promo settings in static fields: the service base URL, app id, and splash and exit
 * paths that ConnectivityReceiver joins into request URLs. It also holds the privacy and account
 * links that responses overwrite, and the link lists that the receiver checks. Its helpers check
 * for an active connection and keep boolean flags in a preferences file named after the package,
 * not the app_name file.
 */
package velsalia.tool.app.boomerateloop.promo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public final class AppConfig {
    public static String appId = "YOUR_APP_ID";
    public static String appName = "Boomrate Loop";
    public static String storeUrl = "https://play.google.com/store/apps/details?id=";
    public static String packageName = "velsalia.video.maker.forandroidfreemakevideo";

    public static String privacyLink = "";

    public static String accountLink = "";

    public static boolean enabled = true;

    public static String exitPath = "/app_link/sample_publisher_exit";
    public static String splashPath = "/app_link/sample_publisher_splash";

    public static ArrayList<String> stringList = new ArrayList<>();
    public static String serviceUrl = "https://promo-service.example/dj/service";

    public static ArrayList<AppInfo> exitLinks = new ArrayList<>();
    public static ArrayList<AppInfo> splashLinks = new ArrayList<>();

    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline, as does a network that exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean getFlag(Context context, String key) {
        SharedPreferences base = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A key that was never set reads as false.
        return base.getBoolean(key, false);
    }

    public static void setFlag(Context context, String key) {
        SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        // Flags can only be set to true here; nothing in this class clears them.
        edit.putBoolean(key, true);
        edit.apply();
    }


}
