// Stand-in for the camera library's CameraView, a device. It keeps the facing, flash
// and quality, and records a real clip with the machine's ffmpeg: its lavfi test source stands in
// for the sensor, at 30 fps with the video track's timescale 30, in real time so that a clip
// takes as long as it lasts. Each listener hears of the clip on the main thread.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends View {
    private final List<CameraListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private VideoQuality videoQuality = VideoQuality.MAX_720P;
    private boolean started;
    private Process recording;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    /**
     * Facing and flash are only stored: the clip is the same test pattern either way, where the
     * library switches sensor and torch.
     */
    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Only sets the flag, where the library opens the camera; recording here never checks it.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        stopCapturingVideo();
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    public synchronized void startCapturingVideo(final File file, long durationMillis) {
        String size = videoQuality == VideoQuality.MAX_1080P ? "1920x1080" : "1280x720";
        try {
            recording = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-v", "error", "-re", "-f", "lavfi",
                    "-i", "testsrc=size=" + size + ":rate=30", "-t", String.valueOf(durationMillis / 1000.0),
                    "-pix_fmt", "yuv420p", "-video_track_timescale", "30", file.getAbsolutePath())
                    .redirectErrorStream(true).start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot record", e);
        }
        final Process process = recording;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CameraListener listener : new ArrayList<>(listeners)) {
                            listener.onVideoTaken(file);
                        }
                    }
                });
            }
        }).start();
    }

    /** Ends the clip being recorded: ffmpeg closes the file on SIGTERM. */
    public synchronized void stopCapturingVideo() {
        if (recording != null) {
            recording.destroy();
            recording = null;
        }
    }
}
