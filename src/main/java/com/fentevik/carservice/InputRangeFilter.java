package com.fentevik.carservice;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting number lies within the bounds. The bounds are inclusive
 * and can be given in either order.
 */
public class InputRangeFilter implements InputFilter {

    private int minValue;
    private int maxValue;

    public InputRangeFilter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        try {
            // The text as it would read after the edit: dest with dstart..dend replaced by the new
            // input, so "5" with "1" inserted before it gives 15. Non-numbers and values beyond
            // int range throw and are rejected.
            final int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (isInRange(minValue, maxValue, input)) {
                // Returning null keeps the change, while the "" returned below drops it.
                return null;
            }
        } catch (NumberFormatException nfe) {
            // not a number: the change is rejected below
        }
        return "";
    }

    /**
     * The order of the bounds does not matter: (5, 1) accepts 3, just like (1, 5).
     */
    private boolean isInRange(int min, int max, int input) {
        if (max > min) {
            return input >= min && input <= max;
        } else {
            return input >= max && input <= min;
        }
    }


}
