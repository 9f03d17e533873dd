/*
 * Shows videos collected under AppStorage.rootDir in a two-column grid and plays one in an
 * external viewer when it is tapped. onCreate refills the shared AppStorage.videoPaths only when
 * storage read access is held, and asks for access otherwise. A granted request recreates the
 * activity so that onCreate runs again with access. The list is sorted before it goes to
 * VideoAdapter, whose clicks come back through onVideoClick with an index into that same static
 * list.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import velsalia.video.maker.forandroidfreemakevideo.R;
import velsalia.tool.app.boomerateloop.adapter.VideoAdapter;
import velsalia.tool.app.boomerateloop.helper.AppStorage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;

public class MyCreationActivity extends android.support.v7.app.AppCompatActivity implements
        VideoAdapter.VideoItemListener {

    private ImageView backIcon;
    private RecyclerView videoList;
    private TextView emptyText;

    /**
     * The static list is cleared before collecting, so each refresh rebuilds it from the files on
     * disk rather than adding to old entries.
     */
    private static void refreshVideoList() {

        AppStorage.videoPaths.clear();
        AppStorage.collectVideos(new File(AppStorage.rootDir.getAbsolutePath()));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);

            AdHelper.loadAds(MyCreationActivity.this);


        backIcon = (ImageView) findViewById(R.id.icBack);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        emptyText = (TextView) findViewById(R.id.txtNoVideo);
        videoList = (RecyclerView) findViewById(R.id.rv_videolist);



        // Below Android M the storage permission is granted at install, so the list is refreshed
        // at once. On M and later it is refreshed only when the permission is already held;
        // otherwise request code 5 is sent and videoPaths keeps whatever it already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            refreshVideoList();

        } else {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                refreshVideoList();

            } else {

                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                }
            }
        }

        // Sorting and then reversing gives descending path order. Paths ending in a.mp4 and b.mp4
        // are listed as b.mp4 then a.mp4.
        Collections.sort(AppStorage.videoPaths);
        Collections.reverse(AppStorage.videoPaths);


        if (AppStorage.videoPaths.size() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            videoList.setVisibility(View.GONE);
        } else {
            Log.e("size", "" + AppStorage.videoPaths.size());
            emptyText.setVisibility(View.GONE);
            videoList.setVisibility(View.VISIBLE);
        }

        // The adapter gets the static list itself, so onVideoClick's position indexes the same
        // entries the grid shows.
        VideoAdapter videoAdapter = new VideoAdapter(MyCreationActivity.this, AppStorage.videoPaths, this);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
        videoList.setLayoutManager(layoutManager);
        videoList.setAdapter(videoAdapter);


    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 5:
                // On a grant, recreate reruns onCreate, which now passes the permission check and
                // refreshes the list. On a denial, access is asked for again only while the system
                // still allows a rationale.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recreate();
                } else {
                    if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                    }
                }
                break;
        }
    }





    @Override
    public void onVideoClick(int position) {
        // From Android N, sending a file URI to another app throws FileUriExposedException. The
        // StrictMode check is switched off by reflection before the file URI is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent videoIntent = new Intent();
        videoIntent.setAction(android.content.Intent.ACTION_VIEW);
        videoIntent.setDataAndType(Uri.fromFile(new File(AppStorage.videoPaths.get(position))), "video/*");
        startActivity(videoIntent);


    }
}
