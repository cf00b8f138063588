/*
 * Shared number and date formatters, plus a helper that replaces text with its decimal
 * String.hashCode.
 */
package in.sydavel.android.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FormatUtil {
    public static DecimalFormat valueFormat = new DecimalFormat("0.##");
    public static DecimalFormat percentageFormat = new DecimalFormat("0");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, hh:mm a", Locale.US);

    public static String getHashCode(String text) {
        // null and empty text are returned unchanged rather than hashed.
        return (text != null && !text.isEmpty()) ? String.valueOf(text.hashCode()) : text;
    }
}
