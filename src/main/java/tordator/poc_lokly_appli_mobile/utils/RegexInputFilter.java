package tordator.poc_lokly_appli_mobile.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Generic input filter based on regex
 */
@SuppressWarnings("WeakerAccess")
public class RegexInputFilter implements InputFilter {

    private Pattern pattern;

    private static final String label = "c";

    /**
     * Constructor
     * @param pattern Regex pattern as a string
     */
    public RegexInputFilter(String pattern) {
        // Compiling here means an invalid pattern fails at construction with
        // PatternSyntaxException.
        this(Pattern.compile(pattern));
    }

    /**
     * Constructor
     * @param pattern Regex pattern
     */
    private RegexInputFilter(Pattern pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException(label + " requires a regex.");
        }
        this.pattern = pattern;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the inserted text (source) is tested, not the resulting field; returning "" drops
        // the insertion and null keeps it unchanged.
        if (!pattern.matcher(source).matches()) {
            return "";
        }
        return null;
    }
}
