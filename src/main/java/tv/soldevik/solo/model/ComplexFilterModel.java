/*
 * Pairs one filter for the portrait layer with one for the background layer, shared or set
 * separately, and gives value equality so two models with the same pair compare and hash alike.
 * Both filters stay mutable through the setters, so a model used as a hash key changes its hash as
 * soon as either filter is set.
 */
package tv.soldevik.solo.model;

import tv.soldevik.solo.opengl.FilterType;

public class ComplexFilterModel {
    private FilterType mPortraitFilter;
    private FilterType mBackgroundFilter;

    /**
     * Uses the same filter for both layers, so isSingleFilter is true until a setter changes one
     * of them.
     */
    public ComplexFilterModel(FilterType filter) {
        mPortraitFilter = filter;
        mBackgroundFilter = filter;
    }

    public ComplexFilterModel(FilterType portraitFilter, FilterType backgroundFilter) {
        mPortraitFilter = portraitFilter;
        mBackgroundFilter = backgroundFilter;
    }

    public FilterType getPortraitFilter() {
        return mPortraitFilter;
    }

    public void setPortraitFilter(FilterType portraitFilter) {
        this.mPortraitFilter = portraitFilter;
    }

    public FilterType getBackgroundFilter() {
        return mBackgroundFilter;
    }

    public void setBackgroundFilter(FilterType backgroundFilter) {
        this.mBackgroundFilter = backgroundFilter;
    }

    /**
     * Compares with ==, so it is true exactly when both fields refer to the same FilterType value,
     * including when both are null.
     */
    public boolean isSingleFilter() {
        return mBackgroundFilter == mPortraitFilter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComplexFilterModel that = (ComplexFilterModel) o;

        if (mPortraitFilter != that.mPortraitFilter) return false;
        return mBackgroundFilter == that.mBackgroundFilter;

    }

    @Override
    public int hashCode() {
        // A null filter hashes as 0, as equals accepts null filters.
        int result = mPortraitFilter != null ? mPortraitFilter.hashCode() : 0;
        result = 31 * result + (mBackgroundFilter != null ? mBackgroundFilter.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ComplexFilterModel p: " + mPortraitFilter + " bg:"+ mBackgroundFilter;
    }
}
