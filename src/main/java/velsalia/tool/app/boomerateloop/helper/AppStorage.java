/*
 * Defines the app's external-storage folders, a root folder with a capture subfolder beneath it,
 * and creates them when asked. It scans a folder for usable MP4 files into a shared static list.
 * It also reads and writes string and int values in a private SharedPreferences file named by the
 * app_name string resource. All state is static, so every caller sees the same paths and the same
 * list.
 */
package velsalia.tool.app.boomerateloop.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import velsalia.video.maker.forandroidfreemakevideo.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Class to hold application storage locations/path used in Application
 */

public final class AppStorage {
    /**
     * Root Directory name {@link AppStorage} BoomerangLoop
     */
    public static String rootDirName = "BoomerangLoop";


    /**
     * Videos Capture Sub Directory name {@link AppStorage} CaptureVideo
     */
    public static String captureDirName = "CaptureVideo";


    /**
     * Trim Videos Sub Directory name {@link AppStorage} TrimVideo
     */
    public static String trimDirName = "TrimVideo";

    /**
     * Both paths are resolved once when the class loads, and captureDir is built from rootDir, so
     * assigning rootDirName afterwards does not move either folder.
     */
    public static File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/" +rootDirName ), captureDir = new File(rootDir + "/" + captureDirName);
    public static boolean ready = false;
    /**
     * Filled by collectVideos, which only appends, so scanning twice without clearing adds the
     * same paths again.
     */
    public static ArrayList<String> videoPaths = new ArrayList<>();

    public static void createDirs() {


        // The root is created before captureDir because mkdir, unlike mkdirs, fails when the
        // parent folder is missing.
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        else {
            Log.e("folder","created");
        }

        if (!captureDir.exists()) {
            captureDir.mkdir();
        }
        else {
            Log.e("subDir","created");
        }

    }

    public static String getStringPref(Context mContext, String param, String defaultValue) {
        // A null context yields an empty string, not defaultValue.
        return (mContext != null ? mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE).getString(param, defaultValue) : "");
    }

    public static void putStringPref(Context mContext, String param, String value) {
        SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        prefsEditor.putString(param, value);
        // commit writes synchronously, unlike the apply in putIntPref, so the value is on disk
        // when this returns.
        prefsEditor.commit();
    }

    public static int getIntPref(Context mContext, String param, int defaultValue) {
        // A null context yields 0, not defaultValue.
        return (mContext != null ? mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE).getInt(param, defaultValue) : 0);
    }

    public static void putIntPref(Context mContext, String param, int value) {
        SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        prefsEditor.putInt(param, value);
        prefsEditor.apply();
    }
   public static void collectVideos(File dir) {

        File[] files = dir.listFiles();
        if (files != null) {
            // Walks the listing from its last entry to its first, so paths are appended in the
            // reverse of listFiles order.
            for (int i = files.length - 1; i >= 0; i--) {


                String childName = files[i].toString();


                File checkFile = new File(childName);


                // Keeps files over 1024 bytes whose path contains .mp4 anywhere, not only as the
                // extension; a 500-byte clip.mp4 is skipped.
                if (checkFile.length() > 1024 && checkFile.toString().contains(".mp4")) {
                    videoPaths.add(childName);
                }
                System.out.println(childName);
            }
        } else {
            System.out.println("Empty Folder");
        }
    }

}
