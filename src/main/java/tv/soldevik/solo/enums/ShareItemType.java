/*
 * Enum of eight share destinations, with SAVE listed after seven named services.
 */
package tv.soldevik.solo.enums;

public enum ShareItemType {
    FACEBOOK,
    MESSENGER,
    WHATSAPP,
    TWITTER,
    INSTAGRAM,
    SNAPCHAT,
    MUSICALLY,
    SAVE
}
