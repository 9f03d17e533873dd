package velsalia.tool.app.boomerateloop.helper;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ArmArchHelper;
import com.github.hiteshsondhi88.libffmpeg.b;
import com.github.hiteshsondhi88.libffmpeg.d;
import com.github.hiteshsondhi88.libffmpeg.g;
import com.github.hiteshsondhi88.libffmpeg.h;
import com.github.hiteshsondhi88.libffmpeg.j;

/**
 * Main Application Class
 */

public class MyApplication extends Application {

    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        a.a.a.a.c.a(this, new com.crashlytics.android.a_2());

        instance = this;
        loadLib();
    }

    /**
     * Chooses an FFmpeg architecture from Build.CPU_ABI and starts loading it. On an unsupported
     * device the exception is only printed, so the app still starts without FFmpeg.
     */
    private void loadLib() {
        try {
            Log.e("init", "call");
            Log.e("loadLib", "call");

            final d mFfmpeg = d.a(this);
            // Both overrides are empty, so the load outcome is not acted on here.
            final g loadBinaryResponseHandler = new g() {
                @Override
                public void b() {

                }

                @Override
                public void c() {

                }
            };

            String arch="";
            j.a("Build.CPU_ABI : " + Build.CPU_ABI);
            // x86 and x86_64 map to x86. armeabi-v7a maps to ARMv7 only when ArmArchHelper.a
            // accepts cpuArchFromJNI(). arm64-v8a also maps to ARMv7, and anything else is NONE.
            b cpuArchNameFromDevice = Build.CPU_ABI.equals("x86")
                    || Build.CPU_ABI.equals("x86_64") ? b.x86 :
                    Build.CPU_ABI.equals("armeabi-v7a") ? (ArmArchHelper.a(new ArmArchHelper().cpuArchFromJNI()) ? b.ARMv7 : b.NONE) :
                            Build.CPU_ABI.equals("arm64-v8a") ? b.ARMv7 : b.NONE;

            switch (cpuArchNameFromDevice) {
                case x86:
                    j.b("Loading FFmpeg for x86 CPU");
                    arch = "x86";
                    break;
                case ARMv7:
                    j.b("Loading FFmpeg for armv7 CPU");
                    arch = "armeabi-v7a";
                    break;
                // NONE throws here. The empty-arch check below also catches any value that leaves
                // arch unset.
                case NONE:
                    throw new com.github.hiteshsondhi88.libffmpeg.a.b("Device not supported");
                default:
                    break;
            }

            if (TextUtils.isEmpty(arch))
                throw new com.github.hiteshsondhi88.libffmpeg.a.b("Device not supported");
            mFfmpeg.b_3 = new h(mFfmpeg.a, arch, loadBinaryResponseHandler);
            mFfmpeg.b_3.execute();
        } catch (com.github.hiteshsondhi88.libffmpeg.a.b e) {
            e.printStackTrace();
        }
    }

}
