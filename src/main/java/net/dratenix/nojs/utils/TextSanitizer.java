package net.dratenix.nojs.utils;

/**
 * Strips user input down to the characters a value may hold before it is put into CQL or HTML.
 */
public class TextSanitizer {

    public static final TextSanitizer INSTANCE = new TextSanitizer();

    private TextSanitizer() {}

    /**
     * Keeps letters, digits, '-' and '_', what ids and field names are made of.
     */
    public String uuid(String value) {
        // ASCII letters only: "a1-b'; drop" becomes "a1-bdrop".
        return null == value ? null : value.replaceAll("[^A-Za-z0-9_-]", "");
    }

    /**
     * Keeps letters, digits, white space and plain punctuation; quotes and markup go.
     */
    public String simple(String value) {
        // \p{L} and \p{N} keep letters and digits of any script; "<b>ciao</b>" becomes "bciaob".
        return null == value ? null : value.replaceAll("[^\\p{L}\\p{N}\\s.,:;!?()@_-]", "");
    }
}
