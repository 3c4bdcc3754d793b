/*
 * Drives the settings screen under Robolectric. setUp builds the activity and lays out its
 * settings list so its rows have view holders. clickItem taps a row and returns whatever fragment
 * then fills the settings container. The tests check the row titles, that the page rows load their
 * configured addresses in a WebView, and that the feedback row refuses an empty message.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tv.soldevik.solo.R;
import tv.soldevik.solo.fragments.settings.FeedbackFragment;
import tv.soldevik.solo.fragments.settings.WebPageFragment;
import tv.soldevik.solo.managers.RemoteConfigManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        mList = (RecyclerView) mActivity.findViewById(R.id.rvSettings);
        // Measuring and laying out by hand gives the list a 1080x1920 area, so
        // findViewHolderForAdapterPosition returns bound holders instead of null for the visible
        // rows.
        mList.measure(0, 0);
        mList.layout(0, 0, 1080, 1920);
    }

    private Fragment clickItem(int position) {
        mList.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling runs the fragment transaction the click queued, so the container lookup sees the
        // new fragment.
        ShadowLooper.idleMainLooper();
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.flSettingsFrameContainer);
    }

    @Test
    public void opensWithItsFourItems() {
        String[] titles = mActivity.getResources().getStringArray(R.array.setting_items_titles);
        // The count is fixed at 4, while the loop follows the resource array, so the adapter size
        // and the array must agree.
        assertEquals(4, mList.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) mList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvSettingTitle);
            assertEquals(titles[i], row.getText().toString());
        }
    }

    @Test
    public void privacyTermsAndAboutOpenTheirPages() {
        String[] urls = {RemoteConfigManager.getPrivacyUrl(mActivity), RemoteConfigManager.getTermsUrl(mActivity),
                RemoteConfigManager.getAboutUrl(mActivity)};
        // Positions 1, 2 and 3 map to urls[0], urls[1] and urls[2]; position 0 is the feedback
        // row.
        for (int position = 1; position <= 3; position++) {
            Fragment page = clickItem(position);
            assertTrue(page instanceof WebPageFragment);
            WebView webView = (WebView) page.getView().findViewById(R.id.wvWebPage);
            assertEquals(urls[position - 1], shadowOf(webView).getLastLoadedUrl());
            // Going back and idling returns to the list, so the next click finds its row again.
            mActivity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void feedbackRefusesAnEmptyText() {
        assertTrue(clickItem(0) instanceof FeedbackFragment);
        mActivity.findViewById(R.id.btnToolbarNext).performClick();
        assertEquals(mActivity.getString(R.string.empty_content), ShadowToast.getTextOfLatestToast());
    }
}
