/*
 * Immutable pairing of a filter type with a strength value.
 */
package tv.soldevik.solo.model;

import tv.soldevik.solo.opengl.FilterManager;
import tv.soldevik.solo.opengl.FilterType;

public class FilterItem {
    private final FilterType mType;
    private final int mPower;

    /**
     * Takes the strength from the default adjust value of the effect that FilterManager returns
     * for this type.
     */
    public FilterItem(FilterType type) {
        mType = type;
        mPower = FilterManager.getEffect(type).getDefaultAdjustValue();
    }

    public FilterItem(FilterType type, int power) {
        mType = type;
        mPower = power;
    }


    public FilterType getType() {
        return mType;
    }

    public int getPower() {
        return mPower;
    }


}
