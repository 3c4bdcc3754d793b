package tv.soldevik.solo.managers;

import android.content.Context;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.events.FrameArriveEvent;
import tv.soldevik.solo.events.FrameArriveForVideoPartEvent;
import tv.soldevik.solo.jobs.DownloadMaskJob;
import tv.soldevik.solo.model.RecordedFileModel;

/**
 * Asks the server for the masks of every recorded part and hands them on as FrameArriveEvents
 * numbered across all parts.
 */
public class MaskDownloadManager {

    private static final String TAG = "MaskDownloadManager";

    private final Context mContext;

    public MaskDownloadManager(Context context) {
        mContext = context;
    }

    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public void download(List<RecordedFileModel> recordedFileModels) {
        for (RecordedFileModel recordedFileModel : recordedFileModels) {
            Log.d(TAG, "download masks for " + recordedFileModel.getFileUUID());
            SoloApp.getInstance().getJobManager().addJob(new DownloadMaskJob(mContext, recordedFileModel));
        }
    }

    @Subscribe
    public void onEvent(FrameArriveForVideoPartEvent event) {
        int globalFrameNum = event.getRecordedFileModel().getGlobalFrameNum(event.getFrameNum());
        EventBus.getDefault().post(new FrameArriveEvent(globalFrameNum, event.getFrameMaskModel()));
    }
}
