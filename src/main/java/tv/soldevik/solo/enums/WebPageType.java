/*
 * Enum naming three web pages: privacy policy, terms of service and about.
 */
package tv.soldevik.solo.enums;

public enum WebPageType {
    PRIVACY_POLICY,
    TERMS_OF_SERVICE,
    ABOUT
}
