/*
 * Shows the distinct artists or albums found among the device's music tracks, depending on an
 * "artist" or "album" argument, and opens a track list for the entry tapped. On resume it either
 * restores the saved scroll position or starts GetAudioListAsyncTask. That task's success callback
 * removes duplicate tracks into mData and builds a fresh adapter. Search events from the EventBus
 * filter mData into a temporary list without changing it. The bus registration made in
 * onCreateView is undone in onDestroyView.
 */
package tv.soldevik.solo.fragments.audio;

import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.solo.R;
import tv.soldevik.solo.adapters.ArtAlbAdapter;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.events.EventChangeAudioFragment;
import tv.soldevik.solo.events.SearchAudioEvent;
import tv.soldevik.solo.listeners.AudioListListener;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.tasks.GetAudioListAsyncTask;

/**
 * @description Fragment that displays a list of all artists and albums in a user gallery
 */
public class AudioArtAlbFragment extends Fragment implements AudioListListener, SelectableAdapter.OnItemClickListener {

    /**
     * Argument key; its value is compared against the literals "artist" and "album" throughout the
     * fragment.
     */
    public static final String ARTIST_OR_ALBUM_ARG = "ARTIST_OR_ALBUM_ARG";

    @Bind(R.id.rvAudioList)
    RecyclerView mArtAlbRecyclerView;
    @Bind(R.id.tvEmptyMessage)
    TextView mMessageTextView;

    /**
     * Holds one track per distinct artist or album from the last load; searches only read it, so
     * clearing the search text brings every entry back.
     */
    private List<TrackItem> mData = new ArrayList<>();
    private String artistOrAlbum;
    private ArtAlbAdapter mArtAlbAdapter;

    /**
     * Layout manager state captured in onPause; while it is non-null, onResume restores the scroll
     * position instead of reloading.
     */
    private Parcelable mRecState;

    public static AudioArtAlbFragment newInstance(String artistOrAlbum) {
        AudioArtAlbFragment audioArtAlbFragment = new AudioArtAlbFragment();
        Bundle args = new Bundle();
        args.putString(ARTIST_OR_ALBUM_ARG, artistOrAlbum);
        audioArtAlbFragment.setArguments(args);
        return audioArtAlbFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio_content, container, false);

        ButterKnife.bind(this, rootView);

        // Registration is paired with the unregister in onDestroyView, so events arrive only while
        // the view exists.
        EventBus.getDefault().register(this);

        // Must run before onResume, which passes artistOrAlbum to the loader and relies on it for
        // de-duplication.
        getArgs();

        return rootView;
    }

    private void getArgs() {
        if (getArguments() != null && getArguments().containsKey(ARTIST_OR_ALBUM_ARG)) {
            artistOrAlbum = getArguments().getString(ARTIST_OR_ALBUM_ARG);
        }
    }

    /**
     * Initialises list and sets adapter; shows the list if it is not empty or the TextView with message
     * if there are no elements in list
     */
    private void initList(List<TrackItem> list) {
        // An empty list still gets an adapter; it is only hidden behind the message.
        if (!list.isEmpty()) {
            mArtAlbRecyclerView.setVisibility(View.VISIBLE);
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mArtAlbRecyclerView.setVisibility(View.GONE);
            mMessageTextView.setVisibility(View.VISIBLE);
        }
        // A new adapter is built on every call, including each search keystroke, rather than
        // updating the old one.
        mArtAlbAdapter = new ArtAlbAdapter(list, this, artistOrAlbum);
        mArtAlbRecyclerView.setHasFixedSize(true);
        // A grid with one span lays items out as a single vertical column.
        mArtAlbRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mArtAlbRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mArtAlbRecyclerView.setAdapter(mArtAlbAdapter);
    }

    /**
     * Method that checks if current TrackItem is already contained in list
     * @param currentItem that needs to be checked
     */
    private void checkIfItemNeedsToBeAdded(TrackItem currentItem) {
        // flag that will be used to check if an item needs to be added to the list
        Boolean itemDuplicates = false;
        // The else branch only covers an empty mData, where the loop would find no match anyway.
        // For example, tracks by artists A, B, A in "artist" mode leave the first A track and the
        // B track. With any mode other than "artist" or "album", nothing counts as a duplicate and
        // every track is added.
        if (mData.size() >= 1) {
            for (TrackItem item : mData) {
                if (artistOrAlbum.equals("artist") && item.equalsByArtist(currentItem)) {
                    itemDuplicates = true;
                    break;
                } else if (artistOrAlbum.equals("album") && item.equalsByAlbum(currentItem)) {
                    itemDuplicates = true;
                    break;
                }
            }
            if (!itemDuplicates) {
                mData.add(currentItem);
            }

        } else {
            mData.add(currentItem);
        }
    }

    @Override
    public void onGetListSuccess(List<TrackItem> list) {
        // Clearing first keeps a reload, which happens on each onResume without saved state, from
        // appending onto the previous results.
        mData.clear();
        for (TrackItem item : list) {
            checkIfItemNeedsToBeAdded(item);
        }
        initList(mData);
    }

    @Override
    public void onGetListError(String message) {
        // Only a toast is shown; the list and message views stay as they were.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Method from {@link SelectableAdapter.OnItemClickListener} that processes onClick
     *
     * @param item selected item
     * @param position position of selected item
     */
    @Override
    public void onItemClick(SelectableItem item, int position) {
        // The cast assumes the adapter only hands back TrackItems.
        TrackItem selectedItem = (TrackItem) item;
        String name;
        // Any mode other than "artist" falls through to the album name.
        if (artistOrAlbum.equals("artist")) {
            name = selectedItem.getArtistName();
        } else {
            name = selectedItem.getAlbumName();
        }
        EventBus.getDefault().post(new EventChangeAudioFragment(
                AudioTrackFragment.newInstance(artistOrAlbum, name), true));
    }

    /**
     * Method that processes {@link SearchAudioEvent}.
     * It returns filtered list based on new text
     *
     * @param searchAudioEvent new event from Bus
     */
    @Subscribe
    public void onEvent(SearchAudioEvent searchAudioEvent) {
        // An empty query restores the full de-duplicated list.
        if (searchAudioEvent.getNewText().equals("")) {
            initList(mData);
        } else {
            List<TrackItem> searchList = new ArrayList<>();
            if (artistOrAlbum.equals("artist")) {
                for (TrackItem item : mData) {
                    // The match is a case-insensitive substring test; for example, "bea" matches
                    // "The Beatles". With a mode other than "artist" or "album", neither loop runs
                    // and an empty list is shown.
                    if (item.getArtistName().toLowerCase().contains(searchAudioEvent.getNewText().toLowerCase())) {
                        searchList.add(item);
                    }
                }
            }

            if (artistOrAlbum.equals("album")) {
                for (TrackItem item : mData) {
                    if (item.getAlbumName().toLowerCase().contains(searchAudioEvent.getNewText().toLowerCase())) {
                        searchList.add(item);
                    }
                }
            }
            initList(searchList);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * onPause method, helper method for saving scroll position of RecyclerView
     */
    @Override
    public void onPause() {
        super.onPause();
        // Both checks guard against a call before the view or its layout manager exists.
        if (mArtAlbRecyclerView != null && mArtAlbRecyclerView.getLayoutManager() != null) {
            mRecState = mArtAlbRecyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    /**
     * onResume method, helper method for restoring scroll position of RecyclerView
     */
    @Override
    public void onResume() {
        super.onResume();

        // A layout manager exists only once initList has run on the current RecyclerView.
        // Otherwise the tracks are loaded, restricted to rows whose MediaStore is-music flag
        // equals 1.
        if (mRecState != null && mArtAlbRecyclerView.getLayoutManager() != null) {
            mArtAlbRecyclerView.getLayoutManager().onRestoreInstanceState(mRecState);
        } else {
            new GetAudioListAsyncTask(getActivity(), this, MediaStore.Audio.Media.IS_MUSIC + "=1",
                    null, artistOrAlbum).execute();
        }
    }
}
