/*
 * Connects the feedback fragment to its inflated layout: bind finds the email and feedback edit
 * texts by id and stores them in the fragment's fields, and unbind sets both fields back to null.
 */
package tv.soldevik.solo.fragments.settings;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import tv.soldevik.solo.R;

// Generated code from Butter Knife. Do not modify!
public class FeedbackFragment$$ViewBinder<T extends tv.soldevik.solo.fragments.settings.FeedbackFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required lookup, so a layout without this id fails at bind time instead of leaving the
    // field null.
    view = finder.findRequiredView(source, R.id.etUserEmail, "field 'mUserEmailEditText'");
    target.mUserEmailEditText = finder.castView(view, R.id.etUserEmail, "field 'mUserEmailEditText'");
    view = finder.findRequiredView(source, R.id.etUserFeedback, "field 'mUserFeedbackEditText'");
    target.mUserFeedbackEditText = finder.castView(view, R.id.etUserFeedback, "field 'mUserFeedbackEditText'");
  }

  @Override public void unbind(T target) {
    target.mUserEmailEditText = null;
    target.mUserFeedbackEditText = null;
  }
}
