/*
 * Records short videos with the camera and hands each finished clip to the editing screen; it can
 * also import a video from the device for trimming. onCreate loads the stored camera, length and
 * quality preferences, builds the views and attaches the camera and toggle listeners. onResume and
 * onPause start and stop the camera. onClick runs the capture button, the settings dialog, the
 * gallery pick and the creations screen. The settings dialog writes its choices back both to the
 * fields and to AppStorage, and the capture step reads maxDurationSeconds from those fields.
 */
package velsalia.tool.app.boomerateloop.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.VideoQuality;
import com.otaliastudios.cameraview.g;

import velsalia.tool.app.boomerateloop.helper.AppStorage;
import velsalia.tool.app.boomerateloop.helper.FileUtils;
import velsalia.video.maker.forandroidfreemakevideo.R;

import java.io.File;
import java.io.IOException;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * Most state lives in package-private fields that the anonymous listeners read and write, so the
 * settings dialog, the capture timer and the camera callbacks all see the same selectedFps,
 * maxDurationSeconds, qualityPref, cameraId and isRecording values.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {


    private RadioButton timeLimit10Button;
    private RadioButton timeLimit5Button;
    private RadioButton timeLimit2Button;
    private RadioButton timeLimit1Button;
    private RadioButton qualityHighButton;
    private RadioButton qualityMediumButton;
    private RadioButton qualityLowButton;
    private RadioGroup fpsGroup ;

    RadioGroup qualityGroup;
    Runnable timerRunnable;

    TextView secondsText;

    /**
     * Countdown shown while recording; it starts at maxDurationSeconds and the timer lowers it by
     * one each second.
     */
    int secondsRemaining;

    Dialog settingsDialog;

    String qualityPref;

    int selectedFps, maxDurationSeconds ;

    RangeSeekBar fpsSeekBar;
    private Button okButton;
    private Button cancelButton;

    RadioGroup timeLengthGroup;

    RadioButton fps15Button, fps30Button, fps45Button;


    CameraView cameraView;

    ImageView captureButton;
    private ImageView galleryButton, pickButton, settingsButton;

    /**
     * Created as the activity is built, so it posts to the main thread's looper, and timerRunnable
     * runs where it may touch views directly.
     */
    Handler handler = new Handler();

    private ToggleButton cameraToggle;
    ToggleButton flashToggle;

    /**
     * Public and static, set once in onCreate; every recording in this activity is written to this
     * same file.
     */
    public static File captureFile;

    int cameraId;

    private String tag = "jj";

    boolean isRecording = false;
    private int timeoutMs = 3000;

    private String[] requiredPermissions;

    /**
     * Opens a chooser for any video type; the result returns to onActivityResult under request
     * code 112.
     */
    private void pickVideo() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("video/*");
        startActivityForResult(Intent.createChooser(i, "Please pick a video"), 112);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or any other result does nothing.
        if (resultCode == RESULT_OK) {
            // Code 112 comes from pickVideo; code 113 is handled here by reporting success to the
            // caller and closing.
            switch (requestCode) {
                case 112:
                        if (data.getData() != null) {
                            Uri selectedVideo = data.getData();
                            // Resolve the file system path behind the picked content URI
                            String[] projection = {"_data"};
                            // With no cursor, no row, no "_data" column or an empty value, the
                            // path falls back to the URI's own path.
                            Cursor cursor = getContentResolver().query(selectedVideo, projection, null, null, null);
                            String videoPath;
                            if (cursor == null) {
                                videoPath = selectedVideo.getPath();
                            } else {
                                int column = cursor.getColumnIndex(projection[0]);
                                videoPath = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
                                cursor.close();
                            }
                            if (videoPath == null || videoPath.isEmpty())
                                videoPath = selectedVideo.getPath();
                            // The picked content is copied through the content resolver into a
                            // fixed temp file named "trimmed.mp4", so each pick overwrites the
                            // last copy, and the trim screen opens only after the copy succeeds.
                            File outputDir = FileUtils.getTempDir();
                            File inputFile = new File(outputDir, "trimmed.mp4");
                            try {
                                FileUtils.writeStreamToFile(getContentResolver().openInputStream(data.getData()), inputFile);
                                FileUtils.openTrimVideo(this, inputFile);
                            } catch (IOException e) {
                                Log.e("copyuri", e.getMessage());
                                Toast.makeText(this, "You selected corrupt Video!", Toast.LENGTH_SHORT).show();
                            }


                        }
                    break;
                case 113:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnGalleryPick:
                // Below Android M storage access is granted at install, so the pick starts at
                // once; from M on a missing grant is requested with code 114, and
                // onRequestPermissionsResult starts the pick once it is granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    pickVideo();
                } else if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    pickVideo();
                } else {
                    if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 114);
                    }
                }

                break;

            case R.id.btnCamSetting:

                // A new dialog and new view references are built on each click, so the fields
                // below always point at the dialog shown last.
                settingsDialog = new Dialog(this);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.cam_settings);
                settingsDialog.setCancelable(false);
                settingsDialog.setCanceledOnTouchOutside(true);

                fpsSeekBar = (RangeSeekBar) settingsDialog.findViewById(R.id.rangeSeekBar);
                // The seek bar's upper thumb holds the frame rate; the radio buttons only mirror
                // it, and OK reads the rate from the bar.
                fpsSeekBar.setSelectedMaxValue(selectedFps);

                cancelButton = (Button) settingsDialog.findViewById(R.id.btnCancel);
                okButton = (Button) settingsDialog.findViewById(R.id.btnOk);

                fpsGroup = (RadioGroup) settingsDialog.findViewById(R.id.rgFps);
                timeLengthGroup = (RadioGroup) settingsDialog.findViewById(R.id.rgCamTimeLength);
                qualityGroup = (RadioGroup) settingsDialog.findViewById(R.id.rgQuality);

                fps15Button = (RadioButton) fpsGroup.findViewById(R.id.rbFps15);
                fps30Button = (RadioButton) fpsGroup.findViewById(R.id.rbFps30);
                fps45Button = (RadioButton) fpsGroup.findViewById(R.id.rbFps45);

                timeLimit1Button = (RadioButton) timeLengthGroup.findViewById(R.id.rbTimeLimit1);
                timeLimit2Button = (RadioButton) timeLengthGroup.findViewById(R.id.rbTimeLimit2);
                timeLimit5Button = (RadioButton) timeLengthGroup.findViewById(R.id.rbTimeLimit5);
                timeLimit10Button = (RadioButton) timeLengthGroup.findViewById(R.id.rbTimeLimit10);

                qualityLowButton = (RadioButton) qualityGroup.findViewById(R.id.rbQualityLow);
                qualityMediumButton = (RadioButton) qualityGroup.findViewById(R.id.rbQualityMedium);
                qualityHighButton = (RadioButton) qualityGroup.findViewById(R.id.rbQualityHigh);


                // Preselects the button that matches the current rate; any value other than 15, 30
                // or 45 leaves all three unchecked, for example 24.
                if (selectedFps == 15)
                    fps15Button.setChecked(true);
                else if (selectedFps == 30)
                    fps30Button.setChecked(true);
                else if (selectedFps == 45)
                    fps45Button.setChecked(true);
                else {
                    fps15Button.setChecked(false);
                    fps30Button.setChecked(false);
                    fps45Button.setChecked(false);
                }

                // A length other than 1, 2, 5 or 10 seconds leaves every length button unchecked,
                // and OK then finds no checked button in this group.
                if (maxDurationSeconds == 1)
                    timeLimit1Button.setChecked(true);
                else if (maxDurationSeconds == 2)
                    timeLimit2Button.setChecked(true);
                else if (maxDurationSeconds == 5)
                    timeLimit5Button.setChecked(true);
                else if (maxDurationSeconds == 10)
                    timeLimit10Button.setChecked(true);

                // Matched without regard to case here, while OK later tests for "high" with an
                // exact match.
                if (qualityPref.equalsIgnoreCase("low")) {
                    qualityLowButton.setChecked(true);
                } else if (qualityPref.equalsIgnoreCase("medium")) {
                    qualityMediumButton.setChecked(true);
                } else if (qualityPref.equalsIgnoreCase("high")) {
                    qualityHighButton.setChecked(true);
                }

                // Picking a rate button moves the seek bar to that button's tag, so a button
                // tagged "45" sets the bar to 45.
                fpsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
                        String fps = checkedRadioButton.getTag().toString();

                        if (checkedRadioButton.isChecked()) {
                            fpsSeekBar.setSelectedMaxValue(Integer.valueOf(fps));
                        }
                    }
                });

                // Dragging the bar clears all three buttons and then checks only the one whose
                // value equals the new maximum; a value such as 20 leaves none checked.
                fpsSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {

                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {

                        fps15Button.setChecked(false);
                        fps30Button.setChecked(false);
                        fps45Button.setChecked(false);


                        if (maxValue.toString().equals("15")) {
                            fps15Button.setChecked(true);
                        } else if (maxValue.toString().equals("30")) {
                            fps30Button.setChecked(true);
                        } else if (maxValue.toString().equals("45")) {
                            fps45Button.setChecked(true);
                        }

                    }
                });

                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // get selected radio button from radioGroup
                        int selectedId = timeLengthGroup.getCheckedRadioButtonId();

                        // find the radiobutton by returned id
                        RadioButton radioButton = (RadioButton) timeLengthGroup.findViewById(selectedId);

                        // The length and quality values come from the tags of the checked buttons,
                        // not from their labels, so each tag must hold a number or a quality word.
                        int selectedIdResolution = qualityGroup.getCheckedRadioButtonId();


                        RadioButton radioButtonResolution = (RadioButton) qualityGroup.findViewById(selectedIdResolution);


                        selectedFps = fpsSeekBar.getSelectedMaxValue().intValue();
                        maxDurationSeconds = Integer.valueOf(radioButton.getTag().toString());
                        qualityPref = radioButtonResolution.getTag().toString();

                        // Only "high" picks 1080p and stores 1920 as the maximum resolution;
                        // "medium" and "low" both pick 720p and store 1280.
                        if (qualityPref.equals("high")) {
                            cameraView.setVideoQuality(VideoQuality.MAX_1080P);
                            AppStorage.putIntPref(CameraActivity.this, getResources().getString(R.string.max_resolution), 1920);
                        } else {
                            cameraView.setVideoQuality(VideoQuality.MAX_720P);
                            AppStorage.putIntPref(CameraActivity.this, getResources().getString(R.string.max_resolution), 1280);
                        }

                        // Rate, length and quality are stored after the fields change, so later
                        // screens that read AppStorage see the same values as this activity.
                        AppStorage.putIntPref(CameraActivity.this, getResources().getString(R.string.video_fps), selectedFps);
                        AppStorage.putIntPref(CameraActivity.this, getResources().getString(R.string.video_length), maxDurationSeconds);
                        AppStorage.putStringPref(CameraActivity.this, getResources().getString(R.string.video_qual_pref), qualityPref);


                        AdHelper.showAd(getApplicationContext());
                        settingsDialog.dismiss();

                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        settingsDialog.dismiss();
                    }
                });

                settingsDialog.show();

                // stretch the dialog to the full screen width
                WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                Window window = settingsDialog.getWindow();

                lWindowParams.copyFrom(window.getAttributes());
                lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;

                window.setAttributes(lWindowParams);

                break;
            case R.id.btnCapture:
                // A second tap while recording stops the capture early, cancels the pending
                // countdown and resets the button and the label.
                if (isRecording) {
                    cameraView.stopCapturingVideo();
                    isRecording = false;
                    handler.removeCallbacks(timerRunnable);
                    captureButton.setImageResource(R.drawable.capture_unselected);
                    secondsText.setVisibility(View.GONE);
                } else {

                    isRecording = true;
                    // record for the chosen length plus a small margin
                    cameraView.startCapturingVideo(captureFile, maxDurationSeconds * 1000 + 200);
                    captureButton.setImageResource(R.drawable.capture_selected);

                    // Set to zero and then at once to maxDurationSeconds; the second value is the
                    // one the countdown uses.
                    secondsRemaining = 0;


                    secondsText.setVisibility(View.VISIBLE);

                    secondsRemaining = maxDurationSeconds;
                    secondsText.setText(FileUtils.formatTime(secondsRemaining));

                    // Runs once a second: for a 5 second length the label reads 5, then 4, 3, 2, 1
                    // and 0 after five ticks, and at 0 it resets the button and hides the label
                    // without posting again.
                    timerRunnable = new Runnable() {

                        @Override
                        public void run() {

                            secondsRemaining -= 1;
                            secondsText.setText(FileUtils.formatTime(secondsRemaining));

                            Log.e("timer", ": " + secondsRemaining);
                            if (secondsRemaining <= 0) {

                                // isRecording is not reset here; onVideoTaken clears it when the
                                // camera delivers the file.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captureButton.setImageResource(R.drawable.capture_unselected);
                                        secondsText.setVisibility(View.GONE);

                                    }
                                });

                            } else {
                                handler.postDelayed(timerRunnable, 1000);
                            }

                        }
                    };

                    // The first tick is one second after the start, so the full length shows for
                    // the first second.
                    handler.postDelayed(timerRunnable, 1000);

                }
                break;
            case R.id.btnGallery:
                // Opens the saved creations screen with a slide-up transition.
                startActivity(new Intent(this, MyCreationActivity.class));
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        g.a();
        // All views are found before any listener is attached, since the listeners below touch
        // several of them.
        cameraView = (CameraView) findViewById(R.id.camera);
        cameraToggle = (ToggleButton) findViewById(R.id.btnCamToggle);
        flashToggle = (ToggleButton) findViewById(R.id.btnFlashToggle);
        captureButton = (ImageView) findViewById(R.id.btnCapture);
        settingsButton = (ImageView) findViewById(R.id.btnCamSetting);
        pickButton = (ImageView) findViewById(R.id.btnGalleryPick);
        galleryButton = (ImageView) findViewById(R.id.btnGallery);
        secondsText = (TextView) findViewById(R.id.tvSeconds);


        requiredPermissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };


        // Sets the shared capture target that the capture button passes to startCapturingVideo.
        captureFile = FileUtils.getOutputFile(0);

        cameraId = AppStorage.getIntPref(this, getResources().getString(R.string.camera_id), 0);

        // The rate is reset to 30 and stored on every create, so a rate chosen in the dialog lasts
        // only until the activity is created again, unlike length and quality, which are read back
        // from AppStorage.
        selectedFps = 30;
        AppStorage.putIntPref(this, getResources().getString(R.string.video_fps), selectedFps);

        maxDurationSeconds = AppStorage.getIntPref(this, getResources().getString(R.string.video_length), 2);
        qualityPref = AppStorage.getStringPref(this, getResources().getString(R.string.video_qual_pref), "low");

        // The stored maximum resolution is reset to 1280 on every create, even when the stored
        // quality is "high".
        AppStorage.putIntPref(this, getResources().getString(R.string.max_resolution), 1280);

        // Runs before the toggle listener is attached, so unchecking here only sets the toggle's
        // look and does not flip the camera.
        if (cameraId > 0)
            cameraToggle.setChecked(false);

        // Without a flash the toggle is removed from the layout; the facing listener only shows it
        // again when the device has one.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashToggle.setVisibility(View.GONE);
        }


        // cameraId 0 means the back camera and any other value the front; the facing listener
        // writes the same mapping back.
        if (cameraId == 0)
            cameraView.setFacing(Facing.BACK);
        else
            cameraView.setFacing(Facing.FRONT);


        captureButton.setImageResource(R.drawable.capture_unselected);
        captureButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        pickButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);

        // When a recording finishes, for a timeout or a second tap, the file is passed to the
        // editing screen with start and end positions of 0 and this class's name as the caller.
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(File video) {
                System.out.println("kkkkkk-----onVideoTaken----" + video);
                super.onVideoTaken(video);
                System.out.println("kkkkkk-----onVideo----" + video);
                isRecording = false;
                // A flag that other screens read through AppStorage is cleared before the editor
                // opens.
                AppStorage.ready = false;
                Intent i = new Intent(CameraActivity.this, VideoEditActivity.class);
                i.putExtra("video", video.toString());
                i.putExtra("startPosition", 0);
                i.putExtra("endPosition", 0);
                i.putExtra("caller", CameraActivity.this.getClass().getName());
                startActivity(i);


            }

        });

        // The checked state is ignored: each change flips from whatever facing the camera has now,
        // then stores the new cameraId so the next create opens the same camera.
        cameraToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                switch (cameraView.getFacing()) {
                    case BACK:
                        cameraView.setFacing(Facing.FRONT);
                        break;

                    case FRONT:
                        cameraView.setFacing(Facing.BACK);
                        break;

                }

                switch (cameraView.getFacing()) {
                    case BACK:
                        cameraId = 0;

                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                            flashToggle.setVisibility(View.VISIBLE);

                        break;

                    case FRONT:
                        cameraId = 1;

                        // Switching to the front camera unchecks the flash toggle on devices with
                        // a flash, which turns the torch off through the flash listener before the
                        // toggle is hidden.
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                            flashToggle.setChecked(false);

                        flashToggle.setVisibility(View.INVISIBLE);
                        break;

                }

                AppStorage.putIntPref(CameraActivity.this, getResources().getString(R.string.camera_id), cameraId);
            }
        });

        flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // Checked turns on the continuous torch rather than a flash for each frame, so it
                // lights the whole recording.
                if (isChecked) {
                    cameraView.setFlash(Flash.TORCH);
                } else {
                    cameraView.setFlash(Flash.OFF);
                }

            }
        });


    }


    /**
     * Releases the camera view when the activity ends; onPause has already stopped it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here, and starting again in onResume, frees the camera whenever the activity is
        // not in front.
        cameraView.stop();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean permissionGranted = true;

        // ANDs every result together, so one denial makes the flag false, while an empty array
        // leaves it true and the camera may start.
        for (int result : grantResults) {
            permissionGranted = permissionGranted && result == PackageManager.PERMISSION_GRANTED;
        }

        // Any granted request starts a camera that is not yet running, whatever its request code.
        if (permissionGranted && !cameraView.isStarted()) {
            cameraView.start();
        }

        switch (requestCode) {
            case 114:
                // Only the first result is checked, since code 114 always asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickVideo();
                } else {
                    // A denial asks again right away while read access is not granted and the
                    // system would still show the request, so "don't ask again" ends it.
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 114);
                    }
                }
                break;
        }


    }



    @Override
    protected void onResume() {
        super.onResume();
        // The camera restarts each time the activity returns to the front, and
        // MainActivity.deleteSavedVideos runs on each resume as well.
        cameraView.start();
        MainActivity.deleteSavedVideos();
    }


}
