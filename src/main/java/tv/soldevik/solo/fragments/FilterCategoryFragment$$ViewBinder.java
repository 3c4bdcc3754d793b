/*
 * Connects the views of the filter category layout to FilterCategoryFragment for ButterKnife.bind,
 * which the fragment calls when it inflates its view. bind finds each required view by id in
 * source and stores it in the matching field of target. It also attaches listeners that forward
 * clicks and checked changes to the fragment's handler methods. unbind clears the view fields, so
 * the fragment keeps no views after its layout is gone.
 */
package tv.soldevik.solo.fragments;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.solo.R;

public class FilterCategoryFragment$$ViewBinder<T extends tv.soldevik.solo.fragments.FilterCategoryFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup goes through findRequiredView, so a layout missing any of these ids fails binding
   * with the quoted text naming the field or method. castView then casts to the field's declared
   * type, so an id that points at a view of another class also fails here rather than later in the
   * fragment.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.flFilterBackgroundContainer, "field 'mBackgroundFilterContainer' and method 'onCategoryChangeClick'");
    target.mBackgroundFilterContainer = finder.castView(view, R.id.flFilterBackgroundContainer, "field 'mBackgroundFilterContainer'");
    // All three category containers share one handler, onCategoryChangeClick, which tells them
    // apart by the clicked view's id. The debouncing listener drops a repeated click that arrives
    // before the previous one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCategoryChangeClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.flFilterPortraitContainer, "field 'mPortraitFilterContainer' and method 'onCategoryChangeClick'");
    target.mPortraitFilterContainer = finder.castView(view, R.id.flFilterPortraitContainer, "field 'mPortraitFilterContainer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCategoryChangeClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.flFilterBothContainer, "field 'mBothFilterContainer' and method 'onCategoryChangeClick'");
    target.mBothFilterContainer = finder.castView(view, R.id.flFilterBothContainer, "field 'mBothFilterContainer'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCategoryChangeClick(p0);
      }
    });
    // The radio buttons and layout containers from here on are only stored and get no listener.
    // The fragment drives their checked state and visibility itself, through
    // setSelectedFilterCategory and its show methods.
    view = finder.findRequiredView(source, R.id.rbFilterBackground, "field 'mBackgroundFilterButton'");
    target.mBackgroundFilterButton = finder.castView(view, R.id.rbFilterBackground, "field 'mBackgroundFilterButton'");
    view = finder.findRequiredView(source, R.id.rbFilterPortrait, "field 'mPortraitFilterButton'");
    target.mPortraitFilterButton = finder.castView(view, R.id.rbFilterPortrait, "field 'mPortraitFilterButton'");
    view = finder.findRequiredView(source, R.id.rbFilterBoth, "field 'mBothFilterButton'");
    target.mBothFilterButton = finder.castView(view, R.id.rbFilterBoth, "field 'mBothFilterButton'");
    view = finder.findRequiredView(source, R.id.llFilterPreviewWithSetting, "field 'mFilterPreviewWithSettingContainer'");
    target.mFilterPreviewWithSettingContainer = finder.castView(view, R.id.llFilterPreviewWithSetting, "field 'mFilterPreviewWithSettingContainer'");
    view = finder.findRequiredView(source, R.id.llPreviewGroupContainer, "field 'mPreviewGroupContainer'");
    target.mPreviewGroupContainer = finder.castView(view, R.id.llPreviewGroupContainer, "field 'mPreviewGroupContainer'");
    view = finder.findRequiredView(source, R.id.llFilterPowerTabWithConfirm, "field 'mFiltersPowerTabWithConfirmContainer'");
    target.mFiltersPowerTabWithConfirmContainer = finder.castView(view, R.id.llFilterPowerTabWithConfirm, "field 'mFiltersPowerTabWithConfirmContainer'");
    view = finder.findRequiredView(source, R.id.sFilterOnIntegrated, "field 'mFilterOnIntegrated' and method 'onSwitchCheckedChange'");
    target.mFilterOnIntegrated = finder.castView(view, R.id.sFilterOnIntegrated, "field 'mFilterOnIntegrated'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSwitchCheckedChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.sbFilterPowerIntegrated, "field 'mFilterPowerIntegrated'");
    target.mFilterPowerIntegrated = finder.castView(view, R.id.sbFilterPowerIntegrated, "field 'mFilterPowerIntegrated'");
    view = finder.findRequiredView(source, R.id.llCustomBGGroupContainer, "field 'mCustomBGGroupContainer'");
    target.mCustomBGGroupContainer = finder.castView(view, R.id.llCustomBGGroupContainer, "field 'mCustomBGGroupContainer'");
    view = finder.findRequiredView(source, R.id.llFilterComplexPowerTab, "field 'mFilterComplexPowerTabContainer'");
    target.mFilterComplexPowerTabContainer = finder.castView(view, R.id.llFilterComplexPowerTab, "field 'mFilterComplexPowerTabContainer'");
    // Both switches forward to the same onSwitchCheckedChange. That method acts on the fragment's
    // selected category, not on which switch fired, so the two switches behave as one control.
    view = finder.findRequiredView(source, R.id.sFilterOn, "field 'mFilterOn' and method 'onSwitchCheckedChange'");
    target.mFilterOn = finder.castView(view, R.id.sFilterOn, "field 'mFilterOn'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSwitchCheckedChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.sbFilterPower, "field 'mFilterPower'");
    target.mFilterPower = finder.castView(view, R.id.sbFilterPower, "field 'mFilterPower'");
    view = finder.findRequiredView(source, R.id.rvCustomBGList, "field 'mCustomBGRecyclerView'");
    target.mCustomBGRecyclerView = finder.castView(view, R.id.rvCustomBGList, "field 'mCustomBGRecyclerView'");
    view = finder.findRequiredView(source, R.id.rvFiltersPreviewRecyclerView, "field 'mFilterPreviewRecyclerView'");
    target.mFilterPreviewRecyclerView = finder.castView(view, R.id.rvFiltersPreviewRecyclerView, "field 'mFilterPreviewRecyclerView'");
    view = finder.findRequiredView(source, R.id.ivUpload, "field 'mUploadImageView'");
    target.mUploadImageView = finder.castView(view, R.id.ivUpload, "field 'mUploadImageView'");
    // The views from here on are bound only for their click handlers and have no field. The three
    // cancel views all call onCancelClick.
    view = finder.findRequiredView(source, R.id.flFilterCancel, "method 'onCancelClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ibFilterCancel, "method 'onCancelClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ibFilterCancelIntegrated, "method 'onCancelClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick(p0);
      }
    });
    // The three apply views share onApplyClick, which reads the fragment's current category and
    // hierarchy level rather than the clicked view.
    view = finder.findRequiredView(source, R.id.flFilterApply, "method 'onApplyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onApplyClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ibFilterApply, "method 'onApplyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onApplyClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ibFilterApplyIntegrated, "method 'onApplyClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onApplyClick(p0);
      }
    });
    // Each click on the settings button calls onFilterSettingClick, which raises the fragment's
    // hierarchy level by one.
    view = finder.findRequiredView(source, R.id.ibFilterSettings, "method 'onFilterSettingClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFilterSettingClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.llUploadContainer, "method 'onUploadClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUploadClick(p0);
      }
    });
  }

  /**
   * Only fields are cleared here; the listeners stay attached to the views. Views bound only for
   * methods have no field, so there is nothing to clear for them.
   */
  @Override public void unbind(T target) {
    target.mBackgroundFilterContainer = null;
    target.mPortraitFilterContainer = null;
    target.mBothFilterContainer = null;
    target.mBackgroundFilterButton = null;
    target.mPortraitFilterButton = null;
    target.mBothFilterButton = null;
    target.mFilterPreviewWithSettingContainer = null;
    target.mPreviewGroupContainer = null;
    target.mFiltersPowerTabWithConfirmContainer = null;
    target.mFilterOnIntegrated = null;
    target.mFilterPowerIntegrated = null;
    target.mCustomBGGroupContainer = null;
    target.mFilterComplexPowerTabContainer = null;
    target.mFilterOn = null;
    target.mFilterPower = null;
    target.mCustomBGRecyclerView = null;
    target.mFilterPreviewRecyclerView = null;
    target.mUploadImageView = null;
  }
}
