/*
 * Hosts the editing screen for a clip. onCreate has VideoProcessor encode the chosen part of the
 * incoming video, and the player then shows output file 100, which the reverse, loop, reset and
 * filter tools rewrite. prepareClips rebuilds file 100 by concatenating file 0 (the forward clip)
 * and file 1 (the reverse clip) in the chosen order and count. The speed tool re-encodes file 0 or
 * file 1 at new rates. Filters always start from file 101, an unfiltered copy of file 100 taken
 * before the first filter; clearFilter drops that copy before each rebuild. Done copies file 100
 * to a timestamped file and opens ShareActivity.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import velsalia.tool.app.boomerateloop.helper.AppStorage;
import velsalia.tool.app.boomerateloop.helper.FileUtils;
import velsalia.tool.app.boomerateloop.helper.VideoProcessor;
import velsalia.video.maker.forandroidfreemakevideo.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener so one onClick switch serves the toolbar icons, the Done button
 * and the seven filter thumbnails, all registered in onCreate.
 */
public class VideoEditActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView speedButton, loopButton;

    /**
     * reverseMode picks the clip order in prepareClips: 0 is forward only, 1 reverse only, 2
     * forward then reverse (the default) and 3 reverse then forward. prepareClips repeats its clip
     * or pair loopCount + 1 times, so the default 2 plays each clip three times. forwardFps and
     * reverseFps start from the stored frame-rate preference.
     */
    int reverseMode = 2, loopCount = 2, forwardFps, reverseFps;
    /**
     * Holds the pending pick in the reverse dialog; it is copied into reverseMode only when Apply
     * is pressed, so closing the dialog any other way leaves reverseMode unchanged.
     */
    int selectedReverseMode = 2;
    /**
     * Passed to every VideoProcessor call together with progressDialog; the callback set in
     * onCreate starts playback whenever a source finishes preparing.
     */
    public BetterVideoPlayer videoPlayer;
    /**
     * Created once in onCreate, made non-cancelable there, and shared with every VideoProcessor
     * call.
     */
    ProgressDialog progressDialog;
    private int fps;
    private ImageView backButton;
    private String pendingName = "jj";
    private ImageView resetButton;
    private Button doneButton;
    ImageView reverseButton;
    private Animation slideInAnimation;
    private Animation hideAnimation;
    private ImageView effectsButton;

    private ImageView trimButton;
    private LinearLayout slidePanel;
    private String videoPath;
    /**
     * True while the effects panel is hidden: the Effects button opens the panel when this is true
     * and then sets it false, and hides the panel otherwise.
     */
    private boolean effectsPanelOpen = true;
    /**
     * Name of the filter last applied to file 100, or "none" when it is unfiltered; tapping the
     * thumbnail of this same filter only flashes filterApplyText instead of running it again.
     * clearFilter sets it back to "none".
     */
    private String currentFilter = "none";
    private ImageView noneFilterView;
    private ImageView grayscaleFilterView;
    private ImageView willowFilterView;
    private ImageView vintageFilterView;
    private ImageView hudsonFilterView;
    private ImageView filter50sView;
    private ImageView lofiFilterView;
    private LinearLayout filtersContainer;
    private TextView filterApplyText;
    /**
     * Trim bounds read from the launching intent, both 0 when absent, and handed unchanged to
     * encodeClip.
     */
    private int startPosition;
    private int endPosition;
    /**
     * Set by the first back press and cleared 1500 ms later; a second press while it is set leaves
     * the screen.
     */
    private boolean exitPending = false;
    private com.facebook.ads.InterstitialAd interstitialAd;
    /**
     * Sent to ShareActivity as the "outputFormat" extra; the Done handler sets it to "mp4",
     * matching the extension of the saved file.
     */
    private String outputFormat = "mp4";

    /**
     * Runs the filter chosen by the id of selectedView, the same way the filter cases in onClick
     * do, except that picking the current filter again runs it again instead of flashing
     * filterApplyText. Because every filter reads file 101, switching from willow to vintage
     * filters the unfiltered video rather than stacking the two.
     */
    public void applyFilter(View selectedView) {
        File filterCache = FileUtils.getOutputFile(101);
        File previewVideo = FileUtils.getOutputFile(100);

        // Clears the highlight on every child of filtersContainer, not only the seven filter
        // views, before highlighting selectedView.
        int count = filtersContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View cView = filtersContainer.getChildAt(i);
            if (cView != null) {
                cView.setBackground(getResources().getDrawable(R.drawable.non_selected_filter));
            }
        }

        selectedView.setBackground(getResources().getDrawable(R.drawable.selected_filter));

        try {

            //creating temp_filter file if not exist

            if (!filterCache.exists()) {
                // The copy is taken only once, before the first filter; from then on file 101
                // keeps the unfiltered video while file 100 holds the filtered one.
                FileUtils.copyFile(previewVideo, filterCache);
            }

            if (selectedView.getId() == R.id.filterNone) {

                System.out.println("aaa-aa");

                // "none" restores file 100 from the unfiltered copy without running ffmpeg, then
                // resets the player so it loads the restored file.
                FileUtils.copyFile(filterCache, previewVideo);
                currentFilter = "none";
                videoPlayer.reset();
                videoPlayer.setSource(Uri.fromFile(FileUtils.getOutputFile(100)));

            } else if (selectedView.getId() == R.id.filterGrayscale) {
                System.out.println("aaa-aa");

                Toast.makeText(this, "ddd", Toast.LENGTH_SHORT).show();
                currentFilter = "grayscale";
                // Passes file 101 before file 100, the same order in every filter call, and sets
                // currentFilter first so the filter name goes into the call.
                VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

            } else if (selectedView.getId() == R.id.filterWillow) {
                currentFilter = "willow";
                VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

            } else if (selectedView.getId() == R.id.filterVintage) {
                currentFilter = "vintage";
                VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

            } else if (selectedView.getId() == R.id.filter50s) {
                currentFilter = "50s";
                VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

            } else if (selectedView.getId() == R.id.filterLofi) {
                currentFilter = "lofi";
                VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

            } else if (selectedView.getId() == R.id.filterHudson) {
                currentFilter = "hudson";
                VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

            }
        } catch (IOException e) {
            // Failures are only printed; the new highlight set above stays on screen even when a
            // copy or a filter call throws.
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The hardware back key must be pressed twice within 1500 ms to leave; leaving opens the
     * camera screen through FileUtils.openCamera and then finishes this activity, instead of
     * simply returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        resetIconTints();
        if (exitPending) {
            FileUtils.openCamera(this);
            finish();
        } else {
            exitPending = true;
            Toast.makeText(this, "Press again back to exit!", Toast.LENGTH_SHORT).show();
            // The Handler is created on the main thread, so the reset also runs there and cannot
            // interleave with the flag check in onBackPressed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 1500);
        }
    }

    /**
     * Each filter case first checks currentFilter; a different filter is applied as in
     * applyFilter, but the old highlight is cleared through resetFilterBackgrounds, which touches
     * only the seven known filter views.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.filterNone:

                // Picking the filter already applied does no work: filterApplyText is shown for
                // about one second instead.
                if (currentFilter.equalsIgnoreCase("none")) {
                    filterApplyText.setVisibility(View.VISIBLE);
                    // Timer runs its task on a background thread, so hiding the text has to go
                    // back through runOnUiThread; each tap creates its own Timer.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    filterApplyText.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 1000);
                } else {
                    File filterCache = FileUtils.getOutputFile(101);
                    File previewVideo = FileUtils.getOutputFile(100);

                    resetFilterBackgrounds();
                    noneFilterView.setBackground(getResources().getDrawable(R.drawable.selected_filter));

                    try {

                        //creating temp_filter file if not exist

                        if (!filterCache.exists()) {
                            FileUtils.copyFile(previewVideo, filterCache);
                        }

                        // Copying the untouched copy back over file 100 is how "none" removes a
                        // filter; if file 101 was created from file 100 just above, the content
                        // stays the same.
                        FileUtils.copyFile(filterCache, previewVideo);
                        currentFilter = "none";
                        videoPlayer.reset();
                        videoPlayer.setSource(Uri.fromFile(FileUtils.getOutputFile(100)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.filterGrayscale:


                if (currentFilter.equalsIgnoreCase("grayscale")) {
                    filterApplyText.setVisibility(View.VISIBLE);
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    filterApplyText.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 1000);
                } else {
                    File filterCache = FileUtils.getOutputFile(101);
                    File previewVideo = FileUtils.getOutputFile(100);

                    resetFilterBackgrounds();
                    grayscaleFilterView.setBackground(getResources().getDrawable(R.drawable.selected_filter));
                    try {

                        //creating temp_filter file if not exist

                        if (!filterCache.exists()) {
                            FileUtils.copyFile(previewVideo, filterCache);
                        }

                        currentFilter = "grayscale";
                        VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.filterWillow:


                // Willow and the cases after it follow the grayscale pattern; only the filter name
                // and the highlighted view change.
                if (currentFilter.equalsIgnoreCase("willow")) {
                    filterApplyText.setVisibility(View.VISIBLE);
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    filterApplyText.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 1000);
                } else {
                    File filterCache = FileUtils.getOutputFile(101);
                    File previewVideo = FileUtils.getOutputFile(100);

                    resetFilterBackgrounds();
                    willowFilterView.setBackground(getResources().getDrawable(R.drawable.selected_filter));
                    try {
                        //creating temp_filter file if not exist

                        if (!filterCache.exists()) {
                            FileUtils.copyFile(previewVideo, filterCache);
                        }

                        currentFilter = "willow";
                        VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.filterVintage:


                if (currentFilter.equalsIgnoreCase("vintage")) {
                    filterApplyText.setVisibility(View.VISIBLE);
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    filterApplyText.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 1000);
                } else {
                    File filterCache = FileUtils.getOutputFile(101);
                    File previewVideo = FileUtils.getOutputFile(100);

                    resetFilterBackgrounds();
                    vintageFilterView.setBackground(getResources().getDrawable(R.drawable.selected_filter));

                    try {
                        //creating temp_filter file if not exist

                        if (!filterCache.exists()) {
                            FileUtils.copyFile(previewVideo, filterCache);
                        }

                        currentFilter = "vintage";
                        VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.filter50s:

                if (currentFilter.equalsIgnoreCase("50s")) {
                    filterApplyText.setVisibility(View.VISIBLE);
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    filterApplyText.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 1000);
                } else {
                    File filterCache = FileUtils.getOutputFile(101);
                    File previewVideo = FileUtils.getOutputFile(100);

                    resetFilterBackgrounds();
                    filter50sView.setBackground(getResources().getDrawable(R.drawable.selected_filter));

                    try {
                        //creating temp_filter file if not exist

                        if (!filterCache.exists()) {
                            FileUtils.copyFile(previewVideo, filterCache);
                        }

                        currentFilter = "50s";
                        VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.filterLofi:


                if (currentFilter.equalsIgnoreCase("lofi")) {
                    filterApplyText.setVisibility(View.VISIBLE);
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    filterApplyText.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 1000);
                } else {
                    File filterCache = FileUtils.getOutputFile(101);
                    File previewVideo = FileUtils.getOutputFile(100);

                    resetFilterBackgrounds();
                    lofiFilterView.setBackground(getResources().getDrawable(R.drawable.selected_filter));

                    try {
                        //creating temp_filter file if not exist

                        if (!filterCache.exists()) {
                            FileUtils.copyFile(previewVideo, filterCache);
                        }

                        currentFilter = "lofi";
                        VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.filterHudson:

                if (currentFilter.equalsIgnoreCase("hudson")) {
                    filterApplyText.setVisibility(View.VISIBLE);
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    filterApplyText.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 1000);
                } else {
                    File filterCache = FileUtils.getOutputFile(101);
                    File previewVideo = FileUtils.getOutputFile(100);

                    resetFilterBackgrounds();
                    hudsonFilterView.setBackground(getResources().getDrawable(R.drawable.selected_filter));

                    try {
                        //creating temp_filter file if not exist

                        if (!filterCache.exists()) {
                            FileUtils.copyFile(previewVideo, filterCache);
                        }

                        currentFilter = "hudson";
                        VideoProcessor.applyFilter(this, ffmpeg, filterCache, previewVideo, currentFilter, progressDialog, videoPlayer);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
                break;
            // Saves file 100 in the root directory under a name taken from the current time down
            // to the millisecond, VID_yyyyMMdd_HHmmss_SSS.mp4, so two saves within the same second
            // still get different names.
            case R.id.btnDone:
                File saveFile = FileUtils.getRootDir();
                // Locale.ENGLISH keeps the digits in the name ASCII whatever the language of the
                // device.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(new Date());
                File output = new File(saveFile.getPath() + File.separator + "VID_" + timeStamp + ".mp4");

                try {
                    // The copy is taken before clearTempFiles runs. If the copy throws,
                    // clearTempFiles is skipped, the temporary files stay in place, and the error
                    // is shown instead of the share screen.
                    FileUtils.copyFile(FileUtils.getOutputFile(100), output);
                    FileUtils.clearTempFiles();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    break;
                }

                outputFormat = "mp4";

                // Registers the new file with the media store so galleries list it.
                MediaScannerConnection.scanFile(this,
                        new String[]{output.getAbsolutePath()},
                        new String[]{"video/*"},
                        null);

                // ShareActivity receives the absolute path of the saved file, its format, and the
                // name of this class as "caller".
                Intent intent = new Intent(this, ShareActivity.class);
                intent.putExtra("video", output.getAbsolutePath());
                intent.putExtra("outputFormat", outputFormat);
                intent.putExtra("caller", getClass().getName());

                startActivity(intent);

                // The ad is shown only when one is set and has finished loading; startActivity has
                // already been called, so opening the share screen never waits for it.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }

                break;
            // resetIconTints runs first, so opening the panel leaves only the Effects icon in the
            // accent color.
            case R.id.btnEffects:
                resetIconTints();
                if (effectsPanelOpen) {
                    effectsButton.setColorFilter(getResources().getColor(R.color.colorAccent));

                    slidePanel.setVisibility(View.VISIBLE);
                    slidePanel.startAnimation(slideInAnimation);
                    effectsPanelOpen = false;
                } else {
                    effectsButton.setColorFilter(getResources().getColor(R.color.white));
                    slidePanel.setVisibility(View.GONE);
                    slidePanel.startAnimation(hideAnimation);
                    effectsPanelOpen = true;
                    // nextInt(3) yields 0, 1 or 2, so about one close in three shows an ad.
                    Random rand = new Random();
                    int x = rand.nextInt(3);
                    if (x == 1) {
                        AdHelper.showAd(getApplicationContext());
                    }
                }

                break;
            // Hides the effects panel if it is open, then opens the trim screen on file 102;
            // onResume clears the accent tint of the Trim icon when this screen comes back.
            case R.id.btnTrim:
                resetIconTints();
                if (slidePanel.getVisibility() == View.VISIBLE) {
                    slidePanel.setVisibility(View.GONE);
                    slidePanel.startAnimation(hideAnimation);
                }
                trimButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                FileUtils.openTrimVideo(this, FileUtils.getOutputFile(102));
                break;
            case R.id.btnLoop:
                resetIconTints();
                if (slidePanel.getVisibility() == View.VISIBLE) {
                    slidePanel.setVisibility(View.GONE);
                    slidePanel.startAnimation(hideAnimation);
                }
                loopButton.setColorFilter(getResources().getColor(R.color.colorAccent));


                // Pre-selects the radio that matches loopCount; a loopCount outside 0 to 4 leaves
                // the previous selection in the group as it was.
                if (loopCount == 0) {
                    ((RadioButton) loopGroup.findViewById(R.id.rbLoop0)).setChecked(true);
                } else if (loopCount == 1) {
                    loop1Radio.setChecked(true);
                } else if (loopCount == 2) {
                    loop2Radio.setChecked(true);
                } else if (loopCount == 3) {
                    loop3Radio.setChecked(true);
                } else if (loopCount == 4) {
                    loop4Radio.setChecked(true);
                }

                // Both listeners are set again on every Loop tap; setOnClickListener keeps only
                // the latest one, so they never pile up.
                loopCancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loopButton.setColorFilter(getResources().getColor(R.color.white));
                        loopDialog.dismiss();
                    }
                });
                loopApplyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The label of the checked button is parsed as the new loopCount, so each
                        // label in dialog_loop must be a plain integer; with 3 chosen in the
                        // forward-reverse mode, prepareClips queues eight clips.
                        RadioButton r = (RadioButton) loopGroup.findViewById(loopGroup.getCheckedRadioButtonId());
                        loopCount = Integer.valueOf(r.getText().toString());
                        prepareClips(reverseMode);

                        videoPlayer.setLoop(true);

                        loopButton.setColorFilter(getResources().getColor(R.color.white));
                        AdHelper.showAd(getApplicationContext());
                        AdHelper.showAd(getApplicationContext());
                        loopDialog.dismiss();
                    }
                });

                // The width is changed only after show(), copying the current window attributes
                // first so that nothing but the width changes.
                loopDialog.show();
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = loopDialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);

                break;

            // Unlike the hardware back key, the on-screen back icon leaves at once, with no second
            // press needed.
            case R.id.icBack:
                FileUtils.openCamera(this);
                finish();
                break;

            // Rebuilds file 100 from files 0 and 1 with the current order and loop count, which
            // also removes any applied filter through clearFilter.
            case R.id.btnReset:
                prepareClips(reverseMode);
                break;

            case R.id.btnReverse:
                if (slidePanel.getVisibility() == View.VISIBLE) {
                    slidePanel.setVisibility(View.GONE);
                    slidePanel.startAnimation(hideAnimation);
                }
                System.out.println(">>>>>>-----btnReverse");
                resetIconTints();
                reverseButton.setColorFilter(getResources().getColor(R.color.colorAccent));

                // The speed and loop dialogs are built once in onCreate, but this one is built
                // anew on each tap, so its radio state always starts from reverseMode.
                reverseDialog = new Dialog(VideoEditActivity.this);
                reverseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                reverseDialog.setContentView(R.layout.dialog_reverse);
                // setCanceledOnTouchOutside(true) is called after setCancelable(false); a touch
                // outside dismisses the dialog without running Apply.
                reverseDialog.setCancelable(false);
                reverseDialog.setCanceledOnTouchOutside(true);

                reverseGroup = (RadioGroup) reverseDialog.findViewById(R.id.rgForBack);
                reverseApplyText = (TextView) reverseDialog.findViewById(R.id.tvApply);

                // Pre-checks the radio for reverseMode before the listener below is attached, so
                // the pre-check does not change selectedReverseMode.
                if (reverseMode == 0) {
                    ((RadioButton) reverseGroup.findViewById(R.id.rbForward)).setChecked(true);
                } else if (reverseMode == 1) {
                    ((RadioButton) reverseGroup.findViewById(R.id.rbReverse)).setChecked(true);
                } else if (reverseMode == 2) {
                    ((RadioButton) reverseGroup.findViewById(R.id.rbForRev)).setChecked(true);
                } else if (reverseMode == 3) {
                    ((RadioButton) reverseGroup.findViewById(R.id.rbRevFor)).setChecked(true);
                }

                // Maps the checked radio id onto the mode numbers prepareClips uses;
                // selectedReverseRadio keeps the chosen button.
                reverseGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        selectedReverseRadio = (RadioButton) radioGroup.findViewById(i);
                        if (i == R.id.rbForward) {
                            selectedReverseMode = 0;
                        } else if (i == R.id.rbReverse) {
                            selectedReverseMode = 1;
                        } else if (i == R.id.rbForRev) {
                            selectedReverseMode = 2;
                        } else if (i == R.id.rbRevFor) {
                            selectedReverseMode = 3;
                        }
                    }
                });

                reverseApplyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Only Apply commits the pick; prepareClips then rebuilds file 100 in the
                        // new order.
                        reverseMode = selectedReverseMode;

                        prepareClips(reverseMode);
                        reverseButton.setColorFilter(getResources().getColor(R.color.white));
                        AdHelper.showAd(getApplicationContext());
                        reverseDialog.dismiss();
                    }
                });


                reverseDialog.show();
                WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
                Window window2 = reverseDialog.getWindow();
                lp2.copyFrom(window2.getAttributes());
                lp2.width = WindowManager.LayoutParams.MATCH_PARENT;
                window2.setAttributes(lp2);

                break;

            case R.id.btnSpeed:
                if (slidePanel.getVisibility() == View.VISIBLE) {
                    slidePanel.setVisibility(View.GONE);
                    slidePanel.startAnimation(hideAnimation);
                }
                resetIconTints();
                speedButton.setColorFilter(getResources().getColor(R.color.colorAccent));

                // The speed dialog is built once in onCreate, but these listeners are attached on
                // every Speed tap; each setter replaces the previous listener.
                forwardSpeedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Each preset moves its seek bar to 15, 30 or 45 and shows that number
                        // beside it.
                        if (i == R.id.rbFor15) {

                            forwardSeekBar.setProgress(15);
                            forwardSeekValueText.setText("15");

                        } else if (i == R.id.rbFor30) {

                            forwardSeekBar.setProgress(30);
                            forwardSeekValueText.setText("30");

                        } else if (i == R.id.rbFor45) {

                            forwardSeekBar.setProgress(45);
                            forwardSeekValueText.setText("45");

                        }
                    }
                });


                // During a drag the value is shown live and the presets are cleared; when the drag
                // ends exactly on 15, 30 or 45, onStopTrackingTouch checks the matching preset
                // again, so a drag to 31 leaves none checked.
                forwardSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        forwardSeekValueText.setText(String.valueOf(progress));
                        forward15Radio.setChecked(false);
                        forward30Radio.setChecked(false);
                        forward45Radio.setChecked(false);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (forwardSeekBar.getProgress() == 15) {
                            forward15Radio.setChecked(true);
                        } else if (forwardSeekBar.getProgress() == 30) {
                            forward30Radio.setChecked(true);
                        } else if (forwardSeekBar.getProgress() == 45) {
                            forward45Radio.setChecked(true);
                        }

                    }
                });

                reverseSpeedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (i == R.id.rbRev15) {

                            reverseSeekBar.setProgress(15);
                            reverseSeekValueText.setText("15");

                        } else if (i == R.id.rbRev30) {

                            reverseSeekBar.setProgress(30);
                            reverseSeekValueText.setText("30");

                        } else if (i == R.id.rbRev45) {

                            reverseSeekBar.setProgress(45);
                            reverseSeekValueText.setText("45");

                        }
                    }
                });

                // Mirrors the forward seek bar listener for the reverse presets, reading the
                // progress through its seekBar argument instead of the field.
                reverseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        reverseSeekValueText.setText(String.valueOf(progress));
                        reverse15Radio.setChecked(false);
                        reverse30Radio.setChecked(false);
                        reverse45Radio.setChecked(false);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (seekBar.getProgress() == 15) {
                            reverse15Radio.setChecked(true);
                        } else if (seekBar.getProgress() == 30) {
                            reverse30Radio.setChecked(true);
                        } else if (seekBar.getProgress() == 45) {
                            reverse45Radio.setChecked(true);
                        }

                    }
                });

                speedApplyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Both rates are read again from the stored preference, not taken from
                        // rates applied earlier on this screen, so the checks below compare
                        // against the preference. Example: the preference is 30 and forward 15 was
                        // applied before; pressing Apply again with sliders at 15 and 30
                        // re-encodes the forward clip.
                        forwardFps = AppStorage.getIntPref(VideoEditActivity.this, getResources().getString(R.string.video_fps), 30);
                        reverseFps = AppStorage.getIntPref(VideoEditActivity.this, getResources().getString(R.string.video_fps), 30);
                        // The order is reset to forward then reverse on every Apply, so later
                        // Reset and Loop rebuilds use mode 2.
                        reverseMode = 2;

                        // Rates below 5 are raised to 5, so a slider at 2 is applied as 5.
                        int newForwardFps = forwardSeekBar.getProgress() < 5 ? 5 : forwardSeekBar.getProgress();
                        int newReverseFps = reverseSeekBar.getProgress() < 5 ? 5 : reverseSeekBar.getProgress();

                        // If at most one rate changed, only that clip is re-encoded: file 0 with
                        // false for a new forward rate, or file 1 with true for a new reverse
                        // rate, both with a trailing 1, 1; if neither changed, nothing is encoded.
                        // With the preference at 30 and sliders at 45 and 30, only the forward
                        // branch runs.
                        if (forwardFps == newForwardFps || reverseFps == newReverseFps) {

                            if (forwardFps != newForwardFps) {
                                forwardFps = newForwardFps;
                                // clearFilter drops file 101 and the filter mark before the
                                // re-encode, so a later filter starts from the new video and not
                                // from the old copy.
                                clearFilter();
                                VideoProcessor.encodeWithFrameRate(VideoEditActivity.this, ffmpeg, FileUtils.getOutputFile(
                                        0), false, progressDialog, videoPlayer, forwardFps, reverseFps, loopCount, 1, 1);
                            } else {
                                if (reverseFps != newReverseFps) {
                                    reverseFps = newReverseFps;
                                    clearFilter();
                                    VideoProcessor.encodeWithFrameRate(VideoEditActivity.this, ffmpeg, FileUtils.getOutputFile(
                                            1), true, progressDialog, videoPlayer, forwardFps, reverseFps, loopCount, 1, 1);
                                }
                            }

                        } else {
                            // Both rates changed: one call on file 1, with true and a trailing 1,
                            // 2, carries both rates. Example: sliders at 45 and 15 against a
                            // preference of 30.
                            forwardFps = newForwardFps;
                            reverseFps = newReverseFps;
                            clearFilter();
                            VideoProcessor.encodeWithFrameRate(VideoEditActivity.this, ffmpeg, FileUtils.getOutputFile(
                                    1), true, progressDialog, videoPlayer, forwardFps, reverseFps, loopCount, 1, 2);
                        }

                        // The tint reset, the ad and closing the dialog happen whether or not
                        // anything was re-encoded.
                        speedButton.setColorFilter(getResources().getColor(R.color.white));
                        AdHelper.showAd(getApplicationContext());
                        speedDialog.dismiss();

                    }
                });

                speedDialog.show();
                WindowManager.LayoutParams lp3 = new WindowManager.LayoutParams();
                Window window3 = speedDialog.getWindow();
                lp3.copyFrom(window3.getAttributes());
                lp3.width = WindowManager.LayoutParams.MATCH_PARENT;
                window3.setAttributes(lp3);

                break;
        }
    }

    /**
     * Rebuilds file 100 from file 0, used as the forward clip, and file 1, used as the reverse
     * clip, following reversemode and loopCount. Each branch repeats its clip or pair loopCount +
     * 1 times, so loopCount 2 in forward-reverse mode queues six clips. The single-direction modes
     * with loopCount 0 or less copy one file straight over file 100 instead. A reversemode outside
     * 0 to 3 leaves the list empty and changes only the filter state.
     */
    final void prepareClips(int reversemode) {
        // clearFilter comes first because each branch that runs replaces file 100, which leaves
        // the unfiltered copy in file 101 out of date.
        clearFilter();

        //pause the video if playing

        if (videoPlayer.isPlaying())
            videoPlayer.pause();

        ArrayList<File> clips = new ArrayList<>();
        File forwardVideo = FileUtils.getOutputFile(0);
        File reverseVideo = FileUtils.getOutputFile(1);
        File fullVideo = FileUtils.getOutputFile(100);
        // For modes 3 and 2, even loopCount 0 gives a list of two clips, so these modes always go
        // through concatVideos.
        if (reversemode == 3) {
            //REVERSE-FORWARD
            for (int i = 0; i <= loopCount; i++) {
                clips.add(reverseVideo);
                clips.add(forwardVideo);
            }
        } else if (reversemode == 2) {
            //FORWARD-REVERSE
            for (int i = 0; i <= loopCount; i++) {
                clips.add(forwardVideo);
                clips.add(reverseVideo);
            }
        } else if (reversemode == 0) {
            //ONLY FORWARD

            try {
                //if loop count is zero then just simple copy the forward video to the player video
                //and restart the player
                if (loopCount <= 0) {
                    // A single clip needs no concatenation, so the file is copied and the player
                    // is reset and reloaded here directly.
                    FileUtils.copyFile(forwardVideo, fullVideo);
                    videoPlayer.reset();
                    videoPlayer.setSource(Uri.fromFile(FileUtils.getOutputFile(100)));
                } else {
                    for (int i = 0; i <= loopCount; i++) {
                        clips.add(forwardVideo);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else if (reversemode == 1) {
            //ONLY REVERSE

            try {
                //if loop count is zero then just simple copy the reverse video to the player video
                //and reload the player source
                if (loopCount <= 0) {
                    // Same shortcut as the forward-only case, except that the player is not reset
                    // before the new source is set.
                    FileUtils.copyFile(reverseVideo, fullVideo);
                    videoPlayer.setSource(Uri.fromFile(FileUtils.getOutputFile(100)));
                } else {
                    for (int i = 0; i <= loopCount; i++) {
                        clips.add(reverseVideo);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        //if clips list has elements, then proceed and pass to VideoProcessor
        if (clips.size() > 0) {
            // concatVideos gets file 100 and the ordered list; for loopCount 1 in mode 3 the list
            // is reverse, forward, reverse, forward.
            VideoProcessor.concatVideos(this, ffmpeg, fullVideo, clips, progressDialog, videoPlayer);
        }
    }

    /**
     * Pauses playback when the screen leaves the foreground; because the player is then not
     * playing, onResume reloads file 100.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
    }

    /**
     * Sets up the screen, starts the first encode of the incoming video, and builds the speed and
     * loop dialogs once; onClick attaches their listeners later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        AdHelper.showAd(this);
        progressDialog = new ProgressDialog(this);
        // The "video" extra is required: it goes straight into new File(...) below, which throws
        // on null.
        videoPath = getIntent().getStringExtra("video");
        startPosition = getIntent().getIntExtra("startPosition", 0);
        endPosition = getIntent().getIntExtra("endPosition", 0);

        ffmpeg = FFmpeg.getInstance(getApplicationContext());
        // All three rates default to 30 when the preference has not been set.
        fps = AppStorage.getIntPref(VideoEditActivity.this, getResources().getString(R.string.video_fps), 30);
        forwardFps = AppStorage.getIntPref(VideoEditActivity.this, getResources().getString(R.string.video_fps), 30);
        reverseFps = AppStorage.getIntPref(VideoEditActivity.this, getResources().getString(R.string.video_fps), 30);

        backButton = (ImageView) findViewById(R.id.icBack);
        resetButton = (ImageView) findViewById(R.id.btnReset);
        doneButton = (Button) findViewById(R.id.btnDone);
        videoPlayer = (BetterVideoPlayer) findViewById(R.id.videoplayer);
        reverseButton = (ImageView) findViewById(R.id.btnReverse);
        speedButton = (ImageView) findViewById(R.id.btnSpeed);
        effectsButton = (ImageView) findViewById(R.id.btnEffects);
        loopButton = (ImageView) findViewById(R.id.btnLoop);
        trimButton = (ImageView) findViewById(R.id.btnTrim);

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // This message is replaced at once by one of the two messages below.
        progressDialog.setMessage("Loading...");

        // Whether file 102 exists chooses both the step count shown, (1/1) or (1/2), and the
        // boolean passed to encodeClip below.
        if (FileUtils.getOutputFile(102).exists()) {
            progressDialog.setMessage(getResources().getString(R.string.loading) + " (1/1)");
        } else {
            progressDialog.setMessage(getResources().getString(R.string.loading) + " (1/2)");
        }

        // The dialog is shown before encodeClip starts and is passed to it together with the
        // player.
        progressDialog.show();
        // File 100 is rebuilt unfiltered, so an unfiltered copy left by an earlier screen is stale.
        FileUtils.getOutputFile(101).delete();

        if (FileUtils.getOutputFile(102).exists()) {
            VideoProcessor.encodeClip(VideoEditActivity.this, ffmpeg, new File(videoPath), startPosition, endPosition, false, progressDialog, videoPlayer);
        } else {
            VideoProcessor.encodeClip(VideoEditActivity.this, ffmpeg, new File(videoPath), startPosition, endPosition, true, progressDialog, videoPlayer);
        }

        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.animhide);

        filterApplyText = (TextView) findViewById(R.id.tvFilterApply);
        slidePanel = (LinearLayout) findViewById(R.id.slideView);
        filtersContainer = (LinearLayout) findViewById(R.id.llFiltersContainer);
        noneFilterView = (ImageView) findViewById(R.id.filterNone);
        grayscaleFilterView = (ImageView) findViewById(R.id.filterGrayscale);
        willowFilterView = (ImageView) findViewById(R.id.filterWillow);
        vintageFilterView = (ImageView) findViewById(R.id.filterVintage);
        hudsonFilterView = (ImageView) findViewById(R.id.filterHudson);
        filter50sView = (ImageView) findViewById(R.id.filter50s);
        lofiFilterView = (ImageView) findViewById(R.id.filterLofi);

        // The speed dialog is built once here and reused each time the Speed icon is tapped.
        speedDialog = new Dialog(VideoEditActivity.this);
        speedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        speedDialog.setContentView(R.layout.dialog_speed);
        speedDialog.setCancelable(false);
        speedDialog.setCanceledOnTouchOutside(true);

        forwardSpeedGroup = (RadioGroup) speedDialog.findViewById(R.id.rgForSpeed);
        reverseSpeedGroup = (RadioGroup) speedDialog.findViewById(R.id.rgRevSpeed);
        forward15Radio = (RadioButton) forwardSpeedGroup.findViewById(R.id.rbFor15);
        forward30Radio = (RadioButton) forwardSpeedGroup.findViewById(R.id.rbFor30);
        forward45Radio = (RadioButton) forwardSpeedGroup.findViewById(R.id.rbFor45);
        reverse15Radio = (RadioButton) reverseSpeedGroup.findViewById(R.id.rbRev15);
        reverse30Radio = (RadioButton) reverseSpeedGroup.findViewById(R.id.rbRev30);
        reverse45Radio = (RadioButton) reverseSpeedGroup.findViewById(R.id.rbRev45);
        forwardSeekValueText = (TextView) speedDialog.findViewById(R.id.tvForSeekValue);
        reverseSeekValueText = (TextView) speedDialog.findViewById(R.id.tvRevSeekValue);
        speedApplyText = (TextView) speedDialog.findViewById(R.id.tvSpeedApply);
        forwardSeekBar = (SeekBar) speedDialog.findViewById(R.id.sbForSpeed);
        reverseSeekBar = (SeekBar) speedDialog.findViewById(R.id.sbRevSpeed);

        // The sliders start at the preferred rate, and a preset is checked only when that rate is
        // 15, 30 or 45; no listeners are attached yet, so these calls change nothing else.
        forwardSeekBar.setProgress(forwardFps);
        reverseSeekBar.setProgress(reverseFps);


        if (forwardFps == 15) {
            ((RadioButton) forwardSpeedGroup.findViewById(R.id.rbFor15)).setChecked(true);
        } else if (forwardFps == 30) {
            ((RadioButton) forwardSpeedGroup.findViewById(R.id.rbFor30)).setChecked(true);
        } else if (forwardFps == 45) {
            ((RadioButton) forwardSpeedGroup.findViewById(R.id.rbFor45)).setChecked(true);
        }


        if (reverseFps == 15) {
            ((RadioButton) reverseSpeedGroup.findViewById(R.id.rbRev15)).setChecked(true);
        } else if (reverseFps == 30) {
            ((RadioButton) reverseSpeedGroup.findViewById(R.id.rbRev30)).setChecked(true);
        } else if (reverseFps == 45) {
            ((RadioButton) reverseSpeedGroup.findViewById(R.id.rbRev45)).setChecked(true);
        }

        // The loop dialog is also built once; each Loop tap pre-selects its radio from loopCount
        // before showing it.
        loopDialog = new Dialog(VideoEditActivity.this);
        loopDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loopDialog.setContentView(R.layout.dialog_loop);
        loopDialog.setCancelable(false);
        loopDialog.setCanceledOnTouchOutside(true);

        loopGroup = (RadioGroup) loopDialog.findViewById(R.id.rgLoop);
        loop0Radio = (RadioButton) loopGroup.findViewById(R.id.rbLoop0);
        loop1Radio = (RadioButton) loopGroup.findViewById(R.id.rbLoop1);
        loop2Radio = (RadioButton) loopGroup.findViewById(R.id.rbLoop2);
        loop3Radio = (RadioButton) loopGroup.findViewById(R.id.rbLoop3);
        loop4Radio = (RadioButton) loopGroup.findViewById(R.id.rbLoop4);
        loopApplyText = (TextView) loopDialog.findViewById(R.id.tvLoopApply);
        loopCancelText = (TextView) loopDialog.findViewById(R.id.tvLoopCancel);

        resetIconTints();

        backButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        reverseButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        effectsButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        trimButton.setOnClickListener(this);

        noneFilterView.setOnClickListener(this);
        grayscaleFilterView.setOnClickListener(this);
        willowFilterView.setOnClickListener(this);
        vintageFilterView.setOnClickListener(this);
        hudsonFilterView.setOnClickListener(this);
        filter50sView.setOnClickListener(this);
        lofiFilterView.setOnClickListener(this);

        // Every source that finishes preparing starts playing at once, so each reload after a
        // rebuild plays by itself.
        videoPlayer.setCallback(new com.halilibo.bettervideoplayer.BetterVideoCallback() {
            @Override
            public void onPrepared(BetterVideoPlayer player) {
                player.start();
            }
        });
        // Loads file 100 at the end of setup; onResume, which runs after onCreate, loads it again
        // unless it is already playing.
        videoPlayer.reset();
        videoPlayer.setSource(Uri.fromFile(FileUtils.getOutputFile(100)));

    }

    //ALL THE DIALOGS
    Dialog speedDialog, loopDialog, reverseDialog;
    /**
     * Views inside the speed and loop dialogs, looked up once in onCreate; reverseGroup is looked
     * up again each time the reverse dialog is rebuilt.
     */
    RadioGroup forwardSpeedGroup, reverseSpeedGroup, loopGroup;
    private RadioGroup reverseGroup;
    RadioButton forward15Radio, forward30Radio, forward45Radio, reverse15Radio, reverse30Radio, reverse45Radio, selectedReverseRadio;
    private RadioButton loop1Radio, loop2Radio, loop3Radio, loop4Radio, loop0Radio;
    private TextView loopApplyText, loopCancelText, speedApplyText, reverseApplyText;
    TextView forwardSeekValueText, reverseSeekValueText;
    SeekBar forwardSeekBar, reverseSeekBar;
    /**
     * Library instance fetched once in onCreate and passed to every VideoProcessor call.
     */
    FFmpeg ffmpeg;

    /**
     * Reloads file 100 unless the player is playing, so it shows the current output after returning
     * from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Clears any accent tint a tool set before another screen opened, such as the Trim icon.
        resetIconTints();
        if (!videoPlayer.isPlaying()) {
            videoPlayer.reset();
            videoPlayer.setSource(Uri.fromFile(FileUtils.getOutputFile(100)));
        }
    }

    /**
     * Sets all five tool icons back to white; each tool handler calls this first and then tints
     * its own icon, so the icons never keep an accent left over from an earlier tool.
     */
    private void resetIconTints() {
        reverseButton.setColorFilter(getResources().getColor(R.color.white));
        speedButton.setColorFilter(getResources().getColor(R.color.white));
        effectsButton.setColorFilter(getResources().getColor(R.color.white));
        loopButton.setColorFilter(getResources().getColor(R.color.white));
        trimButton.setColorFilter(getResources().getColor(R.color.white));
    }

    /**
     * File 100 is being rebuilt without a filter: the unfiltered copy in file 101 is dropped and
     * no filter counts as applied, so the next filter starts from the new video.
     */
    private void clearFilter() {
        FileUtils.getOutputFile(101).delete();
        currentFilter = "none";
        resetFilterBackgrounds();
    }

    /**
     * Removes the highlight from exactly the seven filter views; onClick and clearFilter use it,
     * while applyFilter clears every child of filtersContainer instead.
     */
    private void resetFilterBackgrounds() {
        noneFilterView.setBackground(getResources().getDrawable(R.drawable.non_selected_filter));
        grayscaleFilterView.setBackground(getResources().getDrawable(R.drawable.non_selected_filter));
        willowFilterView.setBackground(getResources().getDrawable(R.drawable.non_selected_filter));
        vintageFilterView.setBackground(getResources().getDrawable(R.drawable.non_selected_filter));
        hudsonFilterView.setBackground(getResources().getDrawable(R.drawable.non_selected_filter));
        filter50sView.setBackground(getResources().getDrawable(R.drawable.non_selected_filter));
        lofiFilterView.setBackground(getResources().getDrawable(R.drawable.non_selected_filter));
    }
}
