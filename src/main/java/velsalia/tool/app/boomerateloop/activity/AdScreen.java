/*
 * Runs a full-screen exit screen that asks the user to confirm leaving the app, shows an
 * interstitial ad if one is already loaded, and, when a network is connected, fills a three-column
 * grid with promoted apps taken from MainActivity's static lists. onCreate stores the screen size
 * in AdHelper's static fields, and AdGridHolder reads them to size each card, so the grid must be
 * set up after that step. Confirming, or pressing back twice within two seconds, sends message 111
 * to MainActivity.finishHandler and closes this screen. Tapping a grid card opens that app's URL
 * with an ACTION_VIEW intent.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import velsalia.video.maker.forandroidfreemakevideo.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class AdScreen extends Activity implements View.OnClickListener {

    CardView adCard;
    TextView yesButton, noButton;
    /**
     * Set by the first back press and cleared 2000 ms later by the posted Runnable, so only a
     * second press inside that window exits.
     */
    boolean backPressedOnce = false;
    String categoryKey = "category";
    String categoryIdKey = "categoryid";
    int pageSize = 11;

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            notifyMainAndFinish();
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(AdScreen.this,
                    "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            // The no-argument Handler binds to the calling thread's looper, which here is the UI
            // thread running onBackPressed, so the reset runs on the main thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    backPressedOnce = false;

                }
            }, 2000);
        }
    }

    /**
     * The finish signal is message code 111; when the static handler is null, nothing is sent and
     * finish() is skipped, so the yes button then does nothing, while a double back press still
     * exits through super.onBackPressed.
     */
    private void notifyMainAndFinish() {
        if (MainActivity.finishHandler != null) {
            Message message = new Message();
            message.what = 111;
            MainActivity.finishHandler.sendMessage(message);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.adscreen);

        // The metrics are stored in AdHelper's static fields before the adapter is attached below,
        // because every AdGridHolder constructor reads AdHelper.screenWidth to size its card.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        AdHelper.screenWidth = displayMetrics.widthPixels;
        AdHelper.screenHeight = displayMetrics.heightPixels;

        yesButton = (TextView) findViewById(R.id.yes);
        noButton = (TextView) findViewById(R.id.no);

        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        adCard = (CardView) findViewById(R.id.card_view_ads_item_trending);


        // The interstitial is shown only if it has already finished loading; nothing here starts a
        // load.
        if (AdHelper.interstitialAd != null) {
            if (AdHelper.interstitialAd.isLoaded()) {
                AdHelper.interstitialAd.show();
            }
        }


        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        // When offline, the RecyclerView never gets a layout manager or adapter, so the grid stays
        // empty.
        if (isConnected) {
            GridLayoutManager lLayout = new GridLayoutManager(AdScreen.this, 3);
            RecyclerView rView = (RecyclerView) findViewById(R.id.recyler_grid_ads);
            rView.setHasFixedSize(true);
            rView.setLayoutManager(lLayout);

            // The item count comes from productNames, while binding reads appNames and productUrls
            // at the same index, so these three lists must line up and each must be at least as
            // long as productNames.
            AdGridAdapter rcAdapter = new AdGridAdapter(AdScreen.this, MainActivity.productNames);
            rView.setAdapter(rcAdapter);
        }
    }


    @Override
    public void onClick(View v) {
        if (v == yesButton) {
            notifyMainAndFinish();
        }
        if (v == noButton) {
            // Unlike the yes button, this closes only this screen and sends no message to
            // MainActivity.
            finish();
        }

    }

    public final class AdGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ArrayList<String> items = new ArrayList<String>();
        private Context context;

        public AdGridAdapter(Context context, ArrayList<String> itemsList) {
            this.context = context;
            items = itemsList;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gridview_item_ads, null);
            return new AdGridHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            AdGridHolder adGridHolder = (AdGridHolder) viewHolder;

            adGridHolder.appName.setText(MainActivity.appNames.get(i));

            try {
                // The image URL is imageBaseUrl with the product name appended; any exception is
                // caught and printed, so one bad entry does not stop the other cells from binding.
                ImageLoader.getInstance().displayImage(MainActivity.imageBaseUrl + MainActivity.productNames.get(i), adGridHolder.image, MainActivity.displayOptions, new SimpleImageLoadingListener() {
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public final class AdGridHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView appName;
        ImageView image;
        CardView card;

        public AdGridHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            image = (ImageView) view.findViewById(R.id.android_gridview_image_ads);
            appName = (TextView) view.findViewById(R.id.appname_gridview_ads);
            card = (CardView) view.findViewById(R.id.card_view_ads_item);

            // Sizes are fractions of the screen width, for example 1080 px gives a card of 308 by
            // 270 (1080 / 3.5 truncated, 1080 / 4) and an icon of 180 by 180.
            FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) card.getLayoutParams();
            cardParams.width = (int) (AdHelper.screenWidth / 3.5);
            cardParams.height = AdHelper.screenWidth / 4;

            LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            imageParams.width = AdHelper.screenWidth / 6;
            imageParams.height = AdHelper.screenWidth / 6;

        }

        @Override
        public void onClick(View clickedView) {
            // The adapter position indexes productUrls, the same index that chose the name and
            // image in onBindViewHolder.
            int pos = getAdapterPosition();
            String url = MainActivity.productUrls.get(pos);
            Uri uri = Uri.parse(url);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                // If no activity accepts the flagged intent, a plain ACTION_VIEW intent for the
                // same URL is tried; if that also fails, the error is only printed.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }


}
