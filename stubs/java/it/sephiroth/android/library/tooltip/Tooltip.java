package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Small replacement for the sephiroth tooltip library, which no registry serves: a text shown in a
 * popup below its anchor. A tap on it closes it and tells the callback.
 */
public final class Tooltip {

    private Tooltip() {
    }

    public interface Callback {
        void onTooltipClose(TooltipView view, boolean fromUser, boolean containsTouch);
    }

    public static TooltipView show(View anchor, String text, Callback callback) {
        TooltipView view = new TooltipView(anchor.getContext(), text, callback);
        view.mPopup.showAsDropDown(anchor);
        return view;
    }

    public static class TooltipView extends TextView {
        private final PopupWindow mPopup;

        TooltipView(Context context, String text, final Callback callback) {
            super(context);
            setText(text);
            setTextColor(Color.WHITE);
            setBackgroundColor(0xE0303030);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            mPopup = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopup.dismiss();
                    if (callback != null) {
                        callback.onTooltipClose(TooltipView.this, true, true);
                    }
                }
            });
        }
    }
}
