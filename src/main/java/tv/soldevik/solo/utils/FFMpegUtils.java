/*
 * Each public method only builds ffmpeg arguments and hands them to run. run adds the program and
 * the common flags, then queues the step on one shared single-thread executor. The step starts a
 * process, collects its merged output and posts the result to the main looper. sGeneration and
 * sCurrentProcess are guarded by the class lock, which lets killCurrentProcess end the running
 * step and silence it and every step queued before the kill.
 */
package tv.soldevik.solo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.soldevik.solo.listeners.FFMpegSimpleListener;

/**
 * Every media step runs the ffmpeg program. Steps run one at a time, in call order, on a
 * background thread, so a step may read what an earlier one writes. Each answers once on the main
 * thread with ffmpeg's console output: onSuccess on exit code 0, onFail otherwise.
 */
public class FFMpegUtils {

    private static final String TAG = "FFMpegUtils";

    /** The ffmpeg program on PATH; on a phone the app carries its own binary. */
    private static final String FFMPEG = "ffmpeg";

    /** A photo becomes a clip of PHOTO_FPS frames a second, its centre square at the photo mask size. */
    private static final String PHOTO_FPS = "10";
    /**
     * Seconds of clip. With PHOTO_FPS at 10, the clip has 10 frames.
     */
    private static final String PHOTO_DURATION = "1";
    /**
     * Scales so both sides reach at least 720 while keeping the aspect, then crops the centre:
     * 1280x960 becomes 960x720, then 720x720. setsar=1 makes the pixels square.
     */
    private static final String PHOTO_FILTER = "scale=720:720:force_original_aspect_ratio=increase,crop=720:720,setsar=1,format=yuv420p";

    /**
     * One thread, so steps never overlap and run in the order they were queued.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static Process sCurrentProcess;
    /** Raised by killCurrentProcess: steps started before it neither run on nor answer. */
    private static int sGeneration;

    /** Moves the moov atom to the front, streams copied, so the server can read the file. */
    public static void addMoovAtomToVideoFile(Context context, String in, String out, FFMpegSimpleListener listener) {
        run(listener, "-i", in, "-c", "copy", "-movflags", "+faststart", out);
    }

    /** Copies the streams into MPEG-TS so parts join; the log holds the input's Duration and the frames written. */
    public static void transCodeFile(Context context, String in, String out, FFMpegSimpleListener listener) {
        // h264_mp4toannexb rewrites the H.264 stream into the form that MPEG-TS carries.
        run(listener, "-i", in, "-c", "copy", "-bsf:v", "h264_mp4toannexb", "-f", "mpegts", out);
    }

    /** Joins the MPEG-TS parts in list order into one mp4. */
    public static void concatTranscodedFiles(Context context, ArrayList<String> files, String out, FFMpegSimpleListener listener) {
        // The concat protocol joins bytes, so the parts must be MPEG-TS with matching streams:
        // [a.ts, b.ts] gives concat:a.ts|b.ts. aac_adtstoasc turns the audio's ADTS headers into
        // the form mp4 stores.
        run(listener, "-i", "concat:" + TextUtils.join("|", files), "-c", "copy", "-bsf:a", "aac_adtstoasc", out);
    }

    public static void convertImageToVideo(Context context, String image, String out, FFMpegSimpleListener listener) {
        run(listener, "-loop", "1", "-framerate", PHOTO_FPS, "-i", image, "-t", PHOTO_DURATION,
                "-vf", PHOTO_FILTER, "-c:v", "libx264", out);
    }

    /** The first audio stream as AAC; fails when the video has no sound. */
    public static void extractAudio(Context context, String in, String out, FFMpegSimpleListener listener) {
        run(listener, "-i", in, "-vn", "-c:a", "aac", out);
    }

    public static void cleanNoiseFromAudio(Context context, String in, String out, FFMpegSimpleListener listener) {
        run(listener, "-i", in, "-af", "afftdn", "-c:a", "aac", out);
    }

    /** Cuts [start, start + duration) ("00:00:01.500" form); the codec is copied, out keeps in's extension. */
    public static void trimAudio(Context context, String in, String start, String duration, String out, FFMpegSimpleListener listener) {
        run(listener, "-ss", start, "-t", duration, "-i", in, "-vn", "-c:a", "copy", out);
    }

    /** Mixes both into AAC as long as the first. */
    public static void mergeTwoAudioFiles(Context context, String first, String second, String out, FFMpegSimpleListener listener) {
        run(listener, "-i", first, "-i", second, "-filter_complex", "amix=inputs=2:duration=first", "-c:a", "aac", out);
    }

    /** The video's frames copied with the audio as its sound, padded or cut to the video's length. */
    public static void addAudioToVideo(Context context, String video, String audio, String out, FFMpegSimpleListener listener) {
        // apad makes the audio endless with silence, and -shortest stops at the end of the video.
        run(listener, "-i", video, "-i", audio, "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy",
                "-c:a", "aac", "-af", "apad", "-shortest", out);
    }

    /** Re-encodes the video with a key frame at least every frames frames; the audio is copied. */
    public static void setKeyFrameInterval(Context context, String in, String out, int frames, FFMpegSimpleListener listener) {
        // -g is the group-of-pictures size: at 30 frames a second, a value of 30 gives a key frame
        // each second.
        run(listener, "-i", in, "-c:v", "libx264", "-g", String.valueOf(frames), "-c:a", "copy", out);
    }

    /** Ends the running step and drops the waiting ones; none of them answers. */
    public static void killCurrentProcess(Context context) {
        synchronized (FFMpegUtils.class) {
            // Steps queued before this now see a changed generation. Waiting steps return before
            // starting, and the running one is dropped when its result reaches the main thread.
            sGeneration++;
            if (sCurrentProcess != null) {
                Log.d(TAG, "killCurrentProcess");
                sCurrentProcess.destroy();
            }
        }
    }

    private static void run(final FFMpegSimpleListener listener, String... args) {
        // -nostdin stops ffmpeg reading the console, and -y lets it overwrite out without asking.
        final List<String> command = new ArrayList<>(Arrays.asList(FFMPEG, "-nostdin", "-y"));
        command.addAll(Arrays.asList(args));
        final int generation;
        synchronized (FFMpegUtils.class) {
            // Captured on the calling thread, so the step belongs to the generation that was
            // current when it was queued.
            generation = sGeneration;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run " + command);
                final StringBuilder log = new StringBuilder();
                boolean success = false;
                try {
                    Process process;
                    synchronized (FFMpegUtils.class) {
                        // Checking and starting under the same lock as killCurrentProcess means a
                        // kill either comes first, so the step never starts, or finds this process
                        // already registered and destroys it.
                        if (generation != sGeneration) {
                            return;
                        }
                        // ffmpeg writes its log to stderr. Merging stderr into stdout lets one
                        // reader drain everything, so the process never stalls on a full pipe.
                        process = sCurrentProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
                    }
                    try (Reader reader = new InputStreamReader(process.getInputStream())) {
                        char[] buffer = new char[4096];
                        for (int count; (count = reader.read(buffer)) != -1; ) {
                            log.append(buffer, 0, count);
                        }
                    }
                    success = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    // A failure to start or read ends as onFail, with the exception text after
                    // whatever output was gathered.
                    log.append(e);
                }
                final boolean succeeded = success;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (FFMpegUtils.class) {
                            // Checked again on the main thread, because a kill may come after the
                            // step ends but before this runs.
                            if (generation != sGeneration) {
                                return;
                            }
                        }
                        if (succeeded) {
                            listener.onSuccess(log.toString());
                        } else {
                            listener.onFail(log.toString());
                        }
                    }
                });
            }
        });
    }
}
