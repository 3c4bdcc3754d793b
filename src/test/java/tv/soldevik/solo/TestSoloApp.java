/*
 * Gives each Robolectric test a fresh application by setting the static state the app keeps back
 * to what a new process starts with. This happens before SoloApp's own onCreate runs, so anything
 * super.onCreate builds finds the cleared values.
 */
package tv.soldevik.solo;

import org.greenrobot.eventbus.EventBus;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;

import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.view.VideoSurfaceView;

/**
 * The application Robolectric makes for each test in place of SoloApp (it takes "Test" + the
 * manifest's name). One process runs every test, so the state the app keeps in statics for its
 * process's life is set back first, as a new process would have it, and the last test's job
 * queue is stopped.
 */
public class TestSoloApp extends SoloApp {

    /**
     * The previous test's application, kept so its job queue can be stopped.
     */
    private static SoloApp sLastApp;

    @Override
    public void onCreate() {
        if (sLastApp != null) {
            // Otherwise its jobs would keep running against the state this test sets up.
            sLastApp.getJobManager().stop();
        }
        sLastApp = this;
        // Cleared to null, as in a fresh process, so objects from the last test are not reused.
        reset(PreferenceManager.class, "mSharedPreferences", null);
        reset(RemoteConfigManager.class, "mSharedPreferences", null);
        reset(RecordedFilesStorageHelper.class, "mInstance", null);
        reset(EventBus.class, "defaultInstance", null);
        // A click leaves ButterKnife's clicks off until the main looper runs; a test can end before.
        reset(DebouncingOnClickListener.class, "enabled", true);
        // The video view's filter choices, set back to their starting values.
        reset(VideoSurfaceView.class, "mPortraitFilterType", FilterType.NORMAL);
        reset(VideoSurfaceView.class, "mBackgroundFilterType", FilterType.NORMAL);
        reset(VideoSurfaceView.class, "mBothFilterType", FilterType.NORMAL);
        reset(VideoSurfaceView.class, "mSelectedFilterCategory", 2);
        super.onCreate();
    }

    /**
     * Sets a static field by name, private or not. A primitive field takes its value unboxed, as
     * for the boolean and the int above. A missing field stops the run with IllegalStateException.
     */
    private static void reset(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
