package tv.soldevik.solo.helpers;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import tv.soldevik.solo.managers.MaskStorageManager;
import tv.soldevik.solo.model.CompressedMaskModel;

/**
 * Decodes a stream of mask bytes. It first reads the header and extracts the foreground code from
 * it, then reads frames, each made of a frame number, a size and a compressed mask of that size.
 * For every complete frame the FrameAvailableListener is called.
 */
public class MaskDecompilerHelper {

    private boolean headerParsed = false;
    private byte[] leftover;
    private final FrameAvailableListener listener;

    public MaskDecompilerHelper(FrameAvailableListener listener) {
        this.listener = listener;
    }

    /**
     * Chunks may split a header or frame anywhere. Undecoded bytes are kept and prepended to the
     * next chunk.
     */
    public void feed(byte[] bytes, int offset, int count) {

        byte[] chunk;
        if (leftover != null) { // prepend leftovers to given bytes
            chunk = new byte[leftover.length + count];
            System.arraycopy(leftover, 0, chunk, 0, leftover.length);
            System.arraycopy(bytes, offset, chunk, leftover.length, count);
        } else {
            chunk = new byte[count];
            System.arraycopy(bytes, offset, chunk, 0, count);
        }
        // Every complete unit is decoded now; only an incomplete one stays buffered until the
        // next feed.
        leftover = chunk;
        flush();
    }

    private byte[] decode(byte[] bytes) {
        return headerParsed ? decodeFrame(bytes) : decodeHeader(bytes);
    }

    private byte[] decodeHeader(byte[] bytes) {
        ByteBuffer buf = null;
        try {
            buf = ByteBuffer.wrap(bytes);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.rewind();
            // The header is a little-endian 16-bit length followed by that many bytes of
            // NUL-terminated names. A name's index is its order in that list.
            int len = buf.getShort();
            Map<Integer, String> headers = new HashMap<>();
            int headerId = 0;
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < len; i++) {
                char ch = (char) buf.get();
                if (ch == '\0') { // end of a class name
                    headers.put(headerId, stringBuilder.toString());
                    stringBuilder = new StringBuilder();
                    headerId++;
                    continue;
                }
                stringBuilder.append(ch);
            }
            // "person" is matched ignoring case. If it is absent, the code is -1.
            final byte codeForeground = (byte) findHeaderIndex(headers, "person");
            MaskStorageManager.getInstance().setForegroundCode(codeForeground);
            headerParsed = true;
            headers.clear();
            return remainingBytes(buf);
        } catch (BufferUnderflowException e) {
            // Too little data: the chunk comes back unchanged, and the header is retried once more
            // bytes arrive.
            return bytes;
        } finally {
            if (buf != null) {
                buf.clear();
            }
        }
    }

    private byte[] decodeFrame(byte[] bytes) {
        ByteBuffer buf = null;
        try {
            buf = ByteBuffer.wrap(bytes);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.rewind();
            // A frame is a 4-byte frame number, a 4-byte size, then size bytes of compressed mask,
            // all little-endian.
            int frameNumber = buf.getInt();
            int size = buf.getInt();
            if (size < 0) {
                // malformed frame: drop the buffered data
                return null;
            }
            if (buf.remaining() < size) {
                // Returning the same array marks the frame as incomplete. flush depends on this
                // identity check.
                return bytes;
            }
            byte[] maskData = new byte[size];
            buf.get(maskData);
            listener.onFrameAvailable(frameNumber, new CompressedMaskModel(maskData));
            return remainingBytes(buf);
        } catch (BufferUnderflowException | ArrayIndexOutOfBoundsException e) {
            return bytes;
        } finally {
            if (buf != null) {
                buf.clear();
            }
        }
    }

    /**
     * Returns null, not an empty array, when nothing remains, so a null leftover means everything
     * was consumed.
     */
    private static byte[] remainingBytes(ByteBuffer buf) {
        byte[] result = null;
        if (buf.remaining() > 0) {
            result = new byte[buf.remaining()];
            buf.get(result);
            buf.clear();
        }
        return result;
    }

    /**
     * Decodes every complete unit that is buffered; feed calls it for each chunk.
     */
    public void flush() {
        // flush all til null
        while (leftover != null) {
            byte[] rest = decode(leftover);
            // nothing could be decoded: only an incomplete part is left
            if (rest == leftover) {
                break;
            }
            leftover = rest;
        }
    }

    private int findHeaderIndex(Map<Integer, String> headers, String headerName) {
        for (Map.Entry<Integer, String> entry : headers.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(headerName)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public interface FrameAvailableListener {

        void onFrameAvailable(int frameNum, CompressedMaskModel mask);
    }
}
