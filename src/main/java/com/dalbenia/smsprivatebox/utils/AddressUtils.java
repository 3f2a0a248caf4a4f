/*
 * Compares phone addresses, including comma-separated group addresses, number by number with
 * PhoneNumberUtils.compare.
 */
package com.dalbenia.smsprivatebox.utils;

import android.telephony.PhoneNumberUtils;

import java.util.Arrays;

public class AddressUtils {

    /**
     * False when either is null or empty. Comma-separated lists are the same when they hold the
     * same numbers, in any order.
     */
    public static boolean isSameAddress(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return false;
        }
        String[] left = a.split(",");
        String[] right = b.split(",");
        // Each side must cover the other. "a" lies inside "a,b", but "a,b" does not lie inside
        // "a", so a group never equals one of its members. Repeats do not count, so "a,a" equals
        // "a".
        return covers(left, right) && covers(right, left);
    }

    private static boolean covers(String[] numbers, String[] others) {
        for (String number : numbers) {
            // Each entry is trimmed, so "a, b" matches "a,b".
            if (Arrays.stream(others).noneMatch(other -> PhoneNumberUtils.compare(number.trim(), other.trim()))) {
                return false;
            }
        }
        return true;
    }
}
