/*
 * The editing screen shows the recorded clip or photo with per-frame masks, lets the user choose
 * filters, backgrounds and a music track, and then renders the result for sharing. In video mode,
 * onCreate concatenates the recorded segments with FFmpeg and optionally muxes in the camera audio
 * before building a square VideoSurfaceView; it then starts first-frame grabbing and mask
 * downloads. In photo mode, the first recorded file goes straight to the player. Masks arrive as
 * FrameArriveEvent, are pushed into the view and drive the percentage bar, and in video mode
 * playback starts once the first mask is in and the splash has finished. Next renders the filtered
 * output through the view and opens ShareActivity with the resulting paths.
 */
package tv.soldevik.solo.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.soldevik.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FirstFrameBitmapFetchEvent;
import tv.soldevik.solo.events.FrameArriveEvent;
import tv.soldevik.solo.events.ServerConnectedEvent;
import tv.soldevik.solo.events.TwoFilterChangeEvent;
import tv.soldevik.solo.events.VideoPauseEvent;
import tv.soldevik.solo.events.VideoPlayEvent;
import tv.soldevik.solo.fragments.FilterCategoryFragment;
import tv.soldevik.solo.fragments.SoundViewFragment;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.interfaces.OnCompletionListener;
import tv.soldevik.solo.jobs.GrabFirstFrameJob;
import tv.soldevik.solo.jobs.UploadVideoJob;
import tv.soldevik.solo.listeners.AudioFrequencyPartListener;
import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.managers.MaskDownloadManager;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.model.FrameMaskModel;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.SquareImageView;
import tv.soldevik.solo.view.VideoSurfaceView;

public class FiltersActivity extends BaseActivity implements FilterCategoryFragment.FilterFragmentInteractionListener,
		AudioFrequencyPartListener {

	private final static String TAG = "FiltersActivity";

	/**
	 * Values of mSelectedFragmentType; they decide whether Next renders output (filters) or only
	 * returns from the sound panel (sound).
	 */
	private final int FRAGMENT_FILTERS = 0;
	private final int FRAGMENT_SOUND = 1;

	/**
	 * onLoadingProgressVisibilityChange enables Next in video mode only when the recorded segments
	 * hold more than this many frames in total, so 5 frames is not enough but 6 is.
	 */
	private static final int MIN_FRAMES_COUNT = 5;

	/**
	 * The tags let the show and hide methods find a fragment that is already added, instead of
	 * adding a second copy.
	 */
	private static final String SOUND_FRAGMENT_TAG = "SOUND_FRAGMENT_TAG";

	private static final String FILTER_FRAGMENT_TAG = "FILTER_FRAGMENT_TAG";

	/**
	 * Request codes that onActivityResult uses to tell the audio picker apart from the background
	 * picker.
	 */
	private static final int PICK_AUDIO_REQUEST = 112;

	private static final int UPLOAD_CUSTOM_BG_REQUEST = 111;

	/**
	 * Milliseconds between starting the surface recording and restarting playback; it is also used
	 * as the tooltip delay in photo mode.
	 */
	private static final int FILTERED_VIDEO_RECORDING_DELAY = 100;

	/**
	 * Posted by onStart so that the splash slides away after a fixed wait.
	 */
	private static final int MSG_HIDE_SPLASH = 3;

	@Bind(R.id.pbCircleVideoProgress) ProgressBar mVideoProgress;

	@Bind(R.id.ibPlayPause) ImageButton mPlayPauseButton;

	@Bind(R.id.flGifContainer) FrameLayout mGifContainer;

	@Bind(R.id.btnToolbarNext) Button mNextButton;

	@Bind(R.id.ibAddSound) ImageButton mAddSoundButton;

	@Bind(R.id.tvTrackName) TextView mTrackNameText;

	@Bind(R.id.sivLoadingCover) SquareImageView mLoadingCover;

	@Bind(R.id.tvMaskProgress) TextView mMaskProgressText;

	@Bind(R.id.pbMaskProgress) NumberProgressBar mMaskProgressBar;

	@Bind(R.id.flProgressContainer) FrameLayout mProgressContainer;

	/**
	 * Path of the filtered video written by the surface recorder, which is passed to the share
	 * screen.
	 */
	private String mRecordedVideo;
	// 0 records a video, 1 takes a photo
	private int mRecordType;

	private String mPhotoToShareFileName;

	private int mSelectedFragmentType;

	/**
	 * Created in preparePlayer only once the source file is ready, so it stays null until then;
	 * several handlers check it before use.
	 */
	private VideoSurfaceView mVideoView;

	private boolean mIsPlaying;

	private SoundViewFragment mSoundFragment;
	private FilterCategoryFragment mFilterCategoryFragment;

	/**
	 * Track chosen in the audio picker; null or empty means no track.
	 */
	private String mAudioFilePath;

	/**
	 * Trimmed copy of the chosen track, or null when no track is selected.
	 */
	private String mOutputAudioFilePath;
	/**
	 * First points to the plain concatenation, then, after the camera audio is muxed in, to the
	 * clip with audio; the share screen receives it as the original video.
	 */
	private String mConcatenatedFileName;

	private AlertDialog mGoBackAlertDialog;

	/**
	 * True while the mask progress bar is visible; while it is true, adding sound and importing
	 * backgrounds are ignored.
	 */
	private boolean mProgressVisible;
	/**
	 * Camera audio path taken from the launching intent; when null, the concatenated clip is
	 * played as it is.
	 */
	private String mOutputAudioFileFromCameraPath;
	/**
	 * Whether the clip's own sound plays alongside the chosen track; set by mixAudio and forwarded
	 * to the share screen.
	 */
	private boolean mIsMixed = false;
	/**
	 * Set on each new pick and cleared whenever the filter panel is shown, so only the first audio
	 * part after a pick opens the sound panel.
	 */
	private boolean mFirstPartOfSong = true;

	private MaskDownloadManager mMaskDownloadManager;

	/**
	 * Frames whose masks have arrived; updateProgress divides this by mTotalFramesProgress.
	 */
	private int mMaskFrameArrivedCount = 0;
	private int mTotalFrameCount;
	private int mTotalFramesProgress;
	/**
	 * Lets onLogoGifEnded start playback even while the progress spinner is still visible.
	 */
	private boolean mFirstFrameMaskArrived;
	/**
	 * Kept so that a newer background import can cancel the previous first-frame grab.
	 */
	private GrabFirstFrameJob mGrabFirstFramesJob;
	/**
	 * Set through onNeedRestart and consumed by the next play tap, which then restarts from the
	 * beginning.
	 */
	private boolean mNeedRestart;
	/**
	 * Play state saved in onPause, so onResume resumes only if the video was running.
	 */
	private boolean mWasPlaying;
	/**
	 * The background first-frame event builds its URI from this field, so it must be set before
	 * the grab job reports.
	 */
	private String mBGVideoFilePath;

	/**
	 * Called when the filtered video is written. It closes the sticky dialog from
	 * recordFilteredVideo before opening the share screen. On failure the dialog closes, the
	 * loading cover is hidden and the filter UI is re-enabled, so the user can retry.
	 */
	private SurfaceRecordListener mSurfaceRecordListener = new SurfaceRecordListener() {
		@Override
		public void onSuccess(String fileName) {
			mProgressDialog.dismiss();
			mRecordedVideo = fileName;
			goToShareActivity(mRecordType);
		}

		@Override
		public void onFail(String message) {
			Toast.makeText(FiltersActivity.this, "Surface record fail" + message, Toast.LENGTH_SHORT).show();
			changeUI(View.INVISIBLE, false, true);
		}
	};
	private ProgressDialog mProgressDialog;
	/**
	 * On success the photo path is kept and the share screen opens. On failure a toast shows, the
	 * cover is hidden and the filter UI is re-enabled.
	 */
	private FileSavedListener mFileSavedListener = new FileSavedListener() {
		@Override
		public void onSuccess(String fileName) {
			Log.d(TAG, "mFileSavedListener success: " + fileName);
			mPhotoToShareFileName = fileName;
			goToShareActivity(mRecordType);
		}

		@Override
		public void onFail(String error) {
			Log.d(TAG, "mFileSavedListener fail: " + error);
			Toast.makeText(FiltersActivity.this, R.string.error_while_taking_picture, Toast.LENGTH_SHORT).show();
			changeUI(View.INVISIBLE, false, true);
		}
	};
	/**
	 * Bound to the main looper, so the splash animation always starts on the UI thread.
	 */
	private Handler mMainUIHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case MSG_HIDE_SPLASH:
					hideSplash();
					break;
			}
		}
	};

	/**
	 * The order matters. Views are bound before anything touches them, and the bus is registered
	 * before any job can post events. The frame total is counted before the video view is created,
	 * because preparePlayer hands it to the view. mIsEnoughFramesToShare comes last, once
	 * mTotalFrameCount is known: for example, segments of 40 and 72 frames give 112, which is
	 * above 5.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		Log.d("TRANSITION", "FiltersActivity onCreate");
		setContentView(R.layout.activity_filters);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ButterKnife.bind(this);

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		mOutputAudioFileFromCameraPath = getIntent().getStringExtra("ARG_RECORDED_AUDIO");

		mRecordType = PreferenceManager.getRecordType(this);

		for (RecordedFileModel model : (RecordedFilesStorageHelper.getInstance().getRecordedFileModelsList())) {
			Log.d(TAG, "onCreate: " + model);
		}

		mMaskDownloadManager = new MaskDownloadManager(this);

		initUI();

		createProgressDialog();
		initNumberedLoadingProgress();

		changeFragment(FRAGMENT_FILTERS);

		createGoBackAlertDialog();

		// Video mode shows the splash, play and sound controls and starts the FFmpeg chain. Photo
		// mode hides the playback controls and feeds the first recorded file straight to the
		// player.
		if (mRecordType == 0) {
			mGifContainer.setVisibility(View.VISIBLE);
			mPlayPauseButton.setVisibility(View.VISIBLE);
			mAddSoundButton.setVisibility(View.VISIBLE);
			concatFiles(RecordedFilesStorageHelper.getInstance().getRecordedFileModelsList());
		}
		else {
			showToolTips(FILTERED_VIDEO_RECORDING_DELAY);
			mPlayPauseButton.setVisibility(View.GONE);
			mAddSoundButton.setVisibility(View.GONE);
			prepareVideoFileToPlay(RecordedFilesStorageHelper.getInstance().get(0).getRecordedFileName());
		}
		updateToolbar();
		mIsEnoughFramesToShare = (mRecordType == 1 || mTotalFrameCount > MIN_FRAMES_COUNT);

	}

	private void fillRecordedFiles() {
		Log.d(TAG, "fillRecordedFiles: ");
		RecordedFileModel model = new RecordedFileModel();
		model.setFileUUID(UUID.randomUUID());
		model.setRecordedFileName("/storage/emulated/0/Movies/SOLO/solo_in_000.mp4");
		model.setTranscodedFileName("/storage/emulated/0/Movies/SOLO/solo_transcoded_000.ts");
		model.setServerReadyFileName("/storage/emulated/0/Movies/SOLO/solo_with_moov_atom_000.mp4");
		model.setFramesCount(112);
		model.setVideoDuration("00:00:03.90");
		mRecordType = 0;

		SoloApp.getInstance().getJobManager().addJob(new UploadVideoJob(this, model));
	}

	private void updateToolbar() {
		mNextButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The preference is keyed by the activity's simple class name, so once it is cleared, no later
	 * instance of this screen shows tips.
	 */
	public void showToolTips(long delay) {
		boolean showToolTip = PreferenceManager.getShowTipsForActivity(this, this.getClass().getSimpleName());

		if (showToolTip) {
			if (mFilterCategoryFragment != null) {
				mFilterCategoryFragment.showToolTip(delay);
			}

			// tooltips are shown only once per activity
			PreferenceManager.setShowTipsForActivity(this, this.getClass().getSimpleName(), false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "OnDestroy");
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void releaseMediaPlayer(final MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
	}

	private void initNumberedLoadingProgress() {
		// Both the total and the progress denominator start from the sum of getFramesCount over
		// all recorded segments.
		mTotalFramesProgress = mTotalFrameCount = calcTotalFrameCount();
	}

	private int calcTotalFrameCount() {
		int totalCount = 0;
		for (RecordedFileModel model : RecordedFilesStorageHelper.getInstance().getRecordedFileModelsList()) {
			totalCount = totalCount + model.getFramesCount();
		}

		return totalCount;
	}

	private long mFirstFrameArriveTime;
	private long mLastFrameArriveTime;

	/**
	 * The percentage uses integer division, so 199 of 200 frames shows 99, and only the final
	 * frame reaches 100; that hides the bar and reports the time since the first frame. Each call
	 * first forces the bar visible, so it stays shown for every arriving frame until 100 is
	 * reached.
	 */
	private void updateProgress() {
		onLoadingProgressVisibilityChange(View.VISIBLE);
		int totalArrived = mMaskFrameArrivedCount;
		final int framesArrivedProgress = (totalArrived * 100) / mTotalFramesProgress;
		Log.d(TAG,
				String.format("Arrived %3d total %3d it's about %3d percent", totalArrived, mTotalFramesProgress, framesArrivedProgress));
		if (framesArrivedProgress >= 100) {
			onLoadingProgressVisibilityChange(View.GONE);
			mLastFrameArriveTime = System.currentTimeMillis();
			sendProcessingDurationEvent(mLastFrameArriveTime - mFirstFrameArriveTime);
		}

		// The timer starts on the first frame, and the duration event fires when the percentage
		// reaches 100.
		if (totalArrived == 1) {
			mFirstFrameArriveTime = System.currentTimeMillis();
		}

		mMaskProgressText.setText(String.format(Locale.US, "%3d%%", framesArrivedProgress));
		mMaskProgressBar.setProgress(framesArrivedProgress);
	}

	/**
	 * Tooltips and playback wait for the end of the animation rather than its start, so the logo
	 * slides fully out first.
	 */
	private void hideSplash() {
		Animation hideAnim = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
		hideAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onLogoGifEnded();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mGifContainer.startAnimation(hideAnim);
	}

	/**
	 * In video mode this is one of two places that can start playback: here if the masks are
	 * complete (spinner gone) or frame 0's mask already came; otherwise sendFrameMask starts it
	 * when frame 0 arrives.
	 */
	private void onLogoGifEnded() {
		mGifContainer.setVisibility(View.GONE);

		if (mRecordType == 0) {
			showToolTips(0L);
			if (mVideoProgress.getVisibility() == View.GONE || mFirstFrameMaskArrived) {
				onEvent(new VideoPlayEvent(true));
			}
		}
	}

	/**
	 * The download manager is registered only for the visible lifetime. The splash timer is posted
	 * again on each start while the logo is still showing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		mMaskDownloadManager.register();
		if (mGifContainer.getVisibility() == View.VISIBLE) {
			mMainUIHandler.sendEmptyMessageDelayed(MSG_HIDE_SPLASH, 5640L);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		mMaskDownloadManager.unregister();
	}


	/**
	 * Runs on the main thread. It counts the frame before updating progress, so the first call
	 * sees 1 and starts the duration timer.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(FrameArriveEvent event) {
		mMaskFrameArrivedCount++;
		sendFrameMask(event.getFrameNum(), event.getFrameMaskModel());
		updateProgress();
	}

	/**
	 * Resets the progress denominator to the full frame total, shows the spinner and pauses
	 * playback.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ServerConnectedEvent event) {
		Log.d(TAG, "onEvent ServerConnected");
		mTotalFramesProgress =mTotalFrameCount;
		mVideoProgress.setVisibility(View.VISIBLE);
		onEvent(new VideoPauseEvent());
	}

	/**
	 * From the filter panel, it covers the screen, disables the filter UI and starts rendering,
	 * but only once the video view exists. From the sound panel, the same button reads Done and
	 * only returns to the filters.
	 */
	@OnClick(R.id.btnToolbarNext)
	public void onNextClick(View v) {
		if (mSelectedFragmentType == FRAGMENT_FILTERS) {
			Log.d(TAG, "menu next");
			if (mVideoView != null) {
				changeUI(View.VISIBLE, false, false);
				if (mRecordType == 0) {
					recordFilteredVideo();
				}
				else {
					recordFilteredPhoto();
				}
				if (mSoundFragment != null) {
					mSoundFragment.setAudioFileLoadingCancelled(true);
				}
			}
		}
		else {
			changeFragment(FRAGMENT_FILTERS);
			sendFlurry("Music done click");
		}
	}

	private void recordFilteredPhoto() {
		String photoFile = Utils.getFileFromTempDir(this, "solo_filtered_photo.jpg");
		mVideoView.takePicture(photoFile, mFileSavedListener);
	}

	/**
	 * The trim starts first and runs asynchronously. Playback is paused before the surface
	 * recording begins and the sticky dialog covers the screen. After
	 * FILTERED_VIDEO_RECORDING_DELAY ms, playback restarts from the beginning and the track
	 * preview is paused. The surface listener closes the dialog when the file is written.
	 */
	private void recordFilteredVideo() {
		trimAudio();
		String recordedFileName = Utils.getFileFromTempDir(this, "solo_filtered_video.mp4");
		onEvent(new VideoPauseEvent());
		mVideoView.recordVideo(recordedFileName, mSurfaceRecordListener);
		createProgressDialog();
		showStickyDialog(mProgressDialog);
		mRunnableHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onEvent(new VideoPlayEvent(true));
				if (mSoundFragment != null) {
					mSoundFragment.audioPause();
				}
			}
		}, FILTERED_VIDEO_RECORDING_DELAY);
	}

	/**
	 * Cuts the chosen track to the sound fragment's start..end window. With no track or no
	 * fragment, there is no audio file to share. Failure is only logged.
	 */
	private void trimAudio() {
		mOutputAudioFilePath = null;
		if (!TextUtils.isEmpty(mAudioFilePath) && mSoundFragment != null) {
			final String fileExt = Utils.getFileExtention(mAudioFilePath);
			mOutputAudioFilePath = Utils.getFileFromTempDir(this, "trimmedAudio." + fileExt);
			final String startTime = Utils.timeToString(mSoundFragment.getStartPos());
			final String durationTime = Utils.timeToString(mSoundFragment.getEndPos() - mSoundFragment.getStartPos());
			FFMpegUtils.trimAudio(this, mAudioFilePath, startTime, durationTime, mOutputAudioFilePath, new FFMpegSimpleListener() {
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


	private void initUI() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
	}

	/**
	 * Segments are joined in list order, using their transcoded files. On success, the camera
	 * audio, when present, is muxed in before playback. On failure, the dialog closes and the
	 * error is logged, and no player is created.
	 */
	private void concatFiles(final List<RecordedFileModel> files) {
		mConcatenatedFileName = Utils.getFileFromTempDir(this, "concatenated.mp4");
		final ArrayList<String> fileNames = new ArrayList<>();
		for (RecordedFileModel fileModel : files) {
			fileNames.add(fileModel.getTranscodedFileName());
		}
		FFMpegUtils.concatTranscodedFiles(this, fileNames, mConcatenatedFileName, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(String message) {
				checkFileExisting(mConcatenatedFileName, "concatTranscodedFiles");
				if (mOutputAudioFileFromCameraPath != null) {
					addAudioToVideoFile(mConcatenatedFileName, mOutputAudioFileFromCameraPath);
				}
				else {
					prepareVideoFileToPlay(mConcatenatedFileName);
				}
			}

			@Override
			public void onFail(String message) {
				mProgressDialog.dismiss();
				Log.d(TAG, "fail file concat " + message);
				CrashlyticsHelper.logException(new RuntimeException("Filter screen concatTranscodedFiles error : " + message));
				logFFMPEGError("concatTranscodedFiles", "", mConcatenatedFileName);
			}
		});
	}

	/**
	 * The output name replaces mConcatenatedFileName, so the share screen later receives the
	 * version with audio, while videoFile keeps the plain concatenation path. On failure a toast
	 * shows and no player is created.
	 */
	private void addAudioToVideoFile(final String videoFile, final String audioFile) {
		mConcatenatedFileName = Utils.getFileFromTempDir(this, "concatenated_with_audio.mp4");
		FFMpegUtils.addAudioToVideo(this, videoFile, audioFile, mConcatenatedFileName, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(String message) {
				Log.d(TAG, "addAudioToVideoFile onSuccess");
				checkFileExisting(mConcatenatedFileName, "addAudioToVideo");
				prepareVideoFileToPlay(mConcatenatedFileName);
			}

			@Override
			public void onFail(String message) {
				Log.d(TAG, "addAudioToVideoFile onFail " + message);
				Toast.makeText(FiltersActivity.this, message, Toast.LENGTH_SHORT).show();
				CrashlyticsHelper.logException(new RuntimeException("Filter screen addAudioToVideo error : " + message));
				logFFMPEGError("addAudioToVideo", videoFile, mConcatenatedFileName);
			}
		});
	}

	/**
	 * Starts three things for the same clip: the player, a first-frame grab that answers with a
	 * RECORDED FirstFrameBitmapFetchEvent, and mask downloads for every recorded segment, which
	 * answer with FrameArriveEvent.
	 */
	private void prepareVideoFileToPlay(final String fileName) {
		preparePlayer(Uri.fromFile(new File(fileName)));
		SoloApp.getInstance().getJobManager().addJob(new GrabFirstFrameJob(VideoType.RECORDED, fileName, 0L));
		mMaskDownloadManager.download(RecordedFilesStorageHelper.getInstance().getRecordedFileModelsList());
	}

	/**
	 * The view is square at the screen width, so a 1080-pixel-wide display gives a 1080 by 1080
	 * view. It is inserted at child index 0, so the container's other children draw over it, and
	 * taps on it toggle play and pause.
	 */
	private void preparePlayer(final Uri fileUri) {
		mVideoView = new VideoSurfaceView(this, mRecordType == 1);
		final Display display = getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.x, size.x);
		mVideoView.setLayoutParams(layoutParams);
		final FrameLayout flVideoContainer = (FrameLayout) findViewById(R.id.flVideoContainer);
		flVideoContainer.addView(mVideoView, 0);
		mVideoView.setTotalFramesCount(mTotalFrameCount);
		mVideoView.setOnCompletionListener(mOnCompletionListener);
		mVideoView.setVideoFileUri(fileUri);
		mVideoView.onResume();
		mVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "mVideoView onClick");
				playPauseClick();
			}
		});
		mProgressDialog.dismiss();
	}

	/**
	 * Photo mode ignores taps. Play goes through the event bus, and mNeedRestart is consumed, so
	 * only the first play after onNeedRestart restarts.
	 */
	private void playPauseClick() {
		if (mRecordType == 0) {
			if (!mVideoView.isPlaying()) {
				EventBus.getDefault().post(new VideoPlayEvent(mNeedRestart));
				mNeedRestart = false;
				sendFlurry("Play click");
			}
			else {
				EventBus.getDefault().post(new VideoPauseEvent());
				sendFlurry("Stop click");
			}
		}
	}

	/**
	 * Only video mode pauses; a selected play button marks the paused state.
	 */
	private void onPauseClick() {
		if (mVideoView != null && mRecordType == 0) {
			Log.d(TAG, "onPauseClick: ");
			mIsPlaying = false;
			mVideoView.pauseVideo();
			mPlayPauseButton.setSelected(true);
			if (mSoundFragment != null) {
				mSoundFragment.audioPause();
			}
		}
	}

	/**
	 * Unlike pause, this is not limited to video mode. restart goes to both the video and the
	 * track, so both restart together when it is true.
	 */
	private void onPlayClick(boolean restart) {
		Log.d(TAG, "onPlayClick: restart: " + restart);
		if (mVideoView != null) {
			mIsPlaying = true;
			mVideoView.startVideo(restart);
			mPlayPauseButton.setSelected(false);
			if (mSoundFragment != null) {
				mSoundFragment.audioPlay(restart);
			}
		}
	}

	private boolean mIsEnoughFramesToShare = false;

	private Handler mRunnableHandler = new Handler();

	/**
	 * When the video reports completion while playback is on, the track restarts from its start.
	 */
	private OnCompletionListener mOnCompletionListener = new OnCompletionListener() {
		@Override
		public void onComplete(boolean isPlaying) {
			if (mIsPlaying && mSoundFragment != null) {
				mSoundFragment.audioPlay(true);
			}
		}
	};

	/**
	 * Every mask goes into the view. Frame 0's mask also goes to the filter fragment, and it
	 * starts playback here if the splash has already gone.
	 */
	private void sendFrameMask(int frameNum, final FrameMaskModel frameMask) {
		mVideoView.setMask(frameNum, frameMask);
		if (frameNum == 0) {
			sendFirstFrameMask(frameMask);
			if (mRecordType == 0 && mGifContainer.getVisibility() == View.GONE) {
				onEvent(new VideoPlayEvent(true));
			}
		}
	}

	private void sendFirstFrameMask(FrameMaskModel frameMask) {
		Log.d(TAG, "sendFirstFrameMask");
		mFilterCategoryFragment.setFirstFrameMask(frameMask);
		mFirstFrameMaskArrived = true;
	}

	private void sendFirstFrameBitmap(final Bitmap firstFrameBitmap) {
		Log.d(TAG, "sendFirstFrameBitmap");
		mFilterCategoryFragment.setFirstFrameBitmap(firstFrameBitmap);
	}

	/**
	 * Resumes without restarting, from the paused point. Hiding the cover here also clears the
	 * cover that goToShareActivity leaves when the user comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume mIsPlaying: " + mIsPlaying);
		if (mVideoView != null) {
			mVideoView.onResume();
		}
		if (mWasPlaying) {
			onEvent(new VideoPlayEvent(false));
		}
		mLoadingCover.setVisibility(View.INVISIBLE);
	}

	/**
	 * The view is not paused while it is recording, so a render in progress keeps going when the
	 * activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause mIsPlaying: " + mIsPlaying);
		mWasPlaying = mIsPlaying;
		onEvent(new VideoPauseEvent());
		if (mVideoView != null) {
			if (!mVideoView.isRecording()) {
				mVideoView.onPause();
			}
		}
	}

	/**
	 * Each call replaces mProgressDialog with a new dialog that cannot be cancelled; the previous
	 * instance is not dismissed here.
	 */
	private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Buffering...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
	}


	/**
	 * Video mode sends the original clip, the rendered clip, the trimmed track (null if none), the
	 * mix flag and the duration; photo mode sends only the photo. The cover stays visible but the
	 * filter UI is re-enabled before the share screen starts.
	 */
	private void goToShareActivity(final int recordtype) {
		Log.d(TAG, "goToShareActivity recordtype: " + recordtype);
		Intent intent = new Intent(FiltersActivity.this, ShareActivity.class);
		if (recordtype == 0) {
			intent.putExtra("ARG_ORIGINAL_VIDEO", mConcatenatedFileName);
			intent.putExtra("ARG_MIX_AUDIO", mIsMixed);
			intent.putExtra("ARG_VIDEO_FILE_TO_SHARE", mRecordedVideo);
			intent.putExtra("ARG_AUDIO_FILE_TO_SHARE", mOutputAudioFilePath);
			intent.putExtra("ARG_VIDEO_DURATION", mVideoView.getVideoDuration());

		}
		else {
			intent.putExtra("ARG_PHOTO_FILE_TO_SHARE", mPhotoToShareFileName);
		}
		changeUI(View.VISIBLE, false, true);
		startActivity(intent);
		sendSelectedFilterEvent();
	}

	/**
	 * visibility applies to the loading cover. showSticky shows a fresh progress dialog; otherwise
	 * any dialog that is showing is dismissed. The last flag enables or disables the filter
	 * fragment's controls.
	 */
	private void changeUI(int visibility, boolean showSticky, boolean enableFilterFragmentUI) {
		mLoadingCover.setVisibility(visibility);
		if (showSticky) {
			createProgressDialog();
			showStickyDialog(mProgressDialog);
		}
		else {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
		if (mFilterCategoryFragment != null) {
			mFilterCategoryFragment.setUIEnabled(enableFilterFragmentUI);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
		// Cancelled results are ignored, and data is read only when the result is RESULT_OK.
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_AUDIO_REQUEST) {
				handleAudioFilePick(data.getStringExtra("PARAM_TRACK"), data.getStringExtra("PARAM_TRACK_TEXT"));
			}
			if (requestCode == UPLOAD_CUSTOM_BG_REQUEST) {
				handleUploadCustomBG(data);
			}
		}
	}

	/**
	 * The sticky dialog stays up until audioPartGot reports the first part. A first pick only
	 * creates the sound fragment, which showSoundFragment adds to the screen later.
	 * initSoundFragment reads the video duration, so the video view must already exist.
	 */
	private void handleAudioFilePick(String audioFilePath, String trackName) {
		mAudioFilePath = audioFilePath;
		mFirstPartOfSong = true;
		mAddSoundButton.setSelected(true);
		mTrackNameText.setText(trackName);

		createProgressDialog();
		showStickyDialog(mProgressDialog);

		if (mSoundFragment == null) {
			initSoundFragment();
		}
		else {
			mSoundFragment.loadFromFile(audioFilePath);
		}
		Log.d(TAG, "RealPath = " + mAudioFilePath);
	}

	/**
	 * The button title and the panel always change together, and switching to filters clears
	 * mFirstPartOfSong.
	 */
	private void changeFragment(int fragmentType) {
		Log.d(TAG, "changeFragment fragmentType : " + fragmentType);
		mSelectedFragmentType = fragmentType;
		nextButtonTitleChange(mSelectedFragmentType);
		replaceFragment(mSelectedFragmentType);
	}

	private void nextButtonTitleChange(int fragmentType) {
		switch (fragmentType) {
			case FRAGMENT_FILTERS:
				mNextButton.setText(R.string.btn_next_title);
				mFirstPartOfSong = false;
				break;
			case FRAGMENT_SOUND:
				mNextButton.setText(R.string.btn_done_title);
				break;
		}
	}

	private void replaceFragment(int fragmentType) {
		Log.d(TAG, "replaceFragment " + fragmentType);
		switch (fragmentType) {
			case FRAGMENT_FILTERS:
				showFilterFragment();
				break;

			case FRAGMENT_SOUND:
				showSoundFragment();
				break;
		}
	}

	/**
	 * Show and hide are separate commits. A fragment found by its tag is shown again rather than
	 * added a second time.
	 */
	private void showSoundFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment soundFragment = fm.findFragmentByTag(SOUND_FRAGMENT_TAG);
		if (soundFragment != null) {
			fm.beginTransaction().show(soundFragment).commit();
		}
		else {
			try {
				fm.beginTransaction().add(R.id.flFilterCategoryContainer, mSoundFragment, SOUND_FRAGMENT_TAG).commit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		Fragment filterFragment = fm.findFragmentByTag(FILTER_FRAGMENT_TAG);
		if (filterFragment != null) {
			fm.beginTransaction().hide(filterFragment).commit();
		}
	}

	private void showFilterFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment filterFragment = fm.findFragmentByTag(FILTER_FRAGMENT_TAG);
		if (filterFragment != null) {
			fm.beginTransaction().show(filterFragment).commit();
		}
		else {
			fm.beginTransaction()
					.add(R.id.flFilterCategoryContainer, initFiltersFragment(), FILTER_FRAGMENT_TAG)
					.commit();
		}

		Fragment soundFragment = fm.findFragmentByTag(SOUND_FRAGMENT_TAG);
		if (soundFragment != null) {
			fm.beginTransaction().hide(soundFragment).commit();
		}
	}

	private Fragment initSoundFragment() {
		// The duration is divided by 1000f, so 3900 becomes 3.9. The activity passes itself as the
		// listener that receives audio parts.
		mSoundFragment = SoundViewFragment.newInstance(mAudioFilePath, mIsPlaying, mVideoView.getVideoDuration() / 1000f, this);
		return mSoundFragment;
	}

	private Fragment initFiltersFragment() {
		mFilterCategoryFragment = FilterCategoryFragment.newInstance();
		return mFilterCategoryFragment;
	}

	/**
	 * Next is enabled only when the progress is hidden and there are enough frames; for example,
	 * while 40% of the masks are in, Next stays disabled.
	 */
	private void onLoadingProgressVisibilityChange(final int visibility) {
		mProgressVisible = visibility == View.VISIBLE;
		mProgressContainer.setVisibility(visibility);
		mVideoProgress.setVisibility(visibility);
		mNextButton.setEnabled(!mProgressVisible && mIsEnoughFramesToShare);
	}

	/**
	 * Ignored while masks are loading. An existing fragment whose loading was not cancelled is
	 * simply shown again; otherwise the picker opens.
	 */
	@OnClick(R.id.ibAddSound)
	public void onAddSoundClick(View v) {
		Log.d(TAG, "onAddSoundClick click");
		if (!mProgressVisible) {
			if (mSoundFragment != null && !mSoundFragment.isAudioFileLoadingCancelled()) {
				changeFragment(FRAGMENT_SOUND);
			}
			else {
				startPickSoundIntent();
			}
			sendFlurry("Music click");
		}
	}

	/**
	 * Marks the current fragment's file as changed and its loading as cancelled, then pauses
	 * playback before opening the picker.
	 */
	private void startPickSoundIntent() {
		if (mSoundFragment != null) {
			mSoundFragment.setAudioFileChanged(true);
			mSoundFragment.setAudioFileLoadingCancelled(true);
		}
		EventBus.getDefault().post(new VideoPauseEvent());
		Intent pickAudio = new Intent(this, AudioPickActivity.class);
		startActivityForResult(pickAudio, PICK_AUDIO_REQUEST);
	}

	/**
	 * With mixing on, the clip's own sound plays at full volume; with it off, the clip is muted.
	 */
	private void mixAudio(boolean mix) {
		if (mVideoView != null) {
			mIsMixed = mix;
			if (mIsMixed) {
				mVideoView.setVolume(1f);
			}
			else {
				mVideoView.setVolume(0f);
			}
		}
	}

	/**
	 * Closes the pick dialog in either case. On success, the sound panel opens only for the first
	 * part after a new pick. On error, the track selection is cleared and the panel returns to the
	 * filters.
	 */
	@Override
	public void audioPartGot(boolean mixAudio, boolean error, final String message) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (!error) {
			if (mSelectedFragmentType != FRAGMENT_SOUND && mFirstPartOfSong) {
				changeFragment(FRAGMENT_SOUND);
			}
			mixAudio(mixAudio);
		}
		else {
			if (mSelectedFragmentType != FRAGMENT_FILTERS) {
				changeFragment(FRAGMENT_FILTERS);
			}
			mAudioFilePath = null;
			mAddSoundButton.setSelected(false);
			mTrackNameText.setText("");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onChangeAudioClick() {
		startPickSoundIntent();
		sendFlurry("Music change click");
	}

	@Override
	public void onRemoveAudioClick() {
		mAudioFilePath = null;
		mAddSoundButton.setSelected(false);
		mTrackNameText.setText("");
		sendFlurry("Music remove click");
	}

	@Override
	public void onAudioMixClick(boolean mix) {
		mixAudio(mix);
		sendFlurry("Music ambient off clicke");
	}

	@Override
	public void onNeedRestart(boolean needToRestart) {
		// The argument is not read; any call sets the flag.
		mNeedRestart = true;
	}

	@Override
	public void onMoveViewPosition() {
		//not implemented
	}

	@Override
	public void onBackPressed() {
		handleGoBack();
	}

	@OnClick(R.id.ibToolbarBack)
	public void onBackButtonClick() {
		handleGoBack();
	}

	/**
	 * Repeated presses open the confirm dialog only once. OK resets both filters to NORMAL through
	 * the bus and finishes the activity.
	 */
	private void handleGoBack() {
		if (!mGoBackAlertDialog.isShowing()) {
			showStickyDialog(mGoBackAlertDialog);
		}

		if (mSoundFragment != null) {
			mSoundFragment.setAudioFileLoadingCancelled(true);
		}
	}

	private void createGoBackAlertDialog() {
		mGoBackAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.go_back_to_selfie_camera_title)
				.setMessage(R.string.message_are_you_sure)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						resetFilters();
						finish();
					}

				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	private void resetFilters() {
		EventBus.getDefault().post(new TwoFilterChangeEvent(0, FilterType.NORMAL, FilterType.NORMAL));
	}

	@Override
	public void onUploadClick() {
		if (!mProgressVisible) {
			startPickMediaActivity();
		}

		if (mSoundFragment != null) {
			mSoundFragment.setAudioFileLoadingCancelled(true);
		}
	}

	/**
	 * Both duration limits are the current video's duration cast to int, and the result comes back
	 * under UPLOAD_CUSTOM_BG_REQUEST.
	 */
	private void startPickMediaActivity() {
		Intent intent = new Intent(this, MediaPickActivity.class);
		intent.putExtra("ARG_MEDIA_TYPE", mRecordType);
		intent.putExtra("ARG_MEDIA_PICK_TYPE", MediaPickType.UPLOAD);
		intent.putExtra("ARG_MAX_VIDEO_DURATION_MS", (int) mVideoView.getVideoDuration());
		intent.putExtra("ARG_MINIMUM_VIDEO_DURATION_MS", (int) mVideoView.getVideoDuration());
		startActivityForResult(intent, UPLOAD_CUSTOM_BG_REQUEST);
		if (mRecordType == 1) {
			sendFlurry("Photo imported as background");
		}
		else {
			sendFlurry("Video imported as background");
		}
	}

	private void handleUploadCustomBG(Intent data) {
		Log.d(TAG, "handleUploadCustomBG data: " + data);
		mBGVideoFilePath = data.getStringExtra("ARG_RESULT_FILE_NAME");
		bgVideoUploaded(mBGVideoFilePath);
	}

	@Override
	public void onCustomBGSelected(CustomBGItem item) {
		handleSelectedBackground(item);
		sendFlurry("BG Video click");
	}

	private void handleSelectedBackground(CustomBGItem item) {
		Log.d(TAG, "handleSelectedBackground bgVideoItem: " + item);
		Log.d(TAG, "getMovieUri: " + item.getMovieUri(this));
		applySelectedBackground(item.getIconBitmap(this), true, item.getMovieUri(this), VideoType.BUILD_IN);
	}

	@Override
	public void noCustomBackgroundClick() {
		mVideoView.showCustomBG(false);
	}

	/**
	 * Only the newest grab job stays alive, and its result comes back as a BACKGROUND
	 * FirstFrameBitmapFetchEvent.
	 */
	private void bgVideoUploaded(String filePath) {
		Log.d(TAG, "bgVideoUploaded file: " + filePath);
		if (mGrabFirstFramesJob != null) {
			mGrabFirstFramesJob.cancelJob();
		}
		mGrabFirstFramesJob = new GrabFirstFrameJob(VideoType.BACKGROUND, filePath, 0L);
		SoloApp.getInstance().getJobManager().addJobInBackground(mGrabFirstFramesJob);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(FirstFrameBitmapFetchEvent event) {
		Log.d(TAG, "onEvent firstFrameBitmapFetchEvent : ");
		if (event.getVideoType() == VideoType.RECORDED) {
			sendFirstFrameBitmap(event.getFirstFrameBitmap());
		}
		else {
			applySelectedBackground(event.getFirstFrameBitmap(), false, Uri.fromFile(new File(mBGVideoFilePath)), VideoType.IMPORTED);
			mFilterCategoryFragment.deselectBGItem();
		}
	}

	/**
	 * Does nothing until both the view and the filter fragment exist. A bitmap that is not yet
	 * scaled is shrunk to 200 by 200 and the original is recycled, so callers must not use preview
	 * afterwards; built-in icons are passed as already scaled.
	 */
	private void applySelectedBackground(final Bitmap preview, boolean scaled, final Uri customBGUri, VideoType type) {
		if (mVideoView != null && mFilterCategoryFragment != null) {
			Bitmap scaledBitmap;
			if (scaled) {
				scaledBitmap = preview;
			}
			else {
				scaledBitmap = Bitmap.createScaledBitmap(preview, 200, 200, true);
				preview.recycle();
			}
			mFilterCategoryFragment.setCustomBGPreviewImage(scaledBitmap);
			mVideoView.setBGVideoUri(customBGUri, type);
			mVideoView.showCustomBG(true);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mFilterCategoryFragment != null) {
			mFilterCategoryFragment.onWindowsFocusChanged();
		}
	}

	/**
	 * Called both by the bus and directly from this class; a direct call runs at once on the
	 * caller's thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(VideoPlayEvent event) {
		Log.d(TAG, "VideoPlayEvent onEvent restart " + event.isRestart());
		onPlayClick(event.isRestart());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(VideoPauseEvent event) {
		Log.d(TAG, "VideoPauseEvent onEvent");
		onPauseClick();
	}

	@Override
	public void sendFlurry(String action) {
		final Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Category", "Editor");
		articleParams.put("Action", action);
		FlurryAgent.logEvent("Editor", articleParams);
	}

	/**
	 * Any exception while reading the filter titles goes to crash logging instead of interrupting
	 * the share flow.
	 */
	private void sendSelectedFilterEvent() {
		try {
			final Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("Category", "Editor");
			articleParams.put("Action", "Filter choosed");
			articleParams.put("Portrait", mFilterCategoryFragment.getPortraitFilterTitle());
			articleParams.put("Background", mFilterCategoryFragment.getBackgroundFilterTitle());
			FlurryAgent.logEvent("Editor", articleParams);
		}
		catch (Exception e) {
			CrashlyticsHelper.logException(e);
		}
	}

	/**
	 * duration is the number of milliseconds between the first and the final mask frame.
	 */
	private void sendProcessingDurationEvent(long duration) {
		final Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Category", "Editor");
		articleParams.put("Action", "Video Processing");
		articleParams.put("Duration", String.valueOf(duration));
		FlurryAgent.logEvent("Editor", articleParams);
	}
}
