/*
 * Connects AudioPreviewFragment's cover, seek bar and two text views to the inflated layout.
 * Clicks on both the back icon and the cancel button are routed to goBack. The click listeners are
 * ButterKnife's debouncing listeners, so rapid repeated taps do not trigger goBack more than once
 * at a time.
 */
package tv.soldevik.solo.fragments.audio;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.solo.R;
import tv.soldevik.solo.view.SquareRoundedImageView;

public class AudioPreviewFragment$$ViewBinder<T extends tv.soldevik.solo.fragments.audio.AudioPreviewFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivCover, "field 'mCoverImageView'");
    target.mCoverImageView = finder.castView(view, R.id.ivCover, "field 'mCoverImageView'");
    view = finder.findRequiredView(source, R.id.seekBar, "field 'mSeekBar'");
    target.mSeekBar = finder.castView(view, R.id.seekBar, "field 'mSeekBar'");
    view = finder.findRequiredView(source, R.id.tvTrackName, "field 'mTrackNameTextView'");
    target.mTrackNameTextView = finder.castView(view, R.id.tvTrackName, "field 'mTrackNameTextView'");
    view = finder.findRequiredView(source, R.id.tvArtAlbName, "field 'mArtAlbNameTextView'");
    target.mArtAlbNameTextView = finder.castView(view, R.id.tvArtAlbName, "field 'mArtAlbNameTextView'");
    view = finder.findRequiredView(source, R.id.ivBack, "method 'goBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.goBack();
        }
      });
    // The cancel button shares the same handler as the back icon, so both leave the screen the
    // same way.
    view = finder.findRequiredView(source, R.id.cancelButton, "method 'goBack'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.goBack();
        }
      });
  }

  @Override
  public void unbind(T target) {
    // Only the four fields are cleared; the click listeners set in bind remain on their views.
    target.mCoverImageView = null;
    target.mSeekBar = null;
    target.mTrackNameTextView = null;
    target.mArtAlbNameTextView = null;
  }
}
