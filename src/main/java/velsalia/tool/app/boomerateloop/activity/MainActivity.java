/*
 * Builds the home screen. Two tiles open the saved-creations list and the camera. When a network
 * is present, a Volley request downloads a JSON product list, which is filtered and sorted into
 * public static buckets, then shown as a grid of other apps plus one highlighted banner entry.
 * onCreate must set the image display options and AdHelper's screen size before the response
 * arrives, because populateAds, AdsAdapter and AdViewHolder read both. The static lists are shared
 * with other classes and are cleared and refilled on each successful response. populateAds then
 * rebuilds the parallel name, icon and URL lists that the grid indexes by position.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import velsalia.video.maker.forandroidfreemakevideo.R;
import velsalia.tool.app.boomerateloop.helper.FileUtils;
import velsalia.tool.app.boomerateloop.promo.AppLinkLoader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {


    /**
     * Built once in onCreate and read by populateAds and every grid cell; the app icon stands in
     * while an image loads, when its URI is empty and when loading fails.
     */
    public static DisplayImageOptions displayOptions;
    private LinearLayout cameraLayout, albumLayout;
    JSONArray products = null;
    /**
     * Public and static so code outside this activity can post to it; only a message whose what is
     * 111 finishes the activity, and every other message is ignored.
     */
    public static Handler finishHandler;
    private int gridColumns = 3;
    /**
     * Set to true when an icontype 2 entry with uid 100 arrives. Nothing here resets it to false,
     * so it stays true for the life of the process once set.
     */
    public static boolean hasSpecialAd = false;

    /**
     * Parallel lists filled by populateAds in mainProducts order, so index i in each describes the
     * same product: appNames holds the label, productNames holds the image file name appended to
     * imageBaseUrl, and productUrls holds the link that a tap opens.
     */
    public static ArrayList<String> productNames = new ArrayList<String>();
    public static ArrayList<String> appNames = new ArrayList<String>();
    public static ArrayList<String> productUrls = new ArrayList<String>();
    /**
     * Each product map carries the keys uid, name, url, appname and icontype, all as strings.
     */
    public static ArrayList<HashMap<String, String>> bannerProducts = new ArrayList<HashMap<String, String>>();
    public static ArrayList<HashMap<String, String>> featuredProducts = new ArrayList<HashMap<String, String>>();
    public static String imageBaseUrl = "http://ads.example/grape/image/";
    public static String productsUrl = "http://ads.example/grape/get_all_products.php";
    public static ArrayList<HashMap<String, String>> mainProducts = new ArrayList<HashMap<String, String>>();
    public static ArrayList<HashMap<String, String>> extraProducts = new ArrayList<HashMap<String, String>>();

    AppLinkLoader adState = new AppLinkLoader();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        AdHelper.loadInterstitial(getResources().getString(R.string.inter_ad),this);

        AdHelper.loadAds(MainActivity.this);

        cameraLayout = (LinearLayout) findViewById(R.id.llCamera);
        albumLayout = (LinearLayout) findViewById(R.id.llAlbum);


        albumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, MyCreationActivity.class);
                startActivity(i);
            }
        });

        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, CameraActivity.class);
                startActivity(i);

            }
        });


        // The image loader is a process-wide singleton, so the configuration given here also
        // serves the adapter and the banner icon.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(new ImageLoaderConfiguration.Builder(MainActivity.this).build());
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageForEmptyUri(R.drawable.appicon);
        optionsBuilder.showImageOnFail(R.drawable.appicon);
        optionsBuilder.showImageOnLoading(R.drawable.appicon);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        displayOptions = optionsBuilder.build();


        // Screen size goes into AdHelper's static fields because populateAds and AdViewHolder
        // compute every icon and card size as a fraction of the width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        AdHelper.screenWidth = displayMetrics.widthPixels;
        AdHelper.screenHeight = displayMetrics.heightPixels;


        // Without an active network no request is made, so populateAds never runs and the grid and
        // banner stay in their layout state.
        if (isNetworkAvailable()) {

            // Volley delivers onResponse on the main thread, which lets populateAds touch views
            // directly.
            StringRequest request = new StringRequest(productsUrl, new Response.Listener<String>() {


                @Override
                public void onResponse(String jsonres) {

                    try {
                        JSONObject jsonObject = new JSONObject(jsonres);

                        // Any success value other than 1 leaves the static lists untouched, and
                        // populateAds then shows whatever they already held.
                        if (jsonObject.getInt("success") == 1) {

                            products = jsonObject.getJSONArray("products");
                            // Clearing all four buckets first keeps a repeated response from
                            // duplicating entries in the shared static lists.
                            mainProducts.clear();
                            featuredProducts.clear();
                            bannerProducts.clear();
                            extraProducts.clear();

                            for (int i = 0; i < products.length(); i++) {
                                JSONObject c = products.getJSONObject(i);

                                // Entries whose url contains this app's own package name are
                                // skipped, so the app never lists itself.
                                String currentApp = c.getString("url");
                                if (currentApp.contains(getPackageName())) {
                                    continue;
                                }

                                // The package name is the text between the first '=' and the next
                                // '&'. For a url ending in ?id=a.b&hl=en, split("=") gives a.b&hl
                                // at index 1, and split("&") then leaves a.b.
                                String packagename = c.getString("url").split("=")[1].split("&")[0];

                                // Apps already installed on the device are dropped before any map
                                // is built, so they reach no bucket.
                                if (isPackageInstalled(packagename)) {
                                    continue;
                                } else
                                    System.out.println("llllllllllllllllllllllllllll>>>>>" + packagename);

                                // Storing each json item in variable
                                String uid = c.getString("uid");
                                String name = c.getString("name");
                                String url = c.getString("url");
                                String appname = c.getString("appname");
                                String icontype = c.getString("icontype");

                                HashMap<String, String> map = new HashMap<String, String>();

                                map.put("uid", uid);
                                map.put("name", name);
                                map.put("url", url);
                                map.put("appname", appname);
                                map.put("icontype", icontype);

                                // icontype 1 goes to the grid. Entries with uid 1, 2 or 3 become
                                // featured and the rest go to mainProducts. Every uid and icontype
                                // must parse as an integer.
                                if (Integer.parseInt(icontype) == 1) {

                                    if (Integer.parseInt(uid) == 1 || Integer.parseInt(uid) == 2 || Integer.parseInt(uid) == 3) {
                                        featuredProducts.add(map);
                                    } else
                                        mainProducts.add(map);

                                }

                                // icontype 0 goes to bannerProducts and icontype 2 to
                                // extraProducts. Any other icontype value is built into a map but
                                // stored nowhere.
                                if (Integer.parseInt(icontype) == 0) {

                                    bannerProducts.add(map);
                                } else if (Integer.parseInt(icontype) == 2) {

                                    if (Integer.parseInt(uid) == 100) {
                                        hasSpecialAd = true;
                                    }

                                    extraProducts.add(map);
                                }


                            }

                            // Only the non-featured entries are shuffled. Featured entries are
                            // then each inserted at index 0, which reverses their order: featured
                            // A, B, C end up as C, B, A ahead of the shuffled rest.
                            Collections.shuffle(mainProducts);

                            for (int i = 0; i < featuredProducts.size(); i++) {
                                mainProducts.add(0, featuredProducts.get(i));
                            }


                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after every response, including a failed parse or a success other than
                    // 1, so the grid always reflects the current contents of mainProducts.
                    populateAds();
                }
            }, new Response.ErrorListener() {
                // A request error is ignored and populateAds is not called.
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });


            Volley.newRequestQueue(this).add(request);
        }


        // The handler is recreated on each onCreate, so the static field always points at the most
        // recently created instance.
        finishHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 111) {
                    MainActivity.this.finish();
                }
                // Returning false tells Handler the message was not consumed, so its own
                // handleMessage also runs.
                return false;
            }
        });


    }


    /**
     * Deletes any existing output file for indices 0 to 3 and 100 to 104 of
     * FileUtils.getOutputFile. An index whose file is absent is skipped, and the result of delete
     * is not checked.
     */
    public static void deleteSavedVideos() {

        if (FileUtils.getOutputFile(0).exists()) {
            FileUtils.getOutputFile(0).delete();
        }


        if (FileUtils.getOutputFile(1).exists()) {
            FileUtils.getOutputFile(1).delete();
        }

        if (FileUtils.getOutputFile(2).exists()) {
            FileUtils.getOutputFile(2).delete();
        }
        if (FileUtils.getOutputFile(3).exists()) {
            FileUtils.getOutputFile(3).delete();
        }

        if (FileUtils.getOutputFile(100).exists()) {
            FileUtils.getOutputFile(100).delete();
        }
        if (FileUtils.getOutputFile(101).exists()) {
            FileUtils.getOutputFile(101).delete();
        }

        if (FileUtils.getOutputFile(102).exists()) {
            FileUtils.getOutputFile(102).delete();
        }

        if (FileUtils.getOutputFile(103).exists()) {
            FileUtils.getOutputFile(103).delete();
        }

        if (FileUtils.getOutputFile(104).exists()) {
            FileUtils.getOutputFile(104).delete();
        }


    }


    /**
     * Counts any active network as available, without checking whether it is actually connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager mgrcon = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return mgrcon.getActiveNetworkInfo() != null;
    }


    /**
     * Looks the package up with GET_ACTIVITIES. NameNotFoundException is the only signal for "not
     * installed", and it returns false.
     */
    final boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean isInstalled = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }


    /**
     * Rebuilds the three parallel lists from mainProducts, binds the grid, and then fills the
     * banner from the second product. The outer catch keeps any failure in view setup from
     * escaping the Volley callback.
     */
    final void populateAds() {
        appNames.clear();
        productNames.clear();
        productUrls.clear();

        try {
            for (int i = 0; i < mainProducts.size(); i++) {
                appNames.add(mainProducts.get(i).get("appname"));
                productNames.add(mainProducts.get(i).get("name"));
                productUrls.add(mainProducts.get(i).get("url"));
            }

            // gridColumns is 3, so the grid lays out three products per row.
            GridLayoutManager layoutManager
                    = new GridLayoutManager(MainActivity.this, gridColumns);
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyler_grid_ads);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setNestedScrollingEnabled(false);
            // The adapter takes productNames for its item count, so the grid shows one cell per
            // entry in mainProducts.
            AdsAdapter adapter = new AdsAdapter(MainActivity.this, productNames);
            recyclerView.setAdapter(adapter);


            try {
                ImageView topadicon = (ImageView) findViewById(R.id.topadicon);
                LinearLayout topAdLayout = (LinearLayout) findViewById(R.id.lineartopAd);
                topAdLayout.setVisibility(View.VISIBLE);
                TextView topadname = (TextView) findViewById(R.id.topadname);
                topadname.setVisibility(View.VISIBLE);
                topadname.setSelected(true);
                TextView topadsinstall = (TextView) findViewById(R.id.topadsinstall);
                topadsinstall.setVisibility(View.VISIBLE);
                setAlphaAnimation(topadsinstall);

                // Sizes scale with screen width. At a width of 1080 px the icon is 216 by 216, the
                // install label 270 by 135, and the name 540 wide.
                LinearLayout.LayoutParams topadiconparam = (LinearLayout.LayoutParams) topadicon.getLayoutParams();
                topadiconparam.width = AdHelper.screenWidth / 5;
                topadiconparam.height = AdHelper.screenWidth / 5;

                LinearLayout.LayoutParams topadsinstallparam = (LinearLayout.LayoutParams) topadsinstall.getLayoutParams();
                topadsinstallparam.width = AdHelper.screenWidth / 4;
                topadsinstallparam.height = AdHelper.screenWidth / 8;

                LinearLayout.LayoutParams topadnameparam = (LinearLayout.LayoutParams) topadname.getLayoutParams();
                topadnameparam.width = AdHelper.screenWidth / 2;


                // The banner always uses index 1 of mainProducts, the second entry after featured
                // items have been placed first.
                String topimagename = mainProducts.get(1).get("name");
                try {

                    ImageLoader.getInstance().displayImage(imageBaseUrl + topimagename, topadicon, displayOptions, new SimpleImageLoadingListener() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


                topadname.setText(mainProducts.get(1).get("appname"));


                topAdLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The tap is acted on only while mainProducts still holds a second entry,
                        // since the list is static and may have been cleared and refilled since
                        // the banner was set up.
                        if (mainProducts.size() > 1) {


                            String url = mainProducts.get(1).get("url");
                            Uri uri = Uri.parse(url);


                            // If no activity accepts the flagged intent, a second attempt sends a
                            // plain ACTION_VIEW intent with no flags. A failure there is only
                            // printed.
                            Intent likeintent = new Intent(Intent.ACTION_VIEW, uri);
                            likeintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);


                            try {
                                MainActivity.this.startActivity(likeintent);
                            } catch (ActivityNotFoundException e) {
                                try {
                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                } catch (ActivityNotFoundException e2) {
                                    e2.printStackTrace();
                                }
                            }

                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {

        // With a network, back opens AdScreen and leaves this activity running. Without one, it
        // asks for confirmation instead.
        if (isNetworkAvailable()) {

            Intent intent = new Intent(this, AdScreen.class);
            startActivity(intent);
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);
            alert.setMessage(R.string.sure_exit);


            alert.setPositiveButton(R.string.alert_yes_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Yes finishes the activity and then kills the whole process, so no
                            // other activity of the app survives.
                            finish();
                            Process.killProcess(Process.myPid());

                        }
                    });


            alert.setNegativeButton(R.string.alert_no_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            // The neutral button only dismisses the dialog.
            alert.setNeutralButton(R.string.rateus, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                }


            });

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }

    }


    /**
     * Pulses the view's alpha between 0.6 and 1.0. Each pass takes 300 ms and REVERSE plays it
     * back, so one full pulse lasts 600 ms and repeats until the view is cleared.
     */
    public void setAlphaAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.6f, 1.0f);
        anim.setDuration(300);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);
    }


    /**
     * The adapter's item count comes from the list passed in, while binding reads the static
     * appNames and productNames directly, so all three must have the same length.
     */
    public final class AdsAdapter extends RecyclerView.Adapter {

        ArrayList<String> names = new ArrayList<String>();
        private Context context;


        public AdsAdapter(Context context, ArrayList<String> names) {

            this.context = context;
            this.names = names;

        }

        @Override
        public int getItemCount() {
            return names.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflating with a null parent creates the cell without parent layout params;
            // AdViewHolder then casts the card's params to FrameLayout.LayoutParams, which depends
            // on the item layout.
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.gridview_item_ads, null);
            return new AdViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
            AdViewHolder adViewHolder = (AdViewHolder) viewHolder;

            adViewHolder.nameView.setText(appNames.get(i));
            ImageLoader.getInstance().displayImage(imageBaseUrl + productNames.get(i), adViewHolder.iconView, displayOptions, new SimpleImageLoadingListener() {
            });
        }
    }

    /**
     * Each cell sizes itself from AdHelper.screenWidth and opens the product URL at its position
     * when tapped.
     */
    public final class AdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView iconView;
        TextView nameView;
        CardView cardView;

        public AdViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            iconView = (ImageView) itemView.findViewById(R.id.android_gridview_image_ads);
            nameView = (TextView) itemView.findViewById(R.id.appname_gridview_ads);

            cardView = (CardView) itemView.findViewById(R.id.card_view_ads_item);
            FrameLayout.LayoutParams cardparam = (FrameLayout.LayoutParams) cardView.getLayoutParams();
            // At a width of 1080 px the card is 308 by 322, since 1080/3.5 and 1080/3.35 are
            // truncated by the int cast, and the icon is 180 by 180.
            cardparam.width = (int) (AdHelper.screenWidth / 3.5);
            cardparam.height = (int) (AdHelper.screenWidth / 3.35);

            LinearLayout.LayoutParams imgparam = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            imgparam.width = AdHelper.screenWidth / 6;
            imgparam.height = AdHelper.screenWidth / 6;

        }

        @Override
        public void onClick(View view) {

            // The adapter position indexes productUrls, which populateAds filled in the same order
            // as the names the grid shows.
            int i = getAdapterPosition();
            String url = productUrls.get(i);
            Uri uri = Uri.parse(url);

            Intent likeintent = new Intent(Intent.ACTION_VIEW, uri);
            likeintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                MainActivity.this.startActivity(likeintent);
            } catch (ActivityNotFoundException e) {
                try {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    ImageLoader imageLoader;

}
