/*
 * Bridges DownloadMaskJob results to the editor over the EventBus. download adds the expected
 * frame count and queues one job per recorded part. onEvent turns each per-part frame into a
 * FrameArriveEvent numbered across all parts. register and unregister switch between posting
 * frames at once and keeping them. Being subscribed to the bus is tracked apart from mRegistered:
 * the manager stays subscribed while frames are still due, so none are lost while the editor is
 * stopped. Every entry point is synchronized on the instance, so the counter and the kept list
 * change under one lock.
 */
package tv.soldevik.solo.managers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.events.FrameArriveEvent;
import tv.soldevik.solo.events.FrameArriveForVideoPartEvent;
import tv.soldevik.solo.jobs.DownloadMaskJob;
import tv.soldevik.solo.model.RecordedFileModel;

/**
 * Asks the server for the masks of every recorded part and hands them on as FrameArriveEvents
 * numbered across all parts. Masks that arrive between unregister and register (the editor
 * stopped) are kept and handed on at register. It listens until every frame it asked for has
 * arrived, or its activity finishes.
 */
public class MaskDownloadManager {

    private static final String TAG = "MaskDownloadManager";

    private final Context mContext;
    /**
     * Frames that arrived while unregistered, in arrival order. register posts them and then
     * clears the list.
     */
    private final List<FrameArriveEvent> mKeptFrames = new ArrayList<>();
    private boolean mRegistered;
    /**
     * Frames asked for but not yet arrived. download raises it by each part's frame count and
     * onEvent lowers it by one per frame.
     */
    private int mFramesLeft;

    public MaskDownloadManager(Context context) {
        mContext = context;
    }

    public synchronized void register() {
        listen();
        mRegistered = true;
        for (FrameArriveEvent frame : mKeptFrames) {
            EventBus.getDefault().post(frame);
        }
        mKeptFrames.clear();
    }

    public synchronized void unregister() {
        mRegistered = false;
        // The manager stays subscribed while frames are still due, so they can be kept. It
        // unsubscribes once none are left or the activity is finishing; any frames arriving after
        // that are not received.
        if (mFramesLeft <= 0 || (mContext instanceof Activity && ((Activity) mContext).isFinishing())) {
            EventBus.getDefault().unregister(this);
        }
    }

    public synchronized void download(List<RecordedFileModel> recordedFileModels) {
        // The manager subscribes before any job is queued, so no result can arrive unheard.
        listen();
        for (RecordedFileModel recordedFileModel : recordedFileModels) {
            Log.d(TAG, "download masks for " + recordedFileModel.getFileUUID());
            // Example: two parts of 30 and 45 frames make mFramesLeft 75, and the subscription
            // then lasts until 75 frames have come in.
            mFramesLeft += recordedFileModel.getFramesCount();
            SoloApp.getInstance().getJobManager().addJob(new DownloadMaskJob(mContext, recordedFileModel));
        }
    }

    private void listen() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe
    public synchronized void onEvent(FrameArriveForVideoPartEvent event) {
        // The part's model turns its own frame number into the number across all parts.
        int globalFrameNum = event.getRecordedFileModel().getGlobalFrameNum(event.getFrameNum());
        FrameArriveEvent frame = new FrameArriveEvent(globalFrameNum, event.getFrameMaskModel());
        mFramesLeft--;
        if (mRegistered) {
            EventBus.getDefault().post(frame);
        } else {
            mKeptFrames.add(frame);
            // While unregistered, the last expected frame also ends the subscription. While
            // registered, it ends at the next unregister, because the count is then zero.
            if (mFramesLeft <= 0) {
                EventBus.getDefault().unregister(this);
            }
        }
    }
}
