package com.weldero.mobile.android.helpers;

import java.math.BigInteger;

/**
 * Compares app version strings such as "1.2.10" and "1.2.9", segment by segment.
 */
public final class AppCompareHelper {

    private AppCompareHelper() {
    }

    /**
     * True when candidate is a later version than baseline. Numeric segments compare as numbers,
     * other segments as text (ignoring case); a missing segment counts as 0, so "1.0" equals
     * "1.0.0". False when either version is null.
     */
    public static boolean isNewerVersion(String candidate, String baseline) {
        if (candidate == null || baseline == null) {
            return false;
        }

        String[] candidateParts = candidate.trim().split("\\.");
        String[] baselineParts = baseline.trim().split("\\.");
        int length = Math.max(candidateParts.length, baselineParts.length);

        for (int i = 0; i < length; i++) {
            String candidatePart = i < candidateParts.length ? candidateParts[i] : "0";
            String baselinePart = i < baselineParts.length ? baselineParts[i] : "0";
            int compare = compareSegment(candidatePart, baselinePart);
            if (compare != 0) {
                return compare > 0;
            }
        }
        return false;
    }

    private static int compareSegment(String a, String b) {
        if (isNumber(a) && isNumber(b)) {
            // BigInteger, so long segments cannot overflow.
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        return a.compareToIgnoreCase(b);
    }

    private static boolean isNumber(String segment) {
        if (segment.isEmpty()) {
            return false;
        }
        for (int i = 0; i < segment.length(); i++) {
            if (!Character.isDigit(segment.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
