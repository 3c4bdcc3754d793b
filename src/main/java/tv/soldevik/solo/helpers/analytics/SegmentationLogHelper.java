/*
 * Keeps segmentation timing models keyed by file UUID in a process-wide static map. The model
 * registered by newSegmentationLogModel is the one returned later, for example when
 * DownloadMaskJob records the download time.
 */
package tv.soldevik.solo.helpers.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tv.soldevik.solo.model.SegmentationLogModel;

public class SegmentationLogHelper {

    /**
     * Entries are never removed; registering the same UUID again replaces the earlier model.
     */
    private static final Map<UUID, SegmentationLogModel> mSegmentationLogModelMap = new HashMap<>();

    public static SegmentationLogModel newSegmentationLogModel(int recordType, UUID fileUUID) {
        SegmentationLogModel segmentationLogModel = new SegmentationLogModel(recordType, fileUUID);
        mSegmentationLogModelMap.put(fileUUID, segmentationLogModel);
        return segmentationLogModel;
    }

    /**
     * An unknown UUID yields a new model with record type 3 that is not stored, so timings set on
     * it are not kept for later lookups.
     */
    public static SegmentationLogModel getSegmentationLogModel(UUID fileUUID) {
        return mSegmentationLogModelMap.containsKey(fileUUID)
                ? mSegmentationLogModelMap.get(fileUUID)
                : new SegmentationLogModel(3, fileUUID);
    }
}
