/*
 * Plays one track, passed in as a Parcelable argument, and shows its cover, title and artist above
 * a seek bar. If the argument is present, onCreateView loads the cover, starts a one-second
 * Handler loop that maps the player position onto a 0–1000 seek bar, and then creates, prepares
 * and starts a MediaPlayer synchronously. Dragging the seek bar pauses the loop, seeks
 * proportionally on release, and restarts the loop. onDestroyView stops the loop and releases the
 * player.
 */
package tv.soldevik.solo.fragments.audio;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import tv.soldevik.solo.R;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.view.SquareRoundedImageView;

/**
 * @description Fragment that displays preview of selected track
 */
public class AudioPreviewFragment extends Fragment {

    private static final String TRACK_ARG = "TRACK_ARG";

    @Bind(R.id.ivCover)
    SquareRoundedImageView mCoverImageView;
    @Bind(R.id.seekBar)
    SeekBar mSeekBar;
    @Bind(R.id.tvTrackName)
    TextView mTrackNameTextView;
    @Bind(R.id.tvArtAlbName)
    TextView mArtAlbNameTextView;

    /**
     * Shared by every instance. The placeholder covers loading, an empty URI and a failed load,
     * and RGB_565 stores two bytes per pixel.
     */
    private static DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageForEmptyUri(R.drawable.ic_audio_placeholder)
            .showImageOnFail(R.drawable.ic_audio_placeholder)
            .showImageOnLoading(R.drawable.ic_audio_placeholder)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    /**
     * A no-argument Handler posts to the looper of the thread that created the fragment, which is
     * where the runnable touches the seek bar.
     */
    private Handler mHandler = new Handler();
    private MediaPlayer mMediaPlayer;
    private TrackItem mItem;

    // Runnable that updates progress every 1 second
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            long totalDuration = mMediaPlayer.getDuration();
            long currentDuration = mMediaPlayer.getCurrentPosition();

            // The float cast avoids integer division, which would yield 0. For example, position
            // 50000 of 200000 ms gives 0.25 * 1000 = 250.
            int progress = (int) (((float) currentDuration / totalDuration) * 1000);
            mSeekBar.setProgress(progress);

            // Re-posting itself keeps the loop running until removeCallbacks is called.
            mHandler.postDelayed(this, 1000);
        }
    };

    public static AudioPreviewFragment newInstance(TrackItem item) {
        AudioPreviewFragment audioPreviewFragment = new AudioPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(TRACK_ARG, item);
        audioPreviewFragment.setArguments(args);
        return audioPreviewFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio_preview, container, false);

        ButterKnife.bind(this, rootView);

        getArgs();


        if (mItem != null) {
            init();
        }

        return rootView;
    }

    private void getArgs() {
        if (getArguments() != null && getArguments().containsKey(TRACK_ARG)) {
            mItem = getArguments().getParcelable(TRACK_ARG);
        }
    }

    private void init() {
        ImageLoader.getInstance().displayImage(mItem.getCover(), mCoverImageView, displayImageOptions);
        mTrackNameTextView.setText(mItem.getTrackName());
        mArtAlbNameTextView.setText(mItem.getArtistName());
        // 1000 matches the scale used by the runnable and by onStopTrackingTouch.
        mSeekBar.setMax(1000);
        // The first tick runs one second later on the same thread, after initPlayer below has
        // already assigned the player.
        updateProgressBar();
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        try {
            // On an IOException the progress ticks stop and the user is told the track can't play.
            initPlayer();
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.removeCallbacks(mUpdateTimeTask);
            Toast.makeText(getActivity(), R.string.play_error, Toast.LENGTH_SHORT).show();
        }
    }

    // Schedules the next progress update
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 1000);
    }

    /**
     * Initialises media player
     * @throws IOException if the data source can't be set or prepared
     */
    private void initPlayer() throws IOException {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(mItem.getData());
        // prepare blocks the calling thread until the source is ready, so start is only reached
        // with a prepared player.
        mMediaPlayer.prepare();
        mMediaPlayer.start();
    }

    @OnClick({R.id.ivBack, R.id.cancelButton})
    public void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Handling seekbar change listener event
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // Progress changes during a drag are ignored; only the final position on release is
        // applied.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Removing again before re-posting ensures only one copy of the update loop is ever
            // queued.
            mHandler.removeCallbacks(mUpdateTimeTask);
            float totalDuration = mMediaPlayer.getDuration();
            // Converts seek bar units back to milliseconds; for example, 250 of 1000 on a 200000
            // ms track seeks to 50000 ms.
            float currentPosition = seekBar.getProgress() * totalDuration / 1000;
            mMediaPlayer.seekTo((int) currentPosition);
            updateProgressBar();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loop is stopped before the player is released, so no tick reads from a released
        // player.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Without a track argument no player was made.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }
}
