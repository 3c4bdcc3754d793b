/*
 * Supplies the intro pager with four pages, each made by PageImageFragment from its position.
 */
package tv.soldevik.solo.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import tv.soldevik.solo.fragments.intro.PageImageFragment;

/**
 * The four intro pages, one indicator each in IntroFragment. PageImageFragment shows the first three
 * and falls back to the first page's art for the last one.
 */
public class IntroPageAdapter extends FragmentPagerAdapter {

    private static final int PAGE_COUNT = 4;

    public IntroPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // A new page is made only when the pager has no fragment for that position;
        // FragmentPagerAdapter keeps the others in the fragment manager.
        return PageImageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
