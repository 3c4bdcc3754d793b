/*
 * Draws a trim strip with a start and an end marker over a frame background and maps their pixel
 * positions onto video frame numbers. Frame-to-pixel scaling uses the measured width as the strip
 * length, so the setters expect layout to have run: setTotalFrames, then
 * setMaxFramesBetweenMarkers (which reads the marker widths), then setStartFrame, which also
 * places the end marker. Drags come either from touches between the markers, which slide both
 * together, or from MarkerView callbacks. Both paths clamp positions, move the background
 * highlight, re-lay out the markers and report frame changes to the registered listener.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import tv.soldevik.solo.R;

public class TrimVideoView extends FrameLayout {

	private static final String TAG = "TrimVideoView";
	private static final boolean DEBUG = true;

	// markers defaults
	private int mStartPos = 0;
	private int mEndPos = 0;

	// user touch
	private boolean mTouchDragging;
	/**
	 * Snapshot taken when a gesture starts, so each move is applied from the original positions
	 * rather than added up from the previous move.
	 */
	private float mTouchStart;
	private int mTouchInitialStartPos;
	private int mTouchInitialEndPos;

	private int mMinDPDistance;
	/**
	 * Pixel gap the end marker must keep from the start marker: both marker widths plus
	 * mMinDPDistance.
	 */
	private int mMinDistance;
	private int mMaxDistanceBetweenMarkers;
	/**
	 * Strip width in pixels and the divisor in posToFrame, so it has to be nonzero before any
	 * frame or position conversion.
	 */
	private int mMaxPos;

	// views
	private Context mContext;
	private View mRootView;
	private MarkerView mStartMarker;
	private MarkerView mEndMarker;
	private TrimBackgroundView mBGView;

	// frames
	private int mStartFrame;
	private int mEndFrame;
	/**
	 * End frame minus start frame, kept fixed while the whole window slides.
	 */
	private int mFramesCount;
	private int mTotalFrames;

	private OnMarkerPositionChangeListener mPosChangeListener;

	/**
	 * Whole-strip drags are reported with MarkerType.LEFT, the same as a start-marker drag.
	 */
	public interface OnMarkerPositionChangeListener {
		public void onStartFrameChange(int frame);
		public void onFramesCountChange(int framesCount);
		public void onDraggingStart(MarkerView.MarkerType type);
		public void onDraggingEnd(MarkerView.MarkerType type);
	}

	public TrimVideoView(Context context) {
		super(context);
		init(context);
	}

	public TrimVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TrimVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
        setEnabled(true);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

		mContext = context;

		inflate();
		setListeners();

		// getDimension returns the resource already converted to pixels.
		mMinDPDistance = (int)getResources().getDimension(R.dimen.min_distance_between_markers);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		// The pixel scale for frameToPos and posToFrame follows every measure pass.
		mMaxPos = getMeasuredWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// check if event don't cross right or left marker
				if (mStartPos < event.getX()  && event.getX() < mEndPos ) {
					mTouchDragging = true;
					mTouchStart = event.getX();
					mTouchInitialStartPos = mStartPos;
					mTouchInitialEndPos = mEndPos;
					if (mPosChangeListener != null) {
						mPosChangeListener.onDraggingStart(MarkerView.MarkerType.LEFT);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchDragging) {
					float delta = event.getX() - mTouchStart;
					int tempStart = (int) (mTouchInitialStartPos + delta);
					int tempEnd = (int) (mTouchInitialEndPos + delta);
					tempStart = trap(tempStart);
					tempEnd = trap(tempEnd);

					// Both ends must stay strictly inside the strip, or the whole move is dropped.
					// Example: width 1000, markers at 100 and 400, finger moved 650 right gives
					// 750 and 1050, trapped to 1000, which fails the check, so the window stays
					// where it was.
					if (tempStart > 0 && tempEnd < mMaxPos) {
						mStartPos = tempStart;
						mEndPos = tempEnd;
						updateDisplay();
						checkFrameChange(mStartPos, MarkerView.MarkerType.LEFT);

						mBGView.setStartPos(mStartPos);
						mBGView.setEndPos(mEndPos);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Up ends the drag and notifies the listener even if the down landed outside the
				// window.
				mTouchDragging = false;
				if (mPosChangeListener != null) {
					mPosChangeListener.onDraggingEnd(MarkerView.MarkerType.LEFT);
				}
				break;
		}
		return true;
	}

	public void setStartFrame(int startFrame) {
		mStartFrame = startFrame;
		// the first frame always sits at position 0
		mStartPos = startFrame > 0 ? frameToPos(startFrame) : 0;
		if (DEBUG) {
			Log.d(TAG, "setStartFrame frame: " + startFrame + " mStartPos: " + mStartPos);
		}
		mBGView.setStartPos(mStartPos);
		updateDisplay();
		// The end frame is derived from the pixel window set by setMaxFramesBetweenMarkers, so
		// that call has to come first.
		setEndFrame(posToFrame(mMaxDistanceBetweenMarkers) + startFrame);
	}

	private void setEndFrame(int endFrame) {
		// Capped at the last frame, total - 1, which sits at the end of the strip.
		mEndFrame = endFrame < mTotalFrames ? endFrame : mTotalFrames - 1;
		mEndPos = frameToPos(mEndFrame);
		if (DEBUG) {
			Log.d(TAG, "setEndFrame frame: " + endFrame + " mEndPos: " + mEndPos);
		}
		// Only the pixel position is pushed out to keep the minimum gap; mEndFrame and the frame
		// count still come from the capped frame.
		if (mEndPos - mStartPos < mMinDistance) {
			mEndPos = mStartPos + mMinDistance;
		}
		mFramesCount  = mEndFrame - mStartFrame;
		mBGView.setEndPos(mEndPos);
		updateDisplay();
	}

	public int getFramesCount() {
		return mFramesCount;
	}

	public int getTotalFrames() {
		return mTotalFrames;
	}

	public void setTotalFrames(int totalFrames) {
		if (DEBUG) {
			Log.d(TAG, "setTotalFrames: " + totalFrames);
		}
		// check if total frames not 0
		mTotalFrames = totalFrames <= 0 ? 1 : totalFrames;
		updateDisplay();
	}

	public void setMaxFramesBetweenMarkers(int framesCount) {
		if (DEBUG) {
			Log.d(TAG, "setMaxFramesBetweenMarkers want : " + framesCount);
		}
		// check if framesCount less than mTotalFrames
		int maxDistance = frameToPos(framesCount > mTotalFrames - 1 ? mTotalFrames - 1 : framesCount);
		// width of start marker + width of end marker + interval between
		mMinDistance = mStartMarker.getWidth() + mEndMarker.getWidth() + mMinDPDistance;
		// check if max distance not less than min distance
		if (maxDistance < mMinDistance){
			if (DEBUG) {
				Log.d(TAG, "MAX DIST " + maxDistance + " < THAN MIN " + mMinDistance);
			}
			mMaxDistanceBetweenMarkers = mMinDistance;
		} else {
			if (DEBUG) {
				Log.d(TAG, "MAX DIST " + maxDistance + " > THAN MIN " + mMinDistance);
			}
			mMaxDistanceBetweenMarkers = maxDistance;
		}
		if (DEBUG) {
			Log.d(TAG, "setMaxFramesBetweenMarkers set : " + mMaxDistanceBetweenMarkers);
		}
	}

	public void setOnMarkerPositionChangeListener(OnMarkerPositionChangeListener listener) {
		mPosChangeListener = listener;
	}

	private void inflate() {
		mRootView = LayoutInflater.from(mContext).inflate(R.layout.trim_video_view_layout, null);
		mStartMarker = (MarkerView)mRootView.findViewById(R.id.mvStartMarker);
		mEndMarker = (MarkerView)mRootView.findViewById(R.id.mvEndMarker);
		mBGView = (TrimBackgroundView)mRootView.findViewById(R.id.tbvTrimBackground);

		addView(mRootView);
	}

	private void setListeners() {
		mStartMarker.setListener(mMarkerListener);
		mStartMarker.setAlpha(1f);
        mStartMarker.setFocusable(true);
        mStartMarker.setFocusableInTouchMode(true);
		mStartMarker.setType(MarkerView.MarkerType.LEFT);
		mStartMarker.setCountStartPosition(MarkerView.CountStartPosition.LEFT);

		mEndMarker.setListener(mMarkerListener);
		mEndMarker.setAlpha(1f);
        mEndMarker.setFocusable(true);
        mEndMarker.setFocusableInTouchMode(true);
		mEndMarker.setType(MarkerView.MarkerType.RIGHT);
		mEndMarker.setCountStartPosition(MarkerView.CountStartPosition.RIGHT);
	}

	private void updateDisplay() {
		RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // New params are created on every call so the RelativeLayout lays the markers out again at
        // the new margins.
        startParams.setMargins(mStartPos - mStartMarker.getCountStartPosition(), 0, -mStartMarker.getWidth(), 0);
		mStartMarker.setLayoutParams(startParams);

		RelativeLayout.LayoutParams endParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        endParams.setMargins(mEndPos - mEndMarker.getCountStartPosition(), 0, -mEndMarker.getWidth(), 0);
		mEndMarker.setLayoutParams(endParams);
	}

	private void checkFrameChange(int pos, MarkerView.MarkerType markerType) {
		// Listeners hear only when the whole frame number changes, not on every pixel. A start
		// change shifts mEndFrame by the same amount, so the count holds, while an end change
		// alters the count and leaves the start alone.
		if (markerType == MarkerView.MarkerType.LEFT) {
			int currentStartFrame = posToFrame(pos);
			if (currentStartFrame != mStartFrame) {
				if (mPosChangeListener != null) {
					mPosChangeListener.onStartFrameChange(currentStartFrame);
				}
				mStartFrame = currentStartFrame;
				mEndFrame = mStartFrame + mFramesCount;
			}
		} else {
			int currentEndFrame = posToFrame(pos);
			if (currentEndFrame != mEndFrame) {
				mFramesCount = currentEndFrame - mStartFrame;
				if (mPosChangeListener != null) {
					mPosChangeListener.onFramesCountChange(mFramesCount);
				}
				mEndFrame = currentEndFrame;
			}
		}
	}

	private MarkerView.MarkerListener mMarkerListener = new MarkerView.MarkerListener() {
		@Override
		public void markerTouchStart(MarkerView marker, float pos) {
			mTouchDragging = true;
			if (mPosChangeListener != null) {
				mPosChangeListener.onDraggingStart(marker.getType());
			}
			// Stored relative to this view's left edge and added back in markerTouchMove, so delta
			// becomes the distance from where the touch began.
			mTouchStart = pos - TrimVideoView.this.getLeft();
			mTouchInitialStartPos = mStartPos;
			mTouchInitialEndPos = mEndPos;
			if (DEBUG) {
				Log.d(TAG, "markerTouchStart pos: " + pos + " left: " + TrimVideoView.this.getLeft());
			}
		}

		@Override
		public void markerTouchMove(MarkerView marker, float pos) {
			float left = mTouchStart + TrimVideoView.this.getLeft();
			float delta = pos - left;
			// A LEFT-type marker slides the whole window under the same strictly-inside rule as
			// onTouchEvent.
			if (marker.getType() == MarkerView.MarkerType.LEFT) {
				int tempStart = (int) (mTouchInitialStartPos + delta);
				int tempEnd = (int) (mTouchInitialEndPos + delta);
				tempStart = trap(tempStart);
				tempEnd = trap(tempEnd);

				if (tempStart > 0 && tempEnd < mMaxPos) {
					mStartPos = tempStart;
					mEndPos = tempEnd;
					checkFrameChange(mStartPos, MarkerView.MarkerType.LEFT);
				}
			} else {
				int tempEnd = (int) (mTouchInitialEndPos + delta);
				tempEnd = trap(tempEnd);
				// keep the end marker within the max distance and not too close to the start marker
				if (tempEnd - mStartPos < mMaxDistanceBetweenMarkers
						&& tempEnd >= mStartPos + mMinDistance) {
					mEndPos = tempEnd;
					checkFrameChange(mEndPos, MarkerView.MarkerType.RIGHT);
				}
			}

			mBGView.setStartPos(mStartPos);
			mBGView.setEndPos(mEndPos);

			updateDisplay();
		}

		@Override
		public void markerTouchEnd(MarkerView marker) {
			if (DEBUG) {
				Log.d(TAG, "markerTouchEnd");
			}
			mTouchDragging = false;
			if (mPosChangeListener != null) {
				mPosChangeListener.onDraggingEnd(marker.getType());
			}
		}

		@Override
		public void markerFocus(MarkerView marker) {
			if (DEBUG) {
				Log.d(TAG, "markerFocus");
			}
		}

		@Override
		public void markerDraw() {

		}
	};

	/**
	 * Clamps a position to 0..mMaxPos.
	 */
	private int trap(int pos) {
		if (pos < 0) {
			pos =  0;
		} else if (pos > mMaxPos) {
			pos = mMaxPos;
		}
		return pos;
	}

	private int frameToPos(int frame) {
		// check if only one frame total
		return mTotalFrames > 1 ? (mMaxPos * frame) / (mTotalFrames - 1) : 0;
	}

	private int posToFrame(int pos) {
		// Inverse of frameToPos, rounded down by integer division: position 505 in the example
		// above maps back to frame 50.
		return ((mTotalFrames - 1) * pos) / mMaxPos;
	}

	public void setFrame(int frameNum, Bitmap frameBitmap) {
		mBGView.setFrame(frameNum, frameBitmap);
	}

	public void clearFrames() {
		mBGView.clearFrames();
	}

	public void canDragLeftHandle(boolean canDrag) {
		if (canDrag) {
			// With no listener, start marker touches are not forwarded and it cannot be dragged.
			mStartMarker.setListener(mMarkerListener);
		} else {
			mStartMarker.setListener(null);
		}
	}

	public void canDragRightHandle(boolean canDrag) {
		// Switching the end marker to LEFT type makes its drags slide the whole window in
		// markerTouchMove instead of resizing it.
		if (canDrag) {
			mEndMarker.setType(MarkerView.MarkerType.RIGHT);
		} else {
			mEndMarker.setType(MarkerView.MarkerType.LEFT);
		}
	}

}
