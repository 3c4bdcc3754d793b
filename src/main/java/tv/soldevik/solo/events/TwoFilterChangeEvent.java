/*
 * Immutable holder of an int filter category and two FilterType values, one labelled P and one
 * labelled BG. The constructor takes them in that order: category, then P, then BG.
 */
package tv.soldevik.solo.events;

import tv.soldevik.solo.opengl.FilterType;

public class TwoFilterChangeEvent {

    private final int mFilterCategory;
    private final FilterType mFilterP;
    private final FilterType mFilterBG;

    public TwoFilterChangeEvent(int filterCategory, FilterType filterP, FilterType filterBG) {
        mFilterCategory = filterCategory;
        mFilterP = filterP;
        mFilterBG = filterBG;
    }

    public int getFilterCategory() {
        return mFilterCategory;
    }

    public FilterType getFilterP() {
        return mFilterP;
    }

    public FilterType getFilterBG() {
        return mFilterBG;
    }
}
