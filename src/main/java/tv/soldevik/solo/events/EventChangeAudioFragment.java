/*
 * Holds a fragment and a back-stack flag, both set once in the constructor and only read
 * afterwards through the two getters.
 */
package tv.soldevik.solo.events;

import android.support.v4.app.Fragment;

/**
 * Asks the audio picker to show another fragment, on the back stack when addToBackStack is set.
 */
public class EventChangeAudioFragment {

    private Fragment fragment;
    private boolean addToBackStack;

    public EventChangeAudioFragment(Fragment fragment, boolean addToBackStack) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }
}
