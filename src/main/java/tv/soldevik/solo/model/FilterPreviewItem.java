/*
 * Selectable entry in a filter preview list, holding a title, a visibility flag, the portrait and
 * background filters in a ComplexFilterModel, and the preview bitmap rendered with them. The
 * hasFilteredBitmap flag tells whether the stored bitmap is current: setFilteredBitmap sets it and
 * applyChanges clears it.
 */
package tv.soldevik.solo.model;

import android.graphics.Bitmap;

import tv.soldevik.solo.opengl.FilterType;

public class FilterPreviewItem extends SelectableItem {
    private static final String TAG = FilterPreviewItem.class.getSimpleName();
    private static final boolean DEBUG = true;
    private ComplexFilterModel mFilterModel;
    private String mTitle;
    private boolean mVisible;
    private boolean mHasFilteredBitmap;
    private Bitmap mFilteredBitmap = null;

    /**
     * Starts with FilterType.NONE on both layers.
     */
    public FilterPreviewItem(){
        mFilterModel = new ComplexFilterModel(FilterType.NONE);
    }

    public ComplexFilterModel getFilterModel() {
        return mFilterModel;
    }

    public void setPortraitFilterType(FilterType type) {
        mFilterModel.setPortraitFilter(type);
    }

    public FilterType getPortraitFilterType() {
        return mFilterModel.getPortraitFilter();
    }

    public void setBackgroundFilterType(FilterType type) {
        mFilterModel.setBackgroundFilter(type);
    }

    public FilterType getBackgroundFilterType() {
        return mFilterModel.getBackgroundFilter();
    }

    public void setTitle(String title){
        mTitle = title;
    }
    public String getTitle(){
        return mTitle;
    }
    public boolean isVisible(){
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    @Override
    public String toString() {
        return "FilterPreview filter: " + mFilterModel + " hasFilteredBitmap: " + mHasFilteredBitmap;
    }

    public boolean hasFilteredBitmap() {
        return mHasFilteredBitmap;
    }

    /**
     * Only clears the flag; the old bitmap stays stored until setFilteredBitmap replaces it.
     */
    public void applyChanges() {
        mHasFilteredBitmap = false;
    }

    public Bitmap getFilteredBitmap() {
        return mFilteredBitmap;
    }

    /**
     * The previous bitmap is recycled before it is replaced, so nothing else may still draw it
     * after this call.
     */
    public void setFilteredBitmap(Bitmap bitmap) {
        if(mFilteredBitmap != null){
            mFilteredBitmap.recycle();
        }
        mFilteredBitmap = bitmap;
        mHasFilteredBitmap = true;
    }
}
