package tv.soldevik.solo.interfaces;

/**
 * This class is used for details of saving process
 */
public interface FileSavedListener {
    void onSuccess(String processedFilePath);
    /**
     * Receives error text as a String, not an exception.
     */
    void onFail(String errorText);
}
