/*
 * Binds the four view fields of an AudioTrackFragment from a layout source and wires the back
 * arrow to goBack, then nulls those fields again on unbind. Every lookup goes through
 * findRequiredView, so a layout missing any of these ids fails at bind time, and the error message
 * names the quoted field or method.
 */
package tv.soldevik.solo.fragments.audio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.solo.R;

public class AudioTrackFragment$$ViewBinder<T extends AudioTrackFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rvAudioList, "field 'mTrackRecyclerView'");
    target.mTrackRecyclerView = finder.castView(view, R.id.rvAudioList, "field 'mTrackRecyclerView'");
    view = finder.findRequiredView(source, R.id.tvEmptyMessage, "field 'mMessageTextView'");
    target.mMessageTextView = finder.castView(view, R.id.tvEmptyMessage, "field 'mMessageTextView'");
    view = finder.findRequiredView(source, R.id.rlOverToolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.rlOverToolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.tvTittleToolbar, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.tvTittleToolbar, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.ivBack, "method 'goBack'");
    // DebouncingOnClickListener lets through only the first of several taps that arrive almost
    // together, so a quick double tap calls goBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.goBack();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mTrackRecyclerView = null;
    target.mMessageTextView = null;
    target.mToolbar = null;
    target.mTitle = null;
  }
}
