/*
 * Looks up each view of the camera screen layout by resource id, stores it in the matching
 * CameraFragment field, and wires click and touch handlers to the fragment's methods. unbind later
 * clears those same fields. bind must run before the fragment reads any of those fields. The
 * listeners it installs call straight into the target, so they expect the target to stay usable
 * while the views exist. The description strings name the field and method so a missing-view
 * failure can say which binding it was for.
 */
package tv.soldevik.solo.fragments;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.solo.R;

/**
 * Generic over T, so any subtype of CameraFragment can be bound with the same binder.
 */
public class CameraFragment$$ViewBinder<T extends CameraFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the root view handed to ButterKnife.bind. The single local view is reused for each
   * lookup, so each listener is attached to the view just found, before the variable is
   * overwritten.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, using the description text, when source has no view with this id.
    // Every lookup in this method is required.
    view = finder.findRequiredView(source, R.id.tlVideoPhotoTabs, "field 'mVideoPhotoTabs'");
    target.mVideoPhotoTabs = finder.castView(view, R.id.tlVideoPhotoTabs, "field 'mVideoPhotoTabs'");
    view = finder.findRequiredView(source, R.id.btnBack, "field 'mCloseButton' and method 'onCloseClick'");
    target.mCloseButton = finder.castView(view, R.id.btnBack, "field 'mCloseButton'");
    // ButterKnife's debouncing listener drops a rapid second tap instead of calling the handler
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCloseClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btnNext, "field 'mNextButton' and method 'onNextClick'");
    target.mNextButton = finder.castView(view, R.id.btnNext, "field 'mNextButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNextClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivCountTimer, "field 'mCountImageView'");
    target.mCountImageView = finder.castView(view, R.id.ivCountTimer, "field 'mCountImageView'");
    view = finder.findRequiredView(source, R.id.llCameraSettingsContainer, "field 'mCameraSettingsContainer'");
    target.mCameraSettingsContainer = finder.castView(view, R.id.llCameraSettingsContainer, "field 'mCameraSettingsContainer'");
    view = finder.findRequiredView(source, R.id.ibImportButton, "field 'mImportButton' and method 'onImportClick'");
    target.mImportButton = finder.castView(view, R.id.ibImportButton, "field 'mImportButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // onImportClick takes no argument, so the clicked view is not passed on.
        target.onImportClick();
      }
    });
    view = finder.findRequiredView(source, R.id.ibTimerButton, "field 'mTimerButton' and method 'initTimer'");
    target.mTimerButton = finder.castView(view, R.id.ibTimerButton, "field 'mTimerButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // The timer button calls initTimer directly, which starts a countdown rather than
        // recording at once.
        target.initTimer();
      }
    });
    view = finder.findRequiredView(source, R.id.flTabContainer, "field 'mTabsContainer'");
    target.mTabsContainer = finder.castView(view, R.id.flTabContainer, "field 'mTabsContainer'");
    view = finder.findRequiredView(source, R.id.flSoundContainer, "field 'mSoundContainer'");
    target.mSoundContainer = finder.castView(view, R.id.flSoundContainer, "field 'mSoundContainer'");
    view = finder.findRequiredView(source, R.id.ibAddSound, "field 'mAddSoundButton' and method 'onAddSoundClick'");
    target.mAddSoundButton = finder.castView(view, R.id.ibAddSound, "field 'mAddSoundButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAddSoundClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvTrackName, "field 'mTrackNameText'");
    target.mTrackNameText = finder.castView(view, R.id.tvTrackName, "field 'mTrackNameText'");
    view = finder.findRequiredView(source, R.id.ivChangeCamera, "field 'mConfigChangeCamera' and method 'onClickConfigChangeCamera'");
    target.mConfigChangeCamera = finder.castView(view, R.id.ivChangeCamera, "field 'mConfigChangeCamera'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickConfigChangeCamera(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivFlashMode, "field 'mConfigFlashMode' and method 'onClickConfigFlashMode'");
    target.mConfigFlashMode = finder.castView(view, R.id.ivFlashMode, "field 'mConfigFlashMode'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickConfigFlashMode(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivShowLastFrame, "field 'mConfigLastFrame' and method 'onClickConfigShowLastFrame'");
    target.mConfigLastFrame = finder.castView(view, R.id.ivShowLastFrame, "field 'mConfigLastFrame'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickConfigShowLastFrame(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivLastFrame, "field 'mLastFrameImageView'");
    target.mLastFrameImageView = finder.castView(view, R.id.ivLastFrame, "field 'mLastFrameImageView'");
    view = finder.findRequiredView(source, R.id.ibRecord, "field 'mRecordingButton' and method 'onRecordTouch'");
    target.mRecordingButton = finder.castView(view, R.id.ibRecord, "field 'mRecordingButton'");
    // The record button gets a plain touch listener, not a debounced click one, because the
    // fragment needs both the press and the release. The boolean from onRecordTouch decides
    // whether the event counts as consumed.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        return target.onRecordTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.cameraView, "field 'mCameraView'");
    target.mCameraView = finder.castView(view, R.id.cameraView, "field 'mCameraView'");
    view = finder.findRequiredView(source, R.id.pbRecordProgress, "field 'mRecordProgressBar'");
    target.mRecordProgressBar = finder.castView(view, R.id.pbRecordProgress, "field 'mRecordProgressBar'");
  }

  /**
   * Nulls exactly the fields set in bind. Listeners attached in bind are not removed here.
   */
  @Override public void unbind(T target) {
    target.mVideoPhotoTabs = null;
    target.mCloseButton = null;
    target.mNextButton = null;
    target.mCountImageView = null;
    target.mCameraSettingsContainer = null;
    target.mImportButton = null;
    target.mTimerButton = null;
    target.mTabsContainer = null;
    target.mSoundContainer = null;
    target.mAddSoundButton = null;
    target.mTrackNameText = null;
    target.mConfigChangeCamera = null;
    target.mConfigFlashMode = null;
    target.mConfigLastFrame = null;
    target.mLastFrameImageView = null;
    target.mRecordingButton = null;
    target.mCameraView = null;
    target.mRecordProgressBar = null;
  }
}
