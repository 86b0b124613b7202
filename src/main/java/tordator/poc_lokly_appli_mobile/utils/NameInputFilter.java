/*
 * Rejects any inserted text that is not one to eleven ASCII letters, digits, spaces or
 * underscores.
 */
package tordator.poc_lokly_appli_mobile.utils;

/**
 * Input naming filter
 */
public final class NameInputFilter extends RegexInputFilter {
    /**
     * Constructor
     */
    public NameInputFilter() {
        super("[a-zA-Z0-9 _]{1,11}");
    }
}
