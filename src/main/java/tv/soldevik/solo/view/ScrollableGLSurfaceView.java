/*
 * Wraps a GLSurfaceView whose renderer draws a bitmap or video frames from a SurfaceTexture
 * through ScrollableShader, with GLRecorder calls around each draw. Main-thread calls reach the
 * renderer only through queueEvent followed by requestRender, because frames are drawn only on
 * request. For video, setVideoFilePath prepares a DemoPlayer while the renderer creates a Surface
 * on the GL thread and posts it back. Whichever of the two arrives second attaches the Surface and
 * seeks to the part start. Frame callbacks and the end of playback lead to onPartEnd, which
 * finishes a pending recording and loops the part.
 */
package tv.soldevik.solo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import com.research.GLRecorder.GLRecorder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.soldevik.solo.exo.DemoPlayer;
import tv.soldevik.solo.exo.ExtractorRendererBuilder;
import tv.soldevik.solo.helpers.MediaHelpers;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.opengl.ScrollableShader;
import tv.soldevik.solo.opengl.ShaderUtils;
import tv.soldevik.solo.tasks.SaveBitmapToFileTask;

/**
 * The import screen's square preview of a video or a photo: drag pans and pinch zooms the visible
 * crop, the chosen part of the video plays in a loop, and what is visible is recorded or saved as
 * a picture. The player is used on the main thread; GL work runs on the GL thread.
 */
@SuppressLint("ViewConstructor")
public class ScrollableGLSurfaceView extends GLSurfaceView {

    private static final String TAG = "ScrollableGLSurfaceView";
    /**
     * Side of the square output that GLRecorder.init is given for recordings.
     */
    private static final int RECORD_SIZE = 480;
    /**
     * Side of the square picture read back for takePicture.
     */
    private static final int PHOTO_SIZE = 720;
    /**
     * ScrollableShader shrinks each side by 2 / 70 of itself per unit of zoom.
     */
    private static final float ZOOM_UNITS_PER_SCALE = 35f;

    private final Context mContext;
    private final boolean mIsPhoto;
    private final ScrollableRenderer mRenderer;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    /**
     * Drag and pinch are ignored until handleScroll and handleZoom turn them on.
     */
    private boolean mHandleScroll;
    private boolean mHandleZoom;

    private DemoPlayer mDemoPlayer;
    private boolean mPlayerPrepared;
    private Surface mSurface;
    private int mTotalFramesCount;
    private int mRotation;
    private double mFrameRate;
    private int mStartMs;
    private int mEndMs;
    /**
     * Kept apart from the player's own state, so a request made before the player is prepared
     * still shows in isPlaying and decides the looping in onPartEnd.
     */
    private boolean mPlayRequested;
    /**
     * mNeedToRecord marks a recording set up by recordVideo. mRecordingStarted marks that
     * GLRecorder was actually started, so the ending code runs once per recording.
     */
    private boolean mNeedToRecord;
    private boolean mRecordingStarted;
    private String mVideoFileName;
    private SurfaceRecordListener mSurfaceRecordListener;

    public ScrollableGLSurfaceView(Context context, boolean isPhoto) {
        super(context);
        mContext = context;
        mIsPhoto = isPhoto;

        setEGLContextClientVersion(2);
        // Asks to keep the EGL context while paused. If it is still recreated, onSurfaceCreated
        // rebuilds the shader, texture and SurfaceTexture.
        setPreserveEGLContextOnPause(true);
        mRenderer = new ScrollableRenderer();
        // The config comes from GLRecorder, and the chosen config is handed back to
        // GLRecorder.init in onSurfaceChanged.
        setEGLConfigChooser(GLRecorder.getEGLConfigChooser());
        setRenderer(mRenderer);
        // Frames are drawn only when requested, which is why every state change below is followed
        // by requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls are dropped during a pinch, so two fingers only zoom. The distance is
                // the previous position minus the current one: a 108 px drag to the right on a
                // 1080 px view gives -0.1.
                if (mHandleScroll && !mScaleGestureDetector.isInProgress()) {
                    // The texture's v axis points up, the screen's y axis down.
                    scrollTexture(distanceX / getWidth(), -distanceY / getHeight());
                }
                return true;
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // With a scale factor of 1.25, 35 * (1 - 0.8) gives 7 zoom units.
                if (mHandleZoom) {
                    // Growing the picture by s shows 1 / s of each side.
                    scaleTexture(ZOOM_UNITS_PER_SCALE * (1 - 1 / detector.getScaleFactor()));
                }
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector is fed first, so isInProgress is already current when onScroll checks
        // it. Every event is consumed.
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public void handleScroll(boolean handleScroll) {
        mHandleScroll = handleScroll;
    }

    public void handleZoom(boolean handleZoom) {
        mHandleZoom = handleZoom;
    }

    /**
     * Drops the previous clip or photo before the next one is set.
     */
    public void clear() {
        // Pausing first also clears the play request. The photo is dropped on the GL thread, since
        // the renderer uses it there.
        pauseVideo();
        releasePlayer();
        mStartMs = 0;
        mEndMs = 0;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setPhoto(null);
            }
        });
    }

    public void setTotalFramesCount(int totalFramesCount) {
        mTotalFramesCount = totalFramesCount;
    }

    public void setFramesRotation(int rotation) {
        mRotation = rotation;
    }

    /**
     * Starts from the middle square of the picture as shown (turned by the rotation), since the
     * preview and the recording are square.
     */
    public void setInputSize(int width, int height) {
        // setFramesRotation must be called first. For example, 1920 x 1080 turned 90 degrees shows
        // 1080 wide and 1920 tall, so side is 0.5625 and the rect is {0, 0.21875, 1, 0.78125} in
        // the unit square.
        float shownWidth = mRotation % 180 == 0 ? width : height;
        float shownHeight = mRotation % 180 == 0 ? height : width;
        final float[] rect;
        if (shownWidth > shownHeight) {
            float side = shownHeight / shownWidth;
            rect = new float[]{(1 - side) / 2, 0, (1 + side) / 2, 1};
        } else {
            float side = shownWidth / shownHeight;
            rect = new float[]{0, (1 - side) / 2, 1, (1 + side) / 2};
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // If the shader does not exist yet, the rect is stored and applied in
                // onSurfaceCreated.
                mRenderer.setTextureRect(rect);
            }
        });
        requestRender();
    }

    public void setFrameRate(double frameRate) {
        mFrameRate = frameRate;
    }

    public void showPhoto(final Bitmap photo) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setPhoto(photo);
            }
        });
        requestRender();
    }

    public void setVideoFilePath(Uri uri) {
        // Any previous player is released first, so only one player ever holds the Surface.
        releasePlayer();
        mDemoPlayer = new DemoPlayer(new ExtractorRendererBuilder(mContext,
                MediaHelpers.getUserAgent(mContext, "ExoPlayerDemo"), uri));
        mDemoPlayer.setOnFrameChangeListener(mFrameChangeListener);
        mDemoPlayer.addListener(mPlayerListener);
        try {
            mDemoPlayer.prepare();
            mPlayerPrepared = true;
            // If the Surface is not ready yet, onSurfaceReady attaches it later, whichever of the
            // two comes first.
            if (mSurface != null) {
                mDemoPlayer.setSurface(mSurface);
                showStart();
            }
        } catch (Exception e) {
            // A failed prepare leaves mPlayerPrepared false, so play, seek and showFrame do
            // nothing until another path is set.
            Log.e(TAG, "media player prepare failed", e);
        }
    }

    public void setVolume(float volume) {
        if (mDemoPlayer != null) {
            mDemoPlayer.setVolume(volume);
        }
    }

    /**
     * The part of the clip that plays in a loop and is recorded.
     */
    public void setPlaybackMs(int startMs, int endMs) {
        mStartMs = startMs;
        mEndMs = endMs;
    }

    public void setEndPos(int endMs) {
        mEndMs = endMs;
    }

    public void showFrame(int frame) {
        if (mPlayerPrepared) {
            // Converts the frame to the millisecond position that seekTo also gets as mStartMs,
            // clamped to the last frame: frame 45 at 30 fps gives 1500.
            mDemoPlayer.seekTo((long) (Math.min(frame, mTotalFramesCount - 1) * 1000 / mFrameRate));
        }
    }

    public int getRealVideoStartMS() {
        return mStartMs;
    }

    public int getSelectedPartDurationMS() {
        return mEndMs - mStartMs;
    }

    /**
     * Recording starts with the next startVideo and ends at the end of the part.
     */
    public void recordVideo(String videoFileName, SurfaceRecordListener listener) {
        mVideoFileName = videoFileName;
        mSurfaceRecordListener = listener;
        mNeedToRecord = true;
        // Only the output is set here. GLRecorder.startRecording waits for the next startVideo on
        // a prepared player.
        GLRecorder.setRecordOutputFile(videoFileName);
    }

    public boolean isRecording() {
        return mNeedToRecord;
    }

    public void takePicture(final String photoFile, final FileSavedListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.takePicture(photoFile, listener);
            }
        });
        requestRender();
    }

    public void startVideo(boolean fromBegin) {
        mPlayRequested = true;
        if (!mPlayerPrepared) {
            return;
        }
        if (fromBegin) {
            // Seeks to the part start. The pts check in onFrameChanged then catches the part end.
            mDemoPlayer.seekTo(mStartMs);
        }
        // Looping calls startVideo again, so the guard starts GLRecorder only once per recording.
        if (mNeedToRecord && !mRecordingStarted) {
            mRecordingStarted = true;
            GLRecorder.startRecording();
        }
        mDemoPlayer.start();
    }

    public void pauseVideo() {
        mPlayRequested = false;
        if (mPlayerPrepared && mDemoPlayer.isPlaying()) {
            mDemoPlayer.pause();
        }
    }

    /**
     * Reports the requested play state, not the player's own.
     */
    public boolean isPlaying() {
        return mPlayRequested;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused along with the GL thread and the play request is cleared, so the view
        // stays paused until startVideo is called again.
        pauseVideo();
    }

    public void onDestroy() {
        releasePlayer();
    }

    private void releasePlayer() {
        if (mDemoPlayer != null) {
            mDemoPlayer.release();
            mDemoPlayer = null;
            // The flag follows the player, so later calls never reach a released one.
            mPlayerPrepared = false;
        }
    }

    private void showStart() {
        // Moves to the part start unless play has already been requested.
        if (!mPlayRequested) {
            mDemoPlayer.seekTo(mStartMs);
        }
    }

    /**
     * Called on the main thread once the renderer has the texture the video plays into.
     */
    private void onSurfaceReady(Surface surface) {
        // Kept so that a player created later by setVideoFilePath can be attached to it.
        mSurface = surface;
        if (mPlayerPrepared) {
            mDemoPlayer.setSurface(surface);
            showStart();
        }
    }

    private void scrollTexture(final float deltaX, final float deltaY) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.scrollTexture(deltaX, deltaY);
            }
        });
        requestRender();
    }

    private void scaleTexture(final float scaleFactor) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.scaleTexture(scaleFactor);
            }
        });
        requestRender();
    }

    /**
     * The end of the part (or of the clip) ends a recording and loops while play is requested.
     */
    private void onPartEnd() {
        if (mRecordingStarted) {
            // Both flags are cleared and the recorder stopped before the loop restarts, so the
            // repeated pass is not recorded and another recording needs a new recordVideo.
            mRecordingStarted = false;
            mNeedToRecord = false;
            GLRecorder.stopRecording();
            if (mSurfaceRecordListener != null) {
                mSurfaceRecordListener.onSuccess(mVideoFileName);
            }
        }
        if (mPlayRequested) {
            // Replays from the part start for as long as play is requested.
            startVideo(true);
        }
    }

    private final DemoPlayer.OnFrameChangeListener mFrameChangeListener = new DemoPlayer.OnFrameChangeListener() {
        @Override
        public void onFrameChanged(int frame, long pts) {
            // mEndMs is multiplied by 1000, so pts is compared in microseconds: an end at 5000 ms
            // is reached at pts 5,000,000.
            if (pts >= mEndMs * 1000L) {
                onPartEnd();
            }
        }
    };

    private final DemoPlayer.Listener mPlayerListener = new DemoPlayer.Listener() {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            // The end of the clip also ends the part, for parts that run to the clip's end.
            if (playbackState == DemoPlayer.STATE_ENDED) {
                onPartEnd();
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "player error", e);
            // Only a recording that actually started is ended and reported as failed; the play
            // request stays as it was.
            if (mRecordingStarted) {
                mRecordingStarted = false;
                mNeedToRecord = false;
                GLRecorder.stopRecording();
                if (mSurfaceRecordListener != null) {
                    mSurfaceRecordListener.onFail(e.getMessage());
                }
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }
    };

    private class ScrollableRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        /**
         * Texture transform given to the shader: a vertical flip for a photo, or the
         * SurfaceTexture's latest matrix for video.
         */
        private final float[] mSTMatrix = new float[16];
        private ScrollableShader mShader;
        private EGLConfig mEGLConfig;
        private int mWidth;
        private int mHeight;
        private int mTextureId;
        private SurfaceTexture mSurfaceTexture;
        /**
         * Set by frame callbacks and read and cleared on the GL thread, both under the renderer's
         * lock.
         */
        private boolean mUpdateSurface;
        private float[] mTextureRect = {0, 0, 1, 1};
        private Bitmap mPhoto;
        private boolean mPhotoLoaded;
        private boolean mTakePicture;
        private String mPhotoFileName;
        private FileSavedListener mFileSavedListener;

        @Override
        public void onSurfaceCreated(GL10 glUnused, EGLConfig eglConfig) {
            Log.d(TAG, "onSurfaceCreated");
            mEGLConfig = eglConfig;
            mShader = new ScrollableShader(mIsPhoto);
            // Reapplies a rect that was set before the shader existed, or applies it again after
            // the context is recreated.
            setTextureRect(mTextureRect);

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            Matrix.setIdentityM(mSTMatrix, 0);
            if (mIsPhoto) {
                // Bitmap rows run top down, the texture's v axis bottom up.
                Matrix.translateM(mSTMatrix, 0, 0, 1, 0);
                Matrix.scaleM(mSTMatrix, 0, 1, -1, 1);
                // A new context holds no texture data, so the photo is uploaded again on the next
                // draw.
                mPhotoLoaded = false;
            } else {
                // A SurfaceTexture left from an earlier context is released before its replacement
                // is made.
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                }
                mSurfaceTexture = new SurfaceTexture(mTextureId);
                mSurfaceTexture.setOnFrameAvailableListener(this);
                final Surface surface = new Surface(mSurfaceTexture);
                // The Surface goes to the main thread, where the player is used.
                post(new Runnable() {
                    @Override
                    public void run() {
                        onSurfaceReady(surface);
                    }
                });
            }
        }

        @Override
        public void onSurfaceChanged(GL10 glUnused, int width, int height) {
            mWidth = width;
            mHeight = height;
            GLES20.glViewport(0, 0, width, height);
            mShader.onOutputSizeChanged(width, height);
            // The recorder gets the view's size and the RECORD_SIZE square output, and is set up
            // again whenever the size changes.
            GLRecorder.init(0, width, height, mEGLConfig, RECORD_SIZE, RECORD_SIZE, null);
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            mUpdateSurface = true;
            requestRender();
        }

        @Override
        public void onDrawFrame(GL10 glUnused) {
            if (mIsPhoto) {
                if (mPhoto != null && !mPhotoLoaded) {
                    // Retried on every frame until the upload succeeds.
                    mPhotoLoaded = ShaderUtils.loadTexture(false, mPhoto, mTextureId);
                }
            } else {
                synchronized (this) {
                    // A new frame is taken only when one has arrived; updateTexImage has to run on
                    // this GL thread, which owns the texture.
                    if (mUpdateSurface) {
                        mSurfaceTexture.updateTexImage();
                        mSurfaceTexture.getTransformMatrix(mSTMatrix);
                        mUpdateSurface = false;
                    }
                }
            }

            GLRecorder.beginDraw();
            mShader.onDraw(mTextureId, mSTMatrix);
            GLRecorder.endDraw();

            // The picture is read after the frame is drawn, so it matches what is shown.
            if (mTakePicture) {
                savePicture();
            }
        }

        void setTextureRect(float[] rect) {
            mTextureRect = rect;
            // With no shader yet, the rect waits in mTextureRect for onSurfaceCreated.
            if (mShader != null) {
                mShader.showTextureRect(rect[0], rect[1], rect[2], rect[3]);
            }
        }

        void scrollTexture(float deltaX, float deltaY) {
            // Unlike the rect, gestures that arrive before the shader exists are dropped.
            if (mShader != null) {
                mShader.onScrollTexture(deltaX, deltaY);
            }
        }

        void scaleTexture(float scaleFactor) {
            if (mShader != null) {
                mShader.onScaleTexture(scaleFactor);
            }
        }

        void setPhoto(Bitmap photo) {
            mPhoto = photo;
            // Marks the bitmap for upload on the next drawn frame.
            mPhotoLoaded = false;
        }

        void takePicture(String photoFileName, FileSavedListener listener) {
            mPhotoFileName = photoFileName;
            mFileSavedListener = listener;
            mTakePicture = true;
        }

        /**
         * A failed read is tried again on the next drawn frame. The file is written from the main
         * thread, where the listener hears of it.
         */
        private void savePicture() {
            final Bitmap picture = MediaHelpers.takePictureFromSurface(0, mWidth, mHeight, PHOTO_SIZE, PHOTO_SIZE);
            if (picture != null) {
                mTakePicture = false;
                // The name and listener are copied before posting, so a takePicture arriving in
                // the meantime cannot change the target of this save.
                final String fileName = mPhotoFileName;
                final FileSavedListener listener = mFileSavedListener;
                post(new Runnable() {
                    @Override
                    public void run() {
                        new SaveBitmapToFileTask(true, fileName, listener).execute(picture);
                    }
                });
            }
        }
    }
}
