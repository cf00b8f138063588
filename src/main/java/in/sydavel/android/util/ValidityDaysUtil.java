/*
 * Converts a validity text such as "28 days" or "1.5 months" into a number of days and memoizes
 * each input string per instance. The text must be a single number, a unit word and an optional
 * trailing dot. The unit is then tested against each unit pattern and scaled to days, using 30-day
 * months and 365-day years. Unrecognized text yields null.
 */
package in.sydavel.android.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidityDaysUtil {

    private static final String LOG_TAG = "ValidityDaysUtil";
    private static final boolean DEBUG = false;

    /**
     * Holds null results too, so an unparseable string is matched only once; the map belongs to
     * one instance.
     */
    private Map<String, Double> cache = new HashMap<>();

    /**
     * Anchored at both ends, so "28 days" matches while "28 days free" does not.
     */
    private static final Pattern VALIDITY_PATTERN = Pattern.compile("(?i)^\\s*(\\d+(?:\\.\\d+)?)\\s*(\\w+)\\.?\\s*$");
    private static final Pattern HOUR_PATTERN = Pattern.compile("(?i)(?:hour|hr)s?");
    private static final Pattern DAY_PATTERN = Pattern.compile("(?i)(?:day|dy)s?");
    private static final Pattern NIGHT_PATTERN = Pattern.compile("(?i)(?:night|nite|nt)s?");
    private static final Pattern WEEK_PATTERN = Pattern.compile("(?i)(?:week|wk)s?");
    private static final Pattern WEEKEND_PATTERN = Pattern.compile("(?i)(?:weekend)s?");
    private static final Pattern MONTH_PATTERN = Pattern.compile("(?i)(?:month|mnth)s?");
    private static final Pattern YEAR_PATTERN = Pattern.compile("(?i)(?:year|yr)s?");

    public Double getValidityDays(String validity) {
        Double days = null;

        if (validity != null) {
            if (cache.containsKey(validity)) {
                days = cache.get(validity);
            } else {
                Matcher matcher = VALIDITY_PATTERN.matcher(validity);
                if (matcher.find()) {
                    Double value = Double.parseDouble(matcher.group(1));
                    String type = matcher.group(2);

                    if (HOUR_PATTERN.matcher(type).matches()) {
                        // Each unit test needs a full match, so "weekend" does not hit the week
                        // pattern; for example "12 hrs" gives 0.5, "3 nights" gives 1.5 and "2
                        // wks" gives 14.
                        days = value / 24;
                    }

                    if (DAY_PATTERN.matcher(type).matches()) {
                        days = value;
                    }

                    if (NIGHT_PATTERN.matcher(type).matches()) {
                        days = value / 2;
                    }

                    if (WEEK_PATTERN.matcher(type).matches()) {
                        days = value * 7;
                    }

                    if (WEEKEND_PATTERN.matcher(type).matches()) {
                        days = value * 2;
                    }

                    if (MONTH_PATTERN.matcher(type).matches()) {
                        days = value * 30;
                    }

                    if (YEAR_PATTERN.matcher(type).matches()) {
                        days = value * 365;
                    }
                }

                cache.put(validity, days);
            }
        }

        return days;
    }
}
