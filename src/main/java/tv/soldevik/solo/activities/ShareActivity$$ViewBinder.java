/*
 * Connects a ShareActivity instance to its inflated layout. bind looks up each required view by id
 * from the source and stores the share list view in the target's field. It also wires the back and
 * settings buttons to target methods through debouncing click listeners, and unbind then clears
 * the stored field.
 */
package tv.soldevik.solo.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.solo.R;

public class ShareActivity$$ViewBinder<T extends ShareActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rvShareList, "field 'mShareRecyclerView'");
    target.mShareRecyclerView = finder.castView(view, R.id.rvShareList, "field 'mShareRecyclerView'");
    view = finder.findRequiredView(source, R.id.ibToolbarBack, "method 'onBackButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnSetting, "method 'onSettingsClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSettingsClick();
      }
    });
  }

  /**
   * Only the list field is cleared here; the button listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mShareRecyclerView = null;
  }
}
