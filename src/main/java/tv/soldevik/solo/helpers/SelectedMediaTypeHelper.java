/*
 * Holds the process-wide photo or video mode and derives square mask dimensions and frame size
 * from it.
 */
package tv.soldevik.solo.helpers;

public class SelectedMediaTypeHelper {

    private static boolean photoMode;

    public static void setPhotoMode(boolean selectedPhotoMode) {
        photoMode = selectedPhotoMode;
    }

    public static boolean isPhotoMode() {
        return photoMode;
    }

    public static boolean isVideoMode() {
        return !photoMode;
    }

    public static int getHeight() {
        return photoMode ? 720 : 480;
    }

    public static int getWidth() {
        return getHeight();
    }

    public static int getFrameSize() {
        // Equals height times width at one byte per pixel: 720 × 720 = 518400 and 480 × 480 =
        // 230400.
        return photoMode ? 518400 : 230400;
    }
}
