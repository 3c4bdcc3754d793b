/*
 * Single callback that receives the TrackItem the user picked.
 */
package tv.soldevik.solo.listeners;

import tv.soldevik.solo.model.TrackItem;

public interface OnTrackChosenListener {
    void onTrackChosen(TrackItem item);
}
