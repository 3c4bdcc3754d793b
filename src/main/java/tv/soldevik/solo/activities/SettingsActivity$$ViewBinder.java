/*
 * Binds SettingsActivity's toolbar views once its layout is inflated. Each view is looked up by id
 * in the source and cast into the matching activity field, and two of the views get click
 * listeners that call back into the activity. unbind clears only the three fields and leaves the
 * listeners on the views.
 */
package tv.soldevik.solo.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.solo.R;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.ivToolbarLogo, "field 'mToolbarLogo'");
        target.mToolbarLogo = finder.castView(view, R.id.ivToolbarLogo, "field 'mToolbarLogo'");
        // One view serves both as the mToolbarNext field and as the target of onSendClick, so the
        // lookup description names both.
        view = finder.findRequiredView(source, R.id.btnToolbarNext, "field 'mToolbarNext' and method 'onSendClick'");
        target.mToolbarNext = finder.castView(view, R.id.btnToolbarNext, "field 'mToolbarNext'");
        // The debouncing listener runs onSendClick once for taps that come in quick succession.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSendClick();
            }
        });
        view = finder.findRequiredView(source, R.id.tvToolbarTitle, "field 'mToolbarTitle'");
        target.mToolbarTitle = finder.castView(view, R.id.tvToolbarTitle, "field 'mToolbarTitle'");
        // The back button fills no field and only gets a click listener.
        view = finder.findRequiredView(source, R.id.ibToolbarBack, "method 'onBackButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackButton();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.mToolbarLogo = null;
        target.mToolbarNext = null;
        target.mToolbarTitle = null;
    }
}
