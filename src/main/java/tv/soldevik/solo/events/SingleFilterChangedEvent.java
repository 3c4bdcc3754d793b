/*
 * Immutable pairing of an int filter category with one FilterType, unlike the two-filter holder,
 * which carries separate P and BG filters.
 */
package tv.soldevik.solo.events;

import tv.soldevik.solo.opengl.FilterType;

public class SingleFilterChangedEvent {

    private final int mFilterCategory;
    private final FilterType mFilterType;

    public SingleFilterChangedEvent(int filterCategory, FilterType filterType) {
        mFilterCategory = filterCategory;
        mFilterType = filterType;
    }

    public int getFilterCategory() {
        return mFilterCategory;
    }

    public FilterType getFilterType() {
        return mFilterType;
    }

}
