/*
 * Drives CustomProgressBar with Robolectric's main looper clock: advance runs every task due
 * within the given simulated time, which is how the bar's 10 ms ticks add progress. The listener
 * set in setUp counts max reports and stops the bar, and drawnPauseMarkers reads the markers back
 * through a recording Canvas.
 */
package tv.soldevik.solo.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The recording bar as CameraFragment drives it: max 10,000 ms, 10 ms updates, and a listener
 * that stops the bar when the max is reached (the fragment's synthetic ACTION_UP does that).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomProgressBarTest {
    private static final long MAX = 10000;

    private CustomProgressBar mBar;
    private int mMaxReachedCount;

    @Before
    public void setUp() {
        mBar = new CustomProgressBar(RuntimeEnvironment.getApplication(), null);
        mBar.setMaxProgress(MAX);
        mBar.setUpdateTimeMS(10);
        mBar.setProgressColor(Color.RED);
        mBar.setPauseColor(Color.WHITE);
        mBar.setPauseBarWidth(2f);
        mBar.setProgressChangeListener(new CustomProgressBar.OnProgressChangeListener() {
            @Override
            public void onProgressChange(CustomProgressBar customProgressBar, long progress) {
            }

            @Override
            public void onMaxProgressReached(CustomProgressBar customProgressBar, long progress) {
                mMaxReachedCount++;
                customProgressBar.stop();
            }
        });
        // 1000 px wide, so 10,000 ms maps to 0.1 px per ms.
        mBar.layout(0, 0, 1000, 10);
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Left edges of the pause markers the bar draws.
     */
    private List<Float> drawnPauseMarkers() {
        final List<Float> markers = new ArrayList<>();
        mBar.onDraw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Only white rectangles are pause markers, since the progress colour is red.
                if (paint.getColor() == Color.WHITE) {
                    markers.add(left);
                }
            }
        });
        return markers;
    }

    @Test
    public void progressGrowsOnlyWhileStartedAndEachSegmentLeavesAMarker() {
        mBar.start();
        advance(1500);
        assertEquals(1500, mBar.getProgress());
        mBar.stop();
        advance(1000);
        // Time passing while stopped adds nothing.
        assertEquals(1500, mBar.getProgress());

        mBar.start();
        advance(500);
        mBar.stop();
        assertEquals(2000, mBar.getProgress());
        // 1000 px for 10,000 ms: segment ends at 150 and 200 px, markers 2 px wide end there.
        assertEquals(2, drawnPauseMarkers().size());
        assertEquals(148f, drawnPauseMarkers().get(0), 0.01f);
        assertEquals(198f, drawnPauseMarkers().get(1), 0.01f);

        mBar.clear();
        assertEquals(0, mBar.getProgress());
        assertEquals(0, drawnPauseMarkers().size());
    }

    @Test
    public void maxIsReportedOnceAndStopsTheBarUntilCleared() {
        mBar.start();
        // 9000 ms then a stop leaves a marker at 900 px; the next 3000 ms would reach 12,000, but
        // progress stops at MAX.
        advance(9000);
        mBar.stop();
        mBar.start();
        advance(3000);
        assertEquals(MAX, mBar.getProgress());
        assertEquals(1, mMaxReachedCount);
        // The listener stopped the bar, so further time gives no second report.
        advance(1000);
        assertEquals(1, mMaxReachedCount);
        // The manual stop at 900 px and the listener's stop at 1000 px each leave a marker.
        assertEquals(2, drawnPauseMarkers().size());

        mBar.clear();
        // After clear the full MAX is needed again, and reaching it reports a second time.
        mBar.start();
        advance(MAX);
        assertEquals(2, mMaxReachedCount);
    }
}
