package tv.soldevik.solo.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import tv.soldevik.solo.opengl.ShaderUtils;

public class MediaHelpers {

    /**
     * Reads the surface region inside a border on every side. Example: surface 1080x1920 with
     * border 10 reads 1060x1900. The bitmap is kept as is if its width and height already
     * match; otherwise it is scaled and the unscaled bitmap is recycled. Null if the read
     * returns null.
     */
    public static Bitmap takePictureFromSurface(int borderSize, int surfaceWidth, int surfaceHeight, int picWidth, int picHeight) {
        Bitmap bmp = ShaderUtils.createBitmapFromGLSurface(borderSize, borderSize, surfaceWidth - 2 * borderSize, surfaceHeight - 2 * borderSize);
        Bitmap resizedBmp;
        if (bmp == null) {
            resizedBmp = null;
        } else if (bmp.getWidth() == picWidth && bmp.getHeight() == picHeight) {
            resizedBmp = bmp;
        } else {
            resizedBmp = Bitmap.createScaledBitmap(bmp, picWidth, picHeight, true);
            bmp.recycle();
        }
        return resizedBmp;
    }

    /**
     * Null for null or recycled input. Crops borderSize from each edge, e.g. 100x80 with border 5
     * gives 90x70.
     */
    public static Bitmap clipBorder(Bitmap bmp, int borderSize) {
        return (bmp != null && !bmp.isRecycled()) ?
                Bitmap.createBitmap(bmp, borderSize, borderSize, bmp.getWidth() - 2 * borderSize, bmp.getHeight() - 2 * borderSize) : null;
    }

    /**
     * Format: "<applicationName>/<versionName> (Linux;Android <release>) ExoPlayerLib/1.5.9".
     * versionName is "?" if the package is not found.
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") " + "ExoPlayerLib/1.5.9";
    }
}
