/*
 * Lists audio tracks from the device media store and lets the user play one as a preview and then
 * pick it as the activity's result. The query is chosen from the arguments: by artist, by album,
 * or all music. onResume starts GetAudioListAsyncTask, which reports back through onGetListSuccess
 * or onGetListError. The full result is kept in mData, and a copy goes into mSearchList, which
 * SearchAudioEvent refilters and the adapter displays. Taps toggle one MediaPlayer through
 * selected and playing flags on the items in mSearchList. Views must be bound before getArgs
 * touches the toolbar.
 */
package tv.soldevik.solo.fragments.audio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.solo.R;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.adapters.TrackAdapter;
import tv.soldevik.solo.events.SearchAudioEvent;
import tv.soldevik.solo.listeners.AudioListListener;
import tv.soldevik.solo.listeners.OnTrackChosenListener;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.tasks.GetAudioListAsyncTask;

public class AudioTrackFragment extends Fragment
        implements AudioListListener, SelectableAdapter.OnItemClickListener, OnTrackChosenListener {

    /**
     * Bundle keys written by newInstance and read back by getArgs.
     */
    private static final String ARTIST_OR_ALBUM_ARG = "ARTIST_OR_ALBUM_ARG";
    private static final String TITLE_ARG = "TITLE_ARG";

    @Bind(R.id.rlOverToolbar) RelativeLayout mToolbar;
    @Bind(R.id.tvTittleToolbar) TextView mTitle;
    @Bind(R.id.tvEmptyMessage) TextView mMessageTextView;
    @Bind(R.id.rvAudioList) RecyclerView mTrackRecyclerView;



    private TrackAdapter mTrackAdapter;
    /**
     * The list the adapter is built on; item positions from clicks index into it. It is refilled
     * in place, so its identity never changes while its contents do.
     */
    private List<TrackItem> mSearchList;
    /**
     * Unfiltered result of the last query; searches always filter from here, never from
     * mSearchList.
     */
    private List<TrackItem> mData;
    /**
     * Layout manager scroll state saved in onPause; when set, onResume restores it instead of
     * running the query again.
     */
    private Parcelable mRecState;
    private String parentArg;
    private String titleArg;
    private MediaPlayer mMediaPlayer;
    /**
     * True only when onPause interrupted real playback, so onResume restarts sound only in that
     * case.
     */
    private boolean wasPaused = false;

    /**
     * Both lists start empty, so onEvent and setAllPlayingFlagsFalse can iterate safely before any
     * data arrives.
     */
    public AudioTrackFragment() {
        mData = new ArrayList<>();
        mSearchList = new ArrayList<>();
    }

    /**
     * artistOrAlbum picks the query: "artist" or "album" filter on title; any other value lists all
     * music. The toolbar with title shows unless artistOrAlbum is "tracks".
     */
    public static AudioTrackFragment newInstance(String artistOrAlbum, String title) {
        AudioTrackFragment fragment = new AudioTrackFragment();
        Bundle args = new Bundle();
        args.putString(ARTIST_OR_ALBUM_ARG, artistOrAlbum);
        args.putString(TITLE_ARG, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_content, container, false);
        ButterKnife.bind(this, view);
        // Subscribes onEvent to SearchAudioEvent; the matching unregister is in onDestroyView.
        EventBus.getDefault().register(this);
        // Runs after ButterKnife.bind because it shows and titles the toolbar views.
        getArgs();
        return view;
    }

    /**
     * parentArg must already be set by getArgs, since a switch on a null String throws
     * NullPointerException. Example: parentArg "album" and titleArg "X" give selection album=?
     * with args {"X"}, sorted by title. Any other value selects is_music=1 with no args.
     */
    private void getAudioData() {

        switch (parentArg) {
            case "artist":
                new GetAudioListAsyncTask(getActivity(), AudioTrackFragment.this,
                        MediaStore.Audio.Media.ARTIST + "=?", new String[] { titleArg },
                        MediaStore.Audio.Media.TITLE).execute();
                break;
            case "album":
                new GetAudioListAsyncTask(getActivity(), AudioTrackFragment.this,
                        MediaStore.Audio.Media.ALBUM + "=?", new String[] { titleArg },
                        MediaStore.Audio.Media.TITLE).execute();
                break;
            default:
                new GetAudioListAsyncTask(getActivity(), AudioTrackFragment.this,
                        MediaStore.Audio.Media.IS_MUSIC + "=1", null, MediaStore.Audio.Media.TITLE)
                        .execute();
                break;
        }
    }

    private void getArgs() {
        if (getArguments() != null) {
            if (getArguments().containsKey(ARTIST_OR_ALBUM_ARG)) {
                parentArg = getArguments().getString(ARTIST_OR_ALBUM_ARG);
                titleArg = getArguments().getString(TITLE_ARG);
                // Every value except "tracks" makes the toolbar visible; with "tracks" its
                // visibility is left as the layout sets it.
                if (!parentArg.equals("tracks")) {
                    mToolbar.setVisibility(View.VISIBLE);
                    mTitle.setText(titleArg);
                    // View.setElevation exists only from API 21, hence this check and @TargetApi
                    // on the helper.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        setToolbarElevation();
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setToolbarElevation() {
        // Converts 4dp to pixels with the screen density; at density 2.0 this gives 8 pixels.
        mToolbar.setElevation(TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
    }

    /**
     * Shows either the list or the empty message, then builds a fresh adapter on every call, so
     * each load or search replaces the adapter. This fragment serves as both the item click
     * listener and the track chosen listener. A grid with span 1 lays rows out in a single column.
     */
    private void initList(List<TrackItem> list) {
        if (!list.isEmpty()) {
            mTrackRecyclerView.setVisibility(View.VISIBLE);
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mTrackRecyclerView.setVisibility(View.GONE);
            mMessageTextView.setVisibility(View.VISIBLE);
        }
        mTrackAdapter = new TrackAdapter(list, AudioTrackFragment.this, AudioTrackFragment.this);
        mTrackRecyclerView.setHasFixedSize(true);
        mTrackRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mTrackRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mTrackRecyclerView.setAdapter(mTrackAdapter);
    }

    @Override
    public void onGetListSuccess(List<TrackItem> list) {
        // mData keeps the task's list itself, while mSearchList receives the same item objects
        // copied into its own list, so filtering never changes mData.
        mData = list;
        mSearchList.clear();
        for (TrackItem item : mData) {
            mSearchList.add(item);
        }
        initList(mSearchList);
    }

    @Override
    public void onGetListError(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTrackChosen(TrackItem item) {
        Intent intent = new Intent();
        // PARAM_TRACK carries the same data path that startPlayer uses as its source;
        // PARAM_TRACK_TEXT is the track name and artist on two lines.
        intent.putExtra("PARAM_TRACK", item.getData());
        intent.putExtra("PARAM_TRACK_TEXT",
                item.getTrackName() + "\n" + item.getArtistName());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @OnClick(R.id.ivBack)
    public void goBack() {
        getActivity().onBackPressed();
    }

    @Override
    public void onItemClick(SelectableItem item, int position) {
        pressedOnPlayPauseButton(position);
        // A full refresh is needed because one tap can change the selected and playing flags of
        // several rows.
        mTrackAdapter.notifyDataSetChanged();
    }

    /**
     * An unselected item is selected and starts playing. A selected item that is playing stops. A
     * selected item that is not playing (stopped or finished) starts again from the beginning. A
     * selected item with no player does nothing.
     */
    private void pressedOnPlayPauseButton(int position) {
        if (!mSearchList.get(position).isSelected()) {
            select(position);
            startPlayer(position);
        } else if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                stopPlayer();
            } else {
                select(position);
                startPlayer(position);
            }
        }
    }

    /**
     * Releases the previous player first, so at most one is held. prepare blocks until the file is
     * ready. On IOException every playing flag is cleared and a toast is shown, but the selection
     * stays.
     */
    private void startPlayer(final int position) {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mSearchList.get(position).getData());
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On natural completion, clearing the flags and refreshing makes the row stop
                    // showing as playing.
                    stopPlayer();
                    mTrackAdapter.notifyDataSetChanged();
                }
            });
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // All flags are cleared before one is set, so exactly one item is marked playing.
            setAllPlayingFlagsFalse();
            mSearchList.get(position).setPlaying(true);
        } catch (IOException e) {
            setAllPlayingFlagsFalse();
            Toast.makeText(getActivity(), R.string.read_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires a non-null mMediaPlayer, which both callers ensure. A stopped player is never
     * restarted; startPlayer builds a new one.
     */
    private void stopPlayer() {
        mMediaPlayer.stop();
        setAllPlayingFlagsFalse();
    }

    private void setAllPlayingFlagsFalse() {
        for (TrackItem item : mSearchList) {
            item.setPlaying(false);
        }
    }

    /**
     * Leaves exactly one item of mSearchList selected.
     */
    private void select(int position) {
        for (TrackItem item : mSearchList) {
            item.setSelected(false);
        }
        mSearchList.get(position).setSelected(true);
    }

    @Subscribe
    public void onEvent(SearchAudioEvent event) {
        mSearchList.clear();
        // Empty text restores every item. Otherwise the track name must contain the text, ignoring
        // case; for example "lo" matches "Hello". Items are shared objects with mData, so their
        // selected and playing flags survive filtering while their positions change.
        if (event.getNewText().equals("")) {
            for (TrackItem item : mData) {
                mSearchList.add(item);
            }
        } else {
            for (TrackItem item : mData) {
                if (item.getTrackName().toLowerCase().contains(event.getNewText().toLowerCase())) {
                    mSearchList.add(item);
                }
            }
        }
        initList(mSearchList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onCreateView, so a recreated view does not leave two
        // subscriptions.
        EventBus.getDefault().unregister(this);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        setAllPlayingFlagsFalse();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Exceptions from the player, such as IllegalStateException from a released instance,
            // are printed and swallowed so the pause still completes.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                wasPaused = true;
                mMediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saves the scroll position for onResume.
        if (mTrackRecyclerView != null && mTrackRecyclerView.getLayoutManager() != null) {
            mRecState = mTrackRecyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mMediaPlayer != null && wasPaused) {
                wasPaused = false;
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first resume has no saved state, so it runs the query; later resumes restore the
        // scroll position and keep the current data.
        if (mRecState != null && mTrackRecyclerView.getLayoutManager() != null) {
            mTrackRecyclerView.getLayoutManager().onRestoreInstanceState(mRecState);
        } else {
            getAudioData();
        }
    }

}
