/*
 * Converts an IplImage grabbed by javacv into an ARGB_8888 bitmap by walking its raw bytes row by
 * row and packing each pixel into an int.
 */
package tv.soldevik.solo.utils;

import android.graphics.Bitmap;

import org.bytedeco.opencv.opencv_core.IplImage;

import java.nio.ByteBuffer;

/**
 * Turns the frames javacv grabs into Android bitmaps.
 */
public class OpenCVUtils {

    /**
     * An 8-bit image (BGR as the grabber gives it, BGRA or grey) as an ARGB_8888 bitmap of the
     * same size. Null for a null image.
     */
    public static Bitmap iplImageToBitmap(IplImage image) {
        if (image == null) {
            return null;
        }
        int width = image.width();
        int height = image.height();
        int channels = image.nChannels();
        // widthStep is a row's length in bytes, which can exceed width * channels because of
        // padding, so rows are addressed by it and not by width.
        int step = image.widthStep();
        ByteBuffer buffer = image.getByteBuffer();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * step;
            for (int x = 0; x < width; x++) {
                int i = row + x * channels;
                int pixel;
                // Bytes are read in B, G, R order, and a fourth byte is alpha; bytes 10, 20, 30
                // pack to 0xFF1E140A.
                if (channels >= 3) {
                    int b = buffer.get(i) & 0xff;
                    int g = buffer.get(i + 1) & 0xff;
                    int r = buffer.get(i + 2) & 0xff;
                    int a = channels == 4 ? buffer.get(i + 3) & 0xff : 0xff;
                    pixel = (a << 24) | (r << 16) | (g << 8) | b;
                } else {
                    int grey = buffer.get(i) & 0xff;
                    // One channel becomes grey by copying its value into R, G and B with full
                    // alpha.
                    pixel = 0xff000000 | (grey << 16) | (grey << 8) | grey;
                }
                pixels[y * width + x] = pixel;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
