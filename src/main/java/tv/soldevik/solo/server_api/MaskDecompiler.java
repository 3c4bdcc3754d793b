/*
 * Turns a byte stream that arrives in arbitrary slices into per-frame segmentation masks and
 * passes each one to a listener. write joins leftover bytes with the new slice and calls
 * handleInput again and again; that decodes the header once and every frame after it. Each decoder
 * reports how many bytes it used through mConsumedBytes, and a false return means more bytes are
 * needed, so the tail is kept. The header fixes the foreground class code used to colour every
 * later frame, and end resets the state so the next stream needs its own header.
 */
package tv.soldevik.solo.server_api;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import tv.soldevik.solo.model.FrameMaskModel;

public class MaskDecompiler {
    private static final String TAG = MaskDecompiler.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Receives each decoded mask together with the frame number read from the stream.
     */
    private final FrameAvailableListener mFrameMaskAvailableListener;
    private boolean mHeaderDecoded = false;
    /**
     * Bytes of an incomplete header or frame left from the last write; null when everything was
     * consumed.
     */
    private byte[] unhandledBytes;
    /**
     * Byte count used by the last successful decodeHeader or decodeFrame; write reads it only
     * after a true return.
     */
    private int mConsumedBytes;

    /**
     * Class code painted with the foreground colour; stays 0 until a header has been decoded.
     */
    private byte mForegroundCode = 0;

    public MaskDecompiler(FrameAvailableListener frameAvailableListener) {
        mFrameMaskAvailableListener = frameAvailableListener;
    }

    // Bytes that could not be decoded yet are kept and prepended to the next slice.
    public void write(byte[] input, int sliceOffset, int sliceLength) {
        byte[] inputBytes;

        if (unhandledBytes != null) {
            inputBytes = new byte[unhandledBytes.length + sliceLength];

            System.arraycopy(unhandledBytes, 0, inputBytes, 0, unhandledBytes.length);
            System.arraycopy(input, sliceOffset, inputBytes, unhandledBytes.length, sliceLength);
        } else {
            inputBytes = new byte[sliceLength];
            System.arraycopy(input, sliceOffset, inputBytes, 0, sliceLength);
        }

        // Each successful decode drops its consumed bytes and retries on the rest, so one slice
        // can yield several frames; e.g. 8 + 300 + 8 + 300 bytes gives two frames and a null
        // remainder.
        while (inputBytes != null && handleInput(inputBytes)) {
            inputBytes = mConsumedBytes < inputBytes.length ? Arrays.copyOfRange(inputBytes, mConsumedBytes, inputBytes.length) : null;
        }

        unhandledBytes = inputBytes;
    }

    private boolean handleInput(byte[] input) {
        boolean resultSuccess;

        if (!mHeaderDecoded) {
            resultSuccess = decodeHeader(input);
        } else {
            resultSuccess = decodeFrame(input);
        }

        return resultSuccess;

    }

    // Header: little-endian short length, then NUL-terminated class names indexed by their position.
    private boolean decodeHeader(byte[] input) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(input);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            bb.rewind();
            short numItems = bb.getShort();

            Map<Integer, String> headerDict = new HashMap<>();

            char c;
            StringBuilder item = new StringBuilder();
            int code = 0;
            // numItems counts bytes, not names: each NUL ends a name and the next code is its
            // position, so "a\0person\0" gives 0 -> a, 1 -> person.
            for (int i = 0; i < numItems; i++) {
                c = (char) bb.get();

                if (c == 0x00) {
                    headerDict.put(code, item.toString());
                    item = new StringBuilder();
                    code++;
                } else {
                    item.append(c);
                }
            }

            // The lookup gives -1 when no name matches.
            mForegroundCode = (byte) getForegroundCode(headerDict, "person");

            mHeaderDecoded = true;
            mConsumedBytes = bb.position();

            headerDict.clear();

            bb.clear();
        } catch (BufferUnderflowException ignored) {
            // The header has not fully arrived; nothing is marked decoded, so the whole buffer is
            // retried with the next slice.
            return false;
        }

        return true;
    }

    // Frame: little-endian frame number and compressed size, followed by the deflated mask.
    private boolean decodeFrame(byte[] input) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(input);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            bb.rewind();
            int actualFrameNum = bb.getInt();
            int maskSize = bb.getInt();

            // If fewer than maskSize bytes follow the 8-byte prefix, setInput throws
            // ArrayIndexOutOfBoundsException, which is caught below so the frame waits for more
            // data.
            byte[] maskData = decompress(input, 8, maskSize);
            int[] argbMask = createARGBMask(maskData, mForegroundCode, Color.BLACK, Color.GREEN);

            mFrameMaskAvailableListener.onFrameMaskAvailable(actualFrameNum, new FrameMaskModel(argbMask));
            // The consumed count covers exactly this frame's 8-byte prefix and its payload.
            mConsumedBytes = 8 + maskSize;

            bb.clear();
        } catch (BufferUnderflowException | ArrayIndexOutOfBoundsException ignored) {
            return false;
        }

        return true;
    }

    // The stream is over: an incomplete tail is dropped and the next stream starts with a header.
    public void end() {
        unhandledBytes = null;
        mHeaderDecoded = false;
    }

    private int getForegroundCode(Map<Integer, String> headerDict, String foreground) {
        for(Map.Entry<Integer, String> codePair: headerDict.entrySet()){
            if (codePair.getValue().equalsIgnoreCase(foreground)) {
                return codePair.getKey();
            }
        }

        return -1;
    }

    private byte[] decompress(byte[] data, int offset, int length) {
        Inflater decompresser = new Inflater();
        decompresser.setInput(data, offset, length);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buffer);

                // Getting no output while the inflater wants more input or a dictionary means the
                // payload is cut short; without this check the loop would never end.
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    throw new DataFormatException("Incomplete mask data");
                }

                outputStream.write(buffer, 0, count);
            }
            outputStream.close();
            byte[] output = outputStream.toByteArray();
            return output;
        } catch (DataFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            decompresser.end();
        }
        // Reached only on a decoding error; an empty mask is then delivered for the frame.
        return new byte[0];
    }


    /**
     * Maps each mask byte to a pixel: bytes equal to the foreground code get foregroundColor and
     * every other byte gets backgroundColor; decodeFrame passes black and green.
     */
    private int[] createARGBMask(byte[] frameData, byte foreground, int foregroundColor, int backgroundColor) {
        int[] result = new int[frameData.length];
        for (int i = 0; i < frameData.length; i++) {
            result[i] = (frameData[i] == foreground) ? foregroundColor : backgroundColor;
        }

        return result;
    }

    public interface FrameAvailableListener {
        void onFrameMaskAvailable(int frameId, FrameMaskModel frameMask);
    }

}
