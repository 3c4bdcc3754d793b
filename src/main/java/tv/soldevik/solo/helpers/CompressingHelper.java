/*
 * Wraps java.util.zip for byte arrays: decompress inflates into a buffer of a size the caller must
 * know, and compress deflates at the fastest level; each releases its native zlib state with end
 * when done.
 */
package tv.soldevik.solo.helpers;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressingHelper {

    private static final String TAG = CompressingHelper.class.getSimpleName();

    /**
     * A single inflate call fills at most length bytes; if the data inflates to fewer, the tail
     * stays zero, and on corrupt input an empty array is returned.
     */
    public static byte[] decompress(byte[] compressedData, int length) {

        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressedData);

            byte[] result = new byte[length];
            inflater.inflate(result);
            return result;

        } catch (DataFormatException e) {
            e.printStackTrace();
            Log.d(TAG, "decompressed fail");
        } finally {
            inflater.end();
        }

        return new byte[]{};
    }


    public static byte[] compress(byte[] data, int start, int length) {

        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(data, start, length);
        deflater.finish();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Output is drained in 8 KiB chunks until the deflater reports finished, which the finish
        // call above makes reachable.
        byte[] buf = new byte[1024 * 8];
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buf);
            baos.write(buf, 0, byteCount);
        }
        deflater.end();

        return baos.toByteArray();
    }
}
