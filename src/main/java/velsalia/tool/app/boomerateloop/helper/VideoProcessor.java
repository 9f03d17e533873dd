/*
 * Builds FFmpeg command lines for a looping clip that plays forward and then reversed, for a
 * speed-adjusted variant of it, and for colour filters. Each command runs asynchronously, and the
 * next step starts from the previous step's success callback. A clip build runs encodeClip with
 * true, which scales and trims into output file 102 and then copies it to 0 and 103. It then runs
 * encodeClip with false, which reverses 103 into 104 and copies that to 1, and finally
 * concatVideos joins alternating files 0 and 1 into file 100. All steps share one static argument
 * array and pass along the same ProgressDialog and player; the concat and filter steps load file
 * 100 into the player, and a failure callback dismisses the dialog and shows an error toast.
 */
package velsalia.tool.app.boomerateloop.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import velsalia.video.maker.forandroidfreemakevideo.R;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class VideoProcessor {
    /**
     * Rates chosen by the latest encodeWithFrameRate call; LoopResponseHandler reads them back
     * when it chains a second pass, so they must not be changed between that call and its
     * callback.
     */
    static int forwardFrameRate;
    static int reverseFrameRate;
    /**
     * Shared by all methods: each builds a complete command here just before execute, so the array
     * reflects only the most recent command.
     */
    private static String[] ffmpegArgs;

    /**
     * The reverse flag picks the pass: true scales and optionally trims originalFile into file
     * 102, false reverses file 103 into file 104; seek values are milliseconds.
     */
    public static void encodeClip(Context context,  FFmpeg ffmpeg, File originalFile, int seekStartTo, int seekEndTo, Boolean reverse, ProgressDialog progressDialog, BetterVideoPlayer player) {
        String str = AppStorage.getStringPref(context,context.getResources().getString(R.string.video_qual_pref), "low");
        int maxResolution = AppStorage.getIntPref(context,context.getResources().getString(R.string.max_resolution), 1920);
        // Low quality starts at 720 and drops to 480 only when a positive maximum is below 720.
        // For example, low with max 600 gives 480, low with max 400 gives 480 and is then clamped
        // to 400, and medium with max 1080 gives 1280 and is then clamped to 1080.
        int scaleResolution = 720;
        if (str.equals("high")){
            scaleResolution = 1920;
        } else if (str.equals("medium")){
            scaleResolution = 1280;
        } else if (maxResolution > 0 && scaleResolution > maxResolution){
            scaleResolution = 480;
        }
        // Never scale above the configured maximum resolution
        if (maxResolution > 0 && scaleResolution > maxResolution){
            scaleResolution = maxResolution;
        }
        // UTC keeps the epoch-based Date from shifting by the device zone, so 1500 ms prints as
        // 00:01.500; the pattern has no hour field, so times are written as minutes, seconds and
        // milliseconds only.
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss.SSS", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startTime = sdf.format(new Date(seekStartTo));
        String duration = sdf.format(new Date(seekEndTo - seekStartTo));

            if (reverse) {
                // The scale expression sets the longer side to scaleResolution and derives the
                // other from the aspect ratio, rounded down to an even number. A 1920x1080 input
                // at 720 becomes 720x404. The fps filter resamples to the output-rate preference,
                // and -an drops audio.
                ffmpegArgs = new String[]{"-r", "25","-y", "-i", originalFile.toString(), "-vf", "scale='if(gt(iw,ih)," + scaleResolution + ",trunc(oh*a/2)*2)':'if(gt(iw,ih),trunc(ow/a/2)*2," + scaleResolution + ")',fps=fps=" + AppStorage.getIntPref(context, context.getResources().getString(R.string.video_fps), 30), "-an", "-qscale", "1", "-c:v", "mpeg4", FileUtils.getOutputFile(102).getAbsolutePath()};
                // A range (end after start) cuts the clip, timed as it is read at 25 fps; 0 and 0
                // keep the whole clip.
                if (seekEndTo > seekStartTo) {
                    ArrayList<String> args = new ArrayList<>(Arrays.asList(ffmpegArgs));
                    // Index 3 is just before "-i", so -ss and -t act as input options and limit
                    // what is read from the source.
                    args.addAll(3, Arrays.asList("-ss", startTime, "-t", duration));
                    ffmpegArgs = args.toArray(new String[0]);
                }
            } else {
                // This pass ignores originalFile and reads file 103, which the first pass's
                // handler filled with its result.
                ffmpegArgs = new String[]{"-y", "-i", FileUtils.getOutputFile(103).toString(),"-vf", "reverse" , "-qscale","1","-c:v","mpeg4", FileUtils.getOutputFile(104).getAbsolutePath()};
            }
        try {
            // If a command is already running, the exception is only printed and this step's
            // handler is not used.
            ffmpeg.execute(ffmpegArgs, new ReverseResponseHandler(reverse, progressDialog, context,ffmpeg, seekStartTo,seekEndTo,player));
        }catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles both encodeClip passes; the stored reverse flag tells it whether to start the
     * reverse pass or to go on to concatenation.
     */
    static final class ReverseResponseHandler extends ExecuteBinaryResponseHandler {
        final Context context;
        final int seekEndTo;
        final Boolean reverse;
        final BetterVideoPlayer player;
        final FFmpeg ffmpeg;
        final ProgressDialog dialog;
        final int seekStartTo;
        double progress;
        String statusText;

        ReverseResponseHandler(Boolean reverse, ProgressDialog dialog, Context context, FFmpeg ffmpeg, int seekStartTo, int seekEndTo, BetterVideoPlayer player) {
            this.reverse = reverse;
            this.dialog = dialog;
            this.context = context;
            this.ffmpeg = ffmpeg;
            this.seekStartTo = seekStartTo;
            this.seekEndTo = seekEndTo;
            this.player = player;
            this.statusText = null;
            this.progress = 0.0;
        }

        @Override
        public final void onFailure(String message) {
            dialog.dismiss();
            Toast.makeText(context, R.string.error_msg, Toast.LENGTH_LONG).show();

        }

        @Override
        public final void onSuccess(String message) {
                if (reverse) {
                    try {
                        // File 0 becomes the forward half of the loop, and file 103 becomes the
                        // input of the reverse pass; both copies must succeed before the next step
                        // starts.
                        FileUtils.copyFile(FileUtils.getOutputFile(102),FileUtils.getOutputFile(0));
                        FileUtils.copyFile(FileUtils.getOutputFile(102),FileUtils.getOutputFile(103));
                    } catch (IOException e) {
                        e.printStackTrace();
                        onFailure(e.getMessage());
                        return;
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    encodeClip(context, ffmpeg, FileUtils.getOutputFile(102), seekStartTo, seekEndTo, Boolean.FALSE, dialog , player);
                } else {
                    try {
                        FileUtils.copyFile(FileUtils.getOutputFile(104),FileUtils.getOutputFile(1));
                    } catch (IOException e) {
                        e.printStackTrace();
                        onFailure(e.getMessage());
                        return;
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    // The loop runs twice, so the list is [0, 1, 0, 1]: two forward/reversed
                    // pairs.
                    ArrayList<File> concatVideos = new ArrayList<>();
                    File f1 = FileUtils.getOutputFile(0);
                    File f2 = FileUtils.getOutputFile(1);
                    File outfile = FileUtils.getOutputFile(100);
                    for (int i = 0; i <= 1; i++) {
                        concatVideos.add(f1);
                        concatVideos.add(f2);
                    }
                    concatVideos(context, ffmpeg, outfile, concatVideos,dialog,player);
                }
        }

        @Override
        public final void onStart() {
            // Only the second pass changes the message, so the first pass shows whatever text the
            // dialog already had.
            if (!reverse){
                dialog.setMessage("Loading... (2/2)");
            }
            if (!dialog.isShowing()){
                dialog.show();
            }
        }
    }
    /**
     * Re-times the reversed clip (104) or the forward clip (103) into outputvideoFile. A rate of
     * zero or less falls back to the output-rate preference, and index and total only feed the
     * progress text.
     */
    public static void encodeWithFrameRate(Context context, FFmpeg ffmpeg, File outputvideoFile, Boolean reversedClip, ProgressDialog progressDialog, BetterVideoPlayer player, int forwardRate, double reverseRate, int loopCount, int index, int total) {
        // The command also passes -y, so this delete only matters if a run fails before writing.
        if (outputvideoFile.exists()) {
            outputvideoFile.delete();
        }
        FileUtils.getTempDir();
        int outputFPS = AppStorage.getIntPref(context,context.getResources().getString(R.string.video_fps), 30);
        if (forwardRate <= 0){
            forwardFrameRate = outputFPS;
        } else {
            forwardFrameRate = forwardRate;
        }
        if (reverseRate <= 0){
            reverseFrameRate = outputFPS;
        } else {
            // The double rate is cast to int, dropping the fraction, so 12.7 becomes 12.
            reverseFrameRate = (int) reverseRate;
        }
        File reversedClipFile = FileUtils.getOutputFile(104);
        if (reversedClip){
            // "-r" placed before "-i" makes FFmpeg read the frames as if recorded at that rate, so
            // a 30 fps clip read at 15 plays twice as long. The fps filter then duplicates or
            // drops frames to reach the output rate.
            ffmpegArgs = new String[]{"-y","-r", ""+ reverseFrameRate, "-i", reversedClipFile.toString(), "-vf", "fps=fps="+outputFPS, "-qscale","1","-c:v","mpeg4", outputvideoFile.toString()};
        } else {
            ffmpegArgs = new String[]{"-y","-r",""+ forwardFrameRate, "-i", FileUtils.getOutputFile(103).toString(), "-vf", "fps=fps="+outputFPS, "-qscale","1","-c:v","mpeg4", outputvideoFile.toString()};
        }
        try {
            ffmpeg.execute(ffmpegArgs, new LoopResponseHandler(index, total, progressDialog, context, reversedClip, loopCount,ffmpeg,player));
        }catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows a re-timing pass and either chains one more pass or concatenates files 0 and 1
     * loopCount + 1 times into file 100.
     */
    static final class LoopResponseHandler extends ExecuteBinaryResponseHandler {
        final Context context;
        final Boolean reversedClip;
        final BetterVideoPlayer player;
        final int total;
        final FFmpeg ffmpeg;
        final ProgressDialog dialog;
        final int loopCount;
        final int index;

        LoopResponseHandler(int index, int total, ProgressDialog dialog, Context context, Boolean reversedClip, int loopCount, FFmpeg ffmpeg, BetterVideoPlayer player) {
            this.index = index;
            this.total = total;
            this.dialog = dialog;
            this.context = context;
            this.reversedClip = reversedClip;
            this.loopCount = loopCount;
            this.ffmpeg = ffmpeg;
            this.player = player;
        }

        @Override
        public final void onFailure(String message) {
            dialog.dismiss();
            Toast.makeText(this.context, R.string.error_msg, Toast.LENGTH_LONG).show();

        }

        @Override
        public final void onSuccess(String message) {
            int i = 0;
            // A forward pass goes straight to concatenation.
            if (!reversedClip){
                ArrayList<File> concatVideos = new ArrayList<>();
                File f1 = FileUtils.getOutputFile(0);
                File f2 = FileUtils.getOutputFile(1);
                File outfile = FileUtils.getOutputFile(100);

                // The loop runs loopCount + 1 times, e.g. loopCount 2 yields three
                // forward/reversed pairs (six entries).
                while (i <= loopCount) {
                    concatVideos.add(f1);
                    concatVideos.add(f2);
                    i++;
                }

                concatVideos(context, ffmpeg, outfile, concatVideos,dialog,player);
            } else {
                // The chained call passes reverseFrameRate as well, but with FALSE it reads only
                // forwardFrameRate and file 103.
                if (total > 1) {
                    // The chained pass re-times file 103 into file 0 with the rates the first pass
                    // stored. It passes FALSE, so its own handler goes straight to the concat
                    // branch and the chain stops after one extra step.
                    encodeWithFrameRate(context, ffmpeg, FileUtils.getOutputFile(0), Boolean.FALSE, dialog , player, forwardFrameRate, reverseFrameRate, loopCount, index+1, total);

                } else {
                    ArrayList<File> concatVideos = new ArrayList<>();
                    File f1 = FileUtils.getOutputFile(0);
                    File f2 = FileUtils.getOutputFile(1);
                    File outfile = FileUtils.getOutputFile(100);

                    // Same pairing as the forward branch: loopCount + 1 pairs of files 0 and 1.
                    while (i <= loopCount) {
                        concatVideos.add(f1);
                        concatVideos.add(f2);
                        i++;
                    }

                    concatVideos(context, ffmpeg, outfile, concatVideos,dialog,player);
                }
            }
        }

        @Override
        public final void onStart() {
            // The counter is shown only for a positive index and total, e.g. index 1 and total 2
            // gives the wait text followed by " (1/2)".
            if (index > 0 && total > 0) {
                dialog.setMessage(context.getString(R.string.please_wait) + " (" + index + "/" + total + ")");
            }
            if (!dialog.isShowing()){
                dialog.show();
            }
        }
    }

    /**
     * Joins the listed files in order without re-encoding; the list may repeat a file, which is
     * how the loop repeats.
     */
    public static void concatVideos(Context context,  FFmpeg ffmpeg, File outputvideoFile, ArrayList<File> videoFilesArraylist, ProgressDialog progressDialog, BetterVideoPlayer player) {
        String data = "";
        for (File file : videoFilesArraylist) {
            // Each entry becomes a concat-demuxer line of the form file '<path>'; the list order
            // is the playback order.
            data += "file '" + file.toString() + "'\n";
        }
        // The same list file in the temp directory is overwritten on every call.
        File txt_file = new File(FileUtils.getTempDir(), "videos.txt");
        // The try-with-resources closes the stream before FFmpeg reads the list; on a write error
        // the dialog is dismissed and no command runs.
        try (FileOutputStream out = new FileOutputStream(txt_file)) {
            byte[] txt_bytes = data.getBytes();
            out.write(txt_bytes);
            out.flush();
        } catch (FileNotFoundException e) {
            Log.e("boomerate", "file: " + e.getMessage());
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(context, R.string.error_msg, Toast.LENGTH_LONG).show();
            return;
        } catch (IOException e) {
            Log.e("boomerate", "file: " + e.getMessage());
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(context, R.string.error_msg, Toast.LENGTH_LONG).show();
            return;
        }
        // "-safe 0" lets the list hold absolute paths, and "-c copy" copies the streams as they
        // are, so the inputs must share codec and stream settings, as the mpeg4 passes above
        // produce.
        ffmpegArgs = new String[]{"-y","-f", "concat","-safe", "0","-i", new File(FileUtils.getTempDir(), "videos.txt").getAbsolutePath(), "-c", "copy", outputvideoFile.toString()};
        try {
            ffmpeg.execute(ffmpegArgs, new ConcatResponseHandler(player, progressDialog, context));
        }catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a concat run by loading the result into the player.
     */
    static final class ConcatResponseHandler extends ExecuteBinaryResponseHandler {
        final Context context;
        final BetterVideoPlayer player;
        final ProgressDialog dialog;

        ConcatResponseHandler(BetterVideoPlayer player, ProgressDialog dialog, Context context) {
            this.player = player;
            this.dialog = dialog;
            this.context = context;
        }

        @Override
        public final void onFailure(String message) {
            dialog.dismiss();
            Toast.makeText(context, R.string.error_msg, Toast.LENGTH_LONG).show();

        }

        @Override
        public final void onSuccess(String message) {
            dialog.dismiss();
            player.reset();
            // File 100 is loaded whatever outputvideoFile was given; every caller shown here
            // passes file 100.
            player.setSource(Uri.fromFile(FileUtils.getOutputFile(100)));
        }

        @Override
        public final void onStart() {
            // Playback is paused while FFmpeg rewrites the file the player may be showing.
            if (player.isPlaying()){
                player.pause();
            }
            if (!dialog.isShowing()){
                dialog.show();
            }
        }
    }

    /**
     * Maps a filter name to a full re-encoding command from inputvideoFile to outputvideoFile; all
     * six variants encode mpeg4 at qscale 1 and allow experimental codecs.
     */
    public static void applyFilter(Context context,  FFmpeg ffmpeg, File inputvideoFile, File outputvideoFile, String filter, ProgressDialog progressDialog, BetterVideoPlayer player) {
        if (filter.equals("grayscale")){
            // Saturation 0 removes all colour.
            ffmpegArgs = new String[]{"-y","-i", inputvideoFile.toString(), "-strict", "experimental", "-vf", "hue=s=0", "-qscale","1","-c:v","mpeg4", outputvideoFile.toString()};
        } else if (filter.equals("willow")){
            // The filter_complex variants pass colorchannelmixer output to eq through a named pad,
            // and -map selects only that pad, so the output holds just the filtered video.
            ffmpegArgs = new String[]{"-y","-i", inputvideoFile.toString(), "-strict", "experimental", "-filter_complex",  "[0:v]colorchannelmixer=0.98786:0.01538:0.00378:0.0:0.00698:0.99372:0.00336:0.0:0.00544:0.01068:0.98262:0.0[colorchannelmixed];[colorchannelmixed]eq=0.85:0.0175:0.02:1.0:1.0:1.0:1.0:1.0[color_effect]", "-map", "[color_effect]", "-qscale","1","-c:v","mpeg4", outputvideoFile.toString()};
        } else if (filter.equals("vintage")){
            ffmpegArgs = new String[]{"-y","-i", inputvideoFile.toString(), "-strict", "experimental", "-vf", "curves=vintage", "-qscale","1","-c:v","mpeg4", outputvideoFile.toString()};
        } else if (filter.equals("lofi")){
            ffmpegArgs = new String[]{"-y","-i", inputvideoFile.toString(), "-strict", "experimental", "-filter_complex",  "[0:v]colorchannelmixer=0.96965:0.03845:0.00945:0.0:0.01745:0.9843:0.0084:0.0:0.0136:0.0267:0.95655:0.0[colorchannelmixed];[colorchannelmixed]eq=1.4:-0.025:1:1.0:1.0:1.0:1.0:1.0[color_effect]","-map","[color_effect]", "-qscale","1","-c:v","mpeg4", outputvideoFile.toString()};
        } else if (filter.equals("50s")){
            ffmpegArgs = new String[]{"-y","-i", inputvideoFile.toString(), "-strict", "experimental", "-filter_complex",  "[0:v]colorchannelmixer=.3:.4:.3:0:.3:.4:.3:0:.3:.4:.3[colorchannelmixed];[colorchannelmixed]eq=1:0.15:0.1:1.0:1.0:1.0:1.0:1.0[color_effect]", "-map" ,"[color_effect]", "-qscale","1","-c:v","mpeg4", outputvideoFile.toString()};
        } else if (filter.equals("hudson")){
            ffmpegArgs = new String[]{"-y","-i", inputvideoFile.toString(), "-strict", "experimental", "-vf", "hue=h=-10,eq=1.2:-0.1:1", "-qscale","1","-c:v","mpeg4", outputvideoFile.toString()};
        }
        try {
            ffmpeg.execute(ffmpegArgs, new FilterResponseHandler(progressDialog, context, player));
        }catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a filter run: it pauses the player and shows the dialog at the start, then loads file
     * 100 on success.
     */
    static final class FilterResponseHandler extends ExecuteBinaryResponseHandler {
        final Context context;
        final ProgressDialog dialog;
        final BetterVideoPlayer player;
        double progress;
        String statusText;

        FilterResponseHandler(ProgressDialog dialog, Context context, BetterVideoPlayer player) {
            this.dialog = dialog;
            this.context = context;
            this.player = player;
            this.statusText = null;
            this.progress = 0.0;
        }

        @Override
        public final void onFailure(String message) {
            Log.e("ffmpeg conct", "failure: ");
            dialog.dismiss();
            Toast.makeText(this.context, R.string.error_msg, Toast.LENGTH_LONG).show();

        }

        @Override
        public final void onSuccess(String message) {
            dialog.dismiss();
            player.reset();
            // The player shows file 100, so a filtered result appears only when the caller wrote
            // to that file.
            player.setSource(Uri.fromFile(FileUtils.getOutputFile(100)));

        }

        @Override
        public final void onStart() {
            // The wait text is set only when the dialog is hidden, so a message already on screen
            // is kept.
            if (!dialog.isShowing()){
                dialog.setMessage(context.getString(R.string.please_wait));
            }
            if (player.isPlaying()){
                player.pause();
            }
            if (!dialog.isShowing()){
                dialog.show();
            }
        }
    }
}
