/*
 * Enum of five kinds of video source, from RECORDED through BUILD_IN.
 */
package tv.soldevik.solo.enums;

public enum VideoType {
    RECORDED,
    BACKGROUND,
    IMPORTED,
    FILTERED,
    BUILD_IN
}
