/*
 * Marker class with no fields, whose only information is its own type.
 */
package tv.soldevik.solo.events;

public class ServerConnectedEvent {
}
