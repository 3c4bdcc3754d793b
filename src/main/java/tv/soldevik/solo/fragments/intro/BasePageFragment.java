/*
 * A base fragment for intro pages that logs each lifecycle callback, so subclasses can trace
 * creation and teardown order. Every override calls super first and then logs the callback name
 * and the instance's toString under TAG, when mShowLifecycleLogs is true. Logging is on by default
 * and can be switched per instance with showLifecycleLogs. onCreateView returns super's result, so
 * a subclass that needs a view must inflate its own.
 */
package tv.soldevik.solo.fragments.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePageFragment extends Fragment {

  /**
   * Uses the runtime class, so a subclass logs under its own simple name, for example
   * "PageImageFragment".
   */
  public final String TAG = getClass().getSimpleName();

  private boolean mShowLifecycleLogs = true;

  public BasePageFragment() {
    // Field initializers run before this body, so the constructor always logs; showLifecycleLogs
    // can only silence later callbacks.
    if(mShowLifecycleLogs) Log.d(TAG, "Constructor " + this);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(mShowLifecycleLogs) Log.d(TAG, "onCreate " + this);
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    if(mShowLifecycleLogs) Log.d(TAG, "onCreateView " + this);
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if(mShowLifecycleLogs) Log.d(TAG, "onViewCreated " + this);
  }

  @Override
  public void onStart() {
    super.onStart();
    if(mShowLifecycleLogs) Log.d(TAG, "onStart " + this);
  }

  @Override
  public void onResume() {
    super.onResume();
    if(mShowLifecycleLogs) Log.d(TAG, "onResume " + this);
  }

  @Override
  public void onPause() {
    super.onPause();
    if(mShowLifecycleLogs) Log.d(TAG, "onPause " + this);
  }

  @Override
  public void onStop() {
    super.onStop();
    if(mShowLifecycleLogs) Log.d(TAG, "onStop " + this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if(mShowLifecycleLogs) Log.d(TAG, "onDestroyView " + this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if(mShowLifecycleLogs) Log.d(TAG, "onDestroy " + this);
  }

  public void showLifecycleLogs(boolean showLogs) {
    mShowLifecycleLogs = showLogs;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(mShowLifecycleLogs) Log.d(TAG, "onSaveInstanceState " + this);
  }
}
