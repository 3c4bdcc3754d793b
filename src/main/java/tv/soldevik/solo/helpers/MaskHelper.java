/*
 * Turns a compressed class mask into a cleaned binary mask. decodeMask inflates it to the frame
 * size, sets foreground pixels to 0xff and all others to 0, runs a morphological closing with a
 * shared 5x5 elliptical kernel through OpenCV and deflates the result again. toMat wraps a byte
 * array as a single-channel Mat sized by SelectedMediaTypeHelper, so the current photo or video
 * mode must match the mask being decoded.
 */
package tv.soldevik.solo.helpers;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Size;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC1;
import static org.bytedeco.opencv.global.opencv_imgproc.MORPH_CLOSE;
import static org.bytedeco.opencv.global.opencv_imgproc.MORPH_ELLIPSE;
import static org.bytedeco.opencv.global.opencv_imgproc.morphologyEx;

/**
 * Decompression, transformation and closing operation on mask.
 */
public class MaskHelper {

    /**
     * Built once and reused by every closeMask call.
     */
    private static Mat kernel = opencv_imgproc
            .getStructuringElement(MORPH_ELLIPSE, new Size(5, 5));

    private static final String TAG = MaskHelper.class.getSimpleName();

    /**
     * Decompress given mask and apply closing operation on it. Returned value is a compressed byte
     * array
     */
    public static byte[] decodeMask(byte[] mask, int foregroundCode) {
        // decompress
        byte[] decompressed = CompressingHelper.decompress(mask, SelectedMediaTypeHelper.getFrameSize());
        // apply mask
        for (int i = 0; i < decompressed.length; i++) {
            decompressed[i] = (byte) (decompressed[i] == foregroundCode ? 0xff : 0);
        }
        // apply closing
        Mat img = toMat(decompressed, false);
        // Closing dilates and then erodes in place, which fills small gaps in the foreground.
        closeMask(img);
        // convert back to byte array and compress
        ByteBuffer buf = img.getByteBuffer();
        byte[] result = new byte[buf.remaining()];
        buf.get(result);
        // Only the first decompressed.length bytes are compressed.
        byte[] out = CompressingHelper
                .compress(result, 0, decompressed.length);
        // Frees the Mat's native memory now rather than waiting for garbage collection.
        img.release();
        return out;
    }

    public static void closeMask(Mat maskImg) {
        morphologyEx(maskImg, maskImg, MORPH_CLOSE, kernel);
    }

    /**
     * @return an raw image (uncompressed), Mat
     */
    public static Mat toMat(byte[] maskFromFrame, boolean decompress) {
        byte[] maskB = maskFromFrame;
        if (decompress) {
            maskB = CompressingHelper
                    .decompress(maskFromFrame, SelectedMediaTypeHelper.getFrameSize());

        }
        // Rows come from getHeight and columns from getWidth, at one byte per pixel.
        return new Mat(SelectedMediaTypeHelper.getHeight(), SelectedMediaTypeHelper.getWidth(), CV_8UC1,
                new BytePointer(maskB));
    }
}
