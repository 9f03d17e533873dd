/*
 * Takes a file path from the "video" extra and a container name from "outputFormat". It plays the
 * file in a looping player that starts itself once prepared. The share button wraps the file in a
 * content URI from the package's ".provider" authority and offers it through a chooser with MIME
 * type "video/" plus that format, for example video/mp4.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import velsalia.video.maker.forandroidfreemakevideo.R;

import java.io.File;

/**
 * Plays the saved video and shares it through GenericFileProvider.
 */
public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // The caller must supply the "video" extra. new File(null) throws NullPointerException.
        final File video = new File(getIntent().getStringExtra("video"));
        final String outputFormat = getIntent().getStringExtra("outputFormat");

        BetterVideoPlayer videoPlayer = (BetterVideoPlayer) findViewById(R.id.videoplayer);
        videoPlayer.setCallback(new com.halilibo.bettervideoplayer.BetterVideoCallback() {
            @Override
            public void onPrepared(BetterVideoPlayer player) {
                player.start();
            }
        });
        videoPlayer.setLoop(true);
        videoPlayer.setSource(Uri.fromFile(video));

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A content URI with a read grant lets the receiving app open the file without
                // storage permission. getUriForFile throws IllegalArgumentException if the file
                // lies outside the paths configured for that authority.
                Uri uri = FileProvider.getUriForFile(ShareActivity.this, getPackageName() + ".provider", video);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/" + outputFormat);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share video using"));
            }
        });
    }
}
