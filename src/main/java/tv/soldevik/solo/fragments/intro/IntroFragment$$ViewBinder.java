/*
 * Binds IntroFragment's ViewPager and gathers the four page indicator buttons into one list, then
 * nulls both fields on unbind. The list follows id order 0 to 3, which IntroFragment relies on
 * when it indexes the list by page position.
 */
package tv.soldevik.solo.fragments.intro;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import tv.soldevik.solo.R;

public class IntroFragment$$ViewBinder<T extends IntroFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.vpIntroViewPager, "field 'mIntroViewPager'");
    target.mIntroViewPager = finder.castView(view, R.id.vpIntroViewPager, "field 'mIntroViewPager'");
    // Each indicator is required, so a layout missing any of the four fails here.
    target.mPageIndicatorsList = ButterKnife.Finder.listOf(
        finder.<ImageButton>findRequiredView(source, R.id.ibPageIndicator0, "field 'mPageIndicatorsList'"),
        finder.<ImageButton>findRequiredView(source, R.id.ibPageIndicator1, "field 'mPageIndicatorsList'"),
        finder.<ImageButton>findRequiredView(source, R.id.ibPageIndicator2, "field 'mPageIndicatorsList'"),
        finder.<ImageButton>findRequiredView(source, R.id.ibPageIndicator3, "field 'mPageIndicatorsList'"));
  }

  @Override public void unbind(T target) {
    target.mIntroViewPager = null;
    target.mPageIndicatorsList = null;
  }
}
