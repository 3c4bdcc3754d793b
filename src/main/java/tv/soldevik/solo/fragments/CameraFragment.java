/*
 * Runs a camera capture screen. Permissions gate the controls, and holding the record button
 * records one video segment per hold through a muxer with a video encoder and, if allowed, an
 * audio encoder. Photo mode saves a still and converts it to a short video. Each finished segment
 * is stored in RecordedFilesStorageHelper and passed through an FFmpeg chain (moov atom, upload
 * job, transcode, last-frame grab), while mOperatingWithFiles marks the segment indices still
 * busy. Next waits on that chain through mNeedGoNext before opening FiltersActivity with an
 * optional trimmed soundtrack from the SoundViewFragment child.
 */
package tv.soldevik.solo.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.soldevik.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.activities.AudioPickActivity;
import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.activities.CameraActivity;
import tv.soldevik.solo.activities.FiltersActivity;
import tv.soldevik.solo.activities.MediaPickActivity;
import tv.soldevik.solo.encoder.MediaAudioEncoder;
import tv.soldevik.solo.encoder.MediaEncoder;
import tv.soldevik.solo.encoder.MediaMuxerWrapper;
import tv.soldevik.solo.encoder.MediaVideoEncoder;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FrameGrabbedByNumEvent;
import tv.soldevik.solo.helpers.PermissionsHelper;
import tv.soldevik.solo.helpers.analytics.AnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.helpers.analytics.SegmentationLogHelper;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.jobs.GrabFramesByNumJob;
import tv.soldevik.solo.jobs.UploadVideoJob;
import tv.soldevik.solo.listeners.AudioFrequencyPartListener;
import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.managers.FileLogManager;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.LogModel;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.CameraGLView;
import tv.soldevik.solo.view.CustomProgressBar;
import tv.soldevik.solo.view.SquareImageView;

/**
 * Implements AudioFrequencyPartListener so the SoundViewFragment made in initSoundFragment, which
 * receives this, can report track loading and panel actions back here.
 */
public class CameraFragment extends Fragment implements AudioFrequencyPartListener {
	/**
	 * Drawable alpha on the 0 to 255 scale. setEnabled uses 100 to dim a disabled button and 255
	 * for full opacity.
	 */
	public static final int DISABLED_BUTTON_ALPHA = 100;
	public static final int ENABLED_BUTTON_ALPHA = 255;

	public final static String TAG = "CameraFragment";
	private final static String ARG_RECORDED_FILES = "ARG_RECORDED_FILES";
	private final static String ARG_PROGRESS = "ARG_PROGRESS";
	/**
	 * Request code matched in onActivityResult to recognise a track picked in AudioPickActivity.
	 */
	private final static int PICK_AUDIO_REQUEST = 112;
	private final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 0x1;

	//Camera View Container
	@Bind(R.id.cameraView)
	CameraGLView mCameraView;

	//Video Photo Tabs
	@Bind(R.id.tlVideoPhotoTabs)
	TabLayout mVideoPhotoTabs;

	//Camera Settings Buttons
	@Bind(R.id.ivChangeCamera)
	ImageButton mConfigChangeCamera;
	@Bind(R.id.ivFlashMode)
	ImageButton mConfigFlashMode;
	@Bind(R.id.ivShowLastFrame)
	ImageButton mConfigLastFrame;

	//Configuration
	private int mMediaType;
	/**
	 * Set as a side effect of getFrontCameraID and getBackCameraID. It is false on the front
	 * camera, so the flash toggle does nothing there.
	 */
	private boolean mFlashAvailable = true;
	/**
	 * 0 for the back camera and 1 for the front, as returned by the two id getters.
	 */
	private int mCameraID;
	/**
	 * onClickConfigFlashMode only switches between off and torch.
	 */
	private String mFlashMode = "off";
	private ArrayList<RecordedFileModel> mRecordedFiles = new ArrayList<>();
	/**
	 * One busy flag per segment index, indexed by the storage count at the moment the segment was
	 * added. A flag is true from handleRecordedVideoFile until the transcode finishes or any
	 * FFmpeg step fails.
	 */
	private boolean[] mOperatingWithFiles = new boolean[100];
	private boolean mShowLastFrame;
	/**
	 * Set when Next is pressed while segments are still processing, or after a photo is converted.
	 * finishOperationWithFile then opens the filters screen once every flag is clear.
	 */
	private boolean mNeedGoNext = false;
	private ProgressDialog mProgressDialog;

	//RecordingButton
	@Bind(R.id.ibRecord)
	ImageButton mRecordingButton;
	@Bind(R.id.pbRecordProgress)
	CustomProgressBar mRecordProgressBar;
	/**
	 * Turns true at the start of startRecording. It turns false when the video encoder reports it
	 * has finished, or when setting up the recording throws an IOException.
	 */
	private boolean isRecording;

	//Button when no file added
	@Bind(R.id.btnBack)
	Button mCloseButton;
	@Bind(R.id.btnNext)
	Button mNextButton;

	//Show last frame
	@Bind(R.id.ivLastFrame)
	SquareImageView mLastFrameImageView;
	/**
	 * Latest grabbed last frame from FrameGrabbedByNumEvent, shown as the overlay. onEvent
	 * recycles the previous bitmap before replacing it.
	 */
	private Bitmap mLastFrameBitmap;

	//Timer
	@Bind(R.id.ivCountTimer)
	ImageView mCountImageView;
	@Bind(R.id.llCameraSettingsContainer)
	LinearLayout mCameraSettingsContainer;
	@Bind(R.id.ibImportButton)
	ImageButton mImportButton;
	@Bind(R.id.ibTimerButton)
	ImageButton mTimerButton;
	private CountDownTimer mTimer;

	@Bind(R.id.flSoundContainer)
	FrameLayout mSoundContainer;
	@Bind(R.id.flTabContainer)
	FrameLayout mTabsContainer;

	//Sound
	private boolean mShowSoundFragment = false;
	@Bind(R.id.ibAddSound)
	ImageButton mAddSoundButton;
	@Bind(R.id.tvTrackName)
	TextView mTrackNameText;
	/**
	 * Path of the picked track. mOutputAudioFilePath is the trimmed copy passed to
	 * FiltersActivity.
	 */
	private String mAudioFilePath;
	private String mOutputAudioFilePath;
	/**
	 * Makes audioPartGot open the sound panel only on the first successful part after a new track
	 * is picked.
	 */
	private boolean mFirstPartOfSong = true;
	private SoundViewFragment mSoundFragment;

	private Snackbar mPermissionSnackBar;
	/**
	 * Start time of the last permission request. It is later given to PermissionsHelper, together
	 * with the time the answer came, to judge whether a denial is permanent.
	 */
	private long mRequestPermissionStartTime;
	boolean isTimerRunning = false;

	/**
	 * Target file of the segment being recorded. It is read when the video encoder finishes, so it
	 * must not change between start and finish.
	 */
	private String mCurrentFileName;

	/**
	 * Non-null only between startRecording and stopRecording. Nulling it makes further stops do
	 * nothing.
	 */
	private MediaMuxerWrapper mMuxer;

	private long mStartRecordingTime;
	private long mStopRecordingTime;

	/**
	 * MediaEncoderListener
	 */
	private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
		@Override
		public void onPrepared(final MediaEncoder encoder) {
			Log.v(TAG, "onPrepared encoder=" + encoder);
			if (encoder instanceof MediaVideoEncoder) {
				mCameraView.setVideoEncoder((MediaVideoEncoder) encoder);
			}
		}

		@Override
		public void onStopped(final MediaEncoder encoder) {
			Log.v(TAG, "onStopped encoder=" + encoder);
			if (encoder instanceof MediaVideoEncoder)
				mCameraView.setVideoEncoder(null);
		}

		@Override
		public void onRecordingFinished(final MediaEncoder encoder) {
			Log.d(TAG, "onRecordingFinished encoder=" + encoder);

			if (encoder instanceof MediaVideoEncoder) {
				mNextButton.setVisibility(View.VISIBLE);
				mCloseButton.setVisibility(View.VISIBLE);

				// Only logs a missing-file event to Crashlytics. Processing continues either way.
				checkFileExisting(mCurrentFileName, "RecordVideo");

				// Adds the segment to storage and starts its FFmpeg chain.
				handleRecordedVideoFile(mCurrentFileName);
				Log.d(TAG, "Recording finished " + mCurrentFileName);
				isRecording = false;
				sendFlurry("Segment recorded");
			}
		}

	};
	/**
	 * Tooltips are sent as a delayed message so that showToolTip can drop a pending one with
	 * removeMessages before queueing another.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_TOOLTIPS:
					displayToolTips();
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView: ");
		mRootView = inflater.inflate(R.layout.fragment_camera, container, false);
		ButterKnife.bind(this, mRootView);
		getDisableVideoOptions();
		initCustomProgress();
		initProgressDialog();
		restoreState(savedInstanceState);
		initTabLayout();
		initCameraView();
		checkPermissions();
		return mRootView;
	}

	private void checkPermissions() {
		// All three permissions are requested together. When any is missing, the controls stay
		// disabled until onRequestPermissionsResult runs.
		enableUI(checkAndRequestPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	private void enableUI(boolean enable) {
		if (enable) {
			setEnabled(mConfigChangeCamera, true);
			setEnabled(mConfigFlashMode, true);
			setEnabled(mTimerButton, true);
			// The record button comes back only while the total recorded time is under 10000 ms.
			if (mRecordProgressBar.getProgress() < MAX_VIDEO_DURATION) {
				setEnabled(mRecordingButton, true);
			}
			showToolTip(300);
		} else {
			setEnabled(mConfigChangeCamera, false);
			setEnabled(mConfigFlashMode, false);
			setEnabled(mRecordingButton, false);
			setEnabled(mTimerButton, false);
		}
	}

	private void setEnabled(ImageButton imageButton, boolean enabled) {
		imageButton.setEnabled(enabled);
		// The alpha goes on the button's drawable, so the icon dims along with the disabled state.
		imageButton.getDrawable().setAlpha(enabled ? ENABLED_BUTTON_ALPHA : DISABLED_BUTTON_ALPHA);
	}

	/**
	 * Returns true when nothing needs asking. Otherwise it records the start time, launches the
	 * system request and returns false, and the answer arrives in onRequestPermissionsResult.
	 */
	private boolean checkAndRequestPermissions(@NonNull String... permissions) {
		boolean result = true;
		if (PermissionsHelper.isAnyPermissionDenied(getContext(), permissions)) {
			mRequestPermissionStartTime = System.currentTimeMillis();
			ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_ID_MULTIPLE_PERMISSIONS);
			result = false;
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.d(TAG, "Permission callback called");
		// Only camera and storage gate the controls. A missing audio permission just produces a
		// toast, and segments are then recorded without sound.
		if (PermissionsHelper.isAllPermissionsGranted(getContext(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			enableUI(true);
			checkAudioPermission();
		} else {
			boolean isPermanentlyDenied = PermissionsHelper.isPermissionPermanentlyDenied(mRequestPermissionStartTime, System.currentTimeMillis());

			// Picks the most specific message: both permissions denied, then camera only, then
			// storage only.
			if (PermissionsHelper.isAllPermissionsDenied(getContext(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestPermission(isPermanentlyDenied, getString(R.string.permission_message_camera_and_storage));
			} else if (PermissionsHelper.isPermissionDenied(getContext(), Manifest.permission.CAMERA)) {
				requestPermission(isPermanentlyDenied, getString(R.string.permission_message_camera));
			} else if (PermissionsHelper.isPermissionDenied(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestPermission(isPermanentlyDenied, getString(R.string.permission_message_storage));
			}
		}
	}

	private void checkAudioPermission() {
		if (PermissionsHelper.isPermissionDenied(getContext(), Manifest.permission.RECORD_AUDIO)) {
			Toast.makeText(getContext(), R.string.audio_permission_denied, Toast.LENGTH_SHORT).show();
		}
	}

	private void requestPermission(final boolean startFromSettings, String message) {
		// Dismisses any snackbar still showing, so only one permission prompt is visible at a
		// time.
		if (mPermissionSnackBar != null && mPermissionSnackBar.isShown()) {
			mPermissionSnackBar.dismiss();
		}

		mPermissionSnackBar = Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG)
				.setAction(startFromSettings ? R.string.button_settings_title : R.string.button_allow_title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (startFromSettings) {
							PermissionsHelper.startInstalledAppDetailsActivity(getActivity());
						} else {
							checkAndRequestPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
					}
				});
		mPermissionSnackBar.show();
	}


	private boolean mConfigVideoDisabled;
	private String mConfigVideoDisabledMessage;

	private View mRootView;
	Handler mAudioPreviewHandler;
	Runnable mStopAudioPreviewRunnable;

	/**
	 * stopRecording keeps retrying until more than 66 ms have passed since recording started, so
	 * no segment is shorter than that.
	 */
	private final long MIN_VIDEO_PART_DURATION = 66;
	private final static long MAX_TIMER_DURATION = 5000;
	/**
	 * Cap in milliseconds on the total of all segments. The progress bar uses it as its maximum,
	 * and the record and timer buttons are disabled once it is reached.
	 */
	private final static long MAX_VIDEO_DURATION = 10000;
	private static final int MSG_SHOW_TOOLTIPS = 0;

	private void getDisableVideoOptions() {
		mConfigVideoDisabled = RemoteConfigManager.getDisableVideo(getContext());
		mConfigVideoDisabledMessage = RemoteConfigManager.getDisableVideoMessage(getContext());
	}

	private void showToolTip(long delay) {
		// The tip flag is stored per host activity, keyed by its simple class name.
		// displayToolTips clears it, so the tip is shown once.
		boolean needToShowTooltip = PreferenceManager.getShowTipsForActivity(getActivity(), getActivity().getClass().getSimpleName());
		if (needToShowTooltip) {
			mHandler.removeMessages(MSG_SHOW_TOOLTIPS);
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_TOOLTIPS, delay);
		}
	}

	private void displayToolTips() {
		// The delayed message can arrive after the fragment is detached, so nothing is shown then.
		if (isAdded()) {
			((BaseActivity) getActivity()).showToolTip(mRecordingButton, getString(R.string.tips_record_button), null);
			PreferenceManager.setShowTipsForActivity(getActivity(), getActivity().getClass().getSimpleName(), false);
		}
	}

	@SuppressWarnings("deprecation")
	private void initCameraView() {
		// Starts on the front camera when the device has one, which also marks flash as
		// unavailable.
		mCameraID = getFrontCameraID();
		mConfigChangeCamera.setSelected(true);
		// Recording size is 480 by 640.
		mCameraView.setVideoSize(480, 640);
		mCameraView.setFlashMode(mFlashMode);
		mCameraView.setCameraId(mCameraID);
	}

	private void updateScaleModeText() {
		final int scale_mode = mCameraView.getScaleMode();
		// Only logs the name of scale modes 0 to 3, and an empty string for any other value.
		Log.d(TAG, (scale_mode == 0 ? "scale to fit"
				: (scale_mode == 1 ? "keep aspect(viewport)"
				: (scale_mode == 2 ? "keep aspect(matrix)"
				: (scale_mode == 3 ? "keep aspect(crop center)" : "")))));
	}

	private void initProgressDialog() {
		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setMessage("Buffering...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
	}

	/**
	 * A fresh start clears every stored segment and the temp directory. A recreation keeps the
	 * stored segments and restores only the progress bar's value.
	 */
	private void restoreState(Bundle savedInstanceState) {
		Log.d(TAG, "restoreState " + savedInstanceState);
		if (savedInstanceState == null) {
			clearRecordedParts();
		} else {
			mRecordProgressBar.setProgress(savedInstanceState.getLong(ARG_PROGRESS));
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(ARG_PROGRESS, mRecordProgressBar.getProgress());
		Log.d(TAG, "onSaveInstanceState " + outState);
	}

	@OnTouch(R.id.ibRecord)
	public boolean onRecordTouch(View v, MotionEvent event) {
		// Every touch on the record button resets the countdown UI and hides the sound controls,
		// even when recording is refused.
		updateUIVisibilityAfterTimer();
		setSoundVisibility(View.GONE);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!canPerformRecording()) {
					// Recording is refused here, so the press is consumed and nothing starts. The
					// later release still reaches stopRecording, which does nothing without a
					// muxer.
					return true;
				}
				recordButtonDownAction();
				break;

			case MotionEvent.ACTION_UP:
				recordButtonUpAction();
				break;
		}
		return false;
	}

	private boolean canPerformRecording() {
		// Blocks recording when the 10000 ms total is used up or the device reports low memory. In
		// the low-memory case it shows a dialog and logs to Crashlytics.
		if (mRecordProgressBar.getProgress() >= MAX_VIDEO_DURATION) {
			Log.d(TAG, "canPerformRecording Can't record: max video duration reached");
			return false;
		} else if (Utils.isLowMemory(getActivity())) {
			((BaseActivity) getActivity()).showNotEnoughMemoryDialog();
			CrashlyticsHelper.logException(new RuntimeException("Not enough memory to record video."));
			CrashlyticsHelper.logLowMemory(getActivity(), VideoType.RECORDED);
			return false;
		}
		return true;
	}

	private void recordButtonUpAction() {
		Log.d(TAG, "cameraAction up");
		stopRecording();
	}

	private void recordButtonDownAction() {
		// In video mode a press during an ongoing recording is ignored. The start time is taken
		// after startRecording returns, and stopRecording measures the 66 ms minimum from it.
		if (mMediaType == 0 && !isRecording) {
			Log.d(TAG, "downAction takeVideo");
			startRecording();
			mStartRecordingTime = System.currentTimeMillis();
		}

		// Photo mode shows the progress dialog until the still has been converted, or until saving
		// or conversion fails. The file name uses the current segment count.
		if (mMediaType == 1) {
			Log.d(TAG, "downAction takePhoto");
			((BaseActivity) getActivity()).showStickyDialog(mProgressDialog);
			String filename = generateFileName(".jpg");
			mCameraView.takePicture(filename, mFileSavedListener);
		}
	}

	@OnClick(R.id.btnBack)
	public void onCloseClick(View view) {
		// During a countdown, Back only cancels the timer. Otherwise it asks before deleting the
		// stored segments.
		if (isTimerRunning) {
			cancelTimer();
		} else {
			if (RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded()) {
				AlertDialog dialog = new AlertDialog.Builder(getContext())
						.setTitle(R.string.delete_records_dialog_title)
						.setMessage(R.string.message_are_you_sure)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								clearRecordedParts();
								sendFlurry("Reset");
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.create();
				((BaseActivity) getActivity()).showStickyDialog(dialog);
			} else {
				Toast.makeText(getContext(), R.string.no_recorded_files, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void initCustomProgress() {
		// Progress is in milliseconds, capped at 10000 and redrawn every 10 ms.
		mRecordProgressBar.setMaxProgress(MAX_VIDEO_DURATION);
		mRecordProgressBar.setUpdateTimeMS(10);
		mRecordProgressBar.setProgressColor(getResources().getColor(R.color.progress_color));
		mRecordProgressBar.setPauseBarWidth(getResources().getDimension(R.dimen.pause_bar_width));
		mRecordProgressBar.setPauseColor(getResources().getColor(R.color.pause_bar_color));
		mRecordProgressBar.setProgressChangeListener(new CustomProgressBar.OnProgressChangeListener() {
			@Override
			public void onProgressChange(CustomProgressBar customProgressBar, long progress) {
			}

			@Override
			public void onMaxProgressReached(CustomProgressBar customProgressBar, long progress) {
				// Sends a synthetic ACTION_UP to the record button, so reaching the limit ends the
				// segment through the same path as releasing the button. Both capture buttons are
				// then disabled.
				mRecordingButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
				setEnabled(mRecordingButton, false);
				setEnabled(mTimerButton, false);
			}
		});
	}

	@OnClick(R.id.ivChangeCamera)
	public void onClickConfigChangeCamera(View v) {
		// Ignored while recording. The selected state of the button marks the front camera.
		if (!isRecording) {
			if (mCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mCameraID = getBackCameraID();
				v.setSelected(false);
				Log.d(TAG, "Back camera selected");
				sendFlurry("Camera switched to back");
			} else {
				mCameraID = getFrontCameraID();
				Log.d(TAG, "Front camera selected");
				v.setSelected(true);
				sendFlurry("Camera switched to front");
			}
			mCameraView.setCameraId(mCameraID);
			// After a switch the flash is reset to off, and changeFlashMode updates the button and
			// the camera view.
			mFlashMode = "off";
			changeFlashMode(mFlashMode);
		}

	}

	@OnClick(R.id.ivFlashMode)
	public void onClickConfigFlashMode(View v) {
		if (!isRecording && mFlashAvailable) {
			// Toggles between off and torch. Any other value would be left as it is.
			if (mFlashMode.equalsIgnoreCase("off")) {
				mFlashMode = "torch";
			} else if (mFlashMode.equalsIgnoreCase("torch")) {
				mFlashMode = "off";
			}
			changeFlashMode(mFlashMode);
		}
	}

	private void changeFlashMode(String mode) {
		if (mode.equalsIgnoreCase("off")) {
			mConfigFlashMode.setSelected(false);
			sendFlurry("Flash OFF");
		} else if (mFlashMode.equalsIgnoreCase("torch")) {
			mConfigFlashMode.setSelected(true);
			sendFlurry("Flash ON");
		}
		mCameraView.setFlashMode(mode);
	}

	@OnClick(R.id.ivShowLastFrame)
	public void onClickConfigShowLastFrame(View v) {
		if (!isRecording) {
			// The toggle is remembered, but showLastFrame only shows the overlay once a last-frame
			// bitmap exists.
			mShowLastFrame = !mShowLastFrame;
			showLastFrame(mShowLastFrame);
		}
	}

	private void showLastFrame(boolean enable) {
		if (enable && mLastFrameBitmap != null) {
			mLastFrameImageView.setImageBitmap(mLastFrameBitmap);
			mLastFrameImageView.setVisibility(View.VISIBLE);
			// Half-transparent overlay over the preview, so the next shot can be lined up with the
			// previous one.
			mLastFrameImageView.setAlpha(0.5f);
			mConfigLastFrame.setSelected(true);
			sendFlurry("Overlay ON");
		} else {
			mLastFrameImageView.setVisibility(View.INVISIBLE);
			mConfigLastFrame.setSelected(false);
			sendFlurry("Overlay OFF");
		}
	}

	@OnClick(R.id.btnNext)
	public void onNextClick(View v) {
		// While the sound panel is open, this button acts as Done and closes the panel.
		if (!mShowSoundFragment) {
			if (!isRecording) {
				// Recording is disabled on leaving. enableUI and updateUIVisibilityAfterTimer turn
				// it back on later.
				setEnabled(mRecordingButton, false);
				if (RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded()) {
					// If any segment is still in its FFmpeg chain, the move to the filters screen
					// is deferred to finishOperationWithFile, with the progress dialog shown
					// meanwhile.
					if (!operatingWithFiles()) {
						goToFiltersActivity();
					} else {
						mNeedGoNext = true;
						((BaseActivity) getActivity()).showStickyDialog(mProgressDialog);
					}
				} else {
					Toast.makeText(getActivity(), R.string.no_recorded_files, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			showFragment(false);
			sendFlurry("Music done click");
		}
	}

	private void initTabLayout() {
		// Video is the selected tab unless remote config disables video, in which case photo
		// starts selected.
		mVideoPhotoTabs.addTab(mVideoPhotoTabs.newTab().setText(R.string.video_tab_text), !mConfigVideoDisabled);
		mVideoPhotoTabs.addTab(mVideoPhotoTabs.newTab().setText(R.string.photo_tab_text), mConfigVideoDisabled);
		mMediaType = mConfigVideoDisabled ? 1 : 0;

		// Position 0 is the video tab and position 1 the photo tab.
		mVideoPhotoTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				Log.d(TAG, "onTabSelected : " + tab.getText());
				switch (tab.getPosition()) {
					case 0:
						tryToSelectVideoTab();
						break;

					case 1:
						tryToSelectPhotoTab();
						break;
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	private void tryToSelectPhotoTab() {
		if (RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded()) {
			// A one-element array lets the button listeners pass their choice to the dismiss
			// listener, which runs after either button. A dismissal without OK leaves it false and
			// returns to the video tab.
			final boolean[] selectPhotoTab = {false};
			AlertDialog dialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.delete_records_dialog_title)
					.setMessage(R.string.message_are_you_sure)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectPhotoTab[0] = true;
							clearRecordedParts();
							sendFlurry("Reset");
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectPhotoTab[0] = false;
						}
					})
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (selectPhotoTab[0]) {
								// Tab 1 is already selected here, so this reaches the empty
								// onTabReselected rather than running tryToSelectPhotoTab again.
								mVideoPhotoTabs.getTabAt(1).select();
								mMediaType = 1;
								setSoundVisibility(View.GONE);
							} else {
								// Selecting tab 0 goes through onTabSelected, so
								// tryToSelectVideoTab runs as well.
								mVideoPhotoTabs.getTabAt(0).select();
								mMediaType = 0;
							}
						}
					})
					.create();
			((BaseActivity) getActivity()).showStickyDialog(dialog);
		} else {
			mMediaType = 1;
			setSoundVisibility(View.GONE);
		}
	}

	private void tryToSelectVideoTab() {
		// When video is disabled remotely, the dialog cannot be cancelled, and its only button
		// moves the selection back to the photo tab.
		if (mConfigVideoDisabled) {
			AlertDialog disableDialog = new AlertDialog.Builder(getContext())
					.setMessage(mConfigVideoDisabledMessage)
					.setPositiveButton(R.string.got_it_message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							mVideoPhotoTabs.getTabAt(1).select();
							mMediaType = 1;
						}
					})
					.setCancelable(false)
					.create();
			((BaseActivity) getActivity()).showStickyDialog(disableDialog);

		} else {
			mMediaType = 0;
			// Sound controls are shown only before the first segment exists.
			setSoundVisibility(RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded() ? View.GONE : View.VISIBLE);
		}
	}

	private void goToFiltersActivity() {
		// Stores the media type for the screens that follow, then pauses the camera before
		// leaving.
		PreferenceManager.setRecordType(getContext(), mMediaType);
		mCameraView.onPause();
		mNeedGoNext = false;
		if (mSoundFragment != null) {
			mSoundFragment.setAudioFileLoadingCancelled(true);
		}
		// Assigns mOutputAudioFilePath, which the intent below carries. Without a track or a sound
		// fragment the path keeps its earlier value.
		trimAudio();

		// Any stored segment still flagged for upload gets a new UUID and is queued again.
		checkAndResendRecordedFiles();

		Intent goToFiltersActivity = new Intent(getContext(), FiltersActivity.class);
		goToFiltersActivity.putExtra("ARG_RECORDED_AUDIO", mOutputAudioFilePath);
		startActivity(goToFiltersActivity);
		updateUIVisibilityAfterTimer();
		sendFlurry("Next click");
	}

	private void checkAndResendRecordedFiles() {
		Log.d(TAG, "checkAndResendRecordedFiles: start");
		for (RecordedFileModel recordedFileModel : RecordedFilesStorageHelper.getInstance().getRecordedFileModelsList()) {
			if (recordedFileModel.needToUpload()) {
				Log.d(TAG, "checkAndResendRecordedFiles: needTo upload: " + recordedFileModel.getRecordedFileName());
				recordedFileModel.setFileUUID(Utils.generateUUID());
				doUploadToServer(recordedFileModel);
			}
		}
		Log.d(TAG, "checkAndResendRecordedFiles: end");
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onResume() {
		super.onResume();

		Log.v(TAG, "onResume:");

		// Permissions are checked again on every resume, since they may have been granted in
		// settings while away.
		if (PermissionsHelper.isAllPermissionsGranted(getContext(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			enableUI(true);
			checkAudioPermission();
		} else {
			enableUI(false);
		}


		mCameraView.onResume();

		// In photo mode each resume starts over with no stored segments.
		if (mMediaType == 1) {
			clearRecordedParts();
			sendFlurry("Reset");
		}

		// Registers only if not already registered, so that FrameGrabbedByNumEvent is delivered to
		// onEvent exactly once.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause:");
		// Ends any ongoing segment before the camera view pauses.
		stopRecording();

		mCameraView.onPause();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onPause();

		// Cancels a running countdown so it cannot start recording while the fragment is paused.
		if (isTimerRunning) {
			cancelTimer();
		}

		if (mSoundFragment != null) {
			mSoundFragment.audioPause();
		}
	}

	private void trimAudio() {
		// The trim needs both a track and the sound fragment, because the start position comes
		// from the fragment.
		if (!TextUtils.isEmpty(mAudioFilePath) && mSoundFragment != null) {
			String fileExt = Utils.getFileExtention(mAudioFilePath);
			mOutputAudioFilePath = Utils.getFileFromTempDir(getActivity(), "trimmedAudio." + fileExt);

			String start = Utils.timeToString(mSoundFragment.getStartPos());
			// The trimmed length equals the total recorded time. For example, 6500 ms of progress
			// trims 6500 ms of audio starting at the fragment's start position.
			String duration = Utils.timeToString((int) mRecordProgressBar.getProgress());

			FFMpegUtils.trimAudio(getActivity(), mAudioFilePath, start, duration, mOutputAudioFilePath, new FFMpegSimpleListener() {
				@Override
				public void onSuccess(String message) {
					Log.d(TAG, "trimAudio success " + message);
				}

				@Override
				public void onFail(String message) {
					Log.d(TAG, "trimAudio fail " + message);
				}
			});
		}
	}

	private void startRecording() {
		// Set before any setup, so that a second press cannot start another recording.
		isRecording = true;
		Log.v(TAG, "startRecording:");
		try {
			mCurrentFileName = generateFileName(".mp4");
			// A new muxer for each segment, named from the segment count.
			mMuxer = new MediaMuxerWrapper(mCurrentFileName);

			// The encoder objects are not kept here. They get the muxer and the listener, and the
			// camera view gets the video encoder through onPrepared.
			new MediaVideoEncoder(mMuxer, mMediaEncoderListener, mCameraView.getVideoWidth(), mCameraView.getVideoHeight());

			// The audio encoder is added only with the record-audio permission, so otherwise the
			// segment has no sound track.
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
			}

			mMuxer.prepare();
			mMuxer.startRecording();
			mRecordProgressBar.start();

			if (mSoundFragment != null) {
				// The picked track plays along with recording, and the argument says whether
				// storage is still empty. A pending 10-second preview pause is removed so it
				// cannot cut playback short.
				mSoundFragment.audioPlay(RecordedFilesStorageHelper.getInstance().isEmpty());
				mAudioPreviewHandler.removeCallbacks(mStopAudioPreviewRunnable);
			}

		} catch (final IOException e) {
			Log.e(TAG, "startCapture:", e);
			isRecording = false;
			Toast.makeText(getContext(), "Error while recording video", Toast.LENGTH_SHORT).show();
		}
	}

	private void stopRecording() {
		mStopRecordingTime = System.currentTimeMillis();
		// A release within 66 ms of the start is retried every 10 ms. For example, a start at 1000
		// and a release at 1030 keep retrying until the clock passes 1066, then the muxer is
		// stopped.
		if (mStopRecordingTime - mStartRecordingTime > MIN_VIDEO_PART_DURATION) {
			Log.v(TAG, "stopRecording:mMuxer=" + mMuxer);
			if (mMuxer != null) {
				mMuxer.stopRecording();
				mRecordProgressBar.stop();
				// Nulling the muxer makes later calls, such as the one from onPause, skip the
				// stop.
				mMuxer = null;

				if (mSoundFragment != null) {
					mSoundFragment.audioPause();
				}
			}
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					stopRecording();
				}
			}, 10);
		}
	}

	private void handlePhotoFile(final String photoFileName) {
		// The still becomes a video under the next segment name, so it is stored and processed
		// like a recorded segment.
		final String videoFileName = generateFileName(".mp4");
		FFMpegUtils.convertImageToVideo(getContext(), photoFileName, videoFileName, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(String message) {
				Log.d(TAG, "convertImageToVideo success: ");
				checkFileExisting(videoFileName, "convertImageToVideo");

				handleRecordedVideoFile(videoFileName);
				// A photo gives a single segment, so the flow moves on to the filters screen as
				// soon as that segment's chain ends.
				mNeedGoNext = true;
				((BaseActivity) getActivity()).showStickyDialog(mProgressDialog);
			}

			@Override
			public void onFail(String message) {
				Log.d(TAG, "convertImageToVideo onFail: " + message);
				Toast.makeText(getContext(), "Error while processing photo", Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
				// A failed conversion discards every stored segment and resets the screen.
				clearRecordedParts();
				logFFMPEGError("convertImageToVideo", photoFileName, videoFileName);
			}
		});
	}


	private FileSavedListener mFileSavedListener = new FileSavedListener() {
		@Override
		public void onSuccess(String fileName) {
			Log.d(TAG, "mFileSavedListener success: " + fileName);
			// Conversion starts before the existence check. The check only logs.
			handlePhotoFile(fileName);
			checkFileExisting(fileName, "TakePhoto");
		}

		@Override
		public void onFail(String error) {
			Log.d(TAG, "mFileSavedListener fail: " + error);
			Toast.makeText(getContext(), R.string.error_while_taking_picture, Toast.LENGTH_SHORT).show();
			mProgressDialog.dismiss();
			CrashlyticsHelper.logFileMissingEvent(RecordedFilesStorageHelper.getInstance().getCount(), "TakePhoto", TAG);
		}
	};

	private void handleRecordedVideoFile(String recordedFileName) {
		// The index is the count before the add, so the new model sits at that index. For example,
		// with two segments stored, this one gets index 2 and its busy flag slot 2.
		final int currentFileIndex = RecordedFilesStorageHelper.getInstance().getCount();
		mOperatingWithFiles[currentFileIndex] = true;

		final RecordedFileModel currentFileModel = new RecordedFileModel(Utils.generateUUID(), recordedFileName);
		Log.d(TAG, "recorded fileModel " + currentFileModel);
		RecordedFilesStorageHelper.getInstance().addRecordedFileModel(currentFileModel);

		// The chain goes addMoovAtom, then upload plus transCodeFile, then the frame grab and
		// finishOperationWithFile.
		addMoovAtom(currentFileIndex, recordedFileName);
	}

	private void transCodeFile(final int index, final String recordedFileName) {
		// The name is built by swapping the solo_in_ prefix for solo_transcoded_ in what removeExt
		// returns and appending .ts.
		final String transCodedFileName = Utils.removeExt(recordedFileName).replace("solo_in_", "solo_transcoded_") + ".ts";
		FFMpegUtils.transCodeFile(getContext(), recordedFileName, transCodedFileName, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(String message) {
				Log.d(TAG, "Transcode " + transCodedFileName + " Success ");

				final RecordedFileModel currentFileModel = RecordedFilesStorageHelper.getInstance().get(index);
				checkFileExisting(transCodedFileName, "transCodeFile");

				currentFileModel.setTranscodedFileName(transCodedFileName);
				// Frame count and duration are parsed by Utils from FFmpeg's output message.
				currentFileModel.setFramesCount(Utils.getFrameCount(message));
				currentFileModel.setVideoDuration(Utils.getVideoDuration(message));
				Log.d(TAG, "FrameCount : " + currentFileModel.getFramesCount());
				SoloApp.getInstance().getJobManager()
						.addJobInBackground(
								new GrabFramesByNumJob(VideoType.RECORDED, recordedFileName, new int[]{currentFileModel.getFramesCount() - 2}, 0) //last frame grab
						);
				// The start frame is cumulative. If the previous segment starts at 0 with 30
				// frames, this one starts at 30. The first segment keeps the model's own value.
				if (index > 0) {
					final RecordedFileModel prevFileModel = RecordedFilesStorageHelper.getInstance().get(index - 1);
					currentFileModel.setStartNumFromFrame(prevFileModel.getStartNumFromFrame() + prevFileModel.getFramesCount());
				}

				finishOperationWithFile(index);
			}

			@Override
			public void onFail(String message) {
				Log.d(TAG, "Transcode " + transCodedFileName + " fail " + message);
				// Clearing the busy flag keeps a pending Next from waiting forever. The retry
				// dialog then clears all segments.
				mOperatingWithFiles[index] = false;
				showFFMpegError("Transcode", "Error while processing");
				logFFMPEGError("Transcode", recordedFileName, transCodedFileName);
			}
		});
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(FrameGrabbedByNumEvent event) {
		Log.d(TAG, "FrameGrabbedByNumEvent onEvent: #" + event.getVideoFrameModel().getFrameNum());
		if (mLastFrameBitmap != null) {
			mLastFrameBitmap.recycle();
			mLastFrameBitmap = null;
		}
		mLastFrameBitmap = event.getVideoFrameModel().getFrameBitmap();
		showLastFrame(mShowLastFrame);
	}

	private void addMoovAtom(final int index, final String recordedFileName) {
		// The name is built by swapping the solo_in_ prefix for solo_with_moov_atom_ and appending
		// .mp4.
		final String serverReadyFileName = Utils.removeExt(recordedFileName).replace("solo_in_", "solo_with_moov_atom_") + ".mp4";
		FFMpegUtils.addMoovAtomToVideoFile(getContext(), recordedFileName, serverReadyFileName, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(String message) {
				Log.d(TAG, "addMoovAtomToVideoFile " + serverReadyFileName + " Success ");
				checkFileExisting(serverReadyFileName, "addMoovAtomToVideoFile");

				RecordedFileModel currentFileModel = RecordedFilesStorageHelper.getInstance().get(index);
				currentFileModel.setServerReadyFileName(serverReadyFileName);
				// The moov-atom copy is uploaded, while transcoding starts from the original file.
				doUploadToServer(currentFileModel);
				transCodeFile(index, recordedFileName);
			}

			@Override
			public void onFail(String message) {
				Log.d(TAG, "addMoovAtomToVideoFile " + serverReadyFileName + " fail " + message);
				mOperatingWithFiles[index] = false;
				showFFMpegError("AddMoovAtom", "Error while processing");
				logFFMPEGError("addMoovAtomToVideoFile", recordedFileName, serverReadyFileName);
			}
		});
	}

	private void doUploadToServer(RecordedFileModel fileModel) {
		FileLogManager.writeMessage(fileModel.getFileUUID(), new LogModel("BeforeUpload2Server", new Date()));
		SegmentationLogHelper.newSegmentationLogModel(mMediaType, fileModel.getFileUUID());
		// Clearing this flag makes checkAndResendRecordedFiles skip the model from now on.
		fileModel.setNeedToUpload(false);

		SoloApp.getInstance().getJobManager().addJobInBackground(new UploadVideoJob(getContext(), fileModel));
	}

	private void finishOperationWithFile(int index) {
		mOperatingWithFiles[index] = false;
		// Moves on only when a Next is pending and no segment flag remains set.
		if (mNeedGoNext && !operatingWithFiles()) {
			mProgressDialog.dismiss();
			goToFiltersActivity();
		}
	}

	private String generateFileName(String extension) {
		// The count is zero-padded to three digits. For example, count 7 with ".mp4" gives
		// solo_in_007.mp4 in the temp directory. A photo and its video share the number and differ
		// only in extension.
		String nameTemplate = "solo_in_" + String.format("%03d", RecordedFilesStorageHelper.getInstance().getCount()) + extension;
		return Utils.getFileFromTempDir(getContext(), nameTemplate);
	}

	private void clearRecordedParts() {
		Log.d(TAG, "clearRecordedParts");
		mNeedGoNext = false;
		mLastFrameBitmap = null;
		mShowLastFrame = false;
		mNextButton.setVisibility(View.INVISIBLE);
		// Sound controls come back only in video mode.
		if (mMediaType == 0) {
			setSoundVisibility(View.VISIBLE);
		}
		RecordedFilesStorageHelper.getInstance().clear();

		mRecordProgressBar.clear();
		Arrays.fill(mOperatingWithFiles, false);
		// Stops any running FFmpeg job, so a segment being discarded does not finish processing
		// afterwards.
		FFMpegUtils.killCurrentProcess(getContext());
		mCloseButton.setVisibility(View.INVISIBLE);
		setEnabled(mRecordingButton, true);
		setEnabled(mTimerButton, true);
		showLastFrame(mShowLastFrame);

		// The temp directory is cleared and a new log file name is made only when storage
		// permission is granted.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			Utils.clearTempDir(getContext());
			FileLogManager.generateFileName(getContext());
		}
	}

	/**
	 * True if any segment slot is still busy.
	 */
	private boolean operatingWithFiles() {
		boolean operating = false;
		for (boolean operatingWithFile : mOperatingWithFiles) {
			if (operatingWithFile) {
				operating = true;
				break;
			}
		}
		return operating;
	}

	private int getFrontCameraID() {
		// Returns 1 when the device reports a front camera and 0 otherwise, setting
		// mFlashAvailable to match as a side effect.
		if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			mFlashAvailable = false;
			return 1;
		}
		return getBackCameraID();
	}

	private int getBackCameraID() {
		mFlashAvailable = true;
		return 0;
	}

	public boolean recordedAnyFiles() {
		return RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded();
	}

	@OnClick(R.id.ibImportButton)
	public void onImportClick() {
		Log.d(TAG, "onImportClick");
		if (RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded()) {
			// Importing asks for the same confirm-and-reset as Back when segments exist.
			AlertDialog dialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.delete_records_dialog_title)
					.setMessage(R.string.message_are_you_sure)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							sendFlurry("Reset");
							clearRecordedParts();
							startPickMediaActivity();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
			((BaseActivity) getActivity()).showStickyDialog(dialog);
		} else {
			startPickMediaActivity();
		}
	}

	private void startPickMediaActivity() {
		if (mSoundFragment != null) {
			mSoundFragment.setAudioFileLoadingCancelled(true);
		}
		Log.d(TAG, "startPickMediaActivity");

		PreferenceManager.setRecordType(getContext(), mMediaType);

		Intent goToMediaPickActivity = new Intent(getContext(), MediaPickActivity.class);
		goToMediaPickActivity.putExtra(MediaPickActivity.ARG_MEDIA_TYPE, mMediaType);
		goToMediaPickActivity.putExtra(MediaPickActivity.ARG_MEDIA_PICK_TYPE, MediaPickType.IMPORT);
		// The import length is capped at 10000 ms, matching MAX_VIDEO_DURATION, with no minimum.
		goToMediaPickActivity.putExtra(MediaPickActivity.ARG_MAX_VIDEO_DURATION_MS, 10000);
		goToMediaPickActivity.putExtra(MediaPickActivity.ARG_MINIMUM_VIDEO_DURATION_MS, 0);
		startActivity(goToMediaPickActivity);
		sendFlurry(mMediaType == 1 ? "Photo imported from camera roll" : "Video imported from camera roll");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult request: " + requestCode + " resultCode: " + resultCode + " data: " + data);
		// Only successful audio picks are handled. The track path and display text come from the
		// result extras.
		if (resultCode == Activity.RESULT_OK && requestCode == PICK_AUDIO_REQUEST) {
			handleAudioFilePick(data.getStringExtra("PARAM_TRACK"), data.getStringExtra("PARAM_TRACK_TEXT"));
		}
	}

	/**
	 * The progress dialog stays up until audioPartGot dismisses it. A new SoundViewFragment
	 * replaces whatever the container held.
	 */
	private void handleAudioFilePick(String track, String trackName) {
		mAudioFilePath = track;
		mFirstPartOfSong = true;
		mAddSoundButton.setSelected(true);
		mTrackNameText.setText(trackName);
		((BaseActivity) getActivity()).showStickyDialog(mProgressDialog);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.flSoundContainer, initSoundFragment(), "SoundFragment");
		ft.commit();
	}


	private void showFragment(boolean show) {
		Log.d(TAG, "showFragment fragmentType : " + show);
		mShowSoundFragment = show;
		nextButtonTitleChange(mShowSoundFragment);
		replaceFragment(mShowSoundFragment);
	}


	private void nextButtonTitleChange(boolean show) {
		if (show) {
			mNextButton.setVisibility(View.VISIBLE);
			mNextButton.setText(R.string.btn_done_title);
		} else {
			mNextButton.setVisibility(View.GONE);
			mNextButton.setText(R.string.btn_next_title);
			// Needs mSoundFragment to be set. The panel is only closed after a track has loaded
			// it.
			mSoundFragment.audioPause();
		}
	}

	private void replaceFragment(boolean show) {
		Log.d(TAG, "replaceFragment " + show);
		if (show) {
			mSoundContainer.setVisibility(View.VISIBLE);
			// The preview plays for 10 seconds, then mStopAudioPreviewRunnable pauses it.
			mSoundFragment.setMixOptionEnabled(false);
			mSoundFragment.audioPlay(true);
			mAudioPreviewHandler.removeCallbacks(mStopAudioPreviewRunnable);
			//stop play after 10 sec
			mAudioPreviewHandler.postDelayed(mStopAudioPreviewRunnable, 10000);
		} else {
			mSoundContainer.setVisibility(View.GONE);
		}
	}


	/**
	 * Retry discards all segments. The analytics entry carries the duration of the last segment
	 * from the stored start and stop times.
	 */
	private void showFFMpegError(String type, String message) {
		// The waiting dialog of a pending Next gives way to this one.
		mProgressDialog.dismiss();
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.processing_error_dialog_title)
				.setMessage(R.string.processing_error_dialog_message)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearRecordedParts();
					}
				})
				.setCancelable(false)
				.create();

		((BaseActivity) getActivity()).showStickyDialog(dialog);
		AnalyticsHelper.logRecordVideoError(getContext(), VideoType.RECORDED, mStopRecordingTime - mStartRecordingTime);
	}

	private void logFFMPEGError(String operation, String input, String output) {
		CrashlyticsHelper.logFFmpegError(TAG, operation, input, output);
	}

	private void checkFileExisting(String fileName, String operation) {
		// Only logs the missing file to Crashlytics, with the current segment count.
		if (!Utils.fileExist(fileName)) {
			CrashlyticsHelper.logFileMissingEvent(RecordedFilesStorageHelper.getInstance().getCount(), operation, TAG);
		}
	}

	public void sendFlurry(String key) {
		// getActivity is null after detach, so the event is dropped then. The cast expects the
		// host to be CameraActivity.
		if (getActivity() != null) {
			((CameraActivity) getActivity()).sendFlurry(key);
		}
	}

	@OnClick(R.id.ibTimerButton)
	public void initTimer() {
		if (canPerformRecording()) {
			changeUIStartTimer();
			mTimer = new CountDownTimer(MAX_TIMER_DURATION, 500) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Turns true with the first tick, and Back checks it to decide whether to
					// cancel the timer.
					isTimerRunning = true;
					// Whole seconds left by integer division. For example, 4990 gives 4 and 3500
					// gives 3.
					setCountBitmap(millisUntilFinished / 1000);
				}

				@Override
				public void onFinish() {
					changeUIStopTimer();
					recordButtonDownAction();
					isTimerRunning = false;
				}
			};
			mTimer.start();
		}
	}

	private void setCountBitmap(long count) {
		// 5 and 4 share the first image. Each lower count shows the next image, and 0 falls
		// through to the last.
		if (count == 5 || count == 4) {
			mCountImageView.setImageResource(R.drawable.ic_timer_countdown_5);
		} else if (count == 3) {
			mCountImageView.setImageResource(R.drawable.ic_timer_countdown_4);
		} else if (count == 2) {
			mCountImageView.setImageResource(R.drawable.ic_timer_countdown_3);
		} else if (count == 1) {
			mCountImageView.setImageResource(R.drawable.ic_timer_countdown_2);
		} else {
			mCountImageView.setImageResource(R.drawable.ic_timer_countdown_1);
		}
	}

	/**
	 * Hides the other controls and keeps Back visible so it can cancel the countdown.
	 */
	private void changeUIStartTimer() {
		mCountImageView.setVisibility(View.VISIBLE);
		mCameraSettingsContainer.setVisibility(View.INVISIBLE);
		mTabsContainer.setVisibility(View.INVISIBLE);
		mImportButton.setVisibility(View.GONE);
		mTimerButton.setVisibility(View.GONE);
		mNextButton.setVisibility(View.GONE);
		setSoundVisibility(View.GONE);
		mCloseButton.setVisibility(View.VISIBLE);
		setEnabled(mRecordingButton, false);
	}

	private void setSoundVisibility(int visibility){
		mAddSoundButton.setVisibility(visibility);
		mTrackNameText.setVisibility(visibility);
	}

	private void changeUIStopTimer() {
		mCountImageView.setVisibility(View.GONE);
		// The first image is reset for the next countdown.
		mCountImageView.setImageResource(R.drawable.ic_timer_countdown_5);
		setEnabled(mRecordingButton, true);
	}

	/**
	 * Restores the controls. Back is hidden with no segments, Next is shown when any segment
	 * exists, and recording is re-enabled below the limit.
	 */
	private void updateUIVisibilityAfterTimer() {
		mCountImageView.setVisibility(View.GONE);
		if (RecordedFilesStorageHelper.getInstance().isEmpty()) {
			mCloseButton.setVisibility(View.GONE);
		}
		if (RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded()) {
			mNextButton.setVisibility(View.VISIBLE);
		}
		if (RecordedFilesStorageHelper.getInstance().isEmpty() && mMediaType == 0) {
			setSoundVisibility(View.VISIBLE);
		}
		mCameraSettingsContainer.setVisibility(View.VISIBLE);
		mTabsContainer.setVisibility(View.VISIBLE);
		mImportButton.setVisibility(View.VISIBLE);
		mTimerButton.setVisibility(View.VISIBLE);
		if (mRecordProgressBar.getProgress() < MAX_VIDEO_DURATION) {
			setEnabled(mRecordingButton, true);
		}
	}

	private void cancelTimer() {
		// Reached only while isTimerRunning is set, which happens only after a timer has been
		// created and has ticked.
		mTimer.cancel();
		isTimerRunning = false;
		mCountImageView.setImageResource(R.drawable.ic_timer_countdown_5);
		updateUIVisibilityAfterTimer();
	}

	@OnClick(R.id.ibAddSound)
	public void onAddSoundClick() {
		// Sound works only in video mode. The open panel is reused when a track is loaded and not
		// cancelled; otherwise a new pick starts.
		if (mMediaType == 0) {
			if (mSoundFragment != null && !mSoundFragment.isAudioFileLoadingCancelled()) {
				showFragment(true);
			} else {
				startPickSoundIntent();
			}
			sendFlurry("Music click");
		}
	}

	private void startPickSoundIntent() {
		if (mSoundFragment != null) {
			// Marks the old fragment as changed and cancelled, so onAddSoundClick will not reopen
			// it.
			mSoundFragment.setAudioFileChanged(true);
			mSoundFragment.setAudioFileLoadingCancelled(true);
		}
		Intent pickAudio = new Intent(getActivity(), AudioPickActivity.class);
		startActivityForResult(pickAudio, PICK_AUDIO_REQUEST);
	}

	// Sound Fragment methods
	private Fragment initSoundFragment() {
		// This fragment is passed as the listener, so the new fragment's callbacks come back here.
		mSoundFragment = SoundViewFragment.newInstance(mAudioFilePath, true, 10.0f, this);
		return mSoundFragment;
	}

	@Override
	public void audioPartGot(boolean enabled, boolean showToast, String toastMessage) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (!showToast) {
			if (mFirstPartOfSong) {
				showFragment(true);
			}
			mFirstPartOfSong = false;
		} else {
			if (mShowSoundFragment) {
				showFragment(false);
			}
			mAddSoundButton.setSelected(false);
			mTrackNameText.setText("");
			Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onChangeAudioClick() {
		startPickSoundIntent();
		sendFlurry("Music change click");
	}

	@Override
	public void onRemoveAudioClick() {
		// With both paths cleared, goToFiltersActivity skips trimming and passes no audio.
		mAudioFilePath = null;
		mOutputAudioFilePath = null;
		mAddSoundButton.setSelected(false);
		mTrackNameText.setText("");
		sendFlurry("Music remove click");
	}

	@Override
	public void onAudioMixClick(boolean muteVideoAudio) {
		sendFlurry("Music ambient off clicke");
	}

	@Override
	public void onNeedRestart(boolean needRestart) {
	}

	@Override
	public void onMoveViewPosition() {
		// Moving the position restarts the preview and its 10-second automatic pause.
		mSoundFragment.audioPlay(true);
		mAudioPreviewHandler.removeCallbacks(mStopAudioPreviewRunnable);
		mAudioPreviewHandler.postDelayed(mStopAudioPreviewRunnable, 10000);
	}

	{
		// Runs at construction. mStopAudioPreviewRunnable expects mSoundFragment to be set by the
		// time it fires.
		mAudioPreviewHandler = new Handler();
		mStopAudioPreviewRunnable = new Runnable() {
			@Override
			public void run() {
				mSoundFragment.audioPause();
			}
		};
	}
}
