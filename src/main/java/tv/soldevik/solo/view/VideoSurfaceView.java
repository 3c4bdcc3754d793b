/*
 * Wraps a GLES 2 surface whose VideoViewRenderer plays and filters video, and forwards most calls
 * to that renderer through queueEvent so they run on the GL thread. An ExoPlayer-based DemoPlayer
 * is built on the first setVideoFileUri call, handed to the renderer on that call and on each
 * onResume, and released when the view detaches. Filter choices arrive as EventBus events, which
 * the view receives between onResume and onPause; they are kept in static fields and then pushed
 * to the renderer. isRecording and isPlaying query the renderer directly on the caller's thread.
 */
package tv.soldevik.solo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.research.GLRecorder.GLRecorder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FilterAdjusterChangeEvent;
import tv.soldevik.solo.events.SingleFilterChangedEvent;
import tv.soldevik.solo.events.TwoFilterChangeEvent;
import tv.soldevik.solo.exo.DemoPlayer;
import tv.soldevik.solo.exo.EventLogger;
import tv.soldevik.solo.exo.ExtractorRendererBuilder;
import tv.soldevik.solo.helpers.MediaHelpers;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.interfaces.OnCompletionListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.model.FrameMaskModel;
import tv.soldevik.solo.opengl.FilterType;

@SuppressLint("ViewConstructor")
public class VideoSurfaceView extends GLSurfaceView {

    private static final String TAG = "VideoSurfaceView";
    private Context mContext;
    private VideoViewRenderer mRenderer;
    private EventLogger mEventLogger;
    private DemoPlayer mExoDemoPlayer;
    /**
     * Static, so the filter choice is shared by every instance and outlives any single view.
     */
    private static FilterType mPortraitFilterType = FilterType.NORMAL;
    private static FilterType mBackgroundFilterType = FilterType.NORMAL;
    private static FilterType mBothFilterType = FilterType.NORMAL;
    // 0 - portrait, 1 - background, 2 - both
    private static int mSelectedFilterCategory = 2;


    public VideoSurfaceView(Context context, boolean isPhoto) {
        super(context);
        init(context, isPhoto);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, boolean recordTypePhoto) {
        super(context, attrs);
        init(context, recordTypePhoto);
    }

    private void init(Context context, boolean isPhoto) {
        mContext = context;

        setEGLContextClientVersion(2);
        // Keeps the GL context, and the renderer's GL objects with it, across onPause where the
        // device allows.
        setPreserveEGLContextOnPause(true);

        mRenderer = new VideoViewRenderer(mContext, this, isPhoto);

        // GLSurfaceView requires the config chooser to be set before setRenderer.
        setEGLConfigChooser(GLRecorder.getEGLConfigChooser());
        setRenderer(mRenderer);
        // Frames are drawn only when a render is requested, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setOnCompletionListener(listener);
            }
        });
    }

    public void setVideoFileUri(Uri fileUri) {

        // Only the first call builds a player; later calls hand the same player to the renderer
        // again, whatever Uri they pass. The event logger receives general, info and internal
        // error callbacks.
        if (mExoDemoPlayer == null) {
            mExoDemoPlayer = new DemoPlayer(new ExtractorRendererBuilder(mContext,
                    MediaHelpers.getUserAgent(mContext, "ExoPlayerDemo"), fileUri));
            mEventLogger = new EventLogger();
            mEventLogger.startSession();
            mExoDemoPlayer.addListener(mEventLogger);
            mExoDemoPlayer.setInfoListener(mEventLogger);
            mExoDemoPlayer.setInternalErrorListener(mEventLogger);
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setDemoPlayer(mExoDemoPlayer);
            }
        });
    }

    public void setTotalFramesCount(final int totalFramesCount) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setTotalFramesCount(totalFramesCount);
            }
        });
    }

    public void applyFilterChange() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.onFilterChanged(mSelectedFilterCategory, mPortraitFilterType, mBackgroundFilterType, mBothFilterType);
            }
        });
    }

    public boolean isRecording() {
        return mRenderer.isRecording();
    }

    public void recordVideo(final String fileName, final SurfaceRecordListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.recordVideo(fileName, listener);
            }
        });
    }

    public void takePicture(final String photoFile, final FileSavedListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.takePicture(photoFile, listener);
            }
        });
    }

    public void setMask(final int frameNum, final FrameMaskModel frameMaskModel) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setMask(frameNum, frameMaskModel);
            }
        });
    }

    public void startVideo(final boolean restart) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.requestPlay(restart);
            }
        });
    }

    public void pauseVideo() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.requestPause();
            }
        });
    }

    public boolean isPlaying() {
        return mRenderer.isPlayRequested();
    }

    public void showCustomBG(final boolean showBGVideo) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.showCustomBG(showBGVideo);
            }
        });
    }

    public void setBGVideoUri(final Uri uri, final VideoType type) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setBGVideoUri(uri, type);
            }
        });
    }

    @Override
    public void onResume() {

        // Guarded so repeated resumes do not register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Queued before super.onResume, so it runs once the GL thread resumes; this rehands the
        // player, which may be null if the view detached.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setDemoPlayer(mExoDemoPlayer);
            }
        });
        super.onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling both lets a later setVideoFileUri build a fresh player and logging session.
        if (mExoDemoPlayer != null) {
            mExoDemoPlayer.release();
            mExoDemoPlayer = null;
            mEventLogger.endSession();
            mEventLogger = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After unregistering, filter events that arrive while paused are not received at all.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        pauseVideo();
    }

    @Subscribe
    public void onEvent(SingleFilterChangedEvent event) {
        Log.d(TAG, "onEvent SingleFilterChange cat: " + event.getFilterCategory() + " effect " + event.getFilterType());
        mSelectedFilterCategory = event.getFilterCategory();
        // Category 2 sets all three types to the same filter; 0 or 1 sets one type; any other
        // value changes only the category before the renderer is told.
        switch (mSelectedFilterCategory) {
            case 0:
                mPortraitFilterType = event.getFilterType();
                break;
            case 1:
                mBackgroundFilterType = event.getFilterType();
                break;
            case 2:
                mBothFilterType = event.getFilterType();
                mBackgroundFilterType = event.getFilterType();
                mPortraitFilterType = event.getFilterType();
                break;
        }

        applyFilterChange();
    }

    @Subscribe
    public void onEvent(TwoFilterChangeEvent event) {
        Log.d(TAG, "onEvent TwofilterChange cat: " + event.getFilterCategory() + " p: " + event.getFilterP() + " bg: " + event.getFilterBG());
        mSelectedFilterCategory = event.getFilterCategory();
        // Sets the portrait and background types separately and leaves mBothFilterType unchanged.
        mPortraitFilterType = event.getFilterP();
        mBackgroundFilterType = event.getFilterBG();
        applyFilterChange();
    }

    @Subscribe
    public void onEvent(final FilterAdjusterChangeEvent event) {

        // Adjuster values are not stored here; the event object is passed straight through to the
        // GL thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.adjusterChange(event.getFilterCategory(), event.getFilterAdjusterValue());
            }
        });

    }

    public long getVideoDuration() {
        // Reads the player directly, so setVideoFileUri must have been called and the view not yet
        // detached.
        return mExoDemoPlayer.getDuration();
    }

    public void setVolume(float volume) {
        mExoDemoPlayer.setVolume(volume);
    }

}
