/*
 * Groups the file helpers for the video flow. They resolve and create the root, capture and temp
 * folders held by AppStorage, and map numeric type codes to fixed file names inside the capture
 * folder. They also copy files and streams, clear the working files, format seconds as mm:ss, and
 * start the camera, trim and edit screens with intent extras. Every path comes from AppStorage's
 * static folders, so all helpers share those locations.
 */
package velsalia.tool.app.boomerateloop.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import velsalia.tool.app.boomerateloop.activity.CameraActivity;
import velsalia.tool.app.boomerateloop.activity.TrimVideoActivity;
import velsalia.tool.app.boomerateloop.activity.VideoEditActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import lombok.SneakyThrows;

/**
 * Util Class for File processings
 */

public final class FileUtils {

    /**
     * Returns the directory where file can be stored in application
     *
     * @return File
     */

    public static File getRootDir() {
        File root = AppStorage.rootDir;
        // Returns null only when the folder is missing and mkdirs cannot create it; an existing
        // folder is returned as it is.
        return (!root.exists() && !root.mkdirs()) ? null : root;
    }


    public static void openTrimVideo(Context context, File video) {
        Intent intent = new Intent(context, TrimVideoActivity.class);
        // The receiving screen gets the caller's class name under caller, and a null video is sent
        // as an empty string rather than left out.
        intent.putExtra("caller",context.getClass().getName());
        if (video != null) {
            intent.putExtra("video", video.toString());
        } else {
            intent.putExtra("video", "");
        }
        context.startActivity(intent);

    }

    /**
     * video must be non-null and range must hold at least two values: start position, then end
     * position.
     */
    public static void openVideoEdit(Context context, File video, int[] range) {
        Intent intent = new Intent(context, VideoEditActivity.class);
        intent.putExtra("video", video.toString());
        // Only the first two entries of range are read; any further entries are ignored.
        intent.putExtra("startPosition", range[0]);
        intent.putExtra("endPosition", range[1]);
        intent.putExtra("caller",context.getClass().getName());
        context.startActivity(intent);

    }


    /**
     * Method to copy from one to another
     *
     * @param sourceFile      File
     * @param destinationFile File
     */
    @SneakyThrows
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        try (FileChannel destination = new FileOutputStream(destinationFile).getChannel()) {
            // Copies source.size() bytes into destination starting at position 0; the
            // try-with-resources closes destination and the finally block closes source.
            destination.transferFrom(source, 0, source.size());
        } finally {
            source.close();
        }

    }


    /**
     * Method to convert stream to file
     *
     * @param stream InputStream
     * @param file   File
     * @throws IOException Exception
     */
    public static void writeStreamToFile(InputStream stream, File file) throws IOException {
        // createNewFile does nothing when the file exists, and FileOutputStream then truncates it,
        // so old contents are replaced.
        file.createNewFile();
        OutputStream output = new FileOutputStream(file);

        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Stops when read returns 0 or -1. The stream passed in is closed here, so callers
            // must not use it afterwards.
            while ((bytesRead = stream.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }

        } finally {
            if (stream != null)
                stream.close();
            output.close();
        }
    }

    /**
     * Creates captureDir/temp with a ".nomedia" marker file. Returns null if the directory cannot
     * be made.
     */
    public static File getTempDir() {

        File path = new File(AppStorage.captureDir, "temp/");
        if (!path.exists() && !path.mkdirs()) {
            path = null;
        } else {
            // The empty .nomedia file tells the Android media scanner to skip this folder, keeping
            // temporary clips out of the gallery; a failure to create it is only printed.
            File nomedia = new File(AppStorage.captureDir, "temp/.nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    public static void openCamera(Context mContext) {
        Intent intent = new Intent(mContext, CameraActivity.class);
        // NEW_TASK together with CLEAR_TASK ends the activities already in the task, so the camera
        // screen becomes the new root and back does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);

    }


    /**
     * Method used to delete temporary file in video app
     */
    public static void clearTempFiles() {
        // Temp is emptied first so the captureDir pass below can delete the now empty temp folder,
        // because File.delete removes only empty folders.
        if (getTempDir().exists()) {
            for (File file : getTempDir().listFiles())
                file.delete();
        }

        if(AppStorage.captureDir.exists()){
            for (File file : AppStorage.captureDir.listFiles())
                file.delete();
        }
        File file = new File(FileUtils.getRootDir(), "videos.txt");
        if (file.exists()) file.delete();


    }

    public static File getOutputFile(int type) {

        // Creating the folders first means the returned file's parent exists when the caller
        // writes to it.
        AppStorage.createDirs();
        // Codes map to fixed names: 0 original.mp4, 1 reversed.mp4, 2, 3 and 100 output.mp4, 101
        // outputemp.mp4, 102 trimvideo.mp4, 103 sourcetemp.mp4, 104 sourcetemprev.mp4. Any other
        // code returns null, and codes that share a name write to the same file.
        if (type == 0) {

            return new File(AppStorage.captureDir
                    + File.separator
                    + "original.mp4");

        } else if (type == 1) {
            return new File(AppStorage.captureDir
                    + File.separator
                    + "reversed.mp4");

        } else if (type == 2) {

            return new File(AppStorage.captureDir
                    + File.separator
                    + "output.mp4");

        } else if (type == 3) {
            return new File(AppStorage.captureDir
                    + File.separator
                    + "output.mp4");

        } else if (type == 100) {
            return new File(AppStorage.captureDir
                    + File.separator
                    + "output.mp4");

        } else if (type == 101) {

            return new File(AppStorage.captureDir
                    + File.separator
                    + "outputemp.mp4");

        } else if (type == 102) {
            return new File(AppStorage.captureDir
                    + File.separator
                    + "trimvideo.mp4");
        } else if (type == 103) {
            return new File(AppStorage.captureDir
                    + File.separator
                    + "sourcetemp.mp4");
        }else if (type == 104) {
            return new File(AppStorage.captureDir
                    + File.separator
                    + "sourcetemprev.mp4");
        }

        return null;

    }

    @SuppressLint("DefaultLocale")
    public static String formatTime(int elapsedDuration) {
        // Expects seconds and drops whole hours: 3725 gives (3725 % 3600) / 60 = 2 minutes and
        // 3725 % 60 = 5 seconds, so 02:05.
        final int minutes = (elapsedDuration % 3600) / 60;
        final int seconds = elapsedDuration % 60;
        return String.format("%02d:%02d", minutes, seconds);

    }

}
