/*
 * Implements Tooltip.Callback with an empty onTooltipClose, so an instance can go wherever a
 * callback is required.
 */
package tv.soldevik.solo.interfaces;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * A tooltip callback that does nothing, so callers override only what they need.
 */
public class SimpleToolTipCallback implements Tooltip.Callback {
    @Override
    public void onTooltipClose(Tooltip.TooltipView view, boolean fromUser, boolean containsTouch) {
    }
}
