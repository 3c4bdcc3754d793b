/*
 * Draws each frame of a DemoPlayer video through a VideoShader that combines it with a per-frame
 * mask texture and, optionally, a background video from a MediaPlayer, all between GLRecorder's
 * begin and end draw calls, and can record that output or save it as a photo. Other threads hand
 * work to the GL thread in two ways: by queuing runnables that the next draw runs first, and by
 * setting flags such as a new frame or a picture request, which the draw then checks.
 * setDemoPlayer must come before the surface is created. onSurfaceCreated then generates the
 * texture names, prepares the player and binds its output to texture slot 0. While masks are still
 * arriving through setMask, playback pauses after each new video frame and resumes once the next
 * frame's mask is uploaded. Completion and photo-save results reach their listeners through a
 * main-looper Handler.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import com.research.GLRecorder.GLRecorder;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;

import tv.soldevik.solo.R;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.VideoPauseEvent;
import tv.soldevik.solo.events.VideoPlayEvent;
import tv.soldevik.solo.exo.DemoPlayer;
import tv.soldevik.solo.helpers.MediaHelpers;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.interfaces.OnCompletionListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.model.FrameMaskModel;
import tv.soldevik.solo.opengl.FilterManager;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.opengl.ShaderUtils;
import tv.soldevik.solo.opengl.VideoShader;
import tv.soldevik.solo.tasks.SaveBitmapToFileTask;
import tv.soldevik.solo.utils.Utils;

public class VideoViewRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = VideoViewRenderer.class.getSimpleName();

    private final boolean DEBUG = false;

    /**
     * Message codes for mUIHandler; each case is handled on the main thread.
     */
    private final int MSG_CAN_CHANGE_FILTER = 0;
    private final int MSG_ON_COMPLETION = 1;
    private final int MSG_PHOTO_SAVED_SUCCESS = 2;
    private final int MSG_PHOTO_SAVED_FAIL = 3;
    /**
     * Slots in mTextureID: 0 receives the main video, 1 is the fallback mask and 2 is the custom
     * background video. Mask frame n uses slot n + 15, so the 415 slots hold masks for frames 0 to
     * 399.
     */
    private static final int DEFAULT_MASK_TEXTURE = 1;
    private static final int CUSTOM_BG_VIDEO_TEXTURE = 2;
    private static final int VIDEO_FRAME_TEXTURE = 0;
    private static final int MASK_FRAMES_TEXTURES_START = 15;
    /**
     * Value of mCurrentFrame before the first frame of a run; getMaskTexture treats it as frame 0.
     */
    private static final int FRAME_NUM_BEFORE_START = -1;
    /**
     * Negative, so the viewport starts 2 px outside the surface and is 4 px larger in each
     * dimension: a 1080 by 1920 surface gets a viewport at (-2, -2) of 1084 by 1924.
     */
    private static final int RECORDING_PADDING = -2;
    private static final int RECORDING_PADDING_2X = 2 * RECORDING_PADDING;
    private static final int TEXTURES_COUNT = 415;

    private final Context mContext;
    private final boolean mIsPhoto;
    private MediaPlayer mBGVideoMediaPlayer;
    private DemoPlayer mDemoPlayer;

    /**
     * Kept from onSurfaceCreated for the GLRecorder.init call in onSurfaceChanged.
     */
    private EGLConfig mEGLConfig;
    private int mWidth;
    private int mHeight;
    private VideoShader mVideoShader;
    /**
     * Arms recording; startVideo begins the actual recording and sets mRecordingStarted.
     */
    private boolean mNeedToRecord;

    /**
     * Set by onFrameAvailable and cleared once the draw has latched the frame; both sides lock
     * this renderer while touching it.
     */
    private boolean mUpdateSurface;

    private boolean mBGVideoMediaPlayerPrepared;
    private boolean mShowCustomBG;
    private SurfaceRecordListener mSurfaceRecordListener;
    private boolean mTakePicture;
    private FileSavedListener mFileSavedListener;
    /**
     * Video frame last reported by the DemoPlayer frame listener; reset to -1 at each fresh start
     * and used to pick the mask.
     */
    private int mCurrentFrame = FRAME_NUM_BEFORE_START;
    private int mTotalFramesCount;
    /**
     * Whether the user wants playback. It lets setMask resume, makes onCompletion loop, and is
     * passed to the completion listener.
     */
    private boolean mPlayRequested;
    private boolean mRecordingStarted;
    /**
     * OpenGL texture names, generated in onSurfaceCreated; every entry is zero until then.
     */
    private int[] mTextureID = new int[TEXTURES_COUNT];
    /**
     * Per slot, whether a mask bitmap was uploaded successfully.
     */
    private boolean[] mFrameTextureInited = new boolean[TEXTURES_COUNT];
    private SurfaceTexture mSurface;
    private SurfaceTexture mBGVideoSurface;
    private String mVideoFileName;
    private String mPhotoFileName;
    private FilterType mPortraitFilterType = FilterType.NORMAL;
    private FilterType mBackgroundFilterType = FilterType.NORMAL;
    private FilterType mBothFilterType = FilterType.NORMAL;
    /**
     * Category 2 builds one shader effect from mBothFilterType; any other value uses separate
     * portrait and background effects.
     */
    private int mSelectedFilterCategory = 2;
    /**
     * Starts true so the first startVideo resets the frame counters.
     */
    private volatile boolean mPlayingEnded = true;
    /**
     * False from a setMask call until isInitedMaskTextures finds every frame's mask uploaded;
     * while false, each new video frame pauses playback.
     */
    private boolean mMaskFramesLoaded = true;
    /**
     * Cleared by onFilterChanged and set again by a delayed MSG_CAN_CHANGE_FILTER.
     */
    private boolean mCanChangeFilter = true;
    private OnCompletionListener mCompletionListener;
    /**
     * True only after onSurfaceCreated got through player setup; startVideo and pause do nothing
     * until then.
     */
    private boolean mPlayerPrepared;
    /**
     * Bound to the main looper, so listener callbacks and the filter throttle reset run on the UI
     * thread whichever thread sent the message.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CAN_CHANGE_FILTER:
                    mCanChangeFilter = true;
                    break;
                case MSG_ON_COMPLETION:
                    if (mCompletionListener != null) {
                        mCompletionListener.onComplete(mPlayRequested);
                    }
                    break;
                case MSG_PHOTO_SAVED_SUCCESS:
                    if (mFileSavedListener != null) {
                        mFileSavedListener.onSuccess((String) msg.obj);
                    }
                    break;
                case MSG_PHOTO_SAVED_FAIL:
                    if (mFileSavedListener != null) {
                        mFileSavedListener.onFail((String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Counts frames delivered by the video SurfaceTexture since the last fresh start.
     */
    private int mOnFrameAvailableCurrentFrame = -1;
    /**
     * Tasks that must run on the GL thread; drained at the start of each draw.
     */
    private final Queue<Runnable> mRunOnDraw;
    private final GLSurfaceView mGLSurfaceView;

    @NonNull
    private DemoPlayer.Listener getInfoListener() {
        return new DemoPlayer.Listener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == DemoPlayer.STATE_ENDED) {
                    onCompletion();
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // A recording cut short by the error is ended and reported as failed.
                if (mRecordingStarted) {
                    mRecordingStarted = false;
                    mNeedToRecord = false;
                    GLRecorder.stopRecording();
                    mDemoPlayer.setVolume(1f);
                    if (mSurfaceRecordListener != null) {
                        mSurfaceRecordListener.onFail(e.getMessage());
                    }
                }
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

            }

            @NonNull
            private String getStateString(int state) {
                String resName;
                switch (state) {
                    case DemoPlayer.STATE_IDLE:
                        resName = "STATE_IDLE";
                        break;
                    case DemoPlayer.STATE_PREPARING:
                        resName = "STATE_PREPARING";
                        break;
                    case DemoPlayer.STATE_BUFFERING:
                        resName = "STATE_BUFFERING";
                        break;
                    case DemoPlayer.STATE_READY:
                        resName = "STATE_READY";
                        break;
                    case DemoPlayer.STATE_ENDED:
                        resName = "STATE_ENDED";
                        break;
                    default:
                        resName = "?";
                        break;
                }
                return resName;
            }
        };
    }

    @NonNull
    private DemoPlayer.OnFrameChangeListener getOnFrameChangeListener() {
        return new DemoPlayer.OnFrameChangeListener() {
            @Override
            public void onFrameChanged(int frameNum, long currentFramePTS) {
                mCurrentFrame = frameNum;
            }
        };
    }

    /**
     * Only stores references; GL resources and player setup wait for onSurfaceCreated.
     */
    public VideoViewRenderer(Context context, GLSurfaceView glSurfaceView, boolean isPhoto) {
        mContext = context;
        mGLSurfaceView = glSurfaceView;
        mIsPhoto = isPhoto;

        mRunOnDraw = new LinkedList<>();
    }

    /**
     * Number of mask frames; it bounds getMaskTexture, isInitedMaskTextures and the look-ahead in
     * setMask.
     */
    public void setTotalFramesCount(int totalFramesCount) {
        mTotalFramesCount = totalFramesCount;
        Log.d(TAG, "setTotalFramesCount: " + totalFramesCount);
    }

    /**
     * Marks masks as incomplete at once, then converts and uploads this mask on the GL thread at
     * the next draw, into slot frameNum + 15; for frame 3 that is slot 18.
     */
    public void setMask(final int frameNum, final FrameMaskModel frameMaskModel) {
        mMaskFramesLoaded = false;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Utils.convertMaskToBitmap(mIsPhoto, frameMaskModel.getARGBMask());
                final int loadToTextureI = getMaskFrameTextureI(frameNum);
                mFrameTextureInited[loadToTextureI] = ShaderUtils.loadTexture(true, bitmap, mTextureID[loadToTextureI]);
                ShaderUtils.checkGlError("Frame " + frameNum + "  load texture ");
                // Playback resumes only if play is still requested and the mask for the next frame
                // is ready. While mCurrentFrame is -1, this checks frame 0; on the last frame, that
                // frame's own.
                if (mPlayRequested && mFrameTextureInited[getMaskFrameTextureI(Math.min(mCurrentFrame + 1, mTotalFramesCount - 1))]) {
                    startVideo(false);
                }
            }
        });
        // Forces a draw soon, so the queued upload runs even while the video is paused.
        mGLSurfaceView.requestRender();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    /**
     * Only arms recording and sets the output file; recording begins at the next startVideo, for
     * example through requestPlay.
     */
    public void recordVideo(String videoFileName, SurfaceRecordListener listener) {
        mSurfaceRecordListener = listener;
        mNeedToRecord = true;

        mVideoFileName = videoFileName;
        GLRecorder.setRecordOutputFile(mVideoFileName);
    }

    /**
     * The capture happens during the next draw; the listener is called later through the
     * main-thread handler.
     */
    public void takePicture(String photoFile, FileSavedListener listener) {
        mPhotoFileName = photoFile;
        mTakePicture = true;
        mFileSavedListener = listener;
        mGLSurfaceView.requestRender();
    }


    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surface) {
        mOnFrameAvailableCurrentFrame++;
        mUpdateSurface = true;
        mGLSurfaceView.requestRender();
    }


    @Override
    public void onDrawFrame(GL10 glUnused) {
        renderScene();
    }

    private void renderScene() {
        GLES20.glViewport(RECORDING_PADDING, RECORDING_PADDING, mWidth - RECORDING_PADDING_2X, mHeight - RECORDING_PADDING_2X);

        // Queued mask uploads and shader rebuilds run before anything is drawn, so this frame
        // already uses them.
        runAll(mRunOnDraw);

        //copy of video frame from surface
        synchronized (this) {
            // updateTexImage binds the newest player frame to texture slot 0 on the GL thread. If
            // masks are still loading, playback pauses after this one frame until setMask resumes
            // it.
            if (mUpdateSurface) {
                mSurface.updateTexImage();
                mUpdateSurface = false;
                if (playWithPause()) {
                    pause();
                }
            }

            // The background texture is latched on every draw, whether or not a new background
            // frame arrived.
            if (mBGVideoSurface != null) {
                mBGVideoSurface.updateTexImage();
            }
        }

        // Looked up after latching, so it matches the frame number the player last reported.
        int maskTexture = getMaskTexture(mCurrentFrame);

        int videoFrameTexture = getVideoTexture();

        //RENDER to off texture
        GLRecorder.beginDraw();

        // Drawing sits between GLRecorder.beginDraw and endDraw. mShowCustomBG decides whether the
        // shader gets two or three input textures.
        if (mShowCustomBG) {
            int bgVideoTexture = getCustomBGTexture();
            mVideoShader.onDraw(videoFrameTexture, maskTexture, bgVideoTexture);
        } else {
            mVideoShader.onDraw(videoFrameTexture, maskTexture);
        }
        //RENDER to off texture end
        GLRecorder.endDraw();

        // Checked only after the scene is drawn. If the capture returns null, the flag stays set
        // and the next draw tries again.
        if (mTakePicture) {
            Log.d(TAG, "onDrawFrame takePicture w: ");
            takePicture();
        }
    }

    /**
     * Captures from the surface, passing the padding size 2, the surface size and 720 by 720. It
     * then starts two saves: the photo with a watermark overlay, whose result goes to
     * mFileSavedListener, and a second image built with the logo in the temp directory, whose
     * result is only logged.
     */
    private void takePicture() {
        Bitmap photo = MediaHelpers.takePictureFromSurface(Math.abs(RECORDING_PADDING), mWidth, mHeight, 720, 720);
        if (photo != null) {
            mTakePicture = false;
            Bitmap smallImageToShare = BitmapFactory.decodeResource(mContext.getResources(), R.raw.solo_watermark);
            Bitmap overlayImage = Utils.overlay(photo, smallImageToShare);
            smallImageToShare.recycle();
            // Results are forwarded as messages to mUIHandler, which delivers them to
            // mFileSavedListener on the main looper.
            new SaveBitmapToFileTask(true, mPhotoFileName, new FileSavedListener() {
                @Override
                public void onSuccess(String fileName) {
                    Message msg = new Message();
                    msg.what = MSG_PHOTO_SAVED_SUCCESS;
                    msg.obj = fileName;
                    mUIHandler.sendMessage(msg);
                }

                @Override
                public void onFail(String error) {
                    Message msg = new Message();
                    msg.what = MSG_PHOTO_SAVED_FAIL;
                    msg.obj = error;
                    mUIHandler.sendMessage(msg);
                }
            }).execute(overlayImage);

            Bitmap logo = BitmapFactory.decodeResource(mContext.getResources(), R.raw.ic_logo);
            String snapchatFileName = Utils.getFileFromTempDir(mContext, "solo_to_snapchat.jpg");
            new SaveBitmapToFileTask(true, snapchatFileName, new FileSavedListener() {
                @Override
                public void onSuccess(String fileName) {
                    Log.d(TAG, "image to shapchat saved onSuccess " + fileName);
                }

                @Override
                public void onFail(String error) {
                    Log.d(TAG, "image to shapchat saved onFail " + error);
                }
            }).execute(Utils.createSnapChatImage(photo, logo, 0.5625F));

            // Both source bitmaps are recycled only after the images built from them were handed
            // to the save tasks.
            photo.recycle();
            logo.recycle();
        }
    }


    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        mWidth = width;
        mHeight = height;
        Log.d(TAG, String.format("onSurfaceChanged w: %s h: %s", mWidth, mHeight));

        GLES20.glViewport(RECORDING_PADDING, RECORDING_PADDING, mWidth - RECORDING_PADDING_2X, mHeight - RECORDING_PADDING_2X);

        GLRecorder.init(RECORDING_PADDING, width, height, mEGLConfig,
                480, 480, BitmapFactory.decodeResource(mContext.getResources(), R.raw.solo_watermark_reverse));

        // The shader may not exist yet; initShader applies the stored size when it builds one.
        if (mVideoShader != null) {
            mVideoShader.onOutputSizeChanged(width, height);
        }

    }


    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig eglConfig) {
        Log.d(TAG, "onSurfaceCreated");
        mEGLConfig = eglConfig;

        ShaderUtils.setDefaultColor();

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        initShader(mShowCustomBG);

        initTextures();

        // Drops any frame flag left over, as the new SurfaceTexture has nothing to latch yet.
        synchronized (this) {
            mUpdateSurface = false;
        }

        try {
            mDemoPlayer.setOnFrameChangeListener(getOnFrameChangeListener());

            mDemoPlayer.prepare();

            mSurface = new SurfaceTexture(mTextureID[VIDEO_FRAME_TEXTURE]);
            mSurface.setOnFrameAvailableListener(this);

            Surface surface = new Surface(mSurface);
            mDemoPlayer.setSurface(surface);
            mDemoPlayer.addListener(getInfoListener());
            mPlayerPrepared = true;
            // Photo mode plays from the start without waiting for requestPlay.
            if (mIsPhoto) {
                startVideo(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "media player prepare failed");
        }
    }


    /**
     * Runs from the player listener on STATE_ENDED and does nothing in photo mode. It finishes a
     * running recording and reports success, marks playback as ended, restarts from the beginning
     * if play is still requested, and then tells the completion listener on the main thread.
     * mNeedToRecord is cleared before that restart, so the restart does not record again.
     */
    private void onCompletion() {
        Log.d(TAG, "onCompletion");
        if (!mIsPhoto) {
            if (mRecordingStarted) {
                Log.d(TAG, "\t\tend recordVideo");
                mRecordingStarted = false;
                mNeedToRecord = false;
                GLRecorder.stopRecording();
                if (mSurfaceRecordListener != null) {
                    mSurfaceRecordListener.onSuccess(mVideoFileName);
                }
                mDemoPlayer.setVolume(1f);
                EventBus.getDefault().post(new VideoPauseEvent());
            }

            mPlayingEnded = true;
            if (mPlayRequested) {
                startVideo(true);
            }

            mUIHandler.sendEmptyMessage(MSG_ON_COMPLETION);
        }
    }

    /**
     * Frame counters reset when the last run ended or a restart is asked for; otherwise playback
     * continues from the current position. Whenever mNeedToRecord is set, the player is muted and
     * recording starts with playback.
     */
    private void startVideo(boolean fromBegin) {
        if (!mPlayerPrepared) {
            Log.d(TAG, "start Player not prepared return");
            return;
        }
        if (mPlayingEnded || fromBegin) {
            mPlayingEnded = false;
            mCurrentFrame = FRAME_NUM_BEFORE_START;
            mOnFrameAvailableCurrentFrame = -1;
        }
        if (mNeedToRecord) {
            Log.d(TAG, "\t\tstart recordVideo");
            mDemoPlayer.setVolume(0f);
            mRecordingStarted = true;
            GLRecorder.startRecording();
        }
        // A restart rewinds the background video too, but only when it was prepared.
        if (fromBegin) {
            if (mBGVideoMediaPlayer != null && mBGVideoMediaPlayerPrepared) {
                mBGVideoMediaPlayer.seekTo(0);
            }
            mDemoPlayer.seekTo(0);
        }
        startMediaPlayer();
    }

    /**
     * The background player follows the main one only after setBGVideoUri prepared it.
     */
    private void startMediaPlayer() {
        mDemoPlayer.start();
        if (mBGVideoMediaPlayer != null && mBGVideoMediaPlayerPrepared) {
            mBGVideoMediaPlayer.start();
        }
    }

    /**
     * Pauses the background player along with the main one; both are skipped until
     * onSurfaceCreated finishes player setup.
     */
    private void pause() {
        if (!mPlayerPrepared) {
            Log.d(TAG, "pause Player not prepared return");
            return;
        }
        Log.d(TAG, "VideoRenderer pause");
        if (mDemoPlayer.isPlaying()) {
            mDemoPlayer.pause();
        }
        if (mBGVideoMediaPlayer != null && mBGVideoMediaPlayerPrepared) {
            mBGVideoMediaPlayer.pause();
        }
    }

    /**
     * Callable from any thread; the task runs on the GL thread at the start of the next draw.
     */
    private void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    /**
     * Runs tasks in FIFO order while holding the queue lock, so a thread adding a task waits until
     * the drain ends.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * Destroys any previous shader before building the new one, then sizes it to the last known
     * surface size, which is 0 by 0 if onSurfaceChanged has not run yet.
     */
    private void initShader(boolean showCustomBg) {
        if (mVideoShader != null) {
            destroyEffect();
        }

        if (mSelectedFilterCategory == 2) {
            mVideoShader = new VideoShader(false, showCustomBg, FilterManager.getEffect(mBothFilterType));
        } else {
            mVideoShader = new VideoShader(false, showCustomBg, FilterManager.getEffect(mPortraitFilterType), FilterManager.getEffect(mBackgroundFilterType));
        }
        mVideoShader.onOutputSizeChanged(mWidth, mHeight);
    }

    private void destroyEffect() {
        mVideoShader.destroy();
    }

    public void onFilterChanged(int selectedFilterCategory, FilterType portraitFilter, FilterType bgFilter, FilterType bothFilter) {
        mSelectedFilterCategory = selectedFilterCategory;
        mPortraitFilterType = portraitFilter;
        mBackgroundFilterType = bgFilter;
        mBothFilterType = bothFilter;

        Log.d(TAG, "onFilterChanged");
        // Shader rebuilds are throttled to one per 100 ms. Types set inside that window are stored
        // and reach the shader only through a rebuild that runs after them.
        if (mCanChangeFilter) {
            mCanChangeFilter = false;
            // A pending reset is dropped, so the 100 ms window counts from this rebuild.
            mUIHandler.removeMessages(MSG_CAN_CHANGE_FILTER);
            mUIHandler.sendEmptyMessageDelayed(MSG_CAN_CHANGE_FILTER, 100);
            initShader(mShowCustomBG);
            mGLSurfaceView.requestRender();
        }
    }

    /**
     * All 415 names come from one call, so every slot constant indexes a name from the same
     * generation.
     */
    private void initTextures() {
        GLES20.glGenTextures(mTextureID.length, mTextureID, 0);
        initMaskTextures();
    }


    /**
     * Makes texture unit 1 active and enables blending with GL_ONE and GL_ONE_MINUS_SRC_ALPHA, the
     * premultiplied-alpha form.
     */
    private void initMaskTextures() {
        Log.d(TAG, "init Mask textures");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Falls back in steps: -1 uses frame 0, and a frame past the last steps down one at a time
     * until it is in range. An in-range frame whose mask was not uploaded uses the default mask in
     * slot 1. With 10 frames, frame 11 becomes 10, then 9, which reads slot 24.
     */
    private int getMaskTexture(int frameNum) {
        int texture;
        if (frameNum == FRAME_NUM_BEFORE_START) {
            texture = getMaskTexture(0);
        } else if (frameNum > mTotalFramesCount - 1) {
            texture = getMaskTexture(frameNum - 1);
        } else {
            int textureI = getMaskFrameTextureI(frameNum);
            texture = frameNum < 0 || !mFrameTextureInited[textureI]
                    ? mTextureID[DEFAULT_MASK_TEXTURE] : mTextureID[textureI];
        }
        return texture;
    }

    private int getVideoTexture() {
        return mTextureID[VIDEO_FRAME_TEXTURE];
    }

    private int getCustomBGTexture() {
        return mTextureID[CUSTOM_BG_VIDEO_TEXTURE];
    }

    private int getMaskFrameTextureI(int frameNum) {
        return frameNum + MASK_FRAMES_TEXTURES_START;
    }

    /**
     * Returns true while masks are incomplete. Once every mask is found uploaded, the flag stays
     * true and the scan stops until setMask clears it again.
     */
    private boolean playWithPause() {
        if (!mMaskFramesLoaded) {
            mMaskFramesLoaded = isInitedMaskTextures();
        }
        return !mMaskFramesLoaded;
    }

    /**
     * Checks frames 0 to mTotalFramesCount - 1; with a count of zero it returns true at once.
     */
    private boolean isInitedMaskTextures() {
        for (int i = 0; i < mTotalFramesCount; i++) {
            if (!mFrameTextureInited[getMaskFrameTextureI(i)]) {
                return false;
            }
        }
        Log.d(TAG, "ALL MASK FRAME TEXTURES INITED");
        return true;
    }

    /**
     * The flag is set at once, but the shader rebuild that uses it is queued for the GL thread.
     */
    public void showCustomBG(boolean showCustomBG) {
        Log.d(TAG, "showCustomBG : " + showCustomBG);

        mShowCustomBG = showCustomBG;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                initShader(mShowCustomBG);
            }
        });
        mGLSurfaceView.requestRender();
    }

    /**
     * Reuses the background player through reset, or on first use creates it and binds it to
     * texture slot 2, which needs the names from onSurfaceCreated. prepare runs synchronously on
     * the calling thread. On failure mBGVideoMediaPlayerPrepared stays false, so start, pause and
     * seek leave the background player alone.
     */
    public void setBGVideoUri(Uri videoUri, VideoType videoType) {
        mBGVideoMediaPlayerPrepared = false;
        Log.d(TAG, "setVideoFile uri: " + videoUri.toString());
        if (mBGVideoMediaPlayer != null) {
            mBGVideoMediaPlayer.reset();
        } else {
            mBGVideoMediaPlayer = new MediaPlayer();
            initBGMediaPlayer();
        }
        try {
            mBGVideoMediaPlayer.setDataSource(mContext, videoUri);
            mBGVideoMediaPlayer.prepare();
            mBGVideoMediaPlayerPrepared = true;
            // Photo mode starts the background at once; video mode posts a play event instead.
            if (mIsPhoto) {
                mBGVideoMediaPlayer.start();
            } else {
                EventBus.getDefault().post(new VideoPlayEvent(true));
            }
        } catch (Exception e) {
            CrashlyticsHelper.logException(new Exception("setBgVideoUri error " + e.getMessage()));
            CrashlyticsHelper.logSetBGVideoUriEvent(mIsPhoto, videoType, videoUri);
            e.printStackTrace();
            Log.e(TAG, "mBGVideoMediaPlayer prepare failed");
        }
        Log.d(TAG, "setBGVideoUri end prepared: " + mBGVideoMediaPlayerPrepared);
    }

    private void initBGMediaPlayer() {
        mBGVideoSurface = new SurfaceTexture(mTextureID[CUSTOM_BG_VIDEO_TEXTURE]);
        // In photo mode the background video triggers redraws. Otherwise the main video's frames
        // do, and each of those draws latches the background anyway.
        mBGVideoSurface.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                if (mIsPhoto) {
                    mGLSurfaceView.requestRender();
                }
            }
        });
        Surface surface = new Surface(mBGVideoSurface);
        mBGVideoMediaPlayer.setSurface(surface);
        mBGVideoMediaPlayer.setScreenOnWhilePlaying(true);

    }

    /**
     * Needs mVideoShader, which is first built in onSurfaceCreated.
     */
    public void adjusterChange(int filterCategory, int value) {
        mVideoShader.adjusterChange(filterCategory, value);
        mGLSurfaceView.requestRender();
    }

    public void onResume() {
    }

    public void setDemoPlayer(DemoPlayer demoPlayer) {
        mDemoPlayer = demoPlayer;
    }

    /**
     * True from recordVideo until the recording ends in onCompletion or onError, so it also covers
     * the wait before playback starts.
     */
    public boolean isRecording() {
        return mNeedToRecord;
    }

    /**
     * The request is set before starting, so if the start is refused before setup, later mask
     * uploads can still resume playback.
     */
    public void requestPlay(boolean fromBegin) {
        mPlayRequested = true;
        startVideo(fromBegin);
    }

    /**
     * Clearing the request also stops setMask and onCompletion from starting playback again.
     */
    public void requestPause() {
        mPlayRequested = false;
        pause();
    }

    public boolean isPlayRequested() {
        return mPlayRequested;
    }
}
