/*
 * Connects the activity's annotated view fields and click handlers to the views in its layout.
 * bind looks up each id in the source, casts the view to the field's declared type and stores it
 * on the target. Three of these ids (Next, add sound and back) also get click listeners that
 * forward to the activity's handler methods. unbind clears the same ten fields, so bind must run
 * before any field is read, and unbind only once the views are no longer used.
 */
package tv.soldevik.solo.activities;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.daimajia.numberprogressbar.NumberProgressBar;

import tv.soldevik.solo.R;
import tv.soldevik.solo.view.SquareImageView;

public class FiltersActivity$$ViewBinder<T extends FiltersActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup goes through the finder, so the same code serves any source the finder can
   * search. The description string is the text used in the failure message when a required id is
   * missing from the layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pbCircleVideoProgress, "field 'mVideoProgress'");
    target.mVideoProgress = finder.castView(view, R.id.pbCircleVideoProgress, "field 'mVideoProgress'");
    view = finder.findRequiredView(source, R.id.ibPlayPause, "field 'mPlayPauseButton'");
    target.mPlayPauseButton = finder.castView(view, R.id.ibPlayPause, "field 'mPlayPauseButton'");
    view = finder.findRequiredView(source, R.id.flGifContainer, "field 'mGifContainer'");
    target.mGifContainer = finder.castView(view, R.id.flGifContainer, "field 'mGifContainer'");
    // One lookup serves both the field and the click handler, which is why its description names
    // both.
    view = finder.findRequiredView(source, R.id.btnToolbarNext, "field 'mNextButton' and method 'onNextClick'");
    target.mNextButton = finder.castView(view, R.id.btnToolbarNext, "field 'mNextButton'");
    // The debouncing listener drops a rapid repeat click, so a quick double tap calls onNextClick
    // once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onNextClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ibAddSound, "field 'mAddSoundButton' and method 'onAddSoundClick'");
    target.mAddSoundButton = finder.castView(view, R.id.ibAddSound, "field 'mAddSoundButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onAddSoundClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tvTrackName, "field 'mTrackNameText'");
    target.mTrackNameText = finder.castView(view, R.id.tvTrackName, "field 'mTrackNameText'");
    view = finder.findRequiredView(source, R.id.sivLoadingCover, "field 'mLoadingCover'");
    target.mLoadingCover = finder.castView(view, R.id.sivLoadingCover, "field 'mLoadingCover'");
    view = finder.findRequiredView(source, R.id.tvMaskProgress, "field 'mMaskProgressText'");
    target.mMaskProgressText = finder.castView(view, R.id.tvMaskProgress, "field 'mMaskProgressText'");
    view = finder.findRequiredView(source, R.id.pbMaskProgress, "field 'mMaskProgressBar'");
    target.mMaskProgressBar = finder.castView(view, R.id.pbMaskProgress, "field 'mMaskProgressBar'");
    view = finder.findRequiredView(source, R.id.flProgressContainer, "field 'mProgressContainer'");
    target.mProgressContainer = finder.castView(view, R.id.flProgressContainer, "field 'mProgressContainer'");
    // The back button is only wired for clicks and no field holds it, which is why unbind has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.ibToolbarBack, "method 'onBackButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onBackButtonClick();
      }
    });
  }

  /**
   * Only the field references are nulled; the click listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.mVideoProgress = null;
    target.mPlayPauseButton = null;
    target.mGifContainer = null;
    target.mNextButton = null;
    target.mAddSoundButton = null;
    target.mTrackNameText = null;
    target.mLoadingCover = null;
    target.mMaskProgressText = null;
    target.mMaskProgressBar = null;
    target.mProgressContainer = null;
  }
}
