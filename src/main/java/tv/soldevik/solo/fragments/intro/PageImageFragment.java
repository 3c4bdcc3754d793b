package tv.soldevik.solo.fragments.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import tv.soldevik.solo.R;

/**
 * Shows one image page of the intro: the page number from the arguments picks the phone picture,
 * icon and description text, which are set once the view exists. Lifecycle logging comes from
 * BasePageFragment. Pages 0, 1 and 2 each have their own resources; any other number falls back to
 * page 0's. The page number is also written to saved state under the same key as the argument.
 */
public class PageImageFragment extends BasePageFragment {

  private static final String ARG_PAGE_NUMBER = "ARG_PAGE_NUMBER";
  private static final String TAG = "PageImageFragment";

  @Bind(R.id.ivPagePhonePicture)
  ImageView mPhonePicture;

  @Bind(R.id.ivPageIcon)
  ImageView mPageIcon;

  @Bind(R.id.tvPageDescription)
  TextView mPageDescriptionText;

  private int mPageNumber;

  public static PageImageFragment newInstance(int pageNumber) {
    Bundle args = new Bundle();
    args.putInt(ARG_PAGE_NUMBER, pageNumber);
    PageImageFragment page = new PageImageFragment();
    page.setArguments(args);
    return page;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The restored value is overwritten on the next line, so the argument always wins.
    // getArguments must be non-null, as it is when the page is built through newInstance.
    if(savedInstanceState != null) {
      Log.d(TAG, "onCreate: restoreState");
      mPageNumber = savedInstanceState.getInt(ARG_PAGE_NUMBER);
    }
    mPageNumber = getArguments().getInt(ARG_PAGE_NUMBER);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The super call only logs; its result is discarded.
    super.onCreateView(inflater,container,savedInstanceState);
    View rootView = inflater.inflate(R.layout.fragment_page_image, container, false);
    ButterKnife.bind(this, rootView);

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.d(TAG, "onSaveInstanceState: page: " + mPageNumber);
    outState.putInt(ARG_PAGE_NUMBER, mPageNumber);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // onCreateView has bound the views by now, so bindData can fill them.
    bindData(mPageNumber);
  }

  private void bindData(int pageNumber) {
    mPhonePicture.setImageResource(getPhonePicture(pageNumber));
    mPageIcon.setImageResource(getPageIcon(pageNumber));
    mPageDescriptionText.setText(getDescriptionText(pageNumber));
  }

  /**
   * Starts from page 0's icon, so page numbers outside 0 to 2 keep that default.
   */
  private int getPageIcon(int pageNumber) {
    int icon = R.raw.onboard_icon_1;
    switch (pageNumber) {
      case 0:
        icon = R.raw.onboard_icon_1;
        break;
      case 1:
        icon = R.raw.onboard_icon_2;
        break;
      case 2:
        icon = R.raw.onboard_icon_3;
        break;
    }
    return icon;
  }

  private int getPhonePicture(int pageNumber) {
    int phonePicture = R.raw.onboard_1;
    switch (pageNumber) {
      case 0:
        phonePicture = R.raw.onboard_1;
        break;
      case 1:
        phonePicture = R.raw.onboard_2;
        break;
      case 2:
        phonePicture = R.raw.onboard_3;
        break;
    }
    return phonePicture;
  }

  private int getDescriptionText(int pageNumber) {
    int descriptionText = R.string.onboarding_screen_page_0_text;
    switch (pageNumber) {
      case 0:
        descriptionText = R.string.onboarding_screen_page_0_text;
        break;
      case 1:
        descriptionText = R.string.onboarding_screen_page_1_text;
        break;
      case 2:
        descriptionText = R.string.onboarding_screen_page_2_text;
        break;

    }
    return descriptionText;
  }
}
