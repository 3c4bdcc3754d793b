/*
 * Binds the views of a MediaPickActivity layout to the activity's fields and connects its done and
 * cancel buttons. bind looks up each view by its layout id, casts it to the field's type and
 * stores it in the target, then attaches debouncing click listeners that call onDoneClick and
 * onCancelClick. unbind clears the fields.
 */
package tv.soldevik.solo.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.solo.R;

public class MediaPickActivity$$ViewBinder<T extends tv.soldevik.solo.activities.MediaPickActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when the id is not in the layout, and its message includes the
   * description string. Each view must therefore exist in every layout that this activity
   * inflates.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rlMediaPickActivityRoot, "field 'mRootView'");
    target.mRootView = view;
    view = finder.findRequiredView(source, R.id.rvMediaItemsList, "field 'mMediaItemsRecyclerView'");
    // castView converts the found View to the declared field type, here RecyclerView. The same id
    // and description are passed so that a type mismatch can be reported.
    target.mMediaItemsRecyclerView = finder.castView(view, R.id.rvMediaItemsList, "field 'mMediaItemsRecyclerView'");
    view = finder.findRequiredView(source, R.id.tvNoMediaItems, "field 'mNoItemsTextView'");
    target.mNoItemsTextView = finder.castView(view, R.id.tvNoMediaItems, "field 'mNoItemsTextView'");
    view = finder.findRequiredView(source, R.id.vTrimVideoView, "field 'mTrimVideoView'");
    target.mTrimVideoView = finder.castView(view, R.id.vTrimVideoView, "field 'mTrimVideoView'");
    view = finder.findRequiredView(source, R.id.tvControlPhotoTitle, "field 'mPhotoTitleTextView'");
    target.mPhotoTitleTextView = finder.castView(view, R.id.tvControlPhotoTitle, "field 'mPhotoTitleTextView'");
    view = finder.findRequiredView(source, R.id.tvControlVideoTitle, "field 'mVideoTitleTextView'");
    target.mVideoTitleTextView = finder.castView(view, R.id.tvControlVideoTitle, "field 'mVideoTitleTextView'");
    view = finder.findRequiredView(source, R.id.flPreviewContainer, "field 'mPreviewContainer'");
    target.mPreviewContainer = finder.castView(view, R.id.flPreviewContainer, "field 'mPreviewContainer'");
    view = finder.findRequiredView(source, R.id.sivLoadingCover, "field 'mLoadingCover'");
    target.mLoadingCover = finder.castView(view, R.id.sivLoadingCover, "field 'mLoadingCover'");
    // A single lookup serves both the field and the click handler, so the description names both.
    view = finder.findRequiredView(source, R.id.ibMediaPickDone, "field 'mDoneButton' and method 'onDoneClick'");
    target.mDoneButton = finder.castView(view, R.id.ibMediaPickDone, "field 'mDoneButton'");
    // DebouncingOnClickListener drops a repeated tap that arrives in quick succession, so a double
    // tap cannot run onDoneClick twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onDoneClick();
        }
      });
    // The cancel button has no field, only a click handler, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.ibMediaPickCancel, "method 'onCancelClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCancelClick();
        }
      });
  }

  /**
   * Only the fields are set to null. The click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.mRootView = null;
    target.mMediaItemsRecyclerView = null;
    target.mNoItemsTextView = null;
    target.mTrimVideoView = null;
    target.mPhotoTitleTextView = null;
    target.mVideoTitleTextView = null;
    target.mPreviewContainer = null;
    target.mLoadingCover = null;
    target.mDoneButton = null;
  }
}
