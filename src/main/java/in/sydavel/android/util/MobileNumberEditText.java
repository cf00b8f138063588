package in.sydavel.android.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import java.util.regex.Pattern;

/**
 * Text field for an Indian mobile number with a drop-down of recent numbers. With setShowAlways
 * the drop-down also opens on an empty field (on focus or showDropDown), so the recent numbers can
 * be picked before anything is typed. The static helpers check and clean 10-digit numbers.
 */
public class MobileNumberEditText extends AppCompatAutoCompleteTextView {

    private static final String LOG_TAG = MobileNumberEditText.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Ten digits, the first 6 to 9: the numbering range of Indian mobile numbers. "9876543210"
     * passes; "5876543210", "98765" and "98765 43210" fail.
     */
    private static final Pattern MOBILE_NUMBER_PATTERN = Pattern.compile("^[6789]\\d{9}$");

    private boolean showAlways = false;

    public MobileNumberEditText(Context context) {
        super(context);
    }

    public MobileNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobileNumberEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When true, any text, even none, is enough to filter, so the whole list can be shown.
     */
    public void setShowAlways(boolean showAlways) {
        this.showAlways = showAlways;
    }

    @Override
    public boolean enoughToFilter() {
        return showAlways || super.enoughToFilter();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && showAlways && getAdapter() != null) {
            performFiltering(getText(), 0);
            showDropDown();
        }
    }

    /**
     * Opens the drop-down only while the field is in a window and there is something to list;
     * otherwise it does nothing (an empty popup would only show a blank strip).
     */
    @Override
    public void showDropDown() {
        ListAdapter adapter = getAdapter();
        if (getWindowToken() == null || adapter == null || adapter.getCount() == 0) {
            return;
        }
        super.showDropDown();
    }

    /**
     * @return true for exactly ten digits starting with 6, 7, 8 or 9, with nothing around them
     */
    public static boolean isValidMobileNumber(String mobileNumber) {
        return mobileNumber != null && MOBILE_NUMBER_PATTERN.matcher(mobileNumber).matches();
    }

    /**
     * Reduces a number as stored in contacts to its ten digits: spaces, dashes, brackets and
     * other non-digits go, then a leading "+91"/"0091"/"91" country code or a trunk "0" before ten
     * digits. "+91 98765-43210", "098765 43210" and "(987) 654 3210" all give "9876543210".
     *
     * @return the ten-digit number, or null when what is left is not a valid mobile number
     */
    public static String getCleanedMobileNumber(String mobileNumber) {
        if (mobileNumber == null) {
            return null;
        }
        String digits = mobileNumber.replaceAll("[^0-9]", "");
        if (digits.length() == 14 && digits.startsWith("0091")) {
            digits = digits.substring(4);
        } else if (digits.length() == 12 && digits.startsWith("91")) {
            digits = digits.substring(2);
        } else if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return isValidMobileNumber(digits) ? digits : null;
    }
}
