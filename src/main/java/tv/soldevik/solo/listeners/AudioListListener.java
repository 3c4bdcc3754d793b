/*
 * Two outcomes of a track query: the list of TrackItem on success, or a message on failure.
 */
package tv.soldevik.solo.listeners;

import java.util.List;

import tv.soldevik.solo.model.TrackItem;

/**
 * Result of a query for the device's audio tracks.
 */
public interface AudioListListener {
    void onGetListSuccess(List<TrackItem> list);

    void onGetListError(String errorMessage);
}
