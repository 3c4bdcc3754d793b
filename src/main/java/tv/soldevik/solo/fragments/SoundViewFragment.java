/*
 * Shows an audio track's waveform beside a video, lets the user scroll it to pick which stretch of
 * audio plays with the video, and plays that stretch through a MediaPlayer. loadFromFile creates
 * the player, rejects audio shorter than the video, and decodes the file on a background thread.
 * Progress reports are posted to the main thread, which hands each SoundFile to setSoundFile; that
 * schedules initWaveForm 500 ms later. Touch and fling callbacks move the scroll offset, and
 * updateDisplay animates it, makes the start follow it and redraws. Video play and pause events
 * arrive through EventBus only while the fragment is resumed.
 */
package tv.soldevik.solo.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.audio.SoundFile;
import tv.soldevik.solo.events.VideoPauseEvent;
import tv.soldevik.solo.events.VideoPlayEvent;
import tv.soldevik.solo.listeners.AudioFrequencyPartListener;
import tv.soldevik.solo.view.WaveformView;

public class SoundViewFragment extends Fragment {
    private final static String TAG = "SoundViewFragment";
    /**
     * Both error texts go to the listener through audioPartGot: the first when the audio is
     * shorter than the video, the second when the file cannot be opened or decoded.
     */
    private static final String ERROR_DURATION = "Error: Audio file is too short";
    private static final String ERROR_READING = "Error reading file";
    @Bind(R.id.wvSoundVisualization)
    WaveformView mWaveformView;
    @Bind(R.id.tvAudioMix)
    TextView mMixTextView;
    private SoundFile mSoundFile;

    /**
     * Pixel position on the waveform; getEndPos converts it to milliseconds.
     */
    private int mEndPos;
    /**
     * Largest pixel position, taken from the waveform view in initWaveForm.
     */
    private int mMaxPos;
    private MediaPlayer mAudioMPlayer;
    private File mFile;


    private float mVideoDuration;

    /**
     * Pixel position of the selected start; updateDisplay keeps it equal to the scroll offset once
     * the waveform is initialized.
     */
    private int mStartPos = 0;
    /**
     * Applied to mStartPos only once, on the first updateDisplay after setStartMS sets
     * mNeedToChangeStart.
     */
    private int mPlayStartMsec = 0;
    private int mTotalAudioDuration = 0;
    private String mFilePath;
    private AudioFrequencyPartListener mAudioFrequencyPartListener;
    /**
     * Scroll offset in pixels. Fling and drag clamp it to [0, mMaxPos - mWidth], and when idle
     * updateDisplay eases it toward mOffsetGoal.
     */
    private int mOffset;
    private int mOffsetGoal;
    /**
     * Set from the fling speed and reduced by 80 on each frame until it reaches zero.
     */
    private int mFlingVelocity;
    private int mWidth;
    private boolean mIsPlaying;
    private boolean mTouchDragging;
    private float mTouchStart;
    private int mTouchInitialOffset;
    private boolean mNeedToChangeStart;
    /**
     * Starts true and is set false only just before a decode thread starts; the decoder reads it
     * through checkForCancel.
     */
    private boolean mAudioFileLoadingCancelled = true;
    private Thread mLoadSoundFileThread;
    /**
     * While true, the next initWaveForm resets the scroll and the start and end positions.
     */
    private boolean mAudioFileChanged = true;

    private static final int MSG_INIT_WAVE_VIEW = 0;
    /**
     * Delay between animation redraws, giving about 24 frames a second.
     */
    private static final int WAVE_INVALIDATE_DELAY_MS = 41;
    private boolean mMixAudio;

    public boolean isAudioFileLoadingCancelled() {
        return mAudioFileLoadingCancelled;
    }

    public void setAudioFileLoadingCancelled(boolean audioFileLoadingCancelled) {
        this.mAudioFileLoadingCancelled = audioFileLoadingCancelled;
    }

    public boolean isAudioFileChanged() {
        return mAudioFileChanged;
    }

    public void setAudioFileChanged(boolean audioFileChanged) {
        this.mAudioFileChanged = audioFileChanged;
    }

    /**
     * Needs the waveform view bound; it returns milliseconds, while setStartPos takes pixels.
     */
    public int getStartPos() {
        return (int) (mWaveformView.pixelsToSeconds(mStartPos) * 1000);
    }


    public void setStartPos(int startPos) {
        this.mStartPos = startPos;
    }

    public int getEndPos() {
        return (int) (mWaveformView.pixelsToSeconds(mEndPos) * 1000);
    }


    public void setEndPos(int endPos) {
        this.mEndPos = endPos;
    }


    public String getFilePath() {
        return mFilePath;
    }


    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public AudioFrequencyPartListener getAudioFrequencyPartListener() {
        return mAudioFrequencyPartListener;
    }


    public void setAudioFrequencyPartListener(AudioFrequencyPartListener audioFrequencyPartListener) {
        this.mAudioFrequencyPartListener = audioFrequencyPartListener;
    }

    /**
     * A disabled mix label is dimmed to a quarter of its opacity.
     */
    public void setMixOptionEnabled(boolean enable) {
        mMixTextView.setEnabled(enable);
        mMixTextView.setAlpha(enable ? 1f : 0.25f);
    }

    /**
     * Each progress report is posted to the main-thread handler with the SoundFile as the message
     * object. checkForCancel hands the decoder the cancel flag to poll.
     */
    final SoundFile.ProgressListener listener =
            new SoundFile.ProgressListener() {
                public void reportProgress(SoundFile soundFile) {

                    Message message = new Message();
                    message.obj = soundFile;

                    mUIHandler.sendMessage(message);


                }

                public boolean checkForCancel() {
                    return mAudioFileLoadingCancelled;
                }
            };


    /**
     * Runs on the main looper. Every message, including the empty one sent on a decode failure
     * (where obj is null), ends in finishOpeningSoundFile with ERROR_READING.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            SoundFile soundFile = (SoundFile) msg.obj;

            finishOpeningSoundFile(soundFile, ERROR_READING);

        }
    };


    /**
     * waveformDraw keeps scheduling redraws while the offset has not reached its goal, audio is
     * playing, or a fling is moving, so the animation loop stops once all three are idle.
     */
    private WaveformView.WaveformListener mWaveFormListener = new WaveformView.WaveformListener() {
        @Override
        public void waveformDraw() {

            mWidth = mWaveformView.getMeasuredWidth();
            if (mOffsetGoal != mOffset) {
                updateDisplay(WAVE_INVALIDATE_DELAY_MS);
            } else if (mIsPlaying) {
                updateDisplay(WAVE_INVALIDATE_DELAY_MS);
            } else if (mFlingVelocity != 0) {
                updateDisplay(WAVE_INVALIDATE_DELAY_MS);
            }
        }

        @Override
        public void waveformTouchStart(float x) {
            mTouchDragging = true;
            mTouchStart = x;
            mTouchInitialOffset = mOffset;
            mFlingVelocity = 0;

        }

        @Override
        public void waveformTouchMove(float x) {
            // The waveform moves opposite to the finger. From offset 100, a touch that starts at x
            // 300 and moves to x 250 gives offset 150, which is then clamped to [0, mMaxPos] and
            // capped at mMaxPos - mWidth.
            mOffset = trap((int) (mTouchInitialOffset + (mTouchStart - x)));
            if (mOffset > (mMaxPos - mWidth)) {
                mOffset = mMaxPos - mWidth;
            }
            updateDisplay(0);

        }

        @Override
        public void waveformTouchEnd() {
            mTouchDragging = false;
            // Making the goal the current offset keeps the easing step from pulling the view back
            // to where it was before the drag.
            mOffsetGoal = mOffset;
            mAudioFrequencyPartListener.onMoveViewPosition();
        }

        @Override
        public void waveformFling(float x) {
            mTouchDragging = false;
            mOffsetGoal = mOffset;
            // The velocity is negated so that a fling scrolls the same way as a drag.
            mFlingVelocity = (int) (-x);
            updateDisplay(0);
            mAudioFrequencyPartListener.onMoveViewPosition();

        }
    };
    /**
     * Built without an explicit looper, so it uses the looper of the thread that constructs the
     * fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_WAVE_VIEW:
                    initWaveForm();
                    break;
            }
        }
    };

    /**
     * The setters run before loadFromFile because loading reads the video duration for its length
     * check and reports to the listener. setStartMS(0) makes the first updateDisplay place the
     * start at 0 ms.
     */
    public static SoundViewFragment newInstance(String filePath, boolean isPlaying, float videoDuration, AudioFrequencyPartListener listener) {
        Log.d(TAG, "newInstance");
        SoundViewFragment soundViewFragment = new SoundViewFragment();
        soundViewFragment.setVideoDurationSec(videoDuration);
        soundViewFragment.setIsPlaying(isPlaying);
        soundViewFragment.setFilePath(filePath);
        soundViewFragment.setStartMS(0);
        soundViewFragment.setAudioFrequencyPartListener(listener);
        soundViewFragment.loadFromFile(soundViewFragment.getFilePath());
        return soundViewFragment;
    }

    public SoundViewFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sound_view, container, false);
        ButterKnife.bind(this, view);
        Log.d(TAG, "onCreateView");
        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Cancels the loader and waits for it to return, before the player is released. A waveform
        // set-up still due would find the cancelled load's empty sound file, so it is dropped.
        mAudioFileLoadingCancelled = true;
        closeThread(mLoadSoundFileThread);
        mHandler.removeMessages(MSG_INIT_WAVE_VIEW);
        mLoadSoundFileThread = null;
        releaseMediaPlayer(mAudioMPlayer);
        mAudioMPlayer = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume soundFile" + mSoundFile);
        // The guard stops repeated resumes from registering the fragment twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(VideoPauseEvent event) {
        Log.d(TAG, "onEvent VideoPauseEvent");
        // The invalidate triggers waveformDraw, which restarts or ends the redraw loop according
        // to mIsPlaying.
        mIsPlaying = false;
        mWaveformView.invalidate();
    }

    @Subscribe
    public void onEvent(VideoPlayEvent event) {
        Log.d(TAG, "onEvent VideoPlayEvent");
        mIsPlaying = true;
        mWaveformView.invalidate();
    }

    public void setIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;

    }

    public void setSoundFile(SoundFile soundFile) {
        Log.d(TAG, "setSoundFile : " + soundFile);
        mSoundFile = soundFile;
        // Each call posts its own delayed initWaveForm, so the view is set up once per progress
        // report.
        mHandler.sendEmptyMessageDelayed(MSG_INIT_WAVE_VIEW, 500);
    }


    public void setStartMS(int startMS) {
        Log.d(TAG, "setStartMS " + startMS);
        mPlayStartMsec = startMS;
        mNeedToChangeStart = true;
    }

    /**
     * Needs the views bound. When the audio file has changed, scrolling restarts at 0 and the
     * selection becomes 0 to one video duration; otherwise the scroll is kept and only the end is
     * clamped to mMaxPos.
     */
    private void initWaveForm() {
        Log.d(TAG, "initWaveFormView");
        mWaveformView.setListener(mWaveFormListener);
        mWaveformView.setVideoDuration(mVideoDuration);
        mWaveformView.setSoundFile(mSoundFile);
        mWaveformView.setPlayback(0);
        mMaxPos = mWaveformView.maxPos();
        mTouchDragging = false;
        if (mAudioFileChanged) {
            mOffset = 0;
            mOffsetGoal = 0;
            mFlingVelocity = 0;

            resetPositions();
        }

        if (mEndPos > mMaxPos)
            mEndPos = mMaxPos;
        updateDisplay(0);
        mAudioFileChanged = false;
    }

    private void resetPositions() {
        mStartPos = mWaveformView.secondsToPixels(0.0);
        mEndPos = mWaveformView.secondsToPixels(mVideoDuration);
    }

    public void setVideoDurationSec(float videoDuration) {
        this.mVideoDuration = videoDuration;
    }


    @OnClick(R.id.tvRemoveSound)
    public void onRemoveSoundClick(View view) {
        Log.d(TAG, "onRemoveSoundClick click");
        releaseMediaPlayer(mAudioMPlayer);
        mAudioMPlayer = null;
        mAudioFileLoadingCancelled = true;
        mAudioFrequencyPartListener.onRemoveAudioClick();
        // The listener is told before the waveform and mSoundFile are cleared.
        mWaveformView.clearSoundFile();
        mSoundFile = null;
        mWaveformView.invalidate();
    }

    @OnClick(R.id.tvChangeSound)
    public void onChangeSoundClick(View view) {
        Log.d(TAG, "onChangeSoundClick click");
        // Stops any loading in progress and leaves choosing the new file to the listener.
        mAudioFileLoadingCancelled = true;
        mAudioFrequencyPartListener.onChangeAudioClick();
    }

    @OnClick(R.id.tvAudioMix)
    public void onAudioMixClick(TextView textView) {
        mMixAudio =!mMixAudio;
        Log.d(TAG, "onAudioMixClick click");
        // While mixing is on the label reads audio_mix_off, and while it is off it reads
        // audio_mix_on.
        textView.setText(mMixAudio?R.string.audio_mix_off:R.string.audio_mix_on);
        mAudioFrequencyPartListener.onAudioMixClick(mMixAudio);
    }

    /**
     * While playing, the playback marker follows the player position. When neither dragging nor
     * playing, the offset either coasts with a fling or eases toward the goal. Then the start and
     * end are updated and a redraw is scheduled.
     */
    private synchronized void updateDisplay(int invalidateDelayMs) {
        if (mIsPlaying) {
            int now = getPlayerPosition();
            int frames = mWaveformView.millisecsToPixels(now);
            mWaveformView.setPlayback(frames);
        }
        if (!mTouchDragging) {
            if (!mIsPlaying) {
                if (mFlingVelocity != 0) {
                    // Each frame moves by velocity / 30 and slows by 80. From a velocity of 400
                    // the steps are 13, 10, 8, 5 and 2 pixels, and then the velocity becomes 0.
                    int offsetDelta = mFlingVelocity / 30;
                    if (mFlingVelocity > 80) {
                        mFlingVelocity -= 80;
                    } else if (mFlingVelocity < -80) {
                        mFlingVelocity += 80;
                    } else {
                        mFlingVelocity = 0;
                    }

                    mOffset += offsetDelta;

                    // Hitting either edge stops the fling. If mMaxPos is less than mWidth, the
                    // upper clamp gives a negative value, which the lower clamp then sets to 0.
                    if (mOffset + mWidth > mMaxPos) {
                        mOffset = mMaxPos - mWidth;
                        mFlingVelocity = 0;
                    }
                    if (mOffset < 0) {
                        mOffset = 0;
                        mFlingVelocity = 0;
                    }
                    mOffsetGoal = mOffset;
                } else {
                    // Moves a tenth of the remaining distance while it is more than 10 pixels,
                    // then 1 pixel at a time. From 0 toward 100 the first steps are 10 and then 9.
                    int offsetDelta = mOffsetGoal - mOffset;
                    if (offsetDelta > 10) {
                        offsetDelta = offsetDelta / 10;
                    } else if (offsetDelta > 0) {
                        offsetDelta = 1;
                    } else if (offsetDelta < -10) {
                        offsetDelta = offsetDelta / 10;
                    } else if (offsetDelta < 0) {
                        offsetDelta = -1;
                    } else {
                        offsetDelta = 0;
                    }
                    mOffset += offsetDelta;
                }
            }
        }
        if (mNeedToChangeStart) {
            mNeedToChangeStart = false;
            mStartPos = mWaveformView.msToPixels(mPlayStartMsec);
        }
        // The start follows the scroll offset, and the end sits one video duration later. Example:
        // start 2.5 s with a 10 s video passes 2500 and 12500 ms to onStartPosChange; mStartPos and
        // mEndPos stay in pixels, and getStartPos/getEndPos give them in ms.
        if (mWaveformView.isInitialized() && (mStartPos != mOffset)) {
            mStartPos = mOffset;
            double startTimeSec = mWaveformView.pixelsToSeconds(mStartPos);
            double endTimeSec = startTimeSec + mVideoDuration;
            mEndPos = mWaveformView.secondsToPixels(endTimeSec);
            onStartPosChange((int) (startTimeSec * 1000), (int) (endTimeSec * 1000));
        }
        // With a delay of 0 the redraw is immediate. Each redraw calls waveformDraw, which may
        // call back here, and this forms the animation loop.
        mWaveformView.setParameters(mStartPos, mEndPos, mOffset);
        mWaveformView.postInvalidate(invalidateDelayMs);

    }


    /**
     * Clamps a pixel position to [0, mMaxPos]. For example, -5 gives 0.
     */
    private int trap(int pos) {
        if (pos < 0)
            return 0;
        if (pos > mMaxPos)
            return mMaxPos;
        return pos;
    }

    @Override
    public String toString() {
        return super.toString() + " sound: " + mSoundFile;
    }

    public void loadFromFile(String fileName) {
        // A file still loading is stopped first, and its reports not yet handled are dropped, with
        // the waveform set-ups that its handled reports asked for.
        mAudioFileLoadingCancelled = true;
        // Blocks the caller until the previous decoder thread returns, which depends on it seeing
        // the cancel flag.
        closeThread(mLoadSoundFileThread);
        mUIHandler.removeCallbacksAndMessages(null);
        mHandler.removeMessages(MSG_INIT_WAVE_VIEW);
        mAudioFileChanged = true;
        mFile = new File(fileName);

        releaseMediaPlayer(mAudioMPlayer);
        mAudioMPlayer = null;
        // newInstance loads before the fragment is attached, when getActivity() is still null.
        mAudioMPlayer = MediaPlayer.create(SoloApp.getInstance(), Uri.fromFile(mFile));

        if (mAudioMPlayer!=null) {
            mTotalAudioDuration = mAudioMPlayer.getDuration();
            // The duration is in milliseconds and the video length is in seconds. An 8000 ms track
            // with a 10 s video is rejected with ERROR_DURATION.
            if (mTotalAudioDuration < (mVideoDuration * 1000)) {
                finishOpeningSoundFile(null, ERROR_DURATION);
                releaseMediaPlayer(mAudioMPlayer);
                mAudioMPlayer=null;

            }
            else {
                mAudioFileLoadingCancelled = false;
                mLoadSoundFileThread = new Thread() {
                    public void run() {
                        try {
                            // mSoundFile is also assigned on this thread, separately from the copy
                            // that the progress reports deliver to setSoundFile.
                            mSoundFile = SoundFile.create(mFile.getAbsolutePath(), listener);
                        } catch (IOException | SoundFile.InvalidInputException e) {
                            e.printStackTrace();
                            // The main-thread handler reports the failure: a message without a
                            // sound file ends in finishOpeningSoundFile(null, ERROR_READING).
                            mUIHandler.sendEmptyMessage(0);
                        }
                    }
                };
                mLoadSoundFileThread.start();
            }
        }
        else {

            // Reached when MediaPlayer.create returned null for the file.
            finishOpeningSoundFile(null, ERROR_READING);

        }

    }
    /**
     * A missing sound file sets the cancel flag. In both cases the listener gets the mix state,
     * whether the file is missing, and the error text.
     */
    private void finishOpeningSoundFile(SoundFile soundFile, String error) {
        boolean nullSoundFile = soundFile == null;
        if (soundFile != null) {
            setSoundFile(soundFile);
        } else {
            mAudioFileLoadingCancelled = true;
        }
        mAudioFrequencyPartListener.audioPartGot(mMixAudio,nullSoundFile, error);
    }

    public synchronized void audioPause() {
        Log.d(TAG, "AudioPlayer audioPause");
        if (mAudioMPlayer != null) {
            if (mAudioMPlayer.isPlaying()) {
                mAudioMPlayer.pause();
            }
        }
    }

    public synchronized void audioPlay(boolean fromBegin) {
        Log.d(TAG, "AudioPlayer audioPlay start restart: " + fromBegin);
        if (mAudioMPlayer != null) {
            try {
                if (fromBegin) {
                    // getStartPos converts the pixel start to milliseconds for the seek.
                    mAudioMPlayer.seekTo(getStartPos());
                }
                mAudioMPlayer.start();

            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.play_error, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "exception " + getString(R.string.play_error));
            }
        }
    }

    /**
     * Without a player this returns 0, so updateDisplay puts the playback marker at the start.
     */
    public int getPlayerPosition() {
        if (mAudioMPlayer == null) {
            return 0;
        } else {
            return mAudioMPlayer.getCurrentPosition();
        }
    }


    /**
     * join blocks the calling thread until the worker ends. If interrupted, the wait is abandoned
     * after printing the trace.
     */
    private void closeThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Milliseconds from the monotonic clock.
     */
    private long getCurrentTime() {
        return System.nanoTime() / 1000000;
    }

    /**
     * The start and end arguments are not used; any change of start only asks the listener to
     * restart playback.
     */
    public void onStartPosChange(int startPos, int endPos) {
        mAudioFrequencyPartListener.onNeedRestart(true);
    }
    /**
     * A null player is ignored. Otherwise it is stopped and then released.
     */
    private void releaseMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
}
