/*
 * Callback that reports whether an operation finished successfully.
 */
package tv.soldevik.solo.interfaces;

public interface OnCompletionListener {
    void onComplete(boolean success);
}
