package tv.soldevik.solo.fragments.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tv.soldevik.solo.R;
import tv.soldevik.solo.adapters.IntroPageAdapter;
import tv.soldevik.solo.events.IntroVideoPauseEvent;
import tv.soldevik.solo.events.IntroVideoPlayEvent;
import tv.soldevik.solo.events.SwitchToCameraEvent;

/**
 * Hosts a four-page onboarding pager with one indicator button per page and keeps the current
 * page's indicator selected. mSelectedPage is shared by the page change listener, the tap detector
 * and updatePageIndicators. Selecting page 3, or letting a scroll settle while on it, posts
 * IntroVideoPlayEvent. Selecting another page, or starting a drag on page 3, posts
 * IntroVideoPauseEvent. A single tap while on page 3 posts SwitchToCameraEvent. Views are bound in
 * onCreateView and unbound in onDestroyView, so the pager and indicators are used only between
 * those two calls.
 */
public class IntroFragment extends Fragment {

  /**
   * Used with ButterKnife.apply to set the same selected state on every view in a list.
   */
  static final ButterKnife.Setter<View, Boolean> SELECTED = new ButterKnife.Setter<View, Boolean>() {
    @Override
    public void set(View view, Boolean value, int index) {
      view.setSelected(value);
    }
  };

  @Bind(R.id.vpIntroViewPager)
  ViewPager mIntroViewPager;

  @Bind({ R.id.ibPageIndicator0, R.id.ibPageIndicator1, R.id.ibPageIndicator2, R.id.ibPageIndicator3 })
  List<ImageButton> mPageIndicatorsList;

  /**
   * Index of the current page, 0 to 3; it must stay below the size of mPageIndicatorsList because
   * updatePageIndicators indexes that list with it.
   */
  private int mSelectedPage = 0;

  public static final String TAG = "IntroFragment";


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
    ButterKnife.bind(this, rootView);
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    ButterKnife.unbind(this);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    prepareViewPager();
    updatePageIndicators();
  }

  private void prepareViewPager() {
    IntroPageAdapter pageAdapter = new IntroPageAdapter(getChildFragmentManager());
    mIntroViewPager.setAdapter(pageAdapter);
    // A limit of 3 keeps the other three pages alive around the current one, so none of the four
    // is torn down while swiping.
    mIntroViewPager.setOffscreenPageLimit(3);
    mIntroViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected, position = " + position);
        mSelectedPage = position;
        updatePageIndicators();
        if(position == 3) {
          EventBus.getDefault().post(new IntroVideoPlayEvent());
        } else {
          EventBus.getDefault().post(new IntroVideoPauseEvent());
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        Log.d(TAG, "onPageScrollStateChanged: state: " + state);
        // If a drag on page 3 snaps back, the drag posts a pause and settling or idle posts a
        // play, so the video resumes.
        if(state == ViewPager.SCROLL_STATE_DRAGGING && mSelectedPage == 3) {
          EventBus.getDefault().post(new IntroVideoPauseEvent());
        }
        if((state == ViewPager.SCROLL_STATE_SETTLING || state == ViewPager.SCROLL_STATE_IDLE)
            && mSelectedPage == 3) {
          EventBus.getDefault().post(new IntroVideoPlayEvent());
        }
      }
    });
    // A tap on the last page ends the intro; the activity then shows the camera.
    final GestureDetector tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        if(mSelectedPage == 3) {
          EventBus.getDefault().post(new SwitchToCameraEvent());
        }
        // Returning false does not consume the tap.
        return false;
      }
    });
    mIntroViewPager.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        tapDetector.onTouchEvent(event);
        // Returning false lets the ViewPager still receive every touch and handle swipes; the
        // detector only observes them.
        return false;
      }
    });
  }

  private void updatePageIndicators() {
    // Deselects all four indicators and then selects the current one, so exactly one is lit.
    ButterKnife.apply(mPageIndicatorsList, SELECTED, false);
    mPageIndicatorsList.get(mSelectedPage).setSelected(true);
  }
}
