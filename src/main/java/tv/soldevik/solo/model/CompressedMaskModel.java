/*
 * Mutable holder for one mask's byte array, which is stored and returned as given, with no copy
 * made.
 */
package tv.soldevik.solo.model;

public class CompressedMaskModel {
    private byte[] mCompressedBytes;

    public CompressedMaskModel(byte[] compressedBytes) {
        mCompressedBytes = compressedBytes;
    }

    public void setCompressedBytes(byte[] compressedBytes) {
        mCompressedBytes = compressedBytes;
    }

    public byte[] getCompressedBytes() {
        return mCompressedBytes;
    }
}
