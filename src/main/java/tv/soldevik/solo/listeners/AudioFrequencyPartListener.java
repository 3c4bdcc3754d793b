/*
 * Callbacks a host implements to hear from the sound panel. The interface sets no order among the
 * notifications; each method stands alone.
 */
package tv.soldevik.solo.listeners;

/**
 * What the sound panel tells its host: the chosen part of the track is ready (or failed), and the
 * user's change, remove and mix choices.
 */
public interface AudioFrequencyPartListener {
    void audioPartGot(boolean mixAudio, boolean error, String message);

    void onChangeAudioClick();

    void onRemoveAudioClick();

    void onAudioMixClick(boolean mix);

    void onNeedRestart(boolean needToRestart);

    void onMoveViewPosition();
}
