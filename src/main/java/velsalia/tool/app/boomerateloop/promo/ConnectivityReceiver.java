/*
 * Reacts to broadcasts only when its host is an AppListActivity, switching that screen between an
 * online and an offline layout. When online, it shows any splash links already held and requests
 * the splash list from the promo service. It caches the raw response, updates the privacy and
 * account links, and hands the parsed list to the activity. It requests the exit list only while
 * none is held. Offline, it rebuilds the splash list from the cached JSON, so a first successful
 * online fetch is needed before anything appears offline.
 */
package velsalia.tool.app.boomerateloop.promo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import velsalia.tool.app.boomerateloop.activity.AppListActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("NullableProblems")
public final class ConnectivityReceiver extends WakefulBroadcastReceiver {
    /**
     * The context passed at construction; onReceive checks this instead of the context the
     * broadcast supplies.
     */
    Context host;

    public ConnectivityReceiver(Context context) {
        host = context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (host instanceof AppListActivity) {
            AppListActivity activity = (AppListActivity) host;
            if (AppConfig.isNetworkAvailable(activity)) {
                // The online layout hides the banner and shows the native container; the offline
                // branch below does the reverse.
                activity.bannerView.setVisibility(View.GONE);
                activity.nativeAdContainer.setVisibility(View.VISIBLE);
                if (AppConfig.splashLinks.size() > 0) {
                    activity.showAppList(AppConfig.splashLinks);
                }
                final AppLinkLoader appState = activity.appState;
                String splashUrl = AppConfig.splashPath;
                // Sets PrefsHelper's static context before the request is queued, because the
                // response handler's putString reads that context.
                appState.prefsHelper = PrefsHelper.getInstance(activity);
                try {
                    // A new request queue is built on every online broadcast. With a non-null JSON
                    // body this Volley constructor sends a POST, here with an empty object, to
                    // serviceUrl + splashPath + "/" + appId.
                    Volley.newRequestQueue(activity)
                            .add(new JsonObjectRequest(
                                    AppConfig.serviceUrl + splashUrl + "/" + AppConfig.appId,
                                    new JSONObject(),
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public final void onResponse(JSONObject response) {
                                            try {
                                                Log.e("reponse v splash", "" + response.toString());
                                                if (response != null) {
                                                    // The raw response is cached before any field is
                                                    // read, so a reply missing privacy_link is still
                                                    // stored for the offline restore.
                                                    PrefsHelper.putString("splash1_json", response.toString());
                                                    // getString throws when the key is missing, which
                                                    // sends control to the catch below and reports null.
                                                    AppConfig.privacyLink = response.getString("privacy_link");
                                                    AppConfig.accountLink = response.getString("ac_link");
                                                    // getJSONArray throws instead of returning null when
                                                    // data is absent, so a missing list also ends in the
                                                    // catch.
                                                    JSONArray jsonArray = response.getJSONArray("data");
                                                    if (jsonArray != null) {
                                                        // The listener is reassigned to the activity just
                                                        // before each callback, so the result goes to this
                                                        // host.
                                                        appState.listener = activity;
                                                        // parseAppList returns null when any entry is
                                                        // malformed, so onSplashLoaded can still receive
                                                        // null on this path.
                                                        appState.listener.onSplashLoaded(AppLinkLoader.parseAppList(jsonArray));
                                                    }
                                                } else {
                                                    appState.listener = activity;
                                                    appState.listener.onSplashLoaded(null);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                appState.listener = activity;
                                                appState.listener.onSplashLoaded(null);
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public final void onErrorResponse(VolleyError error) {
                                    Log.e("Error", "Error: " + error.getMessage());
                                    appState.listener = activity;
                                    appState.listener.onSplashLoaded(null);
                                }
                            }));
                } catch (Exception e) {
                    // Catches failures raised while building or queuing the request, and still
                    // reports null so the activity is told.
                    e.printStackTrace();
                    appState.listener = activity;
                    appState.listener.onSplashLoaded(null);
                }

                // The splash list is requested on every online broadcast, but the exit list only
                // while exitLinks is empty.
                if (AppConfig.exitLinks.size() <= 0) {
                    // The same loader object as appState, so setting its listener also changes the
                    // listener used by the splash callbacks.
                    final AppLinkLoader exitState = activity.appState;
                    String exitUrl = AppConfig.exitPath;
                    exitState.prefsHelper = PrefsHelper.getInstance(activity);
                    try {
                        Volley.newRequestQueue(activity)
                                .add(new JsonObjectRequest(
                                        AppConfig.serviceUrl + exitUrl + "/" + AppConfig.appId,
                                        new JSONObject(),
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public final void onResponse(JSONObject response) {
                                                try {
                                                    Log.e("reponse v exit", "" + response.toString());
                                                    if (response != null) {
                                                        // Cached under exit_json; the offline branch reads
                                                        // only splash1_json, so this cache is not restored
                                                        // there.
                                                        PrefsHelper.putString("exit_json", response.toString());
                                                        AppConfig.privacyLink = response.getString("privacy_link");
                                                        AppConfig.accountLink = response.getString("ac_link");
                                                        JSONArray jsonArray = response.getJSONArray("data");
                                                        if (jsonArray != null) {
                                                            exitState.listener = activity;
                                                            exitState.listener.onExitLoaded(AppLinkLoader.parseAppList(jsonArray));
                                                        }
                                                    } else {
                                                        // Like the splash handler, a failed or unusable
                                                        // reply reports null through onExitLoaded.
                                                        exitState.listener = activity;
                                                        exitState.listener.onExitLoaded(null);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    exitState.listener = activity;
                                                    exitState.listener.onExitLoaded(null);
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public final void onErrorResponse(VolleyError error) {
                                        Log.e("Error", "Error: " + error.getMessage());
                                        exitState.listener = activity;
                                        exitState.listener.onExitLoaded(null);
                                    }
                                }));
                    } catch (Exception e) {
                        e.printStackTrace();
                        exitState.listener = activity;
                        exitState.listener.onExitLoaded(null);
                    }
                }
            } else {
                activity.bannerView.setVisibility(View.VISIBLE);
                activity.nativeAdContainer.setVisibility(View.GONE);
                String parameterValue;
                // getString returns "" when nothing was cached or PrefsHelper has no context yet,
                // which skips the offline restore.
                if (!TextUtils.isEmpty(parameterValue = PrefsHelper.getString("splash1_json"))) {
                    JSONObject reader;
                    try {
                        reader = new JSONObject(parameterValue);
                        // optString returns an empty string, never null, for a missing key, so the
                        // emptiness test decides. A missing or empty ac_link keeps the previous
                        // accountLink.
                        if (reader.optString("ac_link") != null &&
                                !TextUtils.isEmpty(reader.optString("ac_link"))) {
                            AppConfig.accountLink = reader.optString("ac_link");
                        }
                        if (reader.optString("privacy_link") != null &&
                                !TextUtils.isEmpty(reader.optString("privacy_link"))) {
                            AppConfig.privacyLink = reader.optString("privacy_link");
                        }

                        // Throws when data is absent, and the JSONException catch below then skips
                        // showing any list.
                        JSONArray jsonArray = reader.getJSONArray("data");
                        // An empty cached list shows nothing; a malformed one makes parseAppList
                        // return null, and that null is passed to showAppList.
                        if (jsonArray.length() != 0) {
                            ArrayList<AppInfo> appInfoArrayList = AppLinkLoader.parseAppList(jsonArray);
                            activity.showAppList(appInfoArrayList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
