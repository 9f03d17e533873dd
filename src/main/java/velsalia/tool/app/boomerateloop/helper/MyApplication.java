package velsalia.tool.app.boomerateloop.helper;

import android.app.Application;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

/**
 * Main Application Class
 */

public class MyApplication extends Application {

    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        instance = this;
        loadLib();
    }

    /**
     * Has the FFmpeg library install the binary for this device's CPU. On an unsupported device the
     * exception is only printed, so the app still starts without FFmpeg.
     */
    private void loadLib() {
        try {
            Log.e("init", "call");
            Log.e("loadLib", "call");

            final FFmpeg mFfmpeg = FFmpeg.getInstance(this);
            // Both overrides are empty, so the load outcome is not acted on here.
            final LoadBinaryResponseHandler loadBinaryResponseHandler = new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {

                }
            };

            // The library picks the binary from Build.CPU_ABI and throws on an unsupported CPU.
            mFfmpeg.loadBinary(loadBinaryResponseHandler);
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

}
