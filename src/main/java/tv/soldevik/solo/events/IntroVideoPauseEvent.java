/*
 * Empty marker class: its type alone carries the signal, with no data.
 */
package tv.soldevik.solo.events;

public class IntroVideoPauseEvent {
}
