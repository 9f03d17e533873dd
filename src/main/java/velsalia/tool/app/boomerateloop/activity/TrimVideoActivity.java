/*
 * Reads the clip's duration once and sets the range bar to 0..duration in milliseconds. On Done it
 * runs one FFmpeg command over the selected span. On success the output is copied into two more
 * slots, and the edit screen opens with the span's ends as its positions. The progress dialog is
 * shown from the handler's onStart and dismissed on both success and failure.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import velsalia.tool.app.boomerateloop.helper.FileUtils;
import velsalia.video.maker.forandroidfreemakevideo.R;

import java.io.File;
import java.io.IOException;

/**
 * Plays a clip and trims the span chosen on the range bar (in milliseconds) into file 103, then
 * hands it to the edit screen as file 102, which makes that screen run only its reverse pass.
 */
public class TrimVideoActivity extends AppCompatActivity {

    private RangeSeekBar<Integer> rangeSeekBar;
    private ProgressDialog progressDialog;
    private File video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);

        video = new File(getIntent().getStringExtra("video"));

        BetterVideoPlayer videoPlayer = (BetterVideoPlayer) findViewById(R.id.videoplayer);
        videoPlayer.setCallback(new com.halilibo.bettervideoplayer.BetterVideoCallback() {
            @Override
            public void onPrepared(BetterVideoPlayer player) {
                player.start();
            }
        });
        videoPlayer.setLoop(true);
        videoPlayer.setSource(Uri.fromFile(video));

        // The duration metadata is a string of milliseconds. If the file reports none, parseInt
        // receives null and throws NumberFormatException, so the file must be readable media.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getAbsolutePath());
        int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // release() is declared with IOException here, so the catch is needed to compile. A
        // failure is only logged.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        rangeSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.rangeSeekBar);
        rangeSeekBar.setRangeValues(0, duration);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while FFmpeg runs. Only the response
        // handler closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected values are in milliseconds because the bar's range came straight
                // from the duration.
                trim(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
            }
        });
    }

    /**
     * Encodes as VideoProcessor does: mpeg4, no audio, "-qscale 1".
     */
    private void trim(final int start, final int end) {
        // Milliseconds are turned into seconds. For a span of 1000..2000 ms this gives -ss 1.0 and
        // -t 1.0, one second starting at the one-second mark. -ss before -i seeks the input, -y
        // overwrites an existing file 103, and -an drops the audio.
        String[] ffmpegArgs = {"-y", "-ss", String.valueOf(start / 1000.0), "-i", video.getAbsolutePath(),
                "-t", String.valueOf((end - start) / 1000.0), "-an", "-qscale", "1", "-c:v", "mpeg4",
                FileUtils.getOutputFile(103).getAbsolutePath()};
        try {
            // execute throws FFmpegCommandAlreadyRunningException while another command is still
            // running. That case is only logged, so a tap during a run has no visible effect.
            FFmpeg.getInstance(getApplicationContext()).execute(ffmpegArgs, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onSuccess(String message) {
                    progressDialog.dismiss();
                    try {
                        // Both copies must succeed before the edit screen opens. If either fails,
                        // the user sees the error toast and the method stops.
                        FileUtils.copyFile(FileUtils.getOutputFile(103), FileUtils.getOutputFile(102));
                        FileUtils.copyFile(FileUtils.getOutputFile(103), FileUtils.getOutputFile(0));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(TrimVideoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // start and end go on as the edit screen's startPosition and endPosition
                    // extras, in milliseconds.
                    FileUtils.openVideoEdit(TrimVideoActivity.this, FileUtils.getOutputFile(102), new int[]{start, end});
                }

                @Override
                public void onFailure(String message) {
                    progressDialog.dismiss();
                    Toast.makeText(TrimVideoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }
}
