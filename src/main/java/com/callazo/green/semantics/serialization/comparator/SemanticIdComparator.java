package com.callazo.green.semantics.serialization.comparator;

import java.util.Comparator;

/**
 * This class defines a comparator based on the semantic ID values.
 * The comparison is done by removing the non-numeric characters in the string and then
 * comparing them as integers.
 */
public class SemanticIdComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        // Ids with equal digits, such as "T12" and "MT12", fall back to plain string order, so
        // distinct ids never compare equal.
        int result = extractInt(o1) - extractInt(o2);
        return result == 0 ? o1.compareTo(o2) : result;
    }

    /* Extract the numeric value of the id*/
    int extractInt(String s) {
        // An id with no digits leaves an empty string, and parseInt then throws
        // NumberFormatException.
        String num = s.replaceAll("\\D+", "");
        return Integer.parseInt(num);
    }
}
