/*
 * Every tab selection, and the first creation, goes through showTab: it empties the back stack and
 * the search box and puts a fresh list in the container. List fragments post
 * EventChangeAudioFragment to swap in or push another list, and the activity receives these only
 * between onStart and onStop. Every edit of the search box is posted as a SearchAudioEvent with
 * the full text, including the clearing done by showTab and onEvent. Analytics events go to Flurry
 * under the Music category.
 */
package tv.soldevik.solo.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.solo.R;
import tv.soldevik.solo.events.EventChangeAudioFragment;
import tv.soldevik.solo.events.SearchAudioEvent;
import tv.soldevik.solo.fragments.audio.AudioArtAlbFragment;
import tv.soldevik.solo.fragments.audio.AudioTrackFragment;

/**
 * Lets the user pick a track of the device's music by tracks, artists or albums, with a search
 * box whose text goes to the shown list as a SearchAudioEvent. An artist or album opens its
 * tracks on the back stack. AudioTrackFragment sets the result and finishes.
 */
public class AudioPickActivity extends BaseActivity {

    private static final String TAG = "AudioPickActivity";

    /**
     * Tab positions in the order the tabs are added in onCreate; showTab treats any other value as
     * the tracks tab.
     */
    private static final int TAB_TRACKS = 0;
    private static final int TAB_ARTISTS = 1;
    private static final int TAB_ALBUMS = 2;

    private EditText mSearchEditText;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_pick);
        mSearchEditText = (EditText) findViewById(R.id.etSearchAudio);
        mTabLayout = (TabLayout) findViewById(R.id.tlAudioTabs);

        // Adding the first tab selects it before the listener is attached, so no callback fires;
        // the first list comes from the savedInstanceState check below.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.audio_tab_tracks));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.audio_tab_artists));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.audio_tab_albums));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Posted for each change, so clearing the box posts an empty string too.
                EventBus.getDefault().post(new SearchAudioEvent(s.toString()));
            }
        });

        // On recreation the fragment manager restores the shown list and its back stack, so a list
        // is added here only on first creation.
        if (savedInstanceState == null) {
            showTab(TAB_TRACKS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so an EventChangeAudioFragment posted while the activity
        // is stopped is not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * A tab starts from its own list: the tracks of an artist or album opened before are dropped
     * and the search is cleared.
     */
    private void showTab(int position) {
        Log.d(TAG, "showTab " + position);
        // The immediate pop finishes before the replace below is committed, so the new list
        // replaces the base list and not a stacked one.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mSearchEditText.setText("");
        Fragment fragment;
        switch (position) {
            case TAB_ARTISTS:
                // Artists and albums share one fragment class and differ only in the string passed
                // to newInstance.
                fragment = AudioArtAlbFragment.newInstance("artist");
                break;
            case TAB_ALBUMS:
                fragment = AudioArtAlbFragment.newInstance("album");
                break;
            default:
                fragment = AudioTrackFragment.newInstance("tracks", getString(R.string.audio_tab_tracks));
                break;
        }
        replaceFragment(fragment, false);
    }

    /**
     * Replaces whatever is in flAudioContainer. With addToBackStack the replaced list comes back
     * on Back; without it the replaced list is gone.
     */
    private void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.flAudioContainer, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Default thread mode, so this runs on the posting thread. Clearing the search before the swap
     * also posts an empty SearchAudioEvent.
     */
    @Subscribe
    public void onEvent(EventChangeAudioFragment event) {
        Log.d(TAG, "onEvent EventChangeAudioFragment");
        mSearchEditText.setText("");
        replaceFragment(event.getFragment(), event.isAddToBackStack());
    }

    /**
     * Logs a Flurry event named Music with the category and the given action as parameters.
     */
    @Override
    public void sendFlurry(String action) {
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put("Category", "Music");
        articleParams.put("Action", action);
        FlurryAgent.logEvent("Music", articleParams);
    }
}
