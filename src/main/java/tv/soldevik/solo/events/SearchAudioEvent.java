/*
 * Holds one search text string, set in the constructor, with no setter.
 */
package tv.soldevik.solo.events;

public class SearchAudioEvent {

    private String newText;

    public SearchAudioEvent (String newText) {
        this.newText = newText;
    }

    public String getNewText() {
        return newText;
    }

}
