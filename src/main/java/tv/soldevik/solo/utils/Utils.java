/*
 * Stateless helpers shared across the app. Work files live in a temp dir under the external cache,
 * falling back to the internal cache; clearTempDir and isLowMemory act on that same dir. Downloads
 * go to an app files dir, and shared results go to the public Movies folder. The ffmpeg helpers
 * pull progress and duration out of ffmpeg's log text, while timeToString and stringToMS convert
 * between milliseconds and the HH:MM:SS.mmm form. The remaining methods read device state, build
 * resource uris and compose bitmaps.
 */
package tv.soldevik.solo.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens, jobs and shaders: files, ffmpeg log parsing, device
 * state, resources and bitmaps.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Work files of the current recording, under the external cache dir. clearTempDir empties it.
     */
    private static final String TEMP_DIR = "temp";
    /**
     * Downloaded background icons and movies, kept between sessions.
     */
    private static final String BACKGROUNDS_DIR = "backgrounds";
    /**
     * The app's own folder under the public Movies folder, where shared results are saved.
     */
    private static final String APP_MEDIA_DIR = "Solo";

    /**
     * Below this much free space (MB) recording and downloads are refused.
     */
    private static final long MIN_FREE_SPACE_MB = 100;

    /**
     * Masks come from the server as square frames: 720x720 for a photo, 480x480 for a video.
     */
    private static final int MASK_SIZE_PHOTO = 720;
    private static final int MASK_SIZE_VIDEO = 480;

    /**
     * Matches each progress token such as "frame=  50"; getFrameCount keeps the last match.
     */
    private static final Pattern FFMPEG_FRAME = Pattern.compile("frame=\\s*(\\d+)");
    /**
     * Captures only the time after "Duration:", with the fractional seconds optional.
     */
    private static final Pattern FFMPEG_DURATION = Pattern.compile("Duration:\\s*(\\d+:\\d+:\\d+(?:\\.\\d+)?)");

    // ---------------------------------------------------------------- files

    /**
     * Full path of the given name inside the temp dir, e.g. ".../cache/temp/concatenated.mp4".
     */
    public static String getFileFromTempDir(Context context, String fileName) {
        // getTempDir creates the dir when it is missing, so the parent of the returned path
        // exists; the file itself is not created.
        return new File(getTempDir(context), fileName).getAbsolutePath();
    }

    /**
     * Extension without the dot: "a/b.mp4" gives "mp4"; "" when there is none.
     */
    public static String getFileExtention(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot before the last separator belongs to a directory name, so "a.b/c" has no
        // extension. A trailing dot, as in "a.", gives "".
        if (dot == -1 || dot < fileName.lastIndexOf(File.separatorChar)) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    /**
     * The path without its extension: "/x/solo_in_002.mp4" gives "/x/solo_in_002".
     */
    public static String removeExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // This uses the same directory-dot rule as getFileExtention, so "a.b/c" comes back
        // unchanged.
        if (dot == -1 || dot < fileName.lastIndexOf(File.separatorChar)) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }

    public static boolean fileExist(String fileName) {
        // A null name counts as missing instead of throwing.
        return fileName != null && new File(fileName).exists();
    }

    /**
     * Deletes everything in the temp dir; the dir itself stays.
     */
    public static void clearTempDir(Context context) {
        // listFiles gives null when the dir can't be read, and then nothing is deleted.
        File[] files = getTempDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                // Failed deletions are only logged, so the dir may keep some entries.
                deleteRecursive(file);
            }
        }
        Log.d(TAG, "clearTempDir");
    }

    /**
     * prefix + local date and time + "." + ext, e.g. "solo_pick_video_20170301_154501_123.mp4".
     */
    public static String generateFileNameDate(String prefix, String ext) {
        // The milliseconds keep two names made in the same second apart. A new formatter is made
        // on each call because SimpleDateFormat is not thread-safe, and Locale.US keeps the digits
        // ASCII.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return prefix + date + "." + ext;
    }

    public static UUID generateUUID() {
        return UUID.randomUUID();
    }

    /**
     * Local file a downloaded background lands in. The URL's path becomes the file name, so the
     * photo and video sets, which share item names, do not overwrite each other.
     */
    public static String getBackgroundResourcesFileFromUrl(Context context, String url) {
        String path = Uri.parse(url).getPath();
        // Leading slashes are stripped and the inner ones become underscores, so the path
        // /photo/item1.png gives photo_item1.png. A url without a path uses its whole text.
        String name = (path == null ? url : path).replaceAll("^/+", "").replace('/', '_');
        return new File(getAppDir(context, BACKGROUNDS_DIR), name).getAbsolutePath();
    }

    /**
     * Copies the file into the app's media folder (Movies/Solo) under a new dated name and
     * returns the new path. The source stays, since the share screen may still hand it to other
     * targets. On failure the source path is returned.
     */
    public static String moveFileToAppDirectory(Context context, String fileName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), APP_MEDIA_DIR);
        // The result of mkdirs is ignored. If the dir can't be made, copyFile throws and the
        // source path is returned.
        dir.mkdirs();
        // The source's extension is carried over; a source with no extension gives a name ending
        // in a bare dot.
        File target = new File(dir, generateFileNameDate("solo_", getFileExtention(fileName)));
        try {
            copyFile(new File(fileName), target);
        } catch (IOException e) {
            Log.d(TAG, "moveFileToAppDirectory failed: " + e.getMessage());
            // Callers can tell failure from success only by comparing the returned path with the
            // argument.
            return fileName;
        }
        Log.d(TAG, "moveFileToAppDirectory " + fileName + " -> " + target);
        return target.getAbsolutePath();
    }

    // ---------------------------------------------------------------- ffmpeg and time

    /**
     * Milliseconds as ffmpeg's time text: 6500 gives "00:00:06.500".
     */
    public static String timeToString(int ms) {
        // Integer division splits the value: 3723456 ms gives 1 h, 2 min, 3 s and 456 ms, printed
        // as "01:02:03.456". Hours are not wrapped, so 100 hours print as "100".
        int hours = ms / 3600000;
        int minutes = ms / 60000 % 60;
        int seconds = ms / 1000 % 60;
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, ms % 1000);
    }

    /**
     * ffmpeg's time text to milliseconds: "00:00:03.90" gives 3900. Empty or unreadable text gives 0.
     */
    public static long stringToMS(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        // Every part but the last is a whole number folded in base 60. "1:02:03.5" gives 62
        // minutes, then 62*60000 + round(3.5*1000) = 3723500. A bare "4.25" gives 4250.
        String[] parts = time.trim().split(":");
        long result = 0;
        try {
            for (int i = 0; i < parts.length - 1; i++) {
                result = result * 60 + Long.parseLong(parts[i]);
            }
            return result * 60000 + Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
        } catch (NumberFormatException e) {
            Log.d(TAG, "stringToMS can't parse " + time);
            return 0;
        }
    }

    /**
     * Frames written, read from the last progress line of an ffmpeg log ("frame=   50 fps=...").
     * 0 when the log has none.
     */
    public static int getFrameCount(String ffmpegLog) {
        int frames = 0;
        if (ffmpegLog != null) {
            Matcher matcher = FFMPEG_FRAME.matcher(ffmpegLog);
            // ffmpeg writes a progress line over and over, so every match is scanned and the last
            // one holds the final count.
            while (matcher.find()) {
                frames = Integer.parseInt(matcher.group(1));
            }
        }
        return frames;
    }

    /**
     * The input's duration from an ffmpeg log ("Duration: 00:00:02.00, start: ..." gives
     * "00:00:02.00"), in the form stringToMS reads. "" when the log has none.
     */
    public static String getVideoDuration(String ffmpegLog) {
        if (ffmpegLog != null) {
            Matcher matcher = FFMPEG_DURATION.matcher(ffmpegLog);
            // Only the first Duration line is used, which for a command with several inputs
            // belongs to the first input.
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    /**
     * A rotation in degrees brought into 0..359: -90 gives 270, 360 gives 0.
     */
    public static int normalize(int degrees) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90; adding 360 and taking %
        // again brings the value into range.
        return (degrees % 360 + 360) % 360;
    }

    // ---------------------------------------------------------------- device

    /**
     * True when the storage the work files go to has less than MIN_FREE_SPACE_MB free.
     */
    public static boolean isLowMemory(Context context) {
        long available = getMBAvailable(context);
        Log.d(TAG, "isLowMemory available MB: " + available);
        return available < MIN_FREE_SPACE_MB;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Free space, in MB, on the storage of the temp dir.
     */
    public static long getMBAvailable(Context context) {
        // getUsableSpace counts the bytes this process may write; integer division by 1048576
        // rounds down, so 150.9 MB reads as 150.
        return getTempDir(context).getUsableSpace() / (1024 * 1024);
    }

    /**
     * The versionName of the app, "" if it can't be read.
     */
    public static String getAppVersionText(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * e.g. "Samsung SM-G930F"; the maker is left out when the model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check ignores case, so a model that already begins with the maker's name is used
        // alone.
        String name = model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))
                ? model : manufacturer + " " + model;
        // Only the first character is upper-cased; an empty name is returned as is because
        // substring(0, 1) would throw on it.
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
    }

    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null or empty text is rejected before the platform's email pattern, which must match the
        // whole text.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Only whether the lookup throws matters; flags 0 asks for no extra info.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of the package; the web page when no store app is there.
     */
    public static void goToMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK lets a context that is not an activity start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent and flags are reused with the web page; if nothing handles that
            // either, the exception propagates.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    // ---------------------------------------------------------------- resources

    /**
     * A drawable as the image loader's uri, "drawable://" + id.
     */
    public static String drawableResIdToUri(int resId) {
        return "drawable://" + resId;
    }

    public static Uri rawResToUri(Context context, int resId) {
        // The package name comes first so the resolver finds the numbered resource in this app.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    /**
     * The asset's text, or null when it can't be read.
     */
    public static String loadJSONFromAsset(Context context, String fileName) {
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            // The whole asset is buffered and then decoded at once, so multi-byte UTF-8 characters
            // split across reads stay intact.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.d(TAG, "loadJSONFromAsset " + fileName + " failed: " + e.getMessage());
            return null;
        } finally {
            // closeQuietly accepts the null stream left when open itself failed.
            closeQuietly(is);
        }
    }

    // ---------------------------------------------------------------- bitmaps

    /**
     * The server's ARGB mask as a square bitmap of the photo or video mask size.
     */
    public static Bitmap convertMaskToBitmap(boolean isPhoto, int[] argbMask) {
        int size = isPhoto ? MASK_SIZE_PHOTO : MASK_SIZE_VIDEO;
        // The array needs at least size*size entries: 518400 for a photo mask and 230400 for a
        // video mask.
        return Bitmap.createBitmap(argbMask, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * A copy of the picture with the small image (a watermark) drawn in its bottom right corner.
     */
    public static Bitmap overlay(Bitmap picture, Bitmap smallImage) {
        // The result is always ARGB_8888 at the picture's size, whatever the picture's own config.
        Bitmap result = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(picture, 0, 0, null);
        // The right and bottom edges line up exactly; a small image larger than the picture gets
        // negative offsets and is clipped at the left and top.
        canvas.drawBitmap(smallImage, picture.getWidth() - smallImage.getWidth(),
                picture.getHeight() - smallImage.getHeight(), null);
        return result;
    }

    /**
     * A black picture of the given width / height ratio (0.5625 is 9:16) as wide as the photo,
     * the photo centred on it and the logo centred in the band below the photo.
     */
    public static Bitmap createSnapChatImage(Bitmap photo, Bitmap logo, float ratio) {
        int width = photo.getWidth();
        // The height comes from the width over the ratio: a photo 720 wide with ratio 0.5625 gives
        // a canvas 1280 tall.
        int height = Math.round(width / ratio);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.BLACK);
        // A 720x720 photo on that canvas gets photoTop 280, and its band starts at 1000. A photo
        // taller than the canvas gets a negative top and is clipped.
        int photoTop = (height - photo.getHeight()) / 2;
        canvas.drawBitmap(photo, 0, photoTop, null);
        int bandTop = photoTop + photo.getHeight();
        canvas.drawBitmap(logo, (width - logo.getWidth()) / 2f,
                bandTop + (height - bandTop - logo.getHeight()) / 2f, null);
        return result;
    }

    // ---------------------------------------------------------------- shaders

    /**
     * The lines of a then of b, each once and in first-seen order, each ended by the separator.
     * Empty lines are dropped.
     */
    public static String extractUnicLines(String a, String b, String separator) {
        // LinkedHashSet drops repeats but keeps first-seen order, so lines the two texts share
        // appear once, where a first shows them.
        Set<String> lines = new LinkedHashSet<>();
        addLines(lines, a, separator);
        addLines(lines, b, separator);
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // The separator follows every line, including the last.
            sb.append(line).append(separator);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- private

    private static void addLines(Set<String> lines, String text, String separator) {
        if (text == null) {
            return;
        }
        // Pattern.quote makes the separator literal, so "." splits on a dot and not as a regex.
        // Lines are kept untrimmed, so "a" and " a" both stay.
        for (String line : text.split(Pattern.quote(separator))) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
    }

    private static File getTempDir(Context context) {
        File base = context.getExternalCacheDir();
        // getExternalCacheDir is null when external storage is unavailable, and the internal cache
        // is used then. mkdirs on each call makes sure the dir exists before use.
        File dir = new File(base != null ? base : context.getCacheDir(), TEMP_DIR);
        dir.mkdirs();
        return dir;
    }

    private static File getAppDir(Context context, String name) {
        // When external storage is unavailable, the internal files dir holds the same subfolder
        // name.
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(context.getFilesDir(), name);
        }
        dir.mkdirs();
        return dir;
    }

    private static void deleteRecursive(File file) {
        // listFiles gives null for plain files, which ends the recursion. Children go first
        // because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        if (!file.delete()) {
            Log.d(TAG, "can't delete " + file);
        }
    }

    private static void copyFile(File from, File to) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // out is closed inside try so that a failing close, which may flush data, reaches the
            // caller as an IOException; nulling it keeps finally from closing it twice.
            out.close();
            out = null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are dropped; the data has already been handled, or its failure
                // already reported.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
