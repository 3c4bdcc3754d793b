/*
 * Keeps a single process-wide, in-memory list of RecordedFileModel entries behind a lazily created
 * instance. Callers add entries, read them by index or as the whole list, and empty the list with
 * clear.
 */
package tv.soldevik.solo.model.helpers;

import java.util.ArrayList;
import java.util.List;

import tv.soldevik.solo.model.RecordedFileModel;

public class RecordedFilesStorageHelper {

    private static RecordedFilesStorageHelper mInstance;
    private List<RecordedFileModel> mRecordedFileModelsList = new ArrayList<>();

    private RecordedFilesStorageHelper() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static synchronized RecordedFilesStorageHelper getInstance() {
        if (mInstance == null) {
            mInstance = new RecordedFilesStorageHelper();
        }
        return mInstance;
    }

    public void addRecordedFileModel(RecordedFileModel recordedFileModel) {
        mRecordedFileModelsList.add(recordedFileModel);
    }

    /**
     * Returns the backing list itself, not a copy, so adding or removing through it also changes
     * what getCount, get and isEmpty report.
     */
    public List<RecordedFileModel> getRecordedFileModelsList() {
        return mRecordedFileModelsList;
    }

    public int getCount() {
        return mRecordedFileModelsList.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
     */
    public RecordedFileModel get(int position) {
        return mRecordedFileModelsList.get(position);
    }

    public void clear() {
        mRecordedFileModelsList.clear();
    }

    /**
     * Always the opposite of isEmpty.
     */
    public boolean isAnyFilesRecorded() {
        return mRecordedFileModelsList.size() > 0;
    }

    public boolean isEmpty() {
        return mRecordedFileModelsList.isEmpty();
    }
}
