/*
 * Renders filter previews of one still frame offscreen on a dedicated GL thread and returns each
 * result as a Bitmap to the thread that built the generator. Callers set the frame, mask and
 * optional custom background, then call applyFilter. Only one request is on the GL thread at a
 * time; later requests wait in a FIFO queue, and their listeners are kept in a map keyed by filter
 * model. Each input setter first cancels pending work by passing null to the listeners. Texture
 * uploads and shader rebuilds are queued as tasks that run on the GL thread at the start of the
 * next draw.
 */
package tv.soldevik.solo.helpers;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.soldevik.solo.model.ComplexFilterModel;
import tv.soldevik.solo.opengl.FilterManager;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.opengl.PixelBuffer;
import tv.soldevik.solo.opengl.ShaderUtils;
import tv.soldevik.solo.opengl.VideoShader;

public class FilterPreviewGenerator {

    private static final String TAG = FilterPreviewGenerator.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * True while no request is on the GL thread; it is cleared when a request is sent and set
     * again only in onBitmapReceived.
     */
    private boolean mCanApplyFilter = true;
    /**
     * Set when the input changes while a request is in flight; that request's preview is then
     * dropped, since it shows the old input.
     */
    private boolean mInFlightStale;
    /**
     * Holds requests that arrive while another is in flight, served oldest first; the same model
     * can appear more than once and uses the map's latest listener.
     */
    private final Queue<ComplexFilterModel> mFiltersQueue = new LinkedList<>();
    /**
     * Keyed by model equality, so applying the same model again replaces its listener; entries
     * stay after delivery and are removed only by clearFilterQueue.
     */
    private final Map<ComplexFilterModel, OnFilterAppliedListener> mFilterListenersMap = new HashMap<>();

    private final FilterPreviewRenderer mRenderer;
    private final FilterPreviewThreadHandler mCallBackHandler;
    private final GLThread mGLThread;

    /**
     * The GL thread creates its handler inside run(). getHandler waits for it, so a request made
     * right after construction is not lost.
     */
    public FilterPreviewGenerator() {
        mRenderer = new FilterPreviewRenderer();

        // The no-argument Handler binds to the calling thread's Looper, so results arrive on that
        // thread, and that thread must have a Looper.
        mCallBackHandler = new FilterPreviewThreadHandler(this);
        mGLThread = new GLThread(mRenderer, mCallBackHandler);
        mGLThread.setName("GLThread");
        mGLThread.start();
    }

    public void setFrame(Bitmap frame) {
        // Cancels queued and in-flight previews before the new input is queued, because those
        // previews were requested for the old input.
        clearFilterQueue();
        mRenderer.setFrame(frame);
    }

    public void setMask(Bitmap mask) {
        clearFilterQueue();
        mRenderer.setMask(mask);
    }

    public void setCustomBG(Bitmap customBG) {
        clearFilterQueue();
        mRenderer.setCustomBG(customBG);
    }

    public void setUseCustomBG(boolean useCustomBG) {
        clearFilterQueue();
        mRenderer.setUseCustomBG(useCustomBG);
    }

    public void applyFilter(@NonNull ComplexFilterModel filterModel, @NonNull OnFilterAppliedListener listener) {
        // Registered before sending, so the listener is found when the bitmap returns, even if the
        // request waits in the queue first.
        mFilterListenersMap.put(filterModel, listener);
        sendApplyFilterRequest(filterModel);
    }

    private void sendApplyFilterRequest(@NonNull ComplexFilterModel filterModel) {
        if (mCanApplyFilter) {
            mCanApplyFilter = false;
            // The model is set on the renderer now, and its shader is rebuilt on the GL thread
            // before the next draw.
            mRenderer.changeFilter(filterModel);
            GLThreadHandler handler = mGLThread.getHandler();
            // getHandler blocks until the GL thread is ready and returns null only if this thread
            // was interrupted, in which case nothing is sent.
            if (handler != null) {
                handler.sendBitmapRequest(filterModel);
            }
        } else {
            addToQueue(filterModel);
        }
    }

    private void onBitmapReceived(ComplexFilterModel filterModel, Bitmap bitmap) {
        // Example: request A is in flight, and setFrame clears the map and sets the stale flag;
        // then applyFilter(A) is called again and is queued. The old bitmap for A arrives and is
        // dropped because of the flag, and the new A request is then sent.
        if (!mInFlightStale && mFilterListenersMap.containsKey(filterModel)) {
            mFilterListenersMap.get(filterModel).onFilterApplied(bitmap);
        }
        // Reset for every result, because at most one request is in flight and the flag only ever
        // refers to that one.
        mInFlightStale = false;
        mCanApplyFilter = true;
        if (!isQueueEmpty()) {
            sendApplyFilterRequest(getFilterFromQueue());
        }
    }

    private void addToQueue(ComplexFilterModel filterModel) {
        mFiltersQueue.add(filterModel);
    }

    private boolean isQueueEmpty() {
        return mFiltersQueue.isEmpty();
    }

    private ComplexFilterModel getFilterFromQueue() {
        return mFiltersQueue.poll();
    }

    private void clearFilterQueue() {
        // Every registered listener gets null, whether its request is queued, in flight or already
        // answered.
        for (Map.Entry<ComplexFilterModel, OnFilterAppliedListener> pair : mFilterListenersMap.entrySet()) {
            pair.getValue().onFilterApplied(null);
        }
        mFilterListenersMap.clear();
        mFiltersQueue.clear();
        // Stale only if a request is still on the GL thread; when nothing is in flight, there is
        // no result to drop.
        mInFlightStale = !mCanApplyFilter;
    }

    /**
     * Frees the offscreen buffer and quits the GL thread's looper; messages still pending there
     * are dropped.
     */
    public void sendShutdown() {
        GLThreadHandler handler = mGLThread.getHandler();
        if (handler != null) {
            handler.sendShutdown();
        }
    }

    /**
     * Holds the preview's GL state: three textures and the current VideoShader. The setters can be
     * called from any thread and only queue work for onDrawFrame; changeFilter is the exception,
     * because it also writes the model field directly.
     */
    class FilterPreviewRenderer implements GLSurfaceView.Renderer {
        private static final int FRAME_TEXTURE = 0;
        private static final int MASK_TEXTURE = 1;
        private static final int CUSTOM_BG_TEXTURE = 2;
        private static final int TEXTURES_COUNT = 3;

        private VideoShader mFilterShader;
        private final Queue<Runnable> mRunOnDraw = new LinkedList<>();
        private int[] mTextureID = new int[TEXTURES_COUNT];
        private int mWidth;
        private int mHeight;
        private boolean mUseCustomBG;
        /**
         * Starts as a NONE filter, so a rebuild started by setUseCustomBG before any changeFilter
         * still has a model.
         */
        private ComplexFilterModel mFilterModel = new ComplexFilterModel(FilterType.NONE);

        public FilterPreviewRenderer() {
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            initTextures();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Kept so that each later shader rebuild passes the surface size to
            // onOutputSizeChanged.
            mWidth = width;
            mHeight = height;
            GLES20.glViewport(0, 0, width, height);
            ShaderUtils.setDefaultColor();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Queued uploads and rebuilds run first, so this draw already uses the latest inputs
            // and shader.
            runAllOnDrawTasks();
            if (mUseCustomBG) {
                mFilterShader.onDraw(getFrameTexture(), getMaskTexture(), getCustomBgTexture());
            } else {
                mFilterShader.onDraw(getFrameTexture(), getMaskTexture());
            }
        }

        public void setFrame(final Bitmap frame) {
            Log.d(TAG, "FilterPreviewRenderer setFrame: " + frame);
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // Runs on the GL thread and uploads into the texture name generated in
                    // onSurfaceCreated.
                    ShaderUtils.loadTexture(true, frame, getFrameTexture());
                    ShaderUtils.checkGlError("PreviewRenderer load frame");
                }
            });
        }

        public void setMask(final Bitmap mask) {
            Log.d(TAG, "FilterPreviewRenderer setMask: " + mask);
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    ShaderUtils.loadTexture(true, mask, getMaskTexture());
                    ShaderUtils.checkGlError("PreviewRenderer load mask");
                }
            });
        }

        public void setCustomBG(final Bitmap customBG) {
            Log.d(TAG, "FilterPreviewRenderer setCustomBG: " + customBG);
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    ShaderUtils.loadTexture(true, customBG, getCustomBgTexture());
                    ShaderUtils.checkGlError("PreviewRenderer load customBG");
                }
            });
        }

        public void setUseCustomBG(final boolean useCustomBG) {
            Log.d(TAG, "FilterPreviewRenderer setUseCustomBG: " + useCustomBG);
            // The flag changes on the GL thread together with the rebuild, so a draw in flight
            // never sees a flag that does not match its shader.
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    mUseCustomBG = useCustomBG;
                    updateShader();
                }
            });
        }

        public void changeFilter(ComplexFilterModel filterModel) {
            // Written on the caller's thread; the queued rebuild reads it later on the GL thread,
            // so it uses whatever model was set last.
            mFilterModel = filterModel;
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    updateShader();
                }
            });
        }

        private void updateShader() {
            // The previous shader is destroyed before its replacement is built; on the first
            // build, nothing is destroyed.
            if (mFilterShader != null) {
                destroyEffect();
            }
            // A single-filter model gets a one-effect shader from its portrait filter; otherwise
            // the portrait and background filters each get their own effect.
            if (mFilterModel.isSingleFilter()) {
                mFilterShader = new VideoShader(true, mUseCustomBG, FilterManager.getEffect(mFilterModel.getPortraitFilter()));
            } else {
                mFilterShader = new VideoShader(true, mUseCustomBG, FilterManager.getEffect(mFilterModel.getPortraitFilter()), FilterManager.getEffect(mFilterModel.getBackgroundFilter()));
            }
            mFilterShader.onOutputSizeChanged(mWidth, mHeight);
        }

        private void destroyEffect() {
            mFilterShader.destroy();
        }

        public int getFrameTexture() {
            return mTextureID[FRAME_TEXTURE];
        }

        public int getMaskTexture() {
            return mTextureID[MASK_TEXTURE];
        }

        public int getCustomBgTexture() {
            return mTextureID[CUSTOM_BG_TEXTURE];
        }

        private void initTextures() {
            // Fills mTextureID with three names in the order FRAME, MASK, CUSTOM_BG, which matches
            // the index constants.
            GLES20.glGenTextures(TEXTURES_COUNT, mTextureID, 0);
        }

        private void runOnDraw(Runnable runnable) {
            // Locked because setters add tasks from other threads while the GL thread drains the
            // queue.
            synchronized (mRunOnDraw) {
                mRunOnDraw.add(runnable);
            }
        }

        private void runAllOnDrawTasks() {
            synchronized (mRunOnDraw) {
                // Tasks run in the order they were queued, so setFrame followed by changeFilter
                // uploads the frame before the rebuild; a setter called during draining waits for
                // the lock.
                while (!mRunOnDraw.isEmpty()) {
                    mRunOnDraw.poll().run();
                }
            }
        }
    }

    /**
     * Owns a Looper, the offscreen PixelBuffer and the handler that receives requests; the
     * generator's GL work runs on this thread.
     */
    private static class GLThread extends Thread {

        private final GLSurfaceView.Renderer mRenderer;
        private final FilterPreviewThreadHandler mCallBackHandler;
        private PixelBuffer mPixelBuffer;
        private GLThreadHandler mHandler;
        private final Object mHandlerLock = new Object();

        public GLThread(GLSurfaceView.Renderer renderer, FilterPreviewThreadHandler callBackHandler) {
            mRenderer = renderer;
            mCallBackHandler = callBackHandler;
        }

        @Override
        public void run() {
            Log.d(TAG, "GLThread run: start");
            Looper.prepare();
            synchronized (mHandlerLock) {
                // Built after Looper.prepare, so its messages are handled on this thread;
                // notifyAll wakes any caller waiting in getHandler.
                mHandler = new GLThreadHandler(this);
                mHandlerLock.notifyAll();
            }
            // Messages sent after the handler is published are not handled until Looper.loop
            // below, so the 200x200 buffer and its renderer exist before any request is processed.
            mPixelBuffer = new PixelBuffer(200, 200);
            mPixelBuffer.setRenderer(mRenderer);

            // Blocks here handling messages until shutdown quits the looper, and then run()
            // returns.
            Looper.loop();
            Log.d(TAG, "GLThread run: end");
        }

        /**
         * Waits until run() has created the handler; null only if the waiting thread is interrupted.
         */
        public GLThreadHandler getHandler() {
            synchronized (mHandlerLock) {
                while (mHandler == null) {
                    try {
                        mHandlerLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                return mHandler;
            }
        }

        public void generateImage(ComplexFilterModel filterModel) {
            // Runs on the GL thread for each request; the bitmap read from the buffer is posted
            // back with its model.
            mCallBackHandler.onBitmapReceived(filterModel, mPixelBuffer.getBitmap());
        }

        private void shutdown() {
            Log.d(TAG, "GLThread shutdown");
            mPixelBuffer.destroy();
            Looper.myLooper().quit();
        }
    }

    /**
     * Moves requests from the generator's thread into the GL thread's message queue; it holds the
     * thread weakly and logs and drops messages once the thread is gone.
     */
    private static class GLThreadHandler extends Handler {

        private static final int MSG_BITMAP_REQUEST = 1;
        private static final int MSG_SHUTDOWN = 5;
        private WeakReference<GLThread> mWeakRenderThread;

        public GLThreadHandler(GLThread renderThread) {
            mWeakRenderThread = new WeakReference<>(renderThread);
        }

        public void sendBitmapRequest(ComplexFilterModel filterModel) {
            sendMessage(obtainMessage(MSG_BITMAP_REQUEST, filterModel));
        }

        public void sendShutdown() {
            Log.d(TAG, "GLThreadHandler sendShutdown: ");
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            GLThread glThread = mWeakRenderThread.get();
            if (glThread == null) {
                Log.w(TAG, "GLThreadHandler.handleMessage: weak ref is null");
            } else {
                switch (what) {
                    case MSG_BITMAP_REQUEST:
                        glThread.generateImage((ComplexFilterModel) msg.obj);
                        break;
                    case MSG_SHUTDOWN:
                        glThread.shutdown();
                        break;
                    default:
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }
    }

    /**
     * Carries each result from the GL thread back to the thread that built the generator and calls
     * onBitmapReceived there; it holds the generator weakly.
     */
    private static class FilterPreviewThreadHandler extends Handler {

        private static final int MSG_BITMAP_RECEIVED = 99;
        private WeakReference<FilterPreviewGenerator> mWeakGenerator;
        private ComplexFilterModel mFilterModel;


        public FilterPreviewThreadHandler(FilterPreviewGenerator generator) {
            mWeakGenerator = new WeakReference<>(generator);
        }

        public void onBitmapReceived(ComplexFilterModel filterModel, Bitmap bitmap) {
            // The model is passed in a field and the bitmap in the message, and handleMessage
            // reads the field when it handles the message.
            mFilterModel = filterModel;
            sendMessage(obtainMessage(MSG_BITMAP_RECEIVED, bitmap));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            FilterPreviewGenerator generator = mWeakGenerator.get();
            if (generator == null) {
                Log.w(TAG, "FilterPreviewThreadHandler.handleMessage: weak ref is null");
            } else {
                switch (what) {
                    case MSG_BITMAP_RECEIVED:
                        generator.onBitmapReceived(mFilterModel, (Bitmap) msg.obj);
                        break;
                    default:
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }
    }

    /**
     * Receives the preview bitmap, or null when an input change cancelled the request.
     */
    public interface OnFilterAppliedListener {
        void onFilterApplied(Bitmap previewBitmap);
    }
}
