/*
 * Lists the device's images or videos from the media store in a five-column grid, previews the
 * chosen item in a square GL view, and on Done turns the selection into a video file. Media is
 * queried through a cursor loader once storage permission is granted, and the newest item is
 * selected automatically. For video, the trim strip's markers set start and end frames, which are
 * turned into millisecond playback bounds; thumbnails for the strip arrive over EventBus. Done
 * runs a chain of asynchronous steps tracked by mOperatingWithFiles and mNeedGoNext. IMPORT ends
 * by opening FiltersActivity, and UPLOAD returns the file name as the activity result.
 */
package tv.soldevik.solo.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.adapters.MediaItemAdapter;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FrameGrabbedByNumEvent;
import tv.soldevik.solo.helpers.PermissionsHelper;
import tv.soldevik.solo.helpers.analytics.AnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.jobs.GrabFramesByNumJob;
import tv.soldevik.solo.jobs.UploadVideoJob;
import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.model.MediaItem;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.MediaUtils;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.MarkerView;
import tv.soldevik.solo.view.ScrollableGLSurfaceView;
import tv.soldevik.solo.view.SquareImageView;
import tv.soldevik.solo.view.TrimVideoView;

/**
 * Used for import video/photo from gallery
 */
public class MediaPickActivity extends BaseActivity {

    private static final String TAG = "MediaPickActivity";

    /**
     * Bundle keys that carry the media query from requestMedia to onCreateLoader.
     */
    private static final String LOADER_EXTRA_PROJECT = "loader_extra_project";
    private static final String LOADER_EXTRA_URI = "loader_extra_uri";
    private static final String LOADER_EXTRA_SELECTION = "LOADER_EXTRA_SELECTION";
    private static final String LOADER_EXTRA_SELECTION_ARGS = "LOADER_EXTRA_SELECTION_ARGS";

    /**
     * Intent extras read in onCreate. ARG_RESULT_FILE_NAME is instead the key under which
     * returnResult puts the output file name.
     */
    public static final String ARG_MEDIA_TYPE = "ARG_MEDIA_TYPE";
    public static final String ARG_MAX_VIDEO_DURATION_MS = "ARG_MAX_VIDEO_DURATION_MS";
    public static final String ARG_MINIMUM_VIDEO_DURATION_MS = "ARG_MINIMUM_VIDEO_DURATION_MS";
    public static final String ARG_MEDIA_PICK_TYPE = "ARG_MEDIA_PICK_TYPE";
    public static final String ARG_RESULT_FILE_NAME = "ARG_RESULT_FILE_NAME";

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult does not compare it
     * and asks for the permission's current state instead.
     */
    private static final int REQUEST_PERMISSIONS = 999;

    private static final boolean DEBUG = true;
    /**
     * Slot in mOperatingWithFiles. It is the only index this class ever sets, so the other nine
     * slots stay false.
     */
    private static final int PHOTO_AND_ROTATE_OPERATION = 0;

    @Bind(R.id.rlMediaPickActivityRoot)
    View mRootView;
    @Bind(R.id.rvMediaItemsList)
    RecyclerView mMediaItemsRecyclerView;
    @Bind(R.id.tvNoMediaItems)
    TextView mNoItemsTextView;
    @Bind(R.id.vTrimVideoView)
    TrimVideoView mTrimVideoView;
    @Bind(R.id.tvControlPhotoTitle)
    TextView mPhotoTitleTextView;
    @Bind(R.id.tvControlVideoTitle)
    TextView mVideoTitleTextView;
    @Bind(R.id.flPreviewContainer)
    FrameLayout mPreviewContainer;
    @Bind(R.id.sivLoadingCover)
    SquareImageView mLoadingCover;

    @Bind(R.id.ibMediaPickDone)
    ImageButton mDoneButton;

    /**
     * The first pattern takes the minimum length in seconds as a float (3000 ms is shown as
     * "3.0"). The second takes a whole number of minutes.
     */
    private final String MESSAGE_VIDEO_TOO_SHORT = "Sorry, this video is too short. Please, select video at least %.1f sec";
    private final String MESSAGE_VIDEO_TOO_LONG = "Sorry, this video is too long. Please, select video shorter than %d min";
    /**
     * Kept so that a new selection error can cancel the toast still showing, rather than queue
     * behind it.
     */
    private Toast mMediaItemSelectionErrorToast;

    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("ddMMyy-hhmmss", Locale.US);
    private Snackbar mPermissionSnackBar;
    /**
     * Time at which the permission dialog was requested. Together with the time of the result it
     * is given to PermissionsHelper to decide whether the denial was permanent.
     */
    private long mRequestPermissionStart;

    private List<MediaItem> mMediaItems;
    private ScrollableGLSurfaceView mPreview;

    /**
     * Longest part that can be selected, in ms. It caps the trim strip's marker span and the end
     * frame in recalcEndPlayBackPos.
     */
    private int mMaxDurationMS;
    private int mMinVideoDurationMS;
    /**
     * Trim bounds in frames. mStartPos and mEndPos hold the same bounds in milliseconds for the
     * preview.
     */
    private int mStartPlayFrame;
    private int mEndPlayFrame;
    private int mStartPos;
    private int mEndPos;
    /**
     * Length of the selected part in frames as the trim strip reports it. onStartFrameChange keeps
     * it fixed while the start marker moves.
     */
    public int mFramesCount;
    private double mVideoFrameRate;
    /**
     * Together with the frame rate, the image size and mRotation, this is filled in by
     * fetchFileInfo for the file it last examined.
     */
    private int mTotalFramesCount;
    /**
     * Whether playback was running when a marker drag started, so that onDraggingEnd can resume
     * it.
     */
    private boolean mWasPlaying;
    private MediaPickType mMediaPickType;
    private int mRotation;
    private ProgressDialog mProgressDialog;
    /**
     * Set when Done starts processing. finishOperationWithFile moves on only while it is true, and
     * clearRecordedParts and goToFiltersActivity reset it.
     */
    private boolean mNeedGoNext;
    /**
     * Recording of the trimmed part made by getCroppedVideo. The audio steps fall back to it when
     * extraction or trimming fails.
     */
    private String mRecordedVideoFilePath;
    /**
     * Start and length of the recorded part in ms. They are captured before recording starts so
     * that trimAudioFile cuts the same span from the source audio.
     */
    private int mRealVideoStartMS;
    private int mSelectedPartDurationMS;
    private int mImageWidth;
    private int mImageHeight;
    private String mSelectedItemRealPath;
    /**
     * One busy flag per pending file step. Done processing counts as finished once every flag is
     * false again.
     */
    private boolean[] mOperatingWithFiles;
    /**
     * The thumbnail job for the last selected video, kept so that selecting another video can
     * cancel it.
     */
    private GrabFramesByNumJob mGrabFramesByNumJob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_media_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);

        // The media type defaults to images, the maximum length to 10000 ms and the minimum to 0.
        // The pick type has no default and is null if the extra is missing.
        mMediaType = getIntent().getIntExtra(ARG_MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        mMediaPickType = (MediaPickType) getIntent().getSerializableExtra(ARG_MEDIA_PICK_TYPE);
        mMaxDurationMS = getIntent().getIntExtra(ARG_MAX_VIDEO_DURATION_MS, 10000);
        mMinVideoDurationMS = getIntent().getIntExtra(ARG_MINIMUM_VIDEO_DURATION_MS, 0);

        if (DEBUG) Log.d(TAG, "onCreate mediaType " + mMediaType + " pickType: " + mMediaPickType + " minDuration: " + mMinVideoDurationMS + " maxDuration: " + mMaxDurationMS);

        // The UI is set up either way. When permission is still missing, loading waits for
        // onRequestPermissionsResult.
        checkPermissions(checkAndRequestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        initProgressDialog();
        // Created before Done processing can index into it.
        mOperatingWithFiles = new boolean[10];
        // The cover is only shown while Done processing runs.
        mLoadingCover.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the title for the media type and, only when granted is true, starts the media query.
     * Without permission Done is disabled and its icon dimmed to alpha 100 of 255. In UPLOAD mode
     * both titles are replaced with the background title.
     */
    private void checkPermissions(boolean granted) {
        if (mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            mPhotoTitleTextView.setVisibility(View.VISIBLE);
            mVideoTitleTextView.setVisibility(View.GONE);
            if (granted) {
                requestPhotos(false);
            }
        } else {
            mPhotoTitleTextView.setVisibility(View.GONE);
            mVideoTitleTextView.setVisibility(View.VISIBLE);

            if (granted) {
                requestVideos(false);
            }
        }
        if (mMediaPickType == MediaPickType.UPLOAD) {
            mPhotoTitleTextView.setText(R.string.select_background_title);
            mVideoTitleTextView.setText(R.string.select_background_title);
        }
        mDoneButton.setEnabled(granted);
        mDoneButton.getDrawable().setAlpha(granted ? 255 : 100);
    }

    /**
     * Returns true when nothing is denied. Otherwise it records the request time, shows the system
     * dialog and returns false, so the caller skips loading media.
     */
    private boolean checkAndRequestPermissions(@NonNull String... permissions) {
        boolean hasAllPermissions = true;

        if (PermissionsHelper.isAnyPermissionDenied(this, permissions)) {
            hasAllPermissions = false;
            mRequestPermissionStart = System.currentTimeMillis();
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
        return hasAllPermissions;
    }

    /**
     * Ignores requestCode and grantResults and checks the real permission state. If granted,
     * checkPermissions(true) loads the media. If not, a snackbar offers to ask again or, when the
     * denial is judged permanent, to open the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionsHelper.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkPermissions(true);
        }else {

            boolean isPermanentlyDenied = PermissionsHelper.isPermissionPermanentlyDenied(
                    mRequestPermissionStart, System.currentTimeMillis());
            requestPermission(isPermanentlyDenied);
        }
    }

    private void requestPermission(final boolean isPermanentlyDenied) {

        // Dismisses any earlier snackbar so that only one is on screen.
        if (mPermissionSnackBar != null && mPermissionSnackBar.isShown()) {
            mPermissionSnackBar.dismiss();
        }

        mPermissionSnackBar = Snackbar.make(mRootView, R.string.permission_message_storage, Snackbar.LENGTH_LONG)
                .setAction(isPermanentlyDenied ? R.string.button_settings_title :
                                R.string.button_allow_title,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // isPermanentlyDenied is captured as final, so the action chosen
                                // when the snackbar was built is the one that runs.
                                if (isPermanentlyDenied) {
                                    PermissionsHelper.startInstalledAppDetailsActivity(MediaPickActivity.this);
                                } else {
                                    checkAndRequestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                            }
                        });
        mPermissionSnackBar.show();
    }

    /**
     * Turns the content URI into a file path and shows the preview only if that file exists.
     * Otherwise it shows an error and highlights the previous item again.
     */
    private void mediaItemSelected(MediaItem item, int position) {

        mSelectedItemRealPath = MediaUtils.getRealMediaPathFromURI(getContentResolver(), item.getUri());

        Log.d(TAG, "MediaItemSelected uri: " + item.getUri() + " path: " + mSelectedItemRealPath + " exist: " + new File(mSelectedItemRealPath).exists());

        if (new File(mSelectedItemRealPath).exists()) {

            showMediaItemPreview(item, position);
        }else {
            errorMediaItemSelection(getString(R.string.sorry_cant_open_this_file), true);
        }
    }

    private void showMediaItemPreview(MediaItem item, int position) {
        if (mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            showPhotoPreview(item, position);
        }else {
            showVideoPreview(item, position);
        }
    }

    /**
     * Accepts a video only if it can be read, lasts under 60 s and lasts longer than the minimum.
     * Duration is frames divided by fps: 450 frames at 30 fps is 15.0 s, accepted when the minimum
     * is under 15000 ms. Only an accepted video updates mSelectedItemPosition.
     */
    private void showVideoPreview(MediaItem item, int position) {
        boolean canPlay = fetchFileInfo(item, mSelectedItemRealPath);

        if (DEBUG) Log.d(TAG, "canPlay MediaItem: " + canPlay);

        if (canPlay) {
            double videoDuration = mTotalFramesCount / mVideoFrameRate;
            if (videoDuration < 60.0) {
                if (videoDuration * 1000.0 > mMinVideoDurationMS) {
                    mSelectedItemPosition = position;
                    handleMediaFileSelected(item, mSelectedItemRealPath);
                }else {
                    errorMediaItemSelection(String.format(MESSAGE_VIDEO_TOO_SHORT, mMinVideoDurationMS / 1000f), true);
                }
            }else {
                // Formatted with 1, meaning one minute, which matches the 60-second test above.
                errorMediaItemSelection(String.format(MESSAGE_VIDEO_TOO_LONG, 1), true);
            }
        }else {
            errorMediaItemSelection(getString(R.string.sorry_cant_open_this_file), true);
        }
    }

    /**
     * Shows the message in place of any earlier toast. With doSelectPrevious, the last accepted
     * item is highlighted again, because the adapter highlighted the refused item when it was
     * tapped.
     */
    private void errorMediaItemSelection(String message, boolean doSelectPrevious) {
        if (mMediaItemSelectionErrorToast != null) {
            mMediaItemSelectionErrorToast.cancel();
        }
        mMediaItemSelectionErrorToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mMediaItemSelectionErrorToast.show();
        if (doSelectPrevious) {
            mMediaItemsAdapter.select(mSelectedItemPosition, false);
            // The refused file's path and info were read over the shown one's: read them again.
            if (mSelectedItemPosition != -1) {
                mSelectedItemRealPath = MediaUtils.getRealMediaPathFromURI(getContentResolver(), mMediaItems.get(mSelectedItemPosition).getUri());
                fetchFileInfo(mMediaItems.get(mSelectedItemPosition), mSelectedItemRealPath);
            }
        }
    }

    private void handleMediaFileSelected(MediaItem item, String selectedItemRealPath) {
        // Order matters. The preview must exist before preparePreview, and recalcPlayBackPos sets
        // mStartPlayFrame before initTrimVideoView reads it.
        initPreview(false);
        preparePreview(mTotalFramesCount, mImageWidth, mImageHeight, mVideoFrameRate, mRotation);
        mPreview.setOnClickListener(mOnClickListener);
        mPreview.setVideoFilePath(item.getUri());
        updateSelectedVideoVolume();
        // The first selection covers the whole file, but recalcEndPlayBackPos caps it at
        // mMaxDurationMS worth of frames.
        recalcPlayBackPos(0, mTotalFramesCount - 1);
        mPreview.setPlaybackMs(mStartPos, mEndPos);
        initTrimVideoView();
        // After the strip is cleared and sized, so that no thumbnail is wiped.
        startFetchFramesJob(selectedItemRealPath ,mTotalFramesCount, mRotation);
    }

    /**
     * IMPORT plays with sound and UPLOAD plays muted. onResume calls this again because
     * getCroppedVideo mutes the preview.
     */
    private void updateSelectedVideoVolume() {
        if (mMediaPickType == MediaPickType.IMPORT) {
            mPreview.setVolume(1f);
        }else {
            mPreview.setVolume(0f);
        }
    }

    private void startFetchFramesJob(String videoFilePath, int totalFrames, int rotation) {
        // Picks eight frame numbers spread evenly from frame 1. With 300 frames the step is 299/8
        // = 37, giving 1, 38, 75, 112, 149, 186, 223 and 260. Below 9 frames the step is 0 and all
        // eight are frame 1. The grabbed frames come back through onEvent.
        int step = (totalFrames - 1) / 8;
        int[] frameNumbers = new int[8];
        for (int i = 0; i < frameNumbers.length; i++) {
            frameNumbers[i] = i * step + 1;
        }
        if (DEBUG) Log.d(TAG, "startFetchFramesJob total: " + totalFrames + " frameNumbers: " + Arrays.toString(frameNumbers));

        // Cancels the job for the previously selected video before queuing the new one.
        if (mGrabFramesByNumJob != null) {
            mGrabFramesByNumJob.cancelJob();
        }

        mGrabFramesByNumJob = new GrabFramesByNumJob(VideoType.IMPORTED, videoFilePath, frameNumbers, rotation);

        SoloApp.getInstance().getJobManager().addJobInBackground(mGrabFramesByNumJob);
    }

    /**
     * Creates the preview only once; later calls reuse it, so isPhoto matters only on the first
     * call. The view is a square with a side equal to the screen width. It is added at child index
     * 0, so it is drawn beneath the container's other children.
     */
    private void initPreview(boolean isPhoto) {
        if (mPreview == null) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            mPreview = new ScrollableGLSurfaceView(this, isPhoto);
            mPreview.setLayoutParams(new FrameLayout.LayoutParams(width, width));
            mPreviewContainer.addView(mPreview, 0);
            mPreview.handleScroll(true);
            mPreview.handleZoom(true);
        }
    }

    /**
     * Clears old thumbnails and sets the total frames, the largest marker span and the start
     * frame. For example, 10000 ms at 30 fps allows 300 frames.
     */
    private void initTrimVideoView() {
        mPhotoTitleTextView.setVisibility(View.GONE);
        mTrimVideoView.clearFrames();
        mTrimVideoView.setVisibility(View.VISIBLE);
        mTrimVideoView.setTotalFrames(mTotalFramesCount);
        mTrimVideoView.setMaxFramesBetweenMarkers((int) (mMaxDurationMS * mVideoFrameRate / 1000.0));
        mTrimVideoView.setStartFrame(mStartPlayFrame);
        mTrimVideoView.setOnMarkerPositionChangeListener(mPosChangeListener);
        if (mMediaPickType == MediaPickType.UPLOAD) {
            // In UPLOAD mode the right handle is locked, so only the start can move and the length
            // stays fixed.
            mTrimVideoView.canDragRightHandle(false);
        }
        // Read back because the trim view decides the initial span between markers.
        mFramesCount = mTrimVideoView.getFramesCount();

    }

    /**
     * Resets the preview and configures it for a new source. A photo is passed as 1 frame with
     * rate 0 and rotation 0.
     */
    private void preparePreview(int totalFramesCount, int imageWidth, int imageHeight, double frameRate, int rotation) {
        mPreview.clear();
        mPreview.setTotalFramesCount(totalFramesCount);
        mPreview.setFramesRotation(rotation);
        mPreview.setInputSize(imageWidth, imageHeight);
        mPreview.setFrameRate(frameRate);
    }

    /**
     * Returns true only if FFmpeg can open the file and MediaMetadataRetriever can read it. As a
     * side effect it overwrites the frame count, rate and size even when the metadata step then
     * fails. The container format is taken from the file extension, and both readers are released
     * on success and on failure.
     */
    private boolean fetchFileInfo(MediaItem item, String selectedItemRealPath) {
        FFmpegFrameGrabber videoGrabber = new FFmpegFrameGrabber(selectedItemRealPath);
        try {
            videoGrabber.setFormat(Utils.getFileExtention(selectedItemRealPath));
            videoGrabber.start();
            mTotalFramesCount = videoGrabber.getLengthInFrames();
            mVideoFrameRate = videoGrabber.getFrameRate();
            mImageWidth = videoGrabber.getImageWidth();
            mImageHeight = videoGrabber.getImageHeight();
            videoGrabber.release();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            Log.d(TAG, "FrameGrabber exception : " + e.getMessage());
            try {
                videoGrabber.release();
            } catch (FrameGrabber.Exception releaseException) {
                releaseException.printStackTrace();
            }
            return false;
        }
        // The duration here is the same frames-per-fps figure that showVideoPreview checks.
        if (DEBUG) Log.d(TAG, String.format("fetchFileInfo framesCount: %d  FPS: %.2f duration: %.3f sec", mTotalFramesCount, mVideoFrameRate, mTotalFramesCount / mVideoFrameRate));

        boolean result;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(this, item.getUri());
            // A file without a rotation tag gives null, which parseRotation turns into 0.
            mRotation = parseRotation(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            Log.d(TAG, "rotation " + mRotation + " mime: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            retriever.release();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "MediaMetadataRetriever exception : " + e.getMessage());
            result = false;
            try {
                retriever.release();
            } catch (Exception releaseException) {
                releaseException.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Parses the angle in degrees and passes it through Utils.normalize. Null or non-numeric text
     * gives 0.
     */
    private int parseRotation(String rotationString) {
        int result;

        try {
            result = Integer.parseInt(rotationString);
            result = Utils.normalize(result);
        } catch (ClassCastException | NumberFormatException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    private void showPhotoPreview(MediaItem item, int position) {
        Log.d(TAG, "showPhotoPreview");
        // Loads asynchronously. The failure and cancel callbacks do nothing, so the previous
        // selection and preview stay as they were.
        ImageLoader.getInstance().loadImage(item.getUri().toString(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d(TAG, "showPhotoPreview bitmap: " + loadedImage + " w: " + loadedImage.getWidth() + " h: " + loadedImage.getHeight());
                // Only a photo that loaded becomes the selection, as only a checked video does.
                mSelectedItemPosition = position;
                initPreview(true);
                preparePreview(1, loadedImage.getWidth(), loadedImage.getHeight(),0,0);

                mPreview.showPhoto(loadedImage);
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    private void requestPhotos(boolean restart) {
        Log.d(TAG, "requestPhotos");
        // Photos are filtered by a single MIME type. The argument array must supply exactly one
        // value for the single placeholder.
        requestMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaUtils.PROJECT_PHOTO, "mime_type=?", MediaUtils.SELECTION_PHOTO_ARGS, restart);
    }

    private void requestVideos(boolean restart) {
        Log.d(TAG, "requestVideos");
        // Three placeholders, so SELECTION_VIDEO_ARGS must hold exactly three MIME types.
        requestMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaUtils.PROJECT_VIDEO, "mime_type in ( ? , ? , ? )", MediaUtils.SELECTION_VIDEO_ARGS, restart);
    }

    /**
     * Packs the query into the bundle that onCreateLoader unpacks. Photos and videos share loader
     * id 0. Without restart, initLoader reuses an existing loader and its bundle.
     */
    private void requestMedia(Uri uri, String[] projection, String selection, String[] selectionArgs, boolean restart) {
        Log.d(TAG, "requestMedia uri: " + uri + " restart " + restart);
        Bundle arguments = new Bundle();
        arguments.putStringArray(LOADER_EXTRA_PROJECT, projection);
        arguments.putString(LOADER_EXTRA_URI, uri.toString());
        arguments.putString(LOADER_EXTRA_SELECTION, selection);
        arguments.putStringArray(LOADER_EXTRA_SELECTION_ARGS, selectionArgs);

        if (restart) {
            getSupportLoaderManager().restartLoader(0, arguments, mLoaderCallbacks);
        }else {
            getSupportLoaderManager().initLoader(0, arguments, mLoaderCallbacks);
        }
    }

    /**
     * The list and adapter are built only for a non-empty cursor; otherwise the no-items text is
     * shown. A tap on the item already highlighted is ignored. Any other tap highlights that item
     * at once, then mediaItemSelected validates it and may move the highlight back.
     */
    private void bindData(Cursor cursor) {
        Log.d(TAG, "bindData cursor " + cursor);

        if (cursor != null && cursor.getCount() > 0) {
            switchToData();

            mMediaItems = cursorToMediaItems(cursor);
            mMediaItemsAdapter = new MediaItemAdapter(mMediaItems, new SelectableAdapter.OnItemClickListener<MediaItem>() {
                @Override
                public void onItemClick(MediaItem item, int position) {
                    if (position != mMediaItemsAdapter.getSelectedItemPos()) {
                        mMediaItemsAdapter.select(position, false);
                        mediaItemSelected(item, position);
                    }
                }
            });

            mMediaItemsRecyclerView.setHasFixedSize(true);
            mMediaItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
            mMediaItemsRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mMediaItemsRecyclerView.setAdapter(mMediaItemsAdapter);

            // After 10 ms, selects the first item, which is the newest because of the loader's
            // sort order, so that a preview appears without a tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMediaItemsAdapter.select(0, false);
                    mediaItemSelected(mMediaItems.get(0), 0);
                }
            }, 10);
        }else {
            switchToError();
        }
    }

    /**
     * Builds one MediaItem per row, using the photo or video URI helper according to mMediaType. A
     * null cursor gives a null list.
     */
    private List<MediaItem> cursorToMediaItems(Cursor cursor) {
        Log.d(TAG, "cursorToMediaItems");
        List<MediaItem> mediaItems;

        if (cursor == null) {
            mediaItems = null;
        }else {
            mediaItems = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Uri uri;
                if (mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    uri = MediaUtils.getPhotoUri(cursor);
                }else {
                    uri = MediaUtils.getVideoUri(cursor);
                }
                MediaItem mediaItem = new MediaItem(uri);
                mediaItems.add(mediaItem);
                cursor.moveToNext();
            }
        }
        return mediaItems;
    }

    private void switchToData() {
        mNoItemsTextView.setVisibility(View.GONE);
        mMediaItemsRecyclerView.setVisibility(View.VISIBLE);
    }

    private void switchToError() {
        mNoItemsTextView.setVisibility(View.VISIBLE);
        mMediaItemsRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Stops FFmpeg work and clears IMPORT storage before closing. No result is set, so the caller
     * receives RESULT_CANCELED.
     */
    @OnClick(R.id.ibMediaPickCancel)
    public void onCancelClick() {
        Log.d(TAG, "onCancelClick");
        clearRecordedParts();
        finish();
    }

    @OnClick(R.id.ibMediaPickDone)
    public void onDoneClick() {
        Log.d(TAG, "onDoneClick");
        // The low-memory check runs before anything is discarded, so a refused Done keeps the
        // earlier state.
        if (Utils.isLowMemory(this)) {
            showNotEnoughMemoryDialog();
            CrashlyticsHelper.logException(new RuntimeException("Not enough memory to record video."));
            CrashlyticsHelper.logLowMemory(this, mMediaPickType == MediaPickType.IMPORT ? VideoType.IMPORTED : VideoType.BACKGROUND);
            return;
        }
        // Drops files and running work from any earlier Done, so the new run's model becomes the
        // only one in storage.
        clearRecordedParts();
        if (mSelectedItemPosition != -1) {
            mLoadingCover.setVisibility(View.VISIBLE);
            mProgressDialog.show();
            mNeedGoNext = true;
            // The cover and progress dialog stay up until a step in the chain ends or fails.
            if (mMediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                getCroppedPhoto();
            }else {
                getCroppedVideo();
            }
        }else {
            Toast.makeText(this, R.string.select_media_file_first, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the trimmed part from the preview into a temporary mp4. Playback is muted during
     * recording; for IMPORT the sound is added later from the source file. The listener is set
     * before startVideo(true) begins playback.
     */
    private void getCroppedVideo() {
        String videoFileName = Utils.generateFileNameDate("solo_pick_video_", "mp4");
        mRecordedVideoFilePath =Utils.getFileFromTempDir(this, videoFileName);

        mPreview.setVolume(0f);

        mRealVideoStartMS = mPreview.getRealVideoStartMS();
        mSelectedPartDurationMS = mPreview.getSelectedPartDurationMS();

        if (DEBUG) Log.d(TAG, "getCroppedVideo: start: " + mRealVideoStartMS + " duration : " + mSelectedPartDurationMS);

        mPreview.recordVideo(mRecordedVideoFilePath, new SurfaceRecordListener() {
            @Override
            public void onSuccess(String fileName) {
                Log.d(TAG, "recordVideo onSuccess fileName: " + fileName);
                checkFileExisting(fileName, "RecordVideo");
                mPreview.pauseVideo();
                // IMPORT adds the source audio first. UPLOAD hands the silent recording on
                // directly.
                if (mMediaPickType == MediaPickType.IMPORT) {
                    getAudioFileFromSelectedVideo(mSelectedItemRealPath);
                }else {
                    handleRecordedVideoFile(mRecordedVideoFilePath);
                }
            }

            @Override
            public void onFail(String message) {
                Log.d(TAG, "recordVideo onFail message: " + message);
                AnalyticsHelper.logRecordVideoError(MediaPickActivity.this,
                        mMediaPickType == MediaPickType.IMPORT ?
                                VideoType.IMPORTED :
                                VideoType.BACKGROUND,
                        mSelectedPartDurationMS);
                CrashlyticsHelper.logFileMissingEvent(RecordedFilesStorageHelper.getInstance().getCount(),"RecordVideo",TAG);
                mProgressDialog.dismiss();
                mLoadingCover.setVisibility(View.INVISIBLE);
            }
        });
        mPreview.startVideo(true);
    }

    private void getAudioFileFromSelectedVideo(String selectedItemRealPath) {

        // The temporary name is fixed, so each run overwrites the previous extracted audio.
        final String extractedAudio = Utils.getFileFromTempDir(this, "AudioTrack.aac");

        FFMpegUtils.extractAudio(this, selectedItemRealPath, extractedAudio, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "extract audio success");
                trimAudioFile(extractedAudio);
            }

            @Override
            public void onFail(String message) {
                // If extraction fails, the chain carries on with the silent recording instead of
                // stopping.
                Log.d(TAG, "extract audio fail");

                handleRecordedVideoFile(mRecordedVideoFilePath);
            }
        });
    }

    /**
     * Cuts the extracted audio to the span captured in getCroppedVideo. For example, a start of
     * 2000 ms and a length of 8000 ms keeps the audio from 2 s to 10 s. A failed trim also falls
     * back to the silent recording.
     */
    private void trimAudioFile(final String extractedAudio) {
        String from = Utils.timeToString(mRealVideoStartMS);
        String duration = Utils.timeToString(mSelectedPartDurationMS);
        final String trimmedAudioFile = Utils.getFileFromTempDir(this, "TrimmedAudioTrack.aac");

        FFMpegUtils.trimAudio(this, extractedAudio, from, duration, trimmedAudioFile, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "trimAudio success");
                addAudioToVideoFile(mRecordedVideoFilePath, trimmedAudioFile);
            }

            @Override
            public void onFail(String message) {
                Log.d(TAG, "trimAudio fail " + message);
                handleRecordedVideoFile(mRecordedVideoFilePath);
            }
        });
    }

    /**
     * Muxes the trimmed audio into the recording under a fixed temporary name. Unlike the two
     * earlier audio steps, a failure here stops the chain with an error.
     */
    private void addAudioToVideoFile(String videoFile, String audioFile) {
        final String fileName = Utils.getFileFromTempDir(this, "solo_pick_video_with_audio.mp4");
        FFMpegUtils.addAudioToVideo(this, videoFile, audioFile, fileName, new FFMpegSimpleListener(){
            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "addAudioToVideoFile onSuccess ");
                handleRecordedVideoFile(fileName);
            }

            @Override
            public void onFail(String message) {
                Log.d(TAG, "addAudioToVideoFile onFail " + message);
                showFFmpegError("AddAudioToVideoFile");
                AnalyticsHelper.logRecordVideoError(MediaPickActivity.this,
                        mMediaPickType == MediaPickType.IMPORT ? VideoType.IMPORTED : VideoType.BACKGROUND,
                        mSelectedPartDurationMS);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cover is hidden on every resume.
        mLoadingCover.setVisibility(View.INVISIBLE);
        // The check avoids registering twice, which EventBus does not allow.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (mPreview != null) {
            mPreview.onResume();
            // Restores the volume that getCroppedVideo set to 0.
            updateSelectedVideoVolume();
        }
    }

    @Override
    public void sendFlurry(String eventName) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // While unregistered, no thumbnail events are delivered, so frames that finish while the
        // activity is paused are not added to the strip.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // The preview is not paused while it is recording.
        if (mPreview != null && !mPreview.isRecording()) mPreview.onPause();
    }

    @Override
    protected void onDestroy() {
        mTrimVideoView.clearFrames();
        if (mPreview != null) mPreview.onDestroy();
        if (mProgressDialog != null) mProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Only IMPORTED frames are accepted, matching the type that startFetchFramesJob gives its job.
     * The frame number sent with the event is one of those computed there.
     */
    @Subscribe
    public void onEvent(FrameGrabbedByNumEvent event){
        if (event.getVideoFrameModel().getType() == VideoType.IMPORTED && mTrimVideoView != null) {
            mTrimVideoView.setFrame(event.getVideoFrameModel().getFrameNum(), event.getVideoFrameModel().getFrameBitmap());
        }
    }

    private void initProgressDialog() {
        // Built once in onCreate and shown by onDoneClick.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Buffering...");
        mProgressDialog.setIndeterminate(false);
        // Cannot be cancelled by the user. It is dismissed by finishOperationWithFile,
        // showFFmpegError, a failed recording or picture, or onDestroy.
        mProgressDialog.setCancelable(false);
    }

    /**
     * Asks the preview to write a JPEG to the temp directory. The outcome goes to
     * mFileSavedListener.
     */
    public void getCroppedPhoto() {
        String photoFileName = Utils.generateFileNameDate("solo_pick_photo_", "jpg");
        mPreview.takePicture(Utils.getFileFromTempDir(this, photoFileName), mFileSavedListener);
    }

    private FileSavedListener mFileSavedListener = new FileSavedListener() {
        @Override
        public void onSuccess(String fileName) {
            Log.d(TAG, "mFileSavedListener success: " + fileName);
            // Starts the asynchronous conversion to video before checking that the saved file
            // exists.
            handlePhotoFile(fileName);
            checkFileExisting(fileName, "TakePhoto");
        }

        @Override
        public void onFail(String error) {
            Log.d(TAG, "mFileSavedListener fail: " + error);
            Toast.makeText(MediaPickActivity.this, R.string.error_while_taking_picture, Toast.LENGTH_SHORT).show();
            CrashlyticsHelper.logFileMissingEvent(RecordedFilesStorageHelper.getInstance().getCount(), "TakePhoto", TAG);
            mProgressDialog.dismiss();
            mLoadingCover.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * A photo is turned into a video so that both media types end in handleRecordedVideoFile.
     */
    private void handlePhotoFile(String fileName) {
        convertPhotoToVideo(fileName);
    }

    private void convertPhotoToVideo(final String fileName) {

        // The video name is built here, before the conversion runs, so the success callback can
        // hand the same path to handleRecordedVideoFile.
        final String videoFileName = Utils.getFileFromTempDir(this, Utils.generateFileNameDate("solo_pick_video_", "mp4"));

        FFMpegUtils.convertImageToVideo(this, fileName, videoFileName, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "convertImageToVideo success: ");
                checkFileExisting(videoFileName, "convertImageToVideo");
                handleRecordedVideoFile(videoFileName);
            }

            @Override
            public void onFail(String message) {
                Log.d(TAG, "convertImageToVideo onFail: " + message);
                showFFmpegError("ConvertImageToVideo");
                logFFMPEGError("convertImageToVideo", fileName, videoFileName);
            }
        });
    }

    /**
     * IMPORT marks slot 0 busy, stores a new model and starts the moov-atom step. UPLOAD returns
     * the file name and finishes. These are two separate tests, so a null pick type does neither.
     */
    private void handleRecordedVideoFile(final String recordedFileName) {
        Log.d(TAG, "handleRecordedVideoFile " + recordedFileName);

        if (mMediaPickType == MediaPickType.IMPORT) {
            mOperatingWithFiles[PHOTO_AND_ROTATE_OPERATION] = true;

            RecordedFileModel recordedFile = new RecordedFileModel(Utils.generateUUID(), recordedFileName);
            RecordedFilesStorageHelper.getInstance().addRecordedFileModel(recordedFile);
            addMoovAtom(PHOTO_AND_ROTATE_OPERATION, recordedFileName);
        }

        if (mMediaPickType == MediaPickType.UPLOAD) {
            returnResult(recordedFileName);
        }
    }

    private void addMoovAtom(final int index, final String recordedFileName) {
        // The output name is the input name with solo_pick_ replaced by solo_with_moov_atom_ and
        // .mp4 appended.
        final String serverReadyFileName = Utils.removeExt(recordedFileName).replace("solo_pick_", "solo_with_moov_atom_") + ".mp4";

        FFMpegUtils.addMoovAtomToVideoFile(this, recordedFileName, serverReadyFileName, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "addMoovAtomToVideoFile " + serverReadyFileName + " Success ");
                checkFileExisting(serverReadyFileName, "addMoovAtomToVideoFile");

                // Expects the model added in handleRecordedVideoFile to sit at this index in
                // storage.
                RecordedFileModel currentModel = RecordedFilesStorageHelper.getInstance().get(index);
                currentModel.setServerReadyFileName(serverReadyFileName);

                // The upload job is queued in the background and transcoding starts at the same
                // time; both use files from this step.
                doUploadToServer(currentModel);
                transCodeFile(index, recordedFileName);
            }

            @Override
            public void onFail(String message) {
                Log.d(TAG, "addMoovAtomToVideoFile " + serverReadyFileName + " fail " + message);
                // The flag is cleared without calling finishOperationWithFile, so showFFmpegError
                // dismisses the dialog instead.
                mOperatingWithFiles[index] = false;
                showFFmpegError("AddMoovAtom");
                logFFMPEGError("addMoovAtomToVideoFile", recordedFileName, serverReadyFileName);
                AnalyticsHelper.logRecordVideoError(MediaPickActivity.this,
                        mMediaPickType == MediaPickType.IMPORT ? VideoType.IMPORTED : VideoType.BACKGROUND,
                        mSelectedPartDurationMS);
            }
        });
    }

    private void doUploadToServer(RecordedFileModel currentModel) {
        SoloApp.getInstance().getJobManager().addJobInBackground(new UploadVideoJob(this, currentModel));
    }

    private void transCodeFile(final int index, final String fileName) {
        // The .ts name is the input name with solo_pick_ replaced by solo_pick_ts_ and "0.ts"
        // appended.
        final String transCodedFileName = Utils.removeExt(fileName).replace("solo_pick_", "solo_pick_ts_") + "0.ts";

        FFMpegUtils.transCodeFile(this, fileName, transCodedFileName, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "Transcode " + transCodedFileName + " Success ");
                checkFileExisting(transCodedFileName, "transCodeFile");

                RecordedFileModel currentFileModel = RecordedFilesStorageHelper.getInstance().get(index);
                currentFileModel.setTranscodedFileName(transCodedFileName);
                // The frame count and duration are parsed from FFmpeg's output message.
                currentFileModel.setFramesCount(Utils.getFrameCount(message));
                currentFileModel.setVideoDuration(Utils.getVideoDuration(message));

                Log.d(TAG, "FrameCount : " + currentFileModel.getFramesCount());

                // Chains the numbering of consecutive files: if the previous file starts at 0 and
                // has 250 frames, this one starts at 250. This class only passes index 0, so the
                // branch does not run here.
                if (index > 0) {
                    RecordedFileModel lastFile = RecordedFilesStorageHelper.getInstance().get(index - 1);
                    currentFileModel.setStartNumFromFrame(lastFile.getStartNumFromFrame() + lastFile.getFramesCount());
                }

                // Only a successful transcode reaches finishOperationWithFile.
                finishOperationWithFile(index);
            }

            @Override
            public void onFail(String message) {
                Log.d(TAG, "Transcode " + transCodedFileName + " fail " + message);
                mOperatingWithFiles[index] = false;
                showFFmpegError("Transcode");
                logFFMPEGError("Transcode", fileName, transCodedFileName);
            }
        });
    }

    /**
     * Logs the step that failed, shows a toast and hides the dialog and cover. mNeedGoNext is left
     * as it was.
     */
    private void showFFmpegError(String reason) {
        CrashlyticsHelper.logException(new RuntimeException("FFmpeg error while " + reason));
        Toast.makeText(this, R.string.processing_error_dialog_title, Toast.LENGTH_SHORT).show();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mLoadingCover.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears this slot. When Done is pending and no slot is busy, IMPORT opens the filters screen,
     * and the dialog is dismissed whatever the pick type.
     */
    private void finishOperationWithFile(int index) {
        mOperatingWithFiles[index] = false;
        if (mNeedGoNext && !operatingWithFiles()) {
            if (mMediaPickType == MediaPickType.IMPORT) {
                goToFiltersActivity();
            }
            mProgressDialog.dismiss();
        }
    }

    /**
     * True if any slot is busy.
     */
    private boolean operatingWithFiles() {
        boolean answer = false;

        for (boolean operatingWithFile : mOperatingWithFiles) {
            if (operatingWithFile) {
                answer = true;
                break;
            }
        }
        return answer;
    }

    private void goToFiltersActivity() {
        // Reset before starting the activity so that a later completion cannot open
        // FiltersActivity a second time. This activity is not finished, so Back returns to it.
        mNeedGoNext = false;
        Intent intent = new Intent(this, FiltersActivity.class);
        startActivity(intent);
    }

    /**
     * Sets RESULT_OK with the file name under ARG_RESULT_FILE_NAME, then closes the activity.
     */
    private void returnResult(String recordedFileName) {
        Log.d(TAG, "return result fileName : " + recordedFileName);
        Intent resultIntent = new Intent();
        resultIntent.putExtra(ARG_RESULT_FILE_NAME, recordedFileName);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Resets every flag and stops the running FFmpeg process. Stored recordings are cleared only
     * in IMPORT mode.
     */
    private void clearRecordedParts() {
        mNeedGoNext = false;
        if (mMediaPickType == MediaPickType.IMPORT) {
            RecordedFilesStorageHelper.getInstance().clear();
        }
        Arrays.fill(mOperatingWithFiles, false);
        FFMpegUtils.killCurrentProcess(this);
    }

    /**
     * A tap on the preview toggles between pause and play.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (DEBUG) Log.d(TAG, "Preview onClick");
            if (mPreview.isPlaying()) {
                mPreview.pauseVideo();
            }else {
                mPreview.startVideo(false);
            }
        }
    };

    private TrimVideoView.OnMarkerPositionChangeListener mPosChangeListener =
            new TrimVideoView.OnMarkerPositionChangeListener() {
        @Override
        public void onStartFrameChange(int start) {
            if (DEBUG) Log.d(TAG, "onStartFrameChange " + start);

            // Moves the part while keeping its length. With a start of 100 and mFramesCount of 300
            // the end becomes 400; both values are then clamped.
            recalcPlayBackPos(start, start + mFramesCount);
            mPreview.showFrame(mStartPlayFrame);
            mPreview.setPlaybackMs(mStartPos, mEndPos);
        }

        @Override
        public void onFramesCountChange(int count) {
            if (DEBUG) Log.d(TAG, "onFramesCountChange " + count);

            mFramesCount = count;
            // The start stays where it is; only the end moves, to the start plus the new count.
            recalcEndPlayBackPos(mStartPlayFrame + count);
            mPreview.showFrame(mEndPlayFrame);
            mPreview.setEndPos(mEndPos);
        }

        @Override
        public void onDraggingStart(MarkerView.MarkerType markerType) {
            // Playback is paused during the drag, and the frame at the edge being dragged is
            // shown.
            mWasPlaying = mPreview.isPlaying();
            if (mWasPlaying) mPreview.pauseVideo();

            if (DEBUG) Log.d(TAG, "onDraggingStart " + markerType + " wasPlaying: " + mWasPlaying);

            if (markerType == MarkerView.MarkerType.LEFT) {
                mPreview.showFrame(mStartPlayFrame);
            }else {
                mPreview.showFrame(mEndPlayFrame);
            }
        }

        @Override
        public void onDraggingEnd(MarkerView.MarkerType markerType) {
            // Playback resumes only if it was running when the drag began.
            if (mWasPlaying) mPreview.startVideo(true);
            if (DEBUG) Log.d(TAG, "onDraggingEnd " + markerType + " wasPlaying: " + mWasPlaying);
        }
    };

    /**
     * Clamps the frame to the range 0 to total-1, then converts it to ms. For example, frame 90 at
     * 30 fps is 3000 ms. The integer multiplication happens before the division by the double
     * rate.
     */
    private void recalcStartPlayBackPos(int startPlayFrame) {
        if (startPlayFrame < 0) startPlayFrame = 0;
        mStartPlayFrame = startPlayFrame > mTotalFramesCount - 1 ? mTotalFramesCount - 1 : startPlayFrame;
        mStartPos = (int)(mStartPlayFrame * 1000 / mVideoFrameRate);
    }

    /**
     * Clamps to the range 0 to total-1, then caps at the start plus the maximum span. With 10000
     * ms at 30 fps (300 frames), a start of 100 and a requested end of 500 out of 450 frames, the
     * end goes to 449 and then to 400, so mEndPos is 13333 ms.
     */
    private void recalcEndPlayBackPos(int endPlayFrame) {
        if (endPlayFrame < 0) endPlayFrame = 0;
        if (endPlayFrame > mTotalFramesCount -1) endPlayFrame = mTotalFramesCount -1;
        int videoLengthFrames = (int)(mMaxDurationMS * mVideoFrameRate / 1000.0);
        mEndPlayFrame = endPlayFrame > mStartPlayFrame + videoLengthFrames ? mStartPlayFrame + videoLengthFrames : endPlayFrame;
        mEndPos = (int)(mEndPlayFrame * 1000 / mVideoFrameRate);
    }

    /**
     * Order matters, because the end cap reads the mStartPlayFrame that the first call sets.
     */
    private void recalcPlayBackPos(int startFrame, int endFrame) {
        recalcStartPlayBackPos(startFrame);
        recalcEndPlayBackPos(endFrame);
    }

    /**
     * Builds the loader from the bundle, newest first by DATE_ADDED. The column name is the same
     * for images and videos.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Log.d(TAG, "onCreateLoader");
            Uri uri = Uri.parse(args.getString(LOADER_EXTRA_URI));
            String[] projection = args.getStringArray(LOADER_EXTRA_PROJECT);
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
            String selection = args.getString(LOADER_EXTRA_SELECTION);
            String[] selectionArgs = args.getStringArray(LOADER_EXTRA_SELECTION_ARGS);
            return new CursorLoader(MediaPickActivity.this, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            Log.d(TAG, "onLoadFinished mMediaItemsList: " + mMediaItems);
            // Only the first cursor delivered is bound. Later deliveries leave the list, adapter
            // and selection unchanged.
            if (mMediaItems == null) bindData(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // mMediaItems holds only URIs copied from the cursor, so there is no cursor reference
            // to drop here.
            Log.d(TAG, "onLoaderReset mMediaItemsList: " + mMediaItems);
        }
    };

    /**
     * Stays -1 until an item is accepted. It is set only by showVideoPreview or a finished photo
     * load, and onDoneClick requires it to be set.
     */
    public int mSelectedItemPosition = -1;
    /**
     * Replaced each time bindData runs.
     */
    private MediaItemAdapter mMediaItemsAdapter;
    /**
     * The same default that onCreate uses when the extra is missing.
     */
    private int mMediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

}
