/*
 * Empty marker class with no fields, so only its type distinguishes it.
 */
package tv.soldevik.solo.events;

public class IntroVideoPlayEvent {
}
