/*
 * Converts CSS size text into whole pixel counts. unitSizeConversion handles absolute keywords,
 * unit suffixes, percentages and bare integers. handleRelativeAdjustment moves an existing pixel
 * size one step up or down the seven-keyword scale, or scales it by a percentage. The scale is
 * held twice: a keyword-to-pixel map for lookups, and an ascending keyword list whose indexes the
 * relative stepping walks.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Size {
    /**
     * These marker strings are accepted as relative adjustments along with larger and smaller;
     * they step from the nearest keyword at or above the old size.
     */
    final static String RELATIVE_BIG = "/*big*/";
    final static String RELATIVE_SMALL = "/*small*/";

    private final static Map absoluteSizeConversions;
    /**
     * Keywords in ascending pixel order; the stepping code needs index 0 to be the smallest and
     * the last index to be the largest.
     */
    final static List absoluteSizes;

    private final static String XXLARGE = "xx-large";
    private final static String XLARGE = "x-large";
    private final static String LARGE = "large";
    private final static String MEDIUM = "medium";
    private final static String SMALL = "small";
    private final static String XSMALL = "x-small";
    private final static String XXSMALL = "xx-small";
    private final static String LARGER = "larger";
    private final static String SMALLER = "smaller";

    static {
        HashMap temp = new HashMap();
        temp.put(XXLARGE, 48);
        temp.put(XLARGE, 32);
        temp.put(LARGE, 24);
        temp.put(MEDIUM, 18);
        temp.put(SMALL, 16);
        temp.put(XSMALL, 13);
        temp.put(XXSMALL, 10);
        absoluteSizeConversions = Collections.unmodifiableMap(temp);
        List tempList = new ArrayList();
        tempList.add(XXSMALL); // Mandatory first element
        tempList.add(XSMALL);
        tempList.add(SMALL);
        tempList.add(MEDIUM);
        tempList.add(LARGE);
        tempList.add(XLARGE);
        tempList.add(XXLARGE); // Mandatory last element
        absoluteSizes = Collections.unmodifiableList(tempList);
    }

    /**
     * Order matters, because handleRelativeAdjustment switches on the index in this list.
     */
    private final static List relativeAdjustments = Collections.unmodifiableList(Arrays.asList(
            LARGER, SMALLER, RELATIVE_BIG, RELATIVE_SMALL));

    int handleRelativeAdjustment(String adjustment, int oldSize) {
        if ( ! isRelativeSizeInfo(adjustment) ) {
            throw new IllegalArgumentException("adjustment is not relative information");
        }
        // Percentages are not in the list, so indexOf gives -1, no case matches, and control falls
        // through to the percentage branch.
        int relativeTypeIndex = relativeAdjustments.indexOf(adjustment);
        switch (relativeTypeIndex) {
            case 0:
                return retrieveRelativelyAdjustedSize(determineLargerSmallerOriginalPosition(oldSize),true);
            case 1:
                return  retrieveRelativelyAdjustedSize(determineLargerSmallerOriginalPosition(oldSize),false);
            case 2:
                return  retrieveRelativelyAdjustedSize(determineBigSmallOriginalPosition(oldSize),true);
            case 3:
                return  retrieveRelativelyAdjustedSize(determineBigSmallOriginalPosition(oldSize),false);
        }
        // If it wasn't a relative adjustment then may be a percentage adjustment.
        return handlePercentageAdjustment(adjustment, oldSize);
    }

    int handlePercentageAdjustment(String adjustment, int oldSize) {
        if ( ! adjustment.endsWith("%") ) {
            throw new IllegalArgumentException("Expecting percentages only");
        }
        // Integer arithmetic truncates: 150% of 16 is 16*150/100 = 24, and 33% of 10 is 3; a
        // fractional percentage such as 12.5% makes Integer.parseInt throw NumberFormatException.
        return oldSize * Integer.parseInt(adjustment.substring(0,adjustment.length() - 1)) / 100;
    }

    boolean isRelativeSizeInfo(String info) {
        // Null or empty input throws instead of returning false.
        if ( info == null || info.length() == 0) {
            throw new IllegalArgumentException("info must be valid");
        }
        return relativeAdjustments.contains(info) || info.endsWith("%");
    }

    int unitSizeConversion(String unitSizeQty) {
        return unitSizeConversion(unitSizeQty, null);
    }

    int unitSizeConversion(String unitSizeQty, String parentValue) {
        if ( unitSizeQty == null ) {
            throw new NullPointerException();
        }
        if ( unitSizeQty.length() == 0 ) {
            throw new IllegalArgumentException("Must provide no zero length units");
        }
        // Only the suffix checks use the lowercased copy; the number is cut from the original
        // text.
        String unitSize = unitSizeQty.toLowerCase();

        // Keywords are tested before any suffix, and the suffix tests then run in this order, with
        // the first match winning.
        if ( isUnitSizeAbsolute(unitSize) ) {
            return convertAbsoluteSize(unitSize);
        }
        else if ( unitSize.endsWith("px") ) {
            return Math.round(parseUnitString(unitSizeQty.substring(0,unitSizeQty.length() - 2)));
        }
        else if ( unitSize.endsWith("mm") ) {
            return convertMMtoPX(unitSizeQty.substring(0,unitSizeQty.length() - 2));
        }
        else if ( unitSize.endsWith("cm") ) {
            return convertCMtoPX(unitSizeQty.substring(0,unitSizeQty.length() - 2));
        }
        else if ( unitSize.endsWith("em") ) {
            return convertEMtoPX(unitSizeQty.substring(0,unitSizeQty.length() - 2));
        }
        else if ( unitSize.endsWith("in") ) {
            return convertINtoPX(unitSizeQty.substring(0,unitSizeQty.length() - 2));
        }
        else if ( unitSize.endsWith("pt") ) {
            return convertPTtoPX(unitSizeQty.substring(0,unitSizeQty.length() - 2));
        }
        else if ( unitSize.endsWith("%") ) { // Presume this is a percentage.
            return convertPCTtoPX(unitSizeQty.substring(0,unitSizeQty.length() - 1),parentValue);
        }
        else {
            // Maybe we're zinging pure numbers.
            try { return Integer.parseInt(unitSize); }
            catch( NumberFormatException e ) {
                // A bare value must be an integer, so 12.5 or an unknown suffix ends up here.
                throw new IllegalArgumentException("Unexpected unit size " + unitSizeQty);
            }
        }
    }

    /**
     * Moves one step along absoluteSizes and returns that keyword's pixels; for example, position
     * 3 (medium) stepped up gives large, 24. A step past either end keeps the original position,
     * so larger on 48 stays 48.
     */
    private int retrieveRelativelyAdjustedSize(int originalAbsoluteSizePosition, boolean increment) {
        int newPosition = originalAbsoluteSizePosition;
        newPosition += (increment) ? 1 : -1;
        if ( originalAbsoluteSizePosition == ((increment) ? absoluteSizes.size() - 1: 0) ) {
            // No change at the maximum or minimum sizes.
            newPosition = originalAbsoluteSizePosition;
        }
        return convertAbsoluteSize((String)absoluteSizes.get(newPosition));
    }

    private int determineBigSmallOriginalPosition(int oldSize) {
        // Index of the smallest absolute size that is at least oldSize.
        if ( oldSize <= 10 ) return 0;
        else if ( oldSize <= 13 ) return 1;
        else if ( oldSize <= 16 ) return 2;
        else if ( oldSize <= 18 ) return 3;
        else if ( oldSize <= 24 ) return 4;
        else if ( oldSize <= 32 ) return 5;
        // Fall-back for larger sizes.
        return 6;
    }

    /**
     * Returns the index of the largest keyword not above oldSize, with anything under 10 mapped to
     * 0; for example, 20 maps to 3 (medium), so larger gives 24 and smaller gives 16.
     */
    private int determineLargerSmallerOriginalPosition(int oldSize) {
        if ( oldSize < 13 ) return 0;
        else if ( oldSize < 16 ) return 1;
        else if ( oldSize < 18 ) return 2;
        else if ( oldSize < 24 ) return 3;
        else if ( oldSize < 32 ) return 4;
        else if ( oldSize < 48 ) return 5;
        return 6;
    }

    private boolean isUnitSizeAbsolute(String unitSize) {
        return absoluteSizeConversions.containsKey(unitSize);
    }

    private int convertAbsoluteSize(String absoluteSize) {
        return (Integer)absoluteSizeConversions.get(absoluteSize);
    }

    // Conversions to pixels assume 96 pixels per inch.

    private int convertMMtoPX(String amount) {
        // 1440/381 equals 96/25.4, so 10mm gives 37.8, which rounds to 38.
        return Math.round((parseUnitString(amount) * 1440) / (float)381);
    }
    private int convertCMtoPX(String amount) {
        // 14400/381 equals 96/2.54, so 1cm gives 38.
        return Math.round((parseUnitString(amount) * 14400) / (float)381);
    }
    private int convertINtoPX(String amount) {
        return Math.round(parseUnitString(amount) * 96);
    }

    private int convertPTtoPX(String amount) {
        // 96 px per 72 pt reduces to 4/3, so 12pt gives 16.
        return Math.round((parseUnitString(amount) * 4) / (float)3);
    }

    private int convertEMtoPX(String amount) {
        // Uses a fixed 16 px per em, not relative to any parent size, so 1.5em gives 24.
        return Math.round(parseUnitString(amount) * 16);
    }

    private int convertPCTtoPX(String amount, String parentValue) {
        if ( parentValue == null ) {
            // Without a parent value the amount itself is used, rounded.
            return Math.round(parseUnitString(amount));
        }
        int parentIntValue = Math.round(parseUnitString(parentValue));
        // The amount is rounded up before scaling: parent 20 with amount 12.5 gives 13 * 0.01 * 20
        // = 2.6, which intValue truncates to 2.
        double amountPercentage = (Math.ceil(parseUnitString(amount)) * 0.01);
        return Double.valueOf((parentIntValue * amountPercentage)).intValue();
    }

    /**
     * A bare unit such as px leaves an empty amount, which is rejected here with
     * IllegalArgumentException, as is non-numeric text.
     */
    private float parseUnitString(String amount) {
        if ( amount == null ) { throw new NullPointerException(); }
        if ( amount.length() == 0 ) { throw new IllegalArgumentException("Amount must have value"); }
        try {
            return Float.parseFloat(amount);
        }
        catch( NumberFormatException e ) {
            throw new IllegalArgumentException("Amount " + amount + " must be a number");
        }
    }
}
