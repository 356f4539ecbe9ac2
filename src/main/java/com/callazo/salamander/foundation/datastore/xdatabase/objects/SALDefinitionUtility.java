package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.salamander.foundation.datastore.definitions.Sortable;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers shared by the SAL definition objects: null-safe comparison for equals, the text of
 * values for toString, and the sort order of a new sibling.
 */
public class SALDefinitionUtility {

    /**
     * @return true when both are null, or both are equal; arrays (e.g. data bytes) compare by
     * content
     */
    public static boolean areEqual(Object first, Object second) {
        // The same reference counts as equal, including two nulls.
        if (first == second)
            return true;
        if (first == null || second == null)
            return false;
        // Wrapping both in Object[] lets deepEquals compare primitive arrays by content. For
        // example, two byte[]{1,2} are equal, while a byte[] never equals an int[].
        if (first.getClass().isArray() && second.getClass().isArray())
            return Arrays.deepEquals(new Object[]{first}, new Object[]{second});
        return first.equals(second);
    }

    /**
     * @return "null", or the length of the data, without its bytes
     */
    public static String dumpToStringForData(byte[] data) {
        return data == null ? "null" : "[" + data.length + " bytes]";
    }

    /**
     * @return "null", or the text in single quotes
     */
    public static String getCorrectlyQuotedString(String text) {
        return text == null ? "null" : "'" + text + "'";
    }

    /**
     * @return one more than the highest sort order of the siblings, 0 for none
     */
    public static long getUniqueSortOrder(List<? extends Sortable> siblings) {
        // Starting at -1 means an empty or null list gives 0. For example, orders 3, 7 and 5 give
        // 8.
        long highest = -1;
        if (siblings != null) {
            for (Sortable sibling : siblings) {
                // Null entries are skipped.
                if (sibling != null && sibling.getSortOrder() > highest)
                    highest = sibling.getSortOrder();
            }
        }
        return highest + 1;
    }
}
