/*
 * Lists setting titles from a string array resource in a RecyclerView and shows the app version.
 * The host activity must implement OnSettingsFragmentInteractionListener: onAttach stores it, and
 * a tap on a row reaches the activity as a position through the adapter's click listener. Views
 * are bound in onCreateView and filled in onViewCreated, and the filling depends on that order.
 */
package tv.soldevik.solo.fragments.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.Arrays;
import java.util.List;

import tv.soldevik.solo.R;
import tv.soldevik.solo.adapters.SettingsAdapter;
import tv.soldevik.solo.utils.Utils;

public class SettingsFragment extends Fragment {
    @Bind(R.id.tvAppVersion)
    TextView mAppVersionTextView;
    @Bind(R.id.rvSettings)
    RecyclerView mSettingsRecyclerView;

    private OnSettingsFragmentInteractionListener mCallback;

    private List<String> mSettingsItemTitlesList;
    private SettingsAdapter mSettingsItemAdapter;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
        mAppVersionTextView.setText("Solo v" + Utils.getAppVersionText(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
            mCallback = (OnSettingsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSettingsFragmentInteractionListener");
        }
    }

    private void setupRecyclerView() {
        // Arrays.asList gives a fixed-size list backed by the resource array, so the adapter's
        // title list cannot grow or shrink.
        mSettingsItemTitlesList = Arrays.asList(getResources().getStringArray(R.array.setting_items_titles));
        mSettingsItemAdapter = new SettingsAdapter(getActivity(), mSettingsItemTitlesList, mSettingsItemClickListener);

        mSettingsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSettingsRecyclerView.setHasFixedSize(true);
        mSettingsRecyclerView.setAdapter(mSettingsItemAdapter);
    }

    /**
     * Assigned when the instance is built, before onViewCreated, so setupRecyclerView never gives
     * the adapter a null listener; the position the adapter reports goes to the activity
     * unchanged.
     */
    private SettingsAdapter.OnSettingItemClickListener mSettingsItemClickListener = new SettingsAdapter.OnSettingItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            mCallback.onItemSelected(position);
        }
    };

    public interface OnSettingsFragmentInteractionListener {
        void onItemSelected(int position);
    }
}
