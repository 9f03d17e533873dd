/*
 * Declares the listener that receives splash and exit app lists and turns a JSON array into
 * AppInfo entries. ConnectivityReceiver assigns listener and prefsHelper before each callback.
 */
package velsalia.tool.app.boomerateloop.promo;

import java.util.ArrayList;

import org.json.JSONArray;

public final class AppLinkLoader {
    public Listener listener;
    public PrefsHelper prefsHelper;

    public interface Listener {

        void onSplashLoaded(ArrayList<AppInfo> appInfoArrayList);

        void onExitLoaded(ArrayList<AppInfo> appInfoArrayList);
    }

    public static ArrayList<AppInfo> parseAppList(JSONArray jsonArray) {
        // Each element must be an object holding application_name, application_link and icon_link
        // strings. If any element lacks one, the whole result is null, not a partial list. An
        // empty array gives an empty list.
        ArrayList<AppInfo> appInfoArrayList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                AppInfo appInfo = new AppInfo();
                appInfo.applicationName = jsonArray.getJSONObject(i).getString("application_name");
                appInfo.applicationLink = jsonArray.getJSONObject(i).getString("application_link");
                appInfo.iconLink = jsonArray.getJSONObject(i).getString("icon_link");
                appInfoArrayList.add(appInfo);
            }
        } catch (Exception e) {
            appInfoArrayList = null;
        }
        return appInfoArrayList;
    }
}
