/*
 * Immutable pair of ints, a filter category and an adjuster value. Both are set once in the
 * constructor and only read afterwards.
 */
package tv.soldevik.solo.events;

public class FilterAdjusterChangeEvent {
    private final int mFilterCategory;
    private final int mFilterAdjusterValue;

    public FilterAdjusterChangeEvent(int filterCategory, int filterAdjusterValue) {
        mFilterCategory = filterCategory;
        mFilterAdjusterValue = filterAdjusterValue;
    }

    public int getFilterCategory() {
        return mFilterCategory;
    }

    public int getFilterAdjusterValue() {
        return mFilterAdjusterValue;
    }
}
