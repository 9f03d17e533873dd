/*
 * Robolectric lifecycle hook that overwrites two static fields by reflection, once per test
 * environment, so the application and the FFmpeg wrapper both start from this emulated device's
 * values.
 */
package velsalia.tool.app.boomerateloop;

import android.os.Build;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * The emulated device's part, before the application is created: its CPU is one that FFmpegAndroid
 * does not support, so MyApplication's load declines instead of calling the library's Android-only
 * JNI helper; and FFmpeg's singleton is dropped, so it is made again with this run's context.
 */
public final class HostPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // The value is a string that names no real ABI.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "unknown");
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
    }
}
