/*
 * Drives a filter picker: a horizontal strip of preview thumbnails, selectors for portrait,
 * background or both, on/off switches, power seek bars and a list of downloadable custom
 * backgrounds. Two values decide which views show and which array slots are read: the selected
 * category (0 portrait, 1 background, 2 both, 3 preset pairs) and the hierarchy level (0 presets,
 * 1 category settings, 2 previews with a confirm bar). Clicks and seek bar moves update the filter
 * type fields and the four-slot arrays. Results go out as EventBus events and as calls to the
 * hosting activity's FilterFragmentInteractionListener. Previews only appear after
 * setFirstFrameBitmap supplies a frame; the mask and custom background later feed the same
 * FilterPreviewGenerator.
 */
package tv.soldevik.solo.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.soldevik.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.activities.FiltersActivity;
import tv.soldevik.solo.adapters.CustomBGAdapter;
import tv.soldevik.solo.adapters.FilterPreviewAdapter;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.events.BackgroundDownloadedEvent;
import tv.soldevik.solo.events.FilterAdjusterChangeEvent;
import tv.soldevik.solo.events.SingleFilterChangedEvent;
import tv.soldevik.solo.events.TwoFilterChangeEvent;
import tv.soldevik.solo.helpers.FilterPreviewGenerator;
import tv.soldevik.solo.interfaces.SimpleToolTipCallback;
import tv.soldevik.solo.jobs.DownloadBackgroundJob;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.model.CustomBGPhotoItem;
import tv.soldevik.solo.model.CustomBGVideoItem;
import tv.soldevik.solo.model.FilterItem;
import tv.soldevik.solo.model.FilterPreviewItem;
import tv.soldevik.solo.model.FrameMaskModel;
import tv.soldevik.solo.opengl.FilterManager;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.utils.Utils;

public class FilterCategoryFragment extends Fragment {
    private final String TAG = "FilterCategoryFragment";
    /**
     * While false, clicks on preview items and custom background items are ignored. Only
     * setUIEnabled changes it.
     */
    private boolean mUIEnabled = true;
    @Bind(R.id.flFilterBackgroundContainer)
    FrameLayout mBackgroundFilterContainer;
    @Bind(R.id.flFilterPortraitContainer)
    FrameLayout mPortraitFilterContainer;
    @Bind(R.id.flFilterBothContainer)
    FrameLayout mBothFilterContainer;
    @Bind(R.id.rbFilterBackground)
    RadioButton mBackgroundFilterButton;
    @Bind(R.id.rbFilterPortrait)
    RadioButton mPortraitFilterButton;
    @Bind(R.id.rbFilterBoth)
    RadioButton mBothFilterButton;
    @Bind(R.id.llFilterPreviewWithSetting)
    LinearLayout mFilterPreviewWithSettingContainer;
    @Bind(R.id.llPreviewGroupContainer)
    LinearLayout mPreviewGroupContainer;
    @Bind(R.id.llFilterPowerTabWithConfirm)
    LinearLayout mFiltersPowerTabWithConfirmContainer;
    @Bind(R.id.sFilterOnIntegrated)
    CompoundButton mFilterOnIntegrated;
    @Bind(R.id.sbFilterPowerIntegrated)
    SeekBar mFilterPowerIntegrated;
    @Bind(R.id.llCustomBGGroupContainer)
    ViewGroup mCustomBGGroupContainer;
    @Bind(R.id.llFilterComplexPowerTab)
    LinearLayout mFilterComplexPowerTabContainer;
    @Bind(R.id.sFilterOn)
    CompoundButton mFilterOn;
    @Bind(R.id.sbFilterPower)
    SeekBar mFilterPower;
    @Bind(R.id.rvCustomBGList)
    RecyclerView mCustomBGRecyclerView;
    @Bind(R.id.rvFiltersPreviewRecyclerView)
    RecyclerView mFilterPreviewRecyclerView;
    @Bind(R.id.ivUpload)
    ImageView mUploadImageView;
    /**
     * Cleared while setFilterValues sets both switches, so the checked changes it causes do not
     * re-enter onSwitchCheckedChange and post events.
     */
    private boolean mCatchSwitchCheckedChangeEvent = true;
    /**
     * Also used as the index into mFilterIsOnValues and mFilterPowerValues. It starts at 3, the
     * preset-pair category.
     */
    private int mSelectedFilterCategory = 3;
    private FilterType mPortraitFilterType = FilterType.NORMAL;
    private FilterType mBackgroundFilterType = FilterType.NORMAL;
    /**
     * Holds the shared type when portrait and background match, and NONE when they differ;
     * changeFilter keeps this rule for categories 0 and 1.
     */
    private FilterType mBothFilterType = FilterType.NORMAL;
    /**
     * Both arrays have one slot per category 0 to 3. A power of -1 means the category has no value
     * yet and hides the seek bars.
     */
    private boolean[] mFilterIsOnValues;
    private int[] mFilterPowerValues;
    private ArrayList<FilterType> mFilterList;
    private ArrayList<Pair<FilterType, FilterType>> mMixedFilterList;
    /**
     * The length of the longer list, so one fixed set of preview items can serve every category.
     */
    private int mFilterPreviewCount;
    /**
     * Ranges over 0 to 2. updateHierarchyLevel only changes the screen for those three values.
     */
    private int mCurrentLevel = 0;
    private ArrayList<FilterPreviewItem> mFilterPreviewItemList = new ArrayList<>();
    private FilterPreviewAdapter mFilterPreviewAdapter;
    /**
     * Snapshots of the last applied type and power per category. onApplyClick replaces them and
     * onCancelClick restores from them.
     */
    private FilterItem mAppliedPFilterItem = new FilterItem(FilterType.NORMAL);
    private FilterItem mAppliedBGFilterItem = new FilterItem(FilterType.NORMAL);
    private FilterItem mAppliedBothFilterItem = new FilterItem(FilterType.NORMAL);
    private FilterPreviewGenerator mFilterPreviewGenerator;
    private ArrayList<CustomBGItem> mCustomBGItemsList;
    private CustomBGAdapter mCustomBGAdapter;
    private int mRecordType;
    private FilterFragmentInteractionListener mCallback;
    /**
     * Compared against finished downloads in onEvent, so that only the most recent pick is handed
     * to the activity.
     */
    private CustomBGItem mLastClickedItem;
    private boolean mCustomBGSelected;
    private SelectableAdapter.OnItemClickListener mItemClickListener = new SelectableAdapter.OnItemClickListener<FilterPreviewItem>() {
        // A tap on the item that is already selected is ignored, so no duplicate events are
        // posted. Picking the NORMAL/NORMAL pair while a custom background is active also drops
        // the custom background.
        @Override
        public void onItemClick(FilterPreviewItem previewItem, int pos) {
            if (mUIEnabled && pos != mFilterPreviewAdapter.getSelectedItemPos()) {
                Log.d(TAG, "on ItemClick item : " + previewItem);
                mFilterPreviewAdapter.select(pos, false);
                Log.d(TAG, "FilterPreviewItem onClick pos " + pos);
                changeFilter(previewItem.getPortraitFilterType(), previewItem.getBackgroundFilterType());
                sendFilterChangeEvent(previewItem.getPortraitFilterType(), previewItem.getBackgroundFilterType());
                if(mSelectedFilterCategory == 3){
                    sendFlurry("Preset click");
                }else{
                    sendFlurry("Filter click");
                }
                if (previewItem.getPortraitFilterType() == FilterType.NORMAL && previewItem.getBackgroundFilterType() == FilterType.NORMAL && mCustomBGSelected) {
                    noCustomBGClick();
                }
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener mFilterPowerChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // isByUser skips progress set by setFilterPowerProgress, so syncing the bars does not post
        // events. In category 2 the value is copied to slots 0 and 1 too; dragging to 40 there
        // sets slots 0, 1 and 2 to 40. setFilterValues then copies the value onto the other bar,
        // since one listener serves both bars.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean isByUser) {
            if (isByUser) {
                mFilterPowerValues[mSelectedFilterCategory] = progress;
                if (mSelectedFilterCategory == 2) {
                    mFilterPowerValues[0] = progress;
                    mFilterPowerValues[1] = progress;
                }
                setFilterValues();
                sendAdjusterChange();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * The arguments bundle is empty; nothing in the fragment reads from it.
     */
    public static FilterCategoryFragment newInstance() {
        Bundle args = new Bundle();
        FilterCategoryFragment fragment = new FilterCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_filter_category, container, false);
        // Binding must happen here, because onViewCreated and everything it calls use the bound
        // view fields.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * Shows the category tip anchored at the background button after delay milliseconds. When that
     * tip closes, it shows the upload tip. The host must be a BaseActivity for the cast to
     * succeed.
     */
    public void showToolTip(long delay){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may have left the screen before the delay ended.
                if (!isAdded()) {
                    return;
                }
                ((BaseActivity) getActivity()).showToolTip(mBackgroundFilterButton,  getString(R.string.tips_filter_category), new SimpleToolTipCallback() {
                    @Override
                    public void onTooltipClose(Tooltip.TooltipView view, boolean fromUser, boolean containsTouch) {
                        ((BaseActivity) getActivity()).showToolTip(mUploadImageView, getString(R.string.tips_upload_button), null);
                    }
                });
            }
        }, delay);
    }

    /**
     * The order matters. The lists and arrays must exist before updateHierarchyLevel, whose
     * level-0 branch calls changeFilterCategory(3), which reads mMixedFilterList and indexes the
     * arrays. At that point no preview items exist yet, so changeFilterPreview does nothing, and
     * the bars are hidden because slot 3 holds -1.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // Read first because isPhotoTypeSelected depends on it, both for the background list and
        // for mask conversion.
        mRecordType = PreferenceManager.getRecordType(getActivity());
        initFilterItems();
        mFilterPreviewGenerator = new FilterPreviewGenerator();
        initFiltersValues();
        updateHierarchyLevel();
        initFilterPowerBars();
        // The custom background list is built 100 ms later. If the fragment is no longer attached
        // by then, it is skipped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may have left the screen before the delay ended.
                if (!isAdded()) {
                    return;
                }
                initCustomBGRecyclerView();
            }
        }, 100);
    }


    /**
     * The host activity must implement FilterFragmentInteractionListener; otherwise attaching
     * fails with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        try {
            mCallback = (FilterFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FilterFragmentInteractionListener");
        }
    }

    /**
     * The subscription lasts only from resume to pause, so events such as
     * BackgroundDownloadedEvent posted while paused never reach this fragment. The isRegistered
     * check avoids registering twice, which EventBus rejects.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * The generator is created in onViewCreated, so this stops its work together with the view.
     * The null check covers a view that was never created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        if (mFilterPreviewGenerator != null) {
            mFilterPreviewGenerator.sendShutdown();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    private void initFilterPowerBars() {
        mFilterPower.setOnSeekBarChangeListener(mFilterPowerChangeListener);
        mFilterPowerIntegrated.setOnSeekBarChangeListener(mFilterPowerChangeListener);
    }

    /**
     * The order is: mark the category selectors, refill the preview items for the category, match
     * the selection against the current types, then load the switches and bars from the category's
     * slots.
     */
    private void changeFilterCategory(int filterCategory) {
        setSelectedFilterCategory(filterCategory);
        changeFilterPreview(filterCategory);
        setSelectedFilterPreview();
        setFilterValues();
    }

    /**
     * Category 3 matches no case, so every selector is left unselected and unchecked.
     */
    private void setSelectedFilterCategory(int filterCategory) {
        mPortraitFilterContainer.setSelected(false);
        mBackgroundFilterContainer.setSelected(false);
        mBothFilterContainer.setSelected(false);
        mBackgroundFilterButton.setChecked(false);
        mPortraitFilterButton.setChecked(false);
        mBothFilterButton.setChecked(false);
        switch (filterCategory) {
            case 0:
                mPortraitFilterContainer.setSelected(true);
                mPortraitFilterButton.setChecked(true);
                break;
            case 1:
                mBackgroundFilterContainer.setSelected(true);
                mBackgroundFilterButton.setChecked(true);
                break;
            case 2:
                mBothFilterContainer.setSelected(true);
                mBothFilterButton.setChecked(true);
                break;
        }
    }

    /**
     * Clears the selection, then selects each item whose pair equals the current portrait and
     * background types; if no item matches, none is selected. Before addFiltersPreview has run
     * there is no adapter, and this does nothing.
     */
    private void setSelectedFilterPreview() {
        Log.d(TAG, "setSelectedFilterPreview p: " + mPortraitFilterType + " bg: " + mBackgroundFilterType);
        if (mFilterPreviewAdapter != null) {
            mFilterPreviewAdapter.deselectAll();
            for (int i = 0; i < mFilterPreviewItemList.size(); i++) {
                FilterPreviewItem previewItem = mFilterPreviewItemList.get(i);
                if (previewItem.getPortraitFilterType() == mPortraitFilterType && previewItem.getBackgroundFilterType() == mBackgroundFilterType) {
                    mFilterPreviewAdapter.select(i, false);
                }
            }
        }
    }

    /**
     * Reuses the existing item objects rather than creating new ones. The size check fails until
     * addFiltersPreview has created them, so earlier calls are skipped. For example, category 3
     * fills 22 items from the mixed pairs and hides the other 15 of 37. Category 0 fills all 37,
     * each list type as the portrait with the current background kept.
     */
    private void changeFilterPreview(int filterCategory) {
        int size = filterCategory == 3 ? mMixedFilterList.size() : mFilterList.size();
        if (mFilterPreviewItemList.size() >= size) {
            int i = 0;
            for (; i < size; i++) {
                FilterPreviewItem preview = mFilterPreviewItemList.get(i);
                preview.setVisible(true);
                switch (filterCategory) {
                    case 0:
                        FilterType filterType = mFilterList.get(i);
                        preview.setPortraitFilterType(filterType);
                        preview.setBackgroundFilterType(mBackgroundFilterType);
                        break;
                    case 1:
                        filterType = mFilterList.get(i);
                        preview.setPortraitFilterType(mPortraitFilterType);
                        preview.setBackgroundFilterType(filterType);
                        break;
                    case 2:
                        filterType = mFilterList.get(i);
                        preview.setPortraitFilterType(filterType);
                        preview.setBackgroundFilterType(filterType);
                        break;
                    case 3:
                        preview.setPortraitFilterType(mMixedFilterList.get(i).first);
                        preview.setBackgroundFilterType(mMixedFilterList.get(i).second);
                        break;
                }
                preview.setTitle(FilterManager.getFilterTitle(preview.getPortraitFilterType(), preview.getBackgroundFilterType(), filterCategory));
                preview.applyChanges();
            }
            for (int j = i; j < mFilterPreviewCount; j++) {
                mFilterPreviewItemList.get(j).setVisible(false);
            }
            notifyFilterPreviewChanged();
        }
    }

    /**
     * Example for category 0 with background SEPIA: picking SEPIA makes both SEPIA, while picking
     * HUE sets both to NONE. Category 3 sets the two sides and leaves mBothFilterType as it was.
     * In every case the power is then reset to the new filter's default.
     */
    private void changeFilter(FilterType typeP, FilterType typeBG) {
        Log.d(TAG, "change filter cat: " + mSelectedFilterCategory + " typeP: " + typeP + " typeBG: " + typeBG);
        switch (mSelectedFilterCategory) {
            case 0:
                mPortraitFilterType = typeP;
                if (typeP == mBackgroundFilterType) {
                    mBothFilterType = typeP;
                } else {
                    mBothFilterType = FilterType.NONE;
                }
                break;
            case 1:
                mBackgroundFilterType = typeBG;
                if (typeBG == mPortraitFilterType) {
                    mBothFilterType = typeBG;
                } else {
                    mBothFilterType = FilterType.NONE;
                }
                break;
            case 2:
                mBothFilterType = typeP;
                mBackgroundFilterType = typeP;
                mPortraitFilterType = typeP;
                break;
            case 3:
                mPortraitFilterType = typeP;
                mBackgroundFilterType = typeBG;
                break;
        }
        Log.d(TAG, "portrait: " + mPortraitFilterType + " background: " + mBackgroundFilterType + " both: " + mBothFilterType);
        setSeekBarDefaultValues(mSelectedFilterCategory);
    }

    /**
     * A type is posted only when the category's switch is on. Categories 0 and 1 also post the
     * power of the opposite side, slot 1 or slot 0. In category 2 with its switch off, the type
     * goes to whichever side is on, portrait first, and nothing is posted if neither side is on.
     * Category 3 posts the pair whatever the switches say.
     */
    private void sendFilterChangeEvent(FilterType typeP, FilterType typeBG) {
        switch (mSelectedFilterCategory) {
            case 0:
                if (mFilterIsOnValues[mSelectedFilterCategory]) {
                    EventBus.getDefault().post(new SingleFilterChangedEvent(mSelectedFilterCategory, typeP));
                }
                EventBus.getDefault().post(new FilterAdjusterChangeEvent(1, mFilterPowerValues[1]));
                break;
            case 1:
                if (mFilterIsOnValues[mSelectedFilterCategory]) {
                    EventBus.getDefault().post(new SingleFilterChangedEvent(mSelectedFilterCategory, typeBG));
                }
                EventBus.getDefault().post(new FilterAdjusterChangeEvent(0, mFilterPowerValues[0]));
                break;
            case 2:
                if (mFilterIsOnValues[2]) {
                    EventBus.getDefault().post(new SingleFilterChangedEvent(mSelectedFilterCategory, typeP));
                } else {
                    if (mFilterIsOnValues[0]) {
                        EventBus.getDefault().post(new SingleFilterChangedEvent(0, typeP));
                    } else if (mFilterIsOnValues[1]) {
                        EventBus.getDefault().post(new SingleFilterChangedEvent(1, typeP));
                    }
                }
                break;
            case 3:
                EventBus.getDefault().post(new TwoFilterChangeEvent(mSelectedFilterCategory, typeP, typeBG));
                break;
        }
    }

    /**
     * Category 3 writes the defaults of both sides into slots 0 and 1 and leaves the bars alone.
     * Other categories store the default in their own slot and show it on the bars.
     */
    private void setSeekBarDefaultValues(int filterCategory) {
        Log.d(TAG, "setSeekBarDefaultValues cat: " + filterCategory);
        if (filterCategory == 3) {
            mFilterPowerValues[0] = FilterManager.getEffect(mPortraitFilterType).getDefaultAdjustValue();
            mFilterPowerValues[1] = FilterManager.getEffect(mBackgroundFilterType).getDefaultAdjustValue();
        } else {
            ShaderEffect effect = getVideoEffect(filterCategory);
            int defaultAdjustValue = effect.getDefaultAdjustValue();
            mFilterPowerValues[filterCategory] = defaultAdjustValue;
            setFilterPowerProgress(defaultAdjustValue);
        }
    }

    /**
     * Any category outside 0 to 2 falls back to the NONE effect.
     */
    private ShaderEffect getVideoEffect(int filterCategory) {
        ShaderEffect effect;
        switch (filterCategory) {
            case 0:
                effect = FilterManager.getEffect(mPortraitFilterType);
                break;
            case 1:
                effect = FilterManager.getEffect(mBackgroundFilterType);
                break;
            case 2:
                effect = FilterManager.getEffect(mBothFilterType);
                break;
            default:
                effect = FilterManager.getEffect(FilterType.NONE);
                break;
        }
        return effect;
    }

    public void setUIEnabled(boolean enabled) {
        this.mUIEnabled = enabled;
    }

    /**
     * Posts the selected category's slot as it stands, which can still be -1.
     */
    private void sendAdjusterChange() {
        EventBus.getDefault().post(new FilterAdjusterChangeEvent(mSelectedFilterCategory, mFilterPowerValues[mSelectedFilterCategory]));
    }

    /**
     * The order of adding sets the order of the previews. Mixed pairs are (portrait, background):
     * 37 single types and 22 pairs.
     */
    private void initFilterItems() {
        mFilterList = new ArrayList<>();
        mFilterList.add(FilterType.NORMAL);
        mFilterList.add(FilterType.HUE);
        mFilterList.add(FilterType.GRAY_SCALE);
        mFilterList.add(FilterType.POLKA_DOT);
        mFilterList.add(FilterType.SEPIA);
        mFilterList.add(FilterType.POLAR_PIXEL);
        mFilterList.add(FilterType.INVERT_COLOR);
        mFilterList.add(FilterType.BULGE);
        mFilterList.add(FilterType.PINCH);
        mFilterList.add(FilterType.GLASS_SPHERE);
        mFilterList.add(FilterType.VIGNETTE);
        mFilterList.add(FilterType.SOBEL_EDGE_DETECTION);
        mFilterList.add(FilterType.THERMAL);
        mFilterList.add(FilterType.CGA);
        mFilterList.add(FilterType.MONOCHROME);
        mFilterList.add(FilterType.FALSE);
        mFilterList.add(FilterType.SKETCH);
        mFilterList.add(FilterType.TOON);
        mFilterList.add(FilterType.POSTERIZE);
        mFilterList.add(FilterType.EMBOSS);
        mFilterList.add(FilterType.WHITE_BALANCE);
        mFilterList.add(FilterType.THRESHOLD_EDGE_DETECTION);
        mFilterList.add(FilterType.HIGHLIGHT_SHADOW);
        mFilterList.add(FilterType.HAZE);
        mFilterList.add(FilterType.PIXELLATE);
        mFilterList.add(FilterType.CROSSHATCH);
        mFilterList.add(FilterType.MOTION_BLUR);
        mFilterList.add(FilterType.SATURATION);
        mFilterList.add(FilterType.CONTRAST);
        mFilterList.add(FilterType.BRIGHTNESS);
        mFilterList.add(FilterType.LEVELS);
        mFilterList.add(FilterType.EXPOSURE);
        mFilterList.add(FilterType.RGB);
        mFilterList.add(FilterType.STRETCH);
        mFilterList.add(FilterType.FROZEN);
        mFilterList.add(FilterType.SWIRL);
        mFilterList.add(FilterType.CROSSSTITCH);

        mMixedFilterList = new ArrayList<>();
        mMixedFilterList.add(new Pair<>(FilterType.NORMAL, FilterType.NORMAL));
        mMixedFilterList.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.HUE));
        mMixedFilterList.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.TOON));
        mMixedFilterList.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.MONOCHROME));
        mMixedFilterList.add(new Pair<>(FilterType.SEPIA, FilterType.POLKA_DOT));
        mMixedFilterList.add(new Pair<>(FilterType.HUE, FilterType.GRAY_SCALE));
        mMixedFilterList.add(new Pair<>(FilterType.CGA, FilterType.POLAR_PIXEL));
        mMixedFilterList.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.SKETCH));
        mMixedFilterList.add(new Pair<>(FilterType.NORMAL, FilterType.SOBEL_EDGE_DETECTION));
        mMixedFilterList.add(new Pair<>(FilterType.SOBEL_EDGE_DETECTION, FilterType.PIXELLATE));
        mMixedFilterList.add(new Pair<>(FilterType.VIGNETTE, FilterType.VIGNETTE));
        mMixedFilterList.add(new Pair<>(FilterType.CROSSHATCH, FilterType.VIGNETTE));
        mMixedFilterList.add(new Pair<>(FilterType.MONOCHROME, FilterType.MOTION_BLUR));
        mMixedFilterList.add(new Pair<>(FilterType.TOON, FilterType.POLKA_DOT));
        mMixedFilterList.add(new Pair<>(FilterType.PIXELLATE, FilterType.SATURATION));
        mMixedFilterList.add(new Pair<>(FilterType.POLAR_PIXEL, FilterType.TOON));
        mMixedFilterList.add(new Pair<>(FilterType.NORMAL, FilterType.SEPIA));
        mMixedFilterList.add(new Pair<>(FilterType.INVERT_COLOR, FilterType.SATURATION));
        mMixedFilterList.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.SOBEL_EDGE_DETECTION));
        mMixedFilterList.add(new Pair<>(FilterType.SKETCH, FilterType.PIXELLATE));
        mMixedFilterList.add(new Pair<>(FilterType.GRAY_SCALE, FilterType.PIXELLATE));
        mMixedFilterList.add(new Pair<>(FilterType.THERMAL, FilterType.HUE));
        mFilterPreviewCount = mFilterList.size() > mMixedFilterList.size() ? mFilterList.size() : mMixedFilterList.size();

    }

    /**
     * Each call appends another mFilterPreviewCount items and replaces the adapter. It then fills
     * them for the current category through changeFilterPreview.
     */
    private void addFiltersPreview() {
        Log.d(TAG, "addFiltersPreview count: " + mFilterPreviewCount);
        for (int i = 0; i < mFilterPreviewCount; i++) {
            mFilterPreviewItemList.add(new FilterPreviewItem());
        }
        mFilterPreviewAdapter = new FilterPreviewAdapter(mFilterPreviewItemList, mFilterPreviewGenerator, mItemClickListener);
        mFilterPreviewRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFilterPreviewRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mFilterPreviewRecyclerView.setAdapter(mFilterPreviewAdapter);
        changeFilterPreview(mSelectedFilterCategory);
    }

    /**
     * At the start all four categories are switched on, and all have power -1, so the bars stay
     * hidden until a filter sets a default.
     */
    private void initFiltersValues() {
        int filterCategoryCount = 4;
        mFilterIsOnValues = new boolean[filterCategoryCount];
        mFilterPowerValues = new int[filterCategoryCount];
        for (int i = 0; i < filterCategoryCount; i++) {
            mFilterIsOnValues[i] = true;
            mFilterPowerValues[i] = -1;
        }
    }

    /**
     * The level is lowered before the category is read. Leaving level 1 runs the level-0 branch,
     * which resets the category to 3, so the default case restores mAppliedBothFilterItem. Going
     * from level 2 to 1 keeps the category, so that category's own snapshot is restored.
     */
    @OnClick({R.id.flFilterCancel, R.id.ibFilterCancel, R.id.ibFilterCancelIntegrated})
    public void onCancelClick(View v) {
        Log.d(TAG, "Cancel click");
        if (mCurrentLevel > 0) {
            mCurrentLevel--;
            updateHierarchyLevel();
        }
        FilterItem returnedItem;
        switch (mSelectedFilterCategory) {
            case 0:
                returnedItem = mAppliedPFilterItem;
                break;
            case 1:
                returnedItem = mAppliedBGFilterItem;
                break;
            default:
                returnedItem = mAppliedBothFilterItem;
                break;
        }
        returnAppliedFilter(returnedItem);
        sendFlurry("Cancel click");
    }

    /**
     * Category 3 changes no filter type here. It only resets the power and preview selection and
     * posts the current pair again. The applied power is stored, shown and posted after the filter.
     */
    private void returnAppliedFilter(FilterItem item) {
        // Category 2 sets all three type fields, so portrait and background stay equal to the
        // restored both type.
        switch (mSelectedFilterCategory) {
            case 0:
                mPortraitFilterType = item.getType();
                break;
            case 1:
                mBackgroundFilterType = item.getType();
                break;
            case 2:
                mBothFilterType = item.getType();
                mBackgroundFilterType = item.getType();
                mPortraitFilterType = item.getType();
                break;
        }
        mFilterPowerValues[mSelectedFilterCategory] = item.getPower();
        setFilterPowerProgress(item.getPower());
        setSelectedFilterPreview();
        sendFilterChangeEvent(mPortraitFilterType, mBackgroundFilterType);
        sendAdjusterChange();
    }

    /**
     * The same level-first order applies. Applying from level 1 resets the category to 3, which
     * matches no case, so no snapshot is stored. Applying from level 2 stores the current type and
     * slot power that a later cancel restores.
     */
    @OnClick({R.id.flFilterApply, R.id.ibFilterApply, R.id.ibFilterApplyIntegrated})
    public void onApplyClick(View v) {
        Log.d(TAG, "Apply click");
        if (mCurrentLevel > 0) {
            mCurrentLevel--;
            updateHierarchyLevel();
        }
        switch (mSelectedFilterCategory) {
            case 0:
                mAppliedPFilterItem = new FilterItem(mPortraitFilterType, mFilterPowerValues[mSelectedFilterCategory]);
                break;
            case 1:
                mAppliedBGFilterItem = new FilterItem(mBackgroundFilterType, mFilterPowerValues[mSelectedFilterCategory]);
                break;
            case 2:
                mAppliedBothFilterItem = new FilterItem(mBothFilterType, mFilterPowerValues[mSelectedFilterCategory]);
                break;
        }
        sendFlurry("Apply click");
    }

    /**
     * Showing the both container before updateHierarchyLevel also sets the confirm bar's
     * visibility, through showFilterPreview. From level 1 this leads to level 2.
     */
    @OnClick(R.id.ibFilterSettings)
    public void onFilterSettingClick(View v) {
        Log.d(TAG, "FilterSetting click");
        mBothFilterContainer.setVisibility(View.VISIBLE);
        mCurrentLevel++;
        updateHierarchyLevel();
        sendFlurry("Custom filter button click");
    }

    /**
     * Example: with every switch on, turning the portrait switch off sets slot 0 false, and slot 2
     * becomes false because it needs both sides. In category 2 one switch sets slots 0, 1 and 2
     * together. In category 3 slot 3 changes, and slot 2 is recomputed from slots 0 and 1, which
     * are unchanged.
     */
    @OnCheckedChanged({R.id.sFilterOn, R.id.sFilterOnIntegrated})
    public void onSwitchCheckedChange(CompoundButton button, boolean isChecked) {
        if(mCatchSwitchCheckedChangeEvent){
            Log.d(TAG, "onSwitchCheckedChange cat: " + mSelectedFilterCategory + " isChecked: " + isChecked);
            sendFlurry("Switch click");
            mFilterIsOnValues[mSelectedFilterCategory] = isChecked;
            if (mSelectedFilterCategory == 2) {
                mFilterIsOnValues[0] = isChecked;
                mFilterIsOnValues[1] = isChecked;
            } else {
                mFilterIsOnValues[2] = mFilterIsOnValues[0] && mFilterIsOnValues[1];
            }
            filterOnChange(isChecked);
            setFilterValues();
        }
    }

    /**
     * Turning on re-posts the type and power of the selected side; categories 2 and 3 re-post both
     * sides. Turning off posts NORMAL under the selected category's index, which can be 2 or 3.
     */
    private void filterOnChange(boolean isChecked) {
        if (isChecked) {
            switch (mSelectedFilterCategory) {
                case 0:
                    EventBus.getDefault().post(new SingleFilterChangedEvent(0, mPortraitFilterType));
                    EventBus.getDefault().post(new FilterAdjusterChangeEvent(0, mFilterPowerValues[0]));
                    break;
                case 1:
                    EventBus.getDefault().post(new SingleFilterChangedEvent(1, mBackgroundFilterType));
                    EventBus.getDefault().post(new FilterAdjusterChangeEvent(1, mFilterPowerValues[1]));
                    break;
                default:
                    EventBus.getDefault().post(new SingleFilterChangedEvent(0, mPortraitFilterType));
                    EventBus.getDefault().post(new SingleFilterChangedEvent(1, mBackgroundFilterType));
                    EventBus.getDefault().post(new FilterAdjusterChangeEvent(0, mFilterPowerValues[0]));
                    EventBus.getDefault().post(new FilterAdjusterChangeEvent(1, mFilterPowerValues[1]));
                    break;
            }
        } else {
            EventBus.getDefault().post(new SingleFilterChangedEvent(mSelectedFilterCategory, FilterType.NORMAL));
        }
    }

    /**
     * An unknown id counts as both. From level 0 a category click moves to level 1; at higher
     * levels only the category changes.
     */
    @OnClick({R.id.flFilterPortraitContainer, R.id.flFilterBackgroundContainer, R.id.flFilterBothContainer})
    public void onCategoryChangeClick(View v) {
        switch (v.getId()) {
            case R.id.flFilterBackgroundContainer:
                mSelectedFilterCategory = 1;
                sendFlurry("Background click");
                break;
            case R.id.flFilterPortraitContainer:
                mSelectedFilterCategory = 0;
                sendFlurry("Portrait click");
                break;
            case R.id.flFilterBothContainer:
                mSelectedFilterCategory = 2;
                sendFlurry("Both click");
                break;
            default:
                mSelectedFilterCategory = 2;
                break;
        }
        changeFilterCategory(mSelectedFilterCategory);
        if (mCurrentLevel == 0) {
            mCurrentLevel++;
            updateHierarchyLevel();
        }
    }

    /**
     * The flag must be cleared around setChecked, because setChecked fires the switch listeners
     * when the state changes.
     */
    private void setFilterValues() {
        mCatchSwitchCheckedChangeEvent = false;
        mFilterOnIntegrated.setChecked(mFilterIsOnValues[mSelectedFilterCategory]);
        mFilterOn.setChecked(mFilterIsOnValues[mSelectedFilterCategory]);
        mCatchSwitchCheckedChangeEvent = true;
        setFilterPowerProgress(mFilterPowerValues[mSelectedFilterCategory]);
    }

    /**
     * A negative value hides both bars and leaves their previous progress in place.
     */
    private void setFilterPowerProgress(int filterPowerValue) {
        if (filterPowerValue >= 0) {
            mFilterPower.setVisibility(View.VISIBLE);
            mFilterPowerIntegrated.setVisibility(View.VISIBLE);
            mFilterPower.setProgress(filterPowerValue);
            mFilterPowerIntegrated.setProgress(filterPowerValue);
        } else {
            mFilterPower.setVisibility(View.INVISIBLE);
            mFilterPowerIntegrated.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Level 0 always forces category 3 and rebuilds the preset previews. Level 1 swaps the
     * previews for the settings tab, and level 2 shows the previews with the both container.
     */
    private void updateHierarchyLevel() {
        Log.d(TAG, "updateHierarchyLevel current level: " + mCurrentLevel);
        switch (mCurrentLevel) {
            case 0:
                mBothFilterContainer.setVisibility(View.GONE);
                mSelectedFilterCategory = 3;
                showFilterPreview();
                changeFilterCategory(mSelectedFilterCategory);
                break;
            case 1:
                mBothFilterContainer.setVisibility(View.GONE);
                showFilterSettings();
                break;
            case 2:
                mBothFilterContainer.setVisibility(View.VISIBLE);
                showFilterPreview();
                break;
        }
    }

    private void showFilterSettings() {
        mFilterComplexPowerTabContainer.setVisibility(View.VISIBLE);
        mFilterPreviewWithSettingContainer.setVisibility(View.GONE);
    }

    /**
     * The confirm bar copies the both container's visibility. When that container is visible, the
     * custom background list is hidden and the preview area turns black.
     */
    private void showFilterPreview() {
        mFilterComplexPowerTabContainer.setVisibility(View.GONE);
        mFilterPreviewWithSettingContainer.setVisibility(View.VISIBLE);
        mFiltersPowerTabWithConfirmContainer.setVisibility(mBothFilterContainer.getVisibility());
        if (mBothFilterContainer.getVisibility() == View.VISIBLE) {
            mCustomBGGroupContainer.setVisibility(View.GONE);
            mPreviewGroupContainer.setBackgroundColor(getResources().getColor(R.color.black_color));
        } else {
            mCustomBGGroupContainer.setVisibility(View.VISIBLE);
            mPreviewGroupContainer.setBackgroundColor(getResources().getColor(R.color.background_color_selected));
        }
    }

    /**
     * The passed bitmap is recycled after scaling to 200 by 200, so the caller must not use it
     * afterwards. This call is what creates the preview items.
     */
    public void setFirstFrameBitmap(Bitmap firstFrameBitmap) {
        Log.d(TAG, "setFirstFrameBitmap: " + firstFrameBitmap);
        Bitmap previewImage = Bitmap.createScaledBitmap(firstFrameBitmap, 200, 200, true);
        firstFrameBitmap.recycle();
        mFilterPreviewGenerator.setFrame(previewImage);
        addFiltersPreview();
    }

    /**
     * When the model has no bitmap, one is built from the ARGB mask using the photo flag.
     * Whichever bitmap is used is recycled after scaling, including one the model holds.
     */
    public void setFirstFrameMask(FrameMaskModel frameMaskModel) {
        Log.d(TAG, "getFirstFrameMask " + frameMaskModel);
        Bitmap maskBitmap;
        if (frameMaskModel.getMaskBitmap() == null) {
            maskBitmap = Utils.convertMaskToBitmap(isPhotoTypeSelected(), frameMaskModel.getARGBMask());
        } else {
            maskBitmap = frameMaskModel.getMaskBitmap();
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(maskBitmap, 200, 200, true);
        maskBitmap.recycle();
        mFilterPreviewGenerator.setMask(scaledBitmap);
        for (FilterPreviewItem preview : mFilterPreviewItemList) {
            preview.applyChanges();
        }
        notifyFilterPreviewChanged();
    }

    private void notifyFilterPreviewChanged() {
        if (mFilterPreviewAdapter != null) {
            mFilterPreviewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tells the activity, clears the custom background selection and switches the generator back,
     * then redraws every preview.
     */
    private void noCustomBGClick() {
        Log.d(TAG, "noCustomBGClick: ");
        mCustomBGSelected = false;
        mCallback.noCustomBackgroundClick();
        if (mCustomBGAdapter != null) {
            mCustomBGAdapter.deselectAll();
        }
        mFilterPreviewGenerator.setUseCustomBG(false);
        for (FilterPreviewItem preview : mFilterPreviewItemList) {
            preview.applyChanges();
        }
        notifyFilterPreviewChanged();
    }

    @OnClick(R.id.llUploadContainer)
    public void onUploadClick(View v) {
        mCallback.onUploadClick();
    }

    /**
     * Clicks are ignored while the UI is disabled and on the item that is already selected.
     */
    private void initCustomBGRecyclerView() {
        initCustomBGItemsList();
        mCustomBGAdapter = new CustomBGAdapter(getActivity(), mCustomBGItemsList, new SelectableAdapter.OnItemClickListener<CustomBGItem>() {
            @Override
            public void onItemClick(CustomBGItem item, int pos) {
                if (mUIEnabled && pos != mCustomBGAdapter.getSelectedItemPos()) {
                    Log.d(TAG, "BGItemList onClick pos " + pos);
                    customBGClick(item, pos);
                }
            }
        });
        mCustomBGRecyclerView.setHasFixedSize(true);
        mCustomBGRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mCustomBGRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mCustomBGRecyclerView.setAdapter(mCustomBGAdapter);
    }

    private void initCustomBGItemsList() {
        mCustomBGItemsList = getCustomBGItemsList();
    }

    /**
     * A missing or empty asset gives an empty list. Photo mode parses CustomBGPhotoItem entries
     * and any other mode parses CustomBGVideoItem entries.
     */
    private ArrayList<CustomBGItem> getCustomBGItemsList() {
        String json = Utils.loadJSONFromAsset(getActivity(), getBackgroundJsonFileName());
        ArrayList<CustomBGItem> items = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            Type collectionType;
            if (isPhotoTypeSelected()) {
                collectionType = new TypeToken<ArrayList<CustomBGPhotoItem>>() {
                }.getType();
            } else {
                collectionType = new TypeToken<ArrayList<CustomBGVideoItem>>() {
                }.getType();
            }
            items = gson.fromJson(json, collectionType);
        }
        return items;
    }

    private String getBackgroundJsonFileName() {
        return isPhotoTypeSelected() ? "photo_backgrounds.json" : "video_backgrounds.json";
    }

    /**
     * Record type 1 means photo; every other value is treated as video.
     */
    private boolean isPhotoTypeSelected() {
        return mRecordType == 1;
    }

    /**
     * Refreshes both lists 10 ms later; an adapter that does not exist yet is skipped.
     */
    public void onWindowsFocusChanged() {
        Log.d(TAG, "onWindowsFocusChanged");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onWindowsFocusChanged delayed");
                if (mCustomBGAdapter != null) {
                    mCustomBGAdapter.notifyDataSetChanged();
                }
                if (mFilterPreviewAdapter != null) {
                    mFilterPreviewAdapter.notifyDataSetChanged();
                }
            }
        }, 10);
    }

    /**
     * The item is always selected first. An item that needs downloading starts one download job,
     * and a repeat click while it downloads does nothing more. A ready item goes straight to the
     * activity. A finished download reports back through onEvent.
     */
    private void customBGClick(CustomBGItem item, int position) {
        mLastClickedItem = item;
        selectBGItem(position);
        if (item.needToDownload(getActivity())) {
            if (!item.isDownloading()) {
                item.setDownloading(true);
                mCustomBGAdapter.updateItem(item, position);
                DownloadBackgroundJob downloadBackgroundJob = new DownloadBackgroundJob(getActivity(), item, position);
                SoloApp.getInstance().getJobManager().addJob(downloadBackgroundJob);
            }
        } else if (!item.isDownloading()) {
            mCallback.onCustomBGSelected(item);
        }
    }

    /**
     * Depends on mCustomBGAdapter, which exists only once the list is built, 100 ms after
     * onViewCreated.
     */
    public void deselectBGItem() {
        Log.d(TAG, "deselectBGItem: ");
        mCustomBGAdapter.deselectAll();
    }

    private void selectBGItem(int position) {
        mCustomBGAdapter.select(position, false);
        mCustomBGSelected = true;
    }

    /**
     * Marks the custom background active and has the generator draw it behind every preview.
     */
    public void setCustomBGPreviewImage(Bitmap bitmap) {
        Log.d(TAG, "setCustomBGPreviewImage " + bitmap);
        mCustomBGSelected = true;
        mFilterPreviewGenerator.setCustomBG(bitmap);
        mFilterPreviewGenerator.setUseCustomBG(true);
        for (FilterPreviewItem preview : mFilterPreviewItemList) {
            preview.applyChanges();
        }
        notifyFilterPreviewChanged();
    }

    /**
     * The host must be a FiltersActivity for this cast.
     */
    public void sendFlurry(String message) {
        ((FiltersActivity) getActivity()).sendFlurry(message);
    }

    /**
     * Titles come from the single type alone, not the category-aware lookup used for previews.
     */
    public String getPortraitFilterTitle() {
        return FilterManager.getFilterTitle(mPortraitFilterType);
    }

    public String getBackgroundFilterTitle() {
        return FilterManager.getFilterTitle(mBackgroundFilterType);
    }

    /**
     * Runs on the main thread. The item at the reported position is refreshed even on error. A
     * successful download is handed to the activity only if it is still the last item clicked, so
     * an earlier download finishing late does not replace a newer choice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackgroundDownloadedEvent backgroundDownloadedEvent) {
        CustomBGItem downloadedCustomBGItem = backgroundDownloadedEvent.getCustomBGItem();
        mCustomBGAdapter.notifyUpdateItem(downloadedCustomBGItem, backgroundDownloadedEvent.getPosition());
        if (backgroundDownloadedEvent.isErrorOccured()) {
            Toast.makeText(getActivity(), R.string.error_downloading, Toast.LENGTH_SHORT).show();
        } else if (mLastClickedItem.equals(downloadedCustomBGItem)) {
            mCallback.onCustomBGSelected(downloadedCustomBGItem);
        }
    }
    /**
     * Implemented by the host activity for upload clicks and custom background selection or
     * removal.
     */
    public interface FilterFragmentInteractionListener {
        void onUploadClick();

        void onCustomBGSelected(CustomBGItem customBGItem);

        void noCustomBackgroundClick();
    }
}
