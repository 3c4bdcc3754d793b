/*
 * Runs two FFmpeg steps for each recorded video: transform stores a new RecordedFileModel, then
 * addMoovAtom writes a copy with a moov atom and, on success, transcode writes a .ts file and
 * fills in frame count and duration. Each video is tracked by the storage count at the time
 * transform is called, which keys the listeners map and indexes the operating and retryCounts
 * arrays. A failed step retries on the handler after one second, up to three failures per video.
 * cancel sets a flag that each step checks on entry, drops pending retries and stops the running
 * command.
 */
package tv.soldevik.solo.helpers;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.Utils;

public class FFmpegTransformationHelper {

    private static final String TAG = FFmpegTransformationHelper.class.getSimpleName();
    private final Context context;
    private final RecordedFilesStorageHelper storageHelper;
    /**
     * Indexed by video slot; there are 100 slots, so an index of 100 or more from
     * storageHelper.getCount() is out of range.
     */
    private final boolean[] operating;
    private final int[] retryCounts;
    private final Map<Integer, FFmpegTransformationListener> listeners;
    private final boolean finished = false;
    private boolean cancelled;
    /**
     * Created on the constructing thread, so delayed retries run on that thread's looper.
     */
    private Handler handler = new Handler();

    public FFmpegTransformationHelper(Context context) {
        this.context = context;
        storageHelper = RecordedFilesStorageHelper.getInstance();
        operating = new boolean[100];
        retryCounts = new int[100];
        listeners = new HashMap<>();
    }

    public void transform(String videoFileName, FFmpegTransformationListener listener) {
        cancelled = false;
        // The count taken before adding the model is the index later passed to storageHelper.get
        // for this video; with 2 models stored, the new one gets index 2.
        final int index = storageHelper.getCount();
        listeners.put(index, listener);
        operating[index] = true;
        // The counter is reset only here, so failures in both steps add up: two moov failures
        // leave a single transcode attempt.
        retryCounts[index] = 0;
        RecordedFileModel model = new RecordedFileModel(Utils.newRecordId(), videoFileName);
        storageHelper.addRecordedFileModel(model);
        addMoovAtom(index, videoFileName);
    }

    private void addMoovAtom(final int index, final String fileToTransform) {

        // A step entered after cancel reports OPERATION_TERMINATED to the listener instead of
        // running.
        if (cancelled) {
            listeners.get(index).onError("OPERATION_TERMINATED", "");
            return;
        }

        // Output names carry the index padded to three digits, so index 7 gives
        // solo_with_moov_007.mp4.
        final String outFile = Utils
                .getFilePath(context, String.format(Locale.US, "solo_with_moov_%03d.mp4", index));
        FFMpegUtils.addMoovAtom(context, fileToTransform, outFile, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String log) {
                // A missing output is only logged; the step still counts as a success.
                checkFileExists(outFile, "addMoovAtomToVideoFile");
                RecordedFileModel model = storageHelper.get(index);
                model.setServerReadyFileName(outFile);
                listeners.get(index).onMoovAdded(model);
                // Transcoding reads the original input, not the moov output.
                transcode(index, fileToTransform);
            }

            @Override
            public void onFailure(String log) {
                // Retries while fewer than three failures have been counted; the third failure
                // frees the slot and reports OPERATION_ADD_MOOV_ATOM.
                retryCounts[index]++;
                if (retryCounts[index] < 3) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addMoovAtom(index, fileToTransform);
                        }
                    }, 1000L);
                } else {
                    operating[index] = false;
                    listeners.get(index).onError("OPERATION_ADD_MOOV_ATOM", log);
                    reportOperation("OPERATION_ADD_MOOV_ATOM", fileToTransform, outFile);
                }
            }
        });
    }

    private void transcode(final int index, final String fileToTransform) {

        if (cancelled) {
            listeners.get(index).onError("OPERATION_TERMINATED", "");
            return;
        }

        final String outFile = Utils
                .getFilePath(context, String.format(Locale.US, "solo_transcoded_%03d.ts", index));

        FFMpegUtils.transcodeFile(context, fileToTransform, outFile, new FFMpegSimpleListener() {

            @Override
            public void onSuccess(String log) {
                RecordedFileModel model = storageHelper.get(index);
                checkFileExists(outFile, "transCodeFile");
                model.setTranscodedFileName(outFile);
                model.setFramesCount(Utils.parseFramesCount(log));
                model.setVideoDuration(Utils.parseVideoDuration(log));
                // Frame numbering continues from the previous video: if it started at 0 with 250
                // frames, this one starts at 250. Index 0 keeps the model's own start value.
                if (index > 0) {
                    RecordedFileModel prevFile = storageHelper.get(index - 1);
                    model.setStartNumFromFrame(
                            prevFile.getStartNumFromFrame() + prevFile.getFramesCount());
                }
                // Cleared before the listener runs, so isOperating already sees this video as done
                // inside onTranscoded.
                operating[index] = false;
                listeners.get(index).onTranscoded(model);

            }

            @Override
            public void onFailure(String log) {
                // The same shared counter as the moov step, so earlier moov failures shorten the
                // transcode retries.
                retryCounts[index]++;
                if (retryCounts[index] < 3) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transcode(index, fileToTransform);
                        }
                    }, 1000L);
                } else {
                    operating[index] = false;
                    listeners.get(index).onError("OPERATION_TRANSCODE", log);
                    reportOperation("OPERATION_TRANSCODE", fileToTransform, outFile);
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
        // Removing all messages drops any pending one-second retry; the slots are then cleared so
        // isOperating returns false.
        handler.removeCallbacksAndMessages(null);
        FFMpegUtils.stopRunningCommand(context);
        Arrays.fill(operating, false);
    }

    public boolean isOperating() {
        for (final boolean operatingWithFile : operating) {
            if (operatingWithFile) {
                return true;
            }
        }
        return false;
    }

    private boolean checkFileExists(String fileName, String operationName) {
        boolean fileExists = Utils.fileExists(fileName);
        if (!fileExists) {
            // The current storage count is logged along with the name of the failing step.
            CrashlyticsHelper
                    .logMissingFile(storageHelper.getCount(), operationName, TAG);
        }
        return fileExists;
    }

    private void reportOperation(String operationName, String fileName, String outputFile) {
        CrashlyticsHelper.logOperationFailure(TAG, operationName, fileName, outputFile);
    }

    /**
     * For each video, onMoovAdded comes before onTranscoded; onError ends that video's chain
     * instead.
     */
    public interface FFmpegTransformationListener {
        void onMoovAdded(RecordedFileModel model);

        void onTranscoded(RecordedFileModel model);

        void onError(String operation, String log);
    }
}
