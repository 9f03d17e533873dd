/*
 * Runs the app's home screen: a fullscreen activity with a navigation drawer, two action buttons
 * and a grid of linked apps. onCreate wires the views, shows a one-time auto-start settings dialog
 * on some devices, and asks for storage, audio and camera permissions. onRequestPermissionsResult
 * then carries on with whichever action was waiting on a grant, chosen by request code. The grid
 * is filled through the AppLinkLoader.Listener callbacks, which also store the link lists in
 * static AppConfig fields. Each resume deletes a fixed set of output files and registers a
 * connectivity receiver that the next pause unregisters; back presses go through ExitActivity,
 * whose OK result finishes this activity.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import velsalia.tool.app.boomerateloop.adapter.AppListAdapter;
import velsalia.tool.app.boomerateloop.helper.AppStorage;
import velsalia.tool.app.boomerateloop.helper.FileUtils;
import velsalia.tool.app.boomerateloop.promo.AppConfig;
import velsalia.tool.app.boomerateloop.promo.AppInfo;
import velsalia.tool.app.boomerateloop.promo.AppLinkLoader;
import velsalia.tool.app.boomerateloop.promo.ConnectivityReceiver;
import velsalia.tool.app.boomerateloop.promo.PrefsHelper;
import velsalia.video.maker.forandroidfreemakevideo.R;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Acts as its own drawer-item, view-click and link-loader listener, so all three button clicks
 * land in onClick and are told apart by view id.
 */
public final class AppListActivity extends android.support.v7.app.AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, AppLinkLoader.Listener {
    public LinearLayout nativeAdContainer;
    public ImageView bannerView;
    public AppLinkLoader appState;
    private PrefsHelper appRepository;
    private DrawerLayout drawerLayout;
    private ImageView drawerButton, galleryButton, creationButton;
    private GridView appGrid;
    private AppListAdapter appAdapter;
    private com.facebook.ads.InterstitialAd facebookAd;
    private NavigationView navigationView;
    private TextView animatedText;
    private Animation zoomInAnimation, zoomOutAnimation;
    private ConnectivityReceiver connectivityReceiver;


    /**
     * The settings component that the auto-start dialog opens. onCreate sets both just before
     * calling showPermissionDialog, and AutoStartClickListener reads them, so on devices that
     * never get the dialog they stay null.
     */
    String autoStartPackage;
    String autoStartActivity;

    private InterstitialAd interstitialAd;


    /**
     * Builds the blocking auto-start dialog. It cannot be cancelled by back or by an outside
     * touch, so the OK text is the only way out; its AutoStartClickListener dismisses the dialog
     * and records the isPermission flag.
     */
    private void showPermissionDialog(AppListActivity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dailog_permission);
        dialog.setCancelable(false);

        // Both animations are kept in fields because the listeners chain them: the end of zoom-in
        // starts zoom-out, and the end of zoom-out starts nothing, so the text pulses once instead
        // of looping.
        zoomInAnimation = AnimationUtils.loadAnimation(AppListActivity.this, R.anim.zoomin);
        zoomOutAnimation = AnimationUtils.loadAnimation(AppListActivity.this, R.anim.zoomout);

        animatedText = (TextView) dialog.findViewById(R.id.textView);
        animatedText.startAnimation(zoomInAnimation);

        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                animatedText.startAnimation(zoomOutAnimation);
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
        });
        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
            }

            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
        });

        TextView txtDescription2 = (TextView) dialog.findViewById(R.id.txtDescription2);
        // description2 is a format string, and the app name fills its placeholder.
        txtDescription2.setText(String.format(getString(R.string.description2), getString(R.string.app_name)));
        TextView txtOk = (TextView) dialog.findViewById(R.id.txtOk);

        txtOk.setOnClickListener(new AutoStartClickListener(dialog));
        dialog.show();
    }


    /**
     * Asks for all four permissions in one request under code 123, which
     * onRequestPermissionsResult handles. Below API 23 nothing is requested.
     */
    private void requestStoragePermissions()
    {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all four
        // are granted. For example, two refusals give -2, which fails the check below.
        int storagePermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE")+
                ContextCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE")+
                ContextCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.RECORD_AUDIO")+
                ContextCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.CAMERA");

        // If any of the permissions is not granted.
        if(storagePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(AppListActivity.this, "android.permission.READ_EXTERNAL_STORAGE") ||
                    ActivityCompat.shouldShowRequestPermissionRationale(AppListActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")||
                    ActivityCompat.shouldShowRequestPermissionRationale(AppListActivity.this, "android.permission.RECORD_AUDIO") ||
                    ActivityCompat.shouldShowRequestPermissionRationale(AppListActivity.this, "android.permission.CAMERA"))
            {
                // requestPermissions is the API 23 Activity method, so both branches guard on the
                // version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.CAMERA"}, 123);
                }

            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.CAMERA"}, 123);

                }
            }
        }
    }

    /**
     * Starts CameraActivity under request code 112 when the camera permission is held. Otherwise
     * it asks for the permission under 1001, and a grant there calls back into this method.
     */
    private void launchCamera()
    {
        // Check Camera runtime permission.
        if(hasPermission(Manifest.permission.CAMERA))
        {
            // Start CameraActivity.
            Intent captureImageActivityIntent = new Intent(AppListActivity.this, CameraActivity.class);
            startActivityForResult(captureImageActivityIntent, 112);
            // The ad is shown after the camera activity has been started, and only if the ad has
            // already finished loading.
            if (facebookAd != null && facebookAd.isAdLoaded()) {
                facebookAd.show();
            }
        }else
        {
            // Request runtime permission.
            requestPermission(Manifest.permission.CAMERA, 1001);
        }
    }

    /**
     * Checks one permission against this activity and returns true only for PERMISSION_GRANTED.
     */
    private boolean hasPermission(String permission)
    {
        boolean ret = false;
        int hasPermission = ContextCompat.checkSelfPermission(this, permission);
        if(hasPermission == PackageManager.PERMISSION_GRANTED)
        {
            ret = true;
        }

        return ret;
    }


    /**
     * Requests a single permission; the answer arrives in onRequestPermissionsResult with the
     * given code.
     */
    private void requestPermission(String permission, int permissionRequestCode)
    {
        // Should we show an explanation.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);

        } else {

            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
        }
    }


    /**
     * Makes the grid visible and binds a new adapter and click listener to the same list, so a
     * grid position always indexes the list that was bound. Calling this again replaces both.
     */
    public final void showAppList(ArrayList<AppInfo> links) {
        appGrid.setVisibility(View.VISIBLE);

        appAdapter = new AppListAdapter(this, links, false);
        appGrid.setAdapter(appAdapter);
        appGrid.setOnItemClickListener(new AppItemClickListener(links));
    }

    /**
     * A null ad or one that has not loaded yet is skipped silently; nothing waits for it.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * AppLinkLoader.Listener callback. A null or empty list is replaced by a new empty list, so
     * AppConfig.splashLinks is never null after this, and the grid is still shown, just with no
     * items.
     */
    @Override
    public final void onSplashLoaded(ArrayList<AppInfo> links) {
        if (links != null && links.size() > 0) {
            AppConfig.splashLinks = links;
        } else {
            AppConfig.splashLinks = new ArrayList<AppInfo>();
        }
        showAppList(AppConfig.splashLinks);
    }

    /**
     * Applies the same null-or-empty rule to AppConfig.exitLinks, but displays nothing.
     */
    @Override
    public final void onExitLoaded(ArrayList<AppInfo> links) {
        if (links != null && links.size() > 0) {
            AppConfig.exitLinks = links;
        } else {
            AppConfig.exitLinks = new ArrayList<AppInfo>();
        }

    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ExitActivity is started with 1020 from onBackPressed; when it reports OK, this activity
        // finishes with OK as well. Other request codes, including 112, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1020:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    /**
     * Back first closes an open drawer. Otherwise it starts ExitActivity under 1020, and this
     * activity stays open until onActivityResult sees OK.
     */
    @Override
    public final void onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
        } else {
            startActivityForResult(new Intent(this, ExitActivity.class), 1020);
        }
    }

    /**
     * Each button checks its permission first. The camera button goes to launchCamera or asks
     * under 1001. The creation button opens MyCreationActivity and tries the interstitial when
     * external storage may be read; otherwise it asks under 1003.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivDrawer:
                drawerLayout.openDrawer(navigationView);
                break;
            case R.id.ll_gallery:
                if (hasPermission(Manifest.permission.CAMERA)) {
                    launchCamera();
                } else {
                    requestPermission(Manifest.permission.CAMERA, 1001);
                }
                break;
            case R.id.ll_creation:
                if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startActivity(new Intent(this, MyCreationActivity.class));
                    showInterstitialAd();
                } else {
                    requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1003);
                }
                break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and fullscreen features must be requested before setContentView, because
        // requestWindowFeature throws once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_second);


        appState = new AppLinkLoader();
        appRepository = PrefsHelper.getInstance(this);

        AppStorage.createDirs();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        View drawerHeaderView = LayoutInflater.from(this).inflate(R.layout.navigation_header, null);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.addHeaderView(drawerHeaderView);

        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);

        appGrid = (GridView) findViewById(R.id.rvApplist);
        drawerButton = (ImageView) findViewById(R.id.ivDrawer);
        galleryButton = (ImageView) findViewById(R.id.ll_gallery);
        creationButton = (ImageView) findViewById(R.id.ll_creation);
        bannerView = (ImageView) findViewById(R.id.ivBanner);

        galleryButton.setOnClickListener(this);
        creationButton.setOnClickListener(this);
        drawerButton.setOnClickListener(this);
        drawerButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));

            // The dialog keeps coming back on each creation until the isPermission flag is set,
            // which happens when its OK text is tapped. Only four manufacturer names, compared
            // case-insensitively, get a settings component and the dialog; every other device
            // skips it.
            if (!AppConfig.getFlag(this, "isPermission")) {

                if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {

                    autoStartPackage = "com.miui.securitycenter";
                    autoStartActivity = "com.miui.permcenter.autostart.AutoStartManagementActivity";
                    showPermissionDialog(this);

                } else if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {

                    autoStartPackage = "com.coloros.safecenter";
                    autoStartActivity = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
                    showPermissionDialog(this);


                } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("vivo")) {

                    autoStartPackage = "com.vivo.permissionmanager";
                    autoStartActivity = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
                    showPermissionDialog(this);

                } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei")) {

                    autoStartPackage = "com.huawei.systemmanager";
                    autoStartActivity = "com.huawei.systemmanager.optimize.process.ProtectActivity";
                    showPermissionDialog(this);

                }

            }

        // Runs on every creation, whether or not the dialog was shown, and asks only when one of
        // the four permissions is missing.
        requestStoragePermissions();
    }

    /**
     * Handles the four drawer items. Returning false leaves the tapped item unselected in the
     * drawer.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.idRate) {
            try {
                // The market: URI opens the store app. When no activity can handle it, a toast is
                // shown instead of crashing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }

        } else if (item.getItemId() == R.id.idShare) {

            // Shares the banner image together with the store link. The bitmap is written at full
            // PNG quality to image.png in the external cache dir, overwriting any earlier copy,
            // and sent as a file URI through an ACTION_SEND chooser. Any failure, an I/O error
            // included, is rethrown as an unchecked exception.
            Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.banner);
            File file = new File(getExternalCacheDir() + "/image.png");

            try {
                FileOutputStream out = new FileOutputStream(file);
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");

                share.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(Intent.createChooser(share, "Share Image using"));


            } catch (Throwable th) {
                throw new RuntimeException(th);
            }

        } else if (item.getItemId() == R.id.idMore) {
            try {
                // Opens AppConfig.accountLink as a VIEW URI; the same toast covers the case where
                // no handler exists.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.accountLink)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }

        } else if (item.getItemId() == R.id.idPrivacy) {
            startActivity(new Intent(this, WebActivity.class));
        }
        return false;
    }

    /**
     * Pairs with onResume, which registers a new receiver each time, so every registration is
     * removed before the next one is made.
     */
    @Override
    protected final void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1: on a grant, shares the banner the same way as the drawer's share item.
            // Otherwise it asks again to read external storage if that is still missing. In both
            // cases the activity then finishes.
            case 1: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.banner);
                    File file = new File(getExternalCacheDir() + "/image.png");

                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/*");

                        share.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        startActivity(Intent.createChooser(share, "Share Image using"));


                    } catch (Throwable th) {
                        throw new RuntimeException(th);
                    }
                } else {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    }
                }
                finish();
                return;
            }

            // A camera grant re-enters launchCamera, which now passes its check. A refusal or an
            // empty result closes this activity.
            case 1001: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    finish();
                }
                return;
            }
            // A refusal or an empty result closes the activity. A grant opens MyCreationActivity,
            // here under 112, a code that onActivityResult ignores.
            case 1003: {
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
                startActivityForResult(new Intent(AppListActivity.this, MyCreationActivity.class), 112);
                showInterstitialAd();
                return;
            }

            case 1002: {
                if (grantResults.length > 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                return;
            }

            // This answers requestStoragePermissions. If read, write or record-audio was refused
            // and the system would still show the request for one of them, the whole check runs
            // again and repeats the four-permission request while any of them is still not
            // granted; "don't ask again" ends it. The camera result is not looked at here.
            case 123: {
                if (grantResults.length > 0) {
                    boolean isGrantedReadPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean isGrantedWritePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean isGrantedRecordAudio = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if ((!isGrantedReadPermission || !isGrantedWritePermission || !isGrantedRecordAudio)
                            && (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO"))) {
                        requestStoragePermissions();
                    }
                }
                return;
            }

        }
    }

    /**
     * On every return to this screen, deletes any existing file for each index passed to
     * FileUtils.getOutputFile: 0 to 3 and 100 to 104. It then listens for connectivity changes
     * until onPause.
     */
    @Override
    protected final void onResume() {
        super.onResume();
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
        // A new receiver is made on each resume, since onPause unregisters the previous one.
        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Opens the applicationLink of the tapped entry, using the list that was bound to the grid
     * along with this listener.
     */
    final class AppItemClickListener implements AdapterView.OnItemClickListener {
        final ArrayList<AppInfo> items;

        AppItemClickListener(ArrayList<AppInfo> items) {
            this.items = items;
        }

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            boolean connected = false;


            // Counts as online only when an active network is connected or connecting and the
            // Wi-Fi or the mobile network is too. For example, an active network of another type,
            // with both of those down, leaves connected false and shows the offline toast.
            ConnectivityManager connManager = (ConnectivityManager) AppListActivity.this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                android.net.NetworkInfo wifi = connManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobile = connManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE);
                if ((mobile != null && mobile.isConnectedOrConnecting()) || (wifi != null && wifi
                        .isConnectedOrConnecting()))
                    connected = true;// connected to the internet
                else
                    connected = false;
            } else {
                connected = false;
            }

            // A start, or the missing-handler toast, returns early; the closing toast is shown
            // only when offline.
            if (connected) {
                try {
                    // position comes from the grid backed by this same list, so it stays in range.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).applicationLink)));
                    return;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AppListActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(AppListActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the stored auto-start settings screen and passes this package's name as extra_pkgname.
     */
    final class AutoStartClickListener implements View.OnClickListener {
        final Dialog dialog;

        AutoStartClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @SuppressLint("WrongConstant")
        @Override
        public final void onClick(View v) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(autoStartPackage, autoStartActivity));
                intent.putExtra("extra_pkgname", getPackageName());

                // The intent is started only when the package manager resolves it, so on a device
                // without that screen the dialog simply closes.
                if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    startActivity(intent);
                }
                dialog.dismiss();
                // The flag is set on success and on failure alike, so onCreate does not show the
                // dialog again.
                AppConfig.setFlag(AppListActivity.this, "isPermission");

            } catch (Throwable t) {

                // Any failure, such as a security error from startActivity, is logged and then
                // handled as if the screen had opened.
                Log.e(" ", "Failed to launch AutoStart Screen ", t);
                dialog.dismiss();
                AppConfig.setFlag(AppListActivity.this, "isPermission");

            }
        }
    }

}
