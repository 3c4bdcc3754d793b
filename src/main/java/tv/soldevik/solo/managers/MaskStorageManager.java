/*
 * Keeps one mask per frame number in a single shared instance. putMask decodes each arriving
 * model's bytes with MaskHelper and the current foreground code, swaps the result into the model,
 * stores it and tells the listener which frame arrived. getEncodedMask later decompresses a stored
 * model's bytes to the frame size given by SelectedMediaTypeHelper. The foreground code is read
 * only when a mask is put, so changing it does not alter masks already stored.
 */
package tv.soldevik.solo.managers;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import tv.soldevik.solo.helpers.CompressingHelper;
import tv.soldevik.solo.helpers.MaskHelper;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.model.CompressedMaskModel;

public class MaskStorageManager {

    private static final String TAG = MaskStorageManager.class.getSimpleName();
    private static boolean debugLogging = false;

    private static MaskStorageManager instance;

    private Map<Integer, CompressedMaskModel> maskMap = new HashMap<>();
    private OnFrameMaskArriveListener maskArriveListener;

    private byte foregroundCode;

    private MaskStorageManager() {
    }

    /**
     * Creates the instance lazily on first call; synchronized so two threads cannot each create
     * one.
     */
    public static synchronized MaskStorageManager getInstance() {
        if (instance == null) {
            instance = new MaskStorageManager();
        }
        return instance;
    }

    /**
     * An existing entry for the same frame is replaced, and the passed model itself is changed.
     * The listener runs on the calling thread while this instance's lock is still held.
     */
    public synchronized void putMask(int frameNum, CompressedMaskModel model) {
        if (debugLogging) {
            Log.d(TAG, String.format("putMask: size %3d #%3d model %s", getMaskCount(), frameNum, model));
        }

        byte[] bytes = MaskHelper.decodeMask(model.getCompressedBytes(), foregroundCode);
        model.setCompressedBytes(bytes);
        maskMap.put(frameNum, model);

        if (maskArriveListener != null) {
            maskArriveListener.onFrameMaskArrive(frameNum);
        }
    }

    public void setOnFrameMaskArriveListener(OnFrameMaskArriveListener listener) {
        maskArriveListener = listener;
    }

    public void clearMaskArriveListener() {
        maskArriveListener = null;
    }

    public boolean containsMask(int frameNum) {
        return maskMap.containsKey(frameNum);
    }

    public CompressedMaskModel getMask(int frameNum) {
        return maskMap.get(frameNum);
    }

    /**
     * Needs a stored mask for frameNum: with none, get returns null and the call throws
     * NullPointerException, so check containsMask first.
     */
    public byte[] getEncodedMask(int frameNum) {
        return CompressingHelper.decompress(maskMap.get(frameNum).getCompressedBytes(), SelectedMediaTypeHelper.getFrameSize());
    }


    public int getMaskCount() {
        return maskMap.size();
    }

    public boolean isEmpty() {
        return maskMap.isEmpty();
    }

    public synchronized void clearMasks() {
        maskMap.clear();
    }

    public void setForegroundCode(byte foregroundCode) {
        this.foregroundCode = foregroundCode;
    }

    public byte getForegroundCode() {
        return foregroundCode;
    }

    // region listeners
    public interface OnFrameMaskArriveListener {
        void onFrameMaskArrive(int frameNumber);
    }
    // endregion listeners
}
