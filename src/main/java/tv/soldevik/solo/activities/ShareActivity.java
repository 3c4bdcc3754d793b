/*
 * Shows share targets for a just-recorded video or photo and, for a video, builds the file to
 * share in the background. onCreate reads the record type from preferences and the paths from
 * intent extras. A photo is ready at once, while a video runs a chain of FFmpeg callbacks: extract
 * audio from the original video, clean its noise, optionally mix it with a chosen track, mux audio
 * onto the recorded video, then force key frames. Each step either calls the next, falls back to a
 * simpler result, or raises the error flag. Share-list taps poll the ready and error flags through
 * a Handler, and the chosen target's helper from ShareFactory reports success back so its row is
 * selected.
 */
package tv.soldevik.solo.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flurry.android.FlurryAgent;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.FastItemAdapter;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tv.soldevik.solo.R;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.helpers.analytics.AnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.model.ShareItem;
import tv.soldevik.solo.socials.ShareFactory;
import tv.soldevik.solo.socials.helpers.BaseShareHelper;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.MediaUtils;
import tv.soldevik.solo.utils.Utils;

public class ShareActivity extends BaseActivity {
	private static final String TAG = "ShareActivity";

	public static final String ARG_VIDEO_FILE_TO_SHARE = "ARG_VIDEO_FILE_TO_SHARE";
	public static final String ARG_AUDIO_FILE_TO_SHARE = "ARG_AUDIO_FILE_TO_SHARE";
	public static final String ARG_PHOTO_FILE_TO_SHARE = "ARG_PHOTO_FILE_TO_SHARE";
	public static final String ARG_ORIGINAL_VIDEO = "ARG_ORIGINAL_VIDEO";
	public static final String ARG_MIX_AUDIO = "ARG_MIX_AUDIO";
	public static final String ARG_VIDEO_DURATION = "ARG_VIDEO_DURATION";

	/**
	 * Each FFmpeg step may repoint this path, so it names the final video only once mReadyToShare
	 * is set.
	 */
	private String mVideoToShare;
	private String mPhotoToShareFile;
	private String mRecordedVideo;
	private String mSelectedAudio;
	private String mOriginalVideo;
	private boolean mMixAudio;
	/**
	 * A value of 0 selects the video flow in onCreate and any other value takes the photo flow; 1
	 * also adds the photo-only rows and makes getShareFileName return the photo path.
	 */
	private int mRecordType;
	private FastItemAdapter<ShareItem> mShareAdapter;
	/**
	 * Set only by setMediaFileReadyToShare; together with mErrorHappened it decides whether a tap
	 * shares, waits or gives up.
	 */
	private boolean mReadyToShare = false;
	private boolean mErrorHappened = false;
	private BaseShareHelper mShareHelper;
	/**
	 * Stays -1 when the extra is missing; it is only passed to analytics when muxing fails.
	 */
	private long mVideoDuration = -1L;

	private ProgressDialog mProgressDialog;
	private ArrayList<ShareItem> mShareItems;

	@Bind(R.id.rvShareList)
	RecyclerView mShareRecyclerView;

	/**
	 * Polling interval in milliseconds for taps made before processing ends.
	 */
	private static final long SHARE_DELAY = 100;
	private static final int MSG_SHARE_DELAYED = 0;

	private static final String CATEGORY_SETTINGS = "Settings";

	/**
	 * Bound to the looper of the thread that creates the activity, so re-posted taps run there
	 * with their item carried in msg.obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHARE_DELAYED:
					shareListItemClick((ShareItem) msg.obj);
					break;
			}
		}
	};

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);
		ButterKnife.bind(this);
		Slidr.attach(this);

		createProgressDialog();

		mRecordType = PreferenceManager.getRecordType(this);

		// Without extras neither handler runs and mReadyToShare stays false, so taps keep
		// re-posting behind the progress dialog.
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (mRecordType == 0) {
				handleShareVideo(getIntent().getExtras());
			} else {
				handleSharePhoto(getIntent().getExtras());
			}

		} else {
			Log.d(TAG, "File not selected");
		}
		// The list is built after the record type is known because initShareItems chooses rows by
		// it.
		initShareItems();
		initShareList();
	}

	private void handleSharePhoto(Bundle extras) {
		Log.d(TAG, "handleSharePhoto");
		mPhotoToShareFile = extras.getString(ARG_PHOTO_FILE_TO_SHARE);
		Log.d(TAG, "Share photo " + mPhotoToShareFile);
		// A photo needs no processing, so it is marked ready straight away.
		setMediaFileReadyToShare();
	}

	/**
	 * Call this only after mVideoToShare or mPhotoToShareFile holds its final path, since that
	 * file is handed to MediaUtils.scanFiles here and shared from then on.
	 */
	private void setMediaFileReadyToShare() {
		mReadyToShare = true;

		if (mRecordType == 0) {
			MediaUtils.scanFiles(this, mVideoToShare);
		} else {
			MediaUtils.scanFiles(this, mPhotoToShareFile);
		}
	}

	private void handleShareVideo(Bundle extras) {
		Log.d(TAG, "handleShareVideo");
		mOriginalVideo = extras.getString(ARG_ORIGINAL_VIDEO);
		mRecordedVideo = extras.getString(ARG_VIDEO_FILE_TO_SHARE);
		mSelectedAudio = extras.getString(ARG_AUDIO_FILE_TO_SHARE);
		mMixAudio = extras.getBoolean(ARG_MIX_AUDIO, false);
		mVideoDuration = extras.getLong(ARG_VIDEO_DURATION, -1);
		Log.d(TAG, "Share video " + mRecordedVideo);
		Log.d(TAG, "Share audio " + mSelectedAudio);
		// Until the chain repoints it, the plain recording is the share target.
		mVideoToShare = mRecordedVideo;
		// Audio comes from the original video, not the recorded one; the result is later put onto
		// mRecordedVideo.
		extractAudio(mOriginalVideo);
	}

	private void extractAudio(final String videoFile) {
		// The temp file names are fixed, so every run overwrites the previous run's intermediate
		// files.
		final String extractedAudio = Utils.getFileFromTempDir(this, "audio_from_video.aac");
		FFMpegUtils.extractAudio(this, videoFile, extractedAudio,
				new FFMpegSimpleListener() {
					@Override
					public void onSuccess(String message) {
						Log.d(TAG, "extract audio success");
						// The noise pass is started first, and the existence check that follows
						// does not gate it.
						cleanNoiseFromAudio(extractedAudio);
						checkFileExisting(extractedAudio, "extractAudio");
					}

					@Override
					public void onFail(String message) {
						Log.d(TAG, "extract audio fail");
						logFFMPEGError("extractAudio", videoFile, extractedAudio);

						// Fallback: with a chosen track, mux it onto the recording without the
						// original audio; with none, share the recording as it is.
						if (!TextUtils.isEmpty(mSelectedAudio)) {
							addAudioToVideoFile(mRecordedVideo, mSelectedAudio);
						} else {
							mVideoToShare = mRecordedVideo;
							setMediaFileReadyToShare();
						}

					}
				});
	}

	private void cleanNoiseFromAudio(final String extractedAudio) {
		final String cleanedAudio = Utils.getFileFromTempDir(this, "audio_from_video_cleaned.aac");
		FFMpegUtils.cleanNoiseFromAudio(this, extractedAudio, cleanedAudio, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(String message) {
				Log.d(TAG, "cleanNoise from audio success");
				checkFileExisting(cleanedAudio, "cleanNoiseFromAudio");

				// With a track and mixing on, the cleaned audio is merged with the track; with a
				// track and mixing off, the track alone replaces it; with no track, the cleaned
				// audio goes back onto the recording.
				if (!TextUtils.isEmpty(mSelectedAudio)) {
					if (mMixAudio) {
						mergeTwoAudio(cleanedAudio, mSelectedAudio);
					} else {
						addAudioToVideoFile(mRecordedVideo, mSelectedAudio);
					}
				} else {
					addAudioToVideoFile(mRecordedVideo, cleanedAudio);
				}
			}

			@Override
			public void onFail(String message) {
				Log.d(TAG, "cleanNoise from  audio fail");
				logFFMPEGError("cleanNoiseFromAudio", extractedAudio, cleanedAudio);
				// Same fallback as a failed extraction.
				if (!TextUtils.isEmpty(mSelectedAudio)) {
					addAudioToVideoFile(mRecordedVideo, mSelectedAudio);
				} else {
					mVideoToShare = mRecordedVideo;
					setMediaFileReadyToShare();
				}
			}
		});
	}

	private void mergeTwoAudio(String audio1, String audio2) {
		final String mergedAudio = Utils.getFileFromTempDir(this, "mixed_audio.aac");
		FFMpegUtils.mergeTwoAudioFiles(this, audio1, audio2, mergedAudio, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(String message) {
				Log.d(TAG, "mergeTwoAudio success");
				checkFileExisting(mergedAudio, "mergeTwoAudioFiles");
				addAudioToVideoFile(mRecordedVideo, mergedAudio);
			}

			@Override
			public void onFail(String message) {
				Log.d(TAG, "mergeTwoAudio fail");
				logFFMPEGError("mergeTwoAudioFiles", "2audioFiles", mergedAudio);
				// No fallback here: the error flag makes pending and later taps dismiss the dialog
				// without sharing.
				handleFFmpegError(R.string.error_while_merge_audio);
			}
		});
	}

	private void addAudioToVideoFile(String videoFile, String audioFile) {
		// mVideoToShare points at the mux output before the command runs. If muxing fails,
		// mReadyToShare is never set and the error flag stops polling, so that path is never
		// shared.
		mVideoToShare = Utils
				.getFileFromTempDir(this, "filtered_video_with_audio.mp4");

		FFMpegUtils.addAudioToVideo(this, videoFile, audioFile, mVideoToShare, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(String message) {
				Log.d(TAG, "addAudioToVideoFile onSuccess");
				checkFileExisting(mVideoToShare, "addAudioToVideo");
				setKeyFrames(mVideoToShare);
			}

			@Override
			public void onFail(String message) {
				Log.d(TAG, "addAudioToVideoFile onFail " + message);
				logFFMPEGError("addAudioToVideo", "audioFile_and_videoFile", mVideoToShare);
				handleFFmpegError(R.string.error_while_combine_audio_video);
				AnalyticsHelper.logRecordVideoError(ShareActivity.this, VideoType.FILTERED, mVideoDuration);
			}
		});
	}

	private void setKeyFrames(String videoFile) {
		final String fileName = Utils.getFileFromTempDir(this, "filtered_video_forced_keyframes.mp4");
		FFMpegUtils.setKeyFrameInterval(this, videoFile, fileName, 10, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(String message) {
				Log.d(TAG, "setKeyFrames onSuccess: ");
				// mVideoToShare still names the muxed input here and switches to the key-framed
				// output only after success; on failure it stays on the muxed file.
				checkFileExisting(mVideoToShare, "setKeyFrameInterval");
				mVideoToShare = fileName;
				setMediaFileReadyToShare();
			}

			@Override
			public void onFail(String message) {
				Log.d(TAG, "setKeyFrames onFail: ");
				logFFMPEGError("setKeyFrameInterval", "videoFile", mVideoToShare);
				// The muxed file is still whole: share it without the forced key frames.
				setMediaFileReadyToShare();
			}
		});
	}

	/**
	 * Shows the message, sets the flag that ends polling, and reports the message text to
	 * Crashlytics; the progress dialog is closed by the next polled tap, not here.
	 */
	private void handleFFmpegError(@StringRes int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		mErrorHappened = true;
		CrashlyticsHelper.logException(new RuntimeException("Share screen ffmpeg error : " +
				getString(message)));
	}

	/**
	 * Row order fixes adapter positions, which mShareResultListener relies on to map a share type
	 * back to an index. Type 1 gets 8 rows including Snapchat; any other type gets 7, with a
	 * different Musically icon.
	 */
	private void initShareItems() {
		mShareItems = new ArrayList<>();

		mShareItems.add(new ShareItem(this, ShareItemType.FACEBOOK, R.drawable.button_share_facebook_bg));
		mShareItems.add(new ShareItem(this, ShareItemType.MESSENGER, R.drawable.button_share_messenger_bg));

		if (mRecordType == 1) {
			mShareItems.add(new ShareItem(this, ShareItemType.SNAPCHAT, R.drawable.button_share_snapchat_new));
			mShareItems.add(new ShareItem(this, ShareItemType.MUSICALLY, R.drawable.button_share_musical));
		} else {
			mShareItems.add(new ShareItem(this, ShareItemType.MUSICALLY, R.drawable.button_share_musical_new));

		}

		mShareItems.add(new ShareItem(this, ShareItemType.INSTAGRAM, R.drawable.button_share_instagram_bg));
		mShareItems.add(new ShareItem(this, ShareItemType.WHATSAPP, R.drawable.button_share_whatsapp_bg));

		mShareItems.add(new ShareItem(this, ShareItemType.TWITTER, R.drawable.button_share_twitter_bg));

		mShareItems.add(new ShareItem(this, ShareItemType.SAVE, R.drawable.button_share_save_bg));
	}

	private void initShareList() {
		mShareAdapter = new FastItemAdapter<>();

		mShareAdapter
				.withOnClickListener(new FastAdapter.OnClickListener<ShareItem>() {
					@Override
					public boolean onClick(View v,
										   IAdapter<ShareItem> adapter, ShareItem item,
										   int position) {
						Log.d(TAG, "onClick pos " + position);
						shareListItemClick(item);
						return false;
					}
				});

		// Items go in in mShareItems order, so list positions equal indexes in that list.
		mShareAdapter.add(mShareItems);


		mShareRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mShareRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mShareRecyclerView.setAdapter(mShareAdapter);
	}


	private String getShareFileName() {
		return mRecordType == 1 ? mPhotoToShareFile : mVideoToShare;
	}

	private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Processing...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
	}

	/**
	 * Taps before processing ends re-post themselves every SHARE_DELAY (100 ms) until the file is
	 * ready or an error is flagged. The dialog cannot be cancelled, so it stays up until a ready
	 * tap or the error dismisses it.
	 */
	private void shareListItemClick(ShareItem item) {
		if (mErrorHappened) {
			Log.d(TAG, "ERROR HAPPENED");
			// Error path: close the dialog and drop the tap without sharing.
			mProgressDialog.dismiss();

		} else if (mReadyToShare) {
			mProgressDialog.dismiss();
			onShareAction(item);

		} else {
			if (!mProgressDialog.isShowing()) {
				showStickyDialog(mProgressDialog);
			}
			// Each tap posts its own message, so two taps made before the file is ready produce
			// two share actions once it is.
			Message message = new Message();
			message.what = MSG_SHARE_DELAYED;
			message.obj = item;

			mHandler.sendMessageDelayed(message, SHARE_DELAY);
		}
	}

	public void onShareAction(ShareItem item) {
		// Kept in a field so onActivityResult can pass the target app's result back to this
		// helper; a newer tap replaces it.
		mShareHelper = ShareFactory.getHelper(item.getItemType(), this, mRecordType, getShareFileName());
		mShareHelper.setShareResultListener(mShareResultListener);

		if (mShareHelper.canShare()) {
			mShareHelper.share(this);
			CrashlyticsHelper.logShareEvent(mShareHelper.getShareType(),
					mShareHelper.isSharingPhotoContent());
		} else {
			mShareHelper.showErrorDialog(this);
		}
	}

	@Override
	public void onBackPressed() {
		handleGoBack();
	}

	@OnClick(R.id.ibToolbarBack)
	public void onBackButtonClick() {
		handleGoBack();
	}

	private void handleGoBack() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive before any share tap are ignored.
		if (mShareHelper != null) {
			mShareHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	private BaseShareHelper.ShareResultListener mShareResultListener = new BaseShareHelper.ShareResultListener() {
		@Override
		public void onSuccess(ShareItemType itemType) {
			Log.d(TAG, "onSuccess item: " + itemType);
			// Scans every row and selects each one whose type matches; for example, a Twitter
			// success in the video flow selects index 5, and in the photo flow index 6.
			for (int i = 0; i < mShareItems.size(); i++) {
				if (itemType.equals(mShareItems.get(i).getItemType())) {
					mShareAdapter.select(i);
				}
			}
		}

		@Override
		public void onError() {
			Log.d(TAG, "onError ");
		}
	};

	@OnClick(R.id.btnSetting)
	public void onSettingsClick() {
		Log.d(TAG, "onSettingsClick:");
		sendFlurry("Settings click");
		goToSettingsActivity();
	}

	private void goToSettingsActivity() {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
	}

	@Override
	public void sendFlurry(String action) {
		// Logs an event named after the Settings category with Category and Action parameters,
		// such as Action "Settings click" sent from onSettingsClick.
		Map<String, String> articleParams = new HashMap<>();
		articleParams.put("Category", CATEGORY_SETTINGS);
		articleParams.put("Action", action);

		FlurryAgent.logEvent(CATEGORY_SETTINGS, articleParams);
	}

}
