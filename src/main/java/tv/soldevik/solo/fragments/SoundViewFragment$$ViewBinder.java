/*
 * Binds the sound fragment's waveform view and mix label from the inflated layout, and attaches
 * debounced click handlers for the mix, remove-sound and change-sound views. bind looks up each
 * view by id and casts it where a typed field or parameter needs it. unbind clears the two view
 * fields, so the fragment keeps no views after teardown.
 */
package tv.soldevik.solo.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.solo.R;

public class SoundViewFragment$$ViewBinder<T extends tv.soldevik.solo.fragments.SoundViewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wvSoundVisualization, "field 'mWaveformView'");
    target.mWaveformView = finder.castView(view, R.id.wvSoundVisualization, "field 'mWaveformView'");
    // One lookup serves both the mMixTextView field and its click handler, which passes the
    // clicked view on as a TextView.
    view = finder.findRequiredView(source, R.id.tvAudioMix, "field 'mMixTextView' and method 'onAudioMixClick'");
    target.mMixTextView = finder.castView(view, R.id.tvAudioMix, "field 'mMixTextView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onAudioMixClick(
          finder.<TextView>castParam(p0, "doClick", 0, "onAudioMixClick", 0)
        );
      }
    });
    // The remove and change views are not stored in fields, so unbind has nothing of theirs to
    // clear.
    view = finder.findRequiredView(source, R.id.tvRemoveSound, "method 'onRemoveSoundClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onRemoveSoundClick(
          p0
        );
      }
    });
    view = finder.findRequiredView(source, R.id.tvChangeSound, "method 'onChangeSoundClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onChangeSoundClick(
          p0
        );
      }
    });
  }

  @Override public void unbind(T target) {
    target.mWaveformView = null;
    target.mMixTextView = null;
  }
}
