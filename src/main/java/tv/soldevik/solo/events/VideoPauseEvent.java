/*
 * Empty marker class with no fields, so any two instances carry the same information.
 */
package tv.soldevik.solo.events;

public class VideoPauseEvent {
}
