/*
 * Base class that gives list items a selection flag, false until setSelected is called.
 */
package tv.soldevik.solo.model;

public class SelectableItem{
    private boolean mSelected;

    public void setSelected(boolean selected) {
       mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
