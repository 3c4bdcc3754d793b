/*
 * Empty marker class with no fields or methods beyond the defaults.
 */
package tv.soldevik.solo.events;

public class SwitchToCameraEvent {
}
