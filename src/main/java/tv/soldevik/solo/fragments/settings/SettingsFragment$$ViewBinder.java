/*
 * Generated binder for the settings fragment: bind finds the version text view and the settings
 * list by id, casts each to its field type and assigns it to the fragment, and unbind sets both
 * fields back to null.
 */
package tv.soldevik.solo.fragments.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.solo.R;

// Generated code from Butter Knife. Do not modify!
public class SettingsFragment$$ViewBinder<T extends tv.soldevik.solo.fragments.settings.SettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView makes a layout without this id fail at bind time.
    view = finder.findRequiredView(source, R.id.tvAppVersion, "field 'mAppVersionTextView'");
    target.mAppVersionTextView = finder.castView(view, R.id.tvAppVersion, "field 'mAppVersionTextView'");
    view = finder.findRequiredView(source, R.id.rvSettings, "field 'mSettingsRecyclerView'");
    target.mSettingsRecyclerView = finder.castView(view, R.id.rvSettings, "field 'mSettingsRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mAppVersionTextView = null;
    target.mSettingsRecyclerView = null;
  }
}
