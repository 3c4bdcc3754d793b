/*
 * Mutable holder that pairs a CustomBGItem with an error flag and an int position. Every field has
 * a setter, so a receiver can change any of them after construction.
 */
package tv.soldevik.solo.events;

import tv.soldevik.solo.model.CustomBGItem;

public class BackgroundDownloadedEvent {

    private boolean isErrorOccured;
    private CustomBGItem customBGItem;
    private int position;

    /**
     * The arguments come in a different order from the fields: the item first, then the error
     * flag, then the position.
     */
    public BackgroundDownloadedEvent(CustomBGItem customBGItem, boolean isErrorOccured, int position) {
        this.isErrorOccured = isErrorOccured;
        this.customBGItem = customBGItem;
        this.position = position;
    }

    public CustomBGItem getCustomBGItem() {
        return customBGItem;
    }

    public void setCustomBGItem(CustomBGItem customBGItem) {
        this.customBGItem = customBGItem;
    }

    public boolean isErrorOccured() {
        return isErrorOccured;
    }

    public void setErrorOccured(boolean errorOccured) {
        isErrorOccured = errorOccured;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
