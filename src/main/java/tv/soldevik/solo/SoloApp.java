/*
 * Sets up process-wide services when the app starts: a job queue with one to three consumers, the
 * global image loader with default settings, and the remote config refresh service. Other code
 * reaches them through the static instance, which is set only once onCreate has run, and through
 * the tracker that is made on first use.
 */
package tv.soldevik.solo;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

import tv.soldevik.solo.services.UpdateRemoteConfigService;

/**
 * The application: owns the job queue, sets up the image loader and starts the remote config
 * refresh, which then re-arms itself.
 */
public class SoloApp extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static SoloApp sInstance;

    private JobManager mJobManager;
    private Tracker mTracker;

    public static SoloApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mJobManager = new JobManager(this, new Configuration.Builder(this)
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .build());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        startService(new Intent(this, UpdateRemoteConfigService.class));
    }

    public JobManager getJobManager() {
        return mJobManager;
    }

    /**
     * Synchronized so that callers on several threads share one Tracker, which is made on the
     * first call.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
