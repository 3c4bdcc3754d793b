/*
 * Two-value enum separating the IMPORT and UPLOAD ways of picking media.
 */
package tv.soldevik.solo.enums;

public enum MediaPickType {
    IMPORT,
    UPLOAD
}
