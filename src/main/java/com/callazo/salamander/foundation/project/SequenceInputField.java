/*
 * Keeps one expression in the inherited expression list, so it gets the same trimming and
 * blank-dropping as any input, and adds plain number-format settings.
 */
package com.callazo.salamander.foundation.project;

import java.util.Collections;

/**
 * An input of a sequence of operation: one expression (the input's identifier) and the number
 * format of its value.
 */
public class SequenceInputField extends InputField {
    private int minLeftDigits;
    private int maxRightDigits;
    private boolean roundToNearestHalf;

    public String getExpression() {
        // A null, empty or whitespace-only expression leaves the list empty, so this then returns
        // null; for " a/B " it returns "a/B".
        return hasExpressions() ? getExpressionList().get(0) : null;
    }

    public void setExpression(String expression) {
        // Null clears the list, because the parent starts a new empty list and adds nothing.
        setExpressionList(expression == null ? null : Collections.singletonList(expression));
    }

    public boolean hasExpression() {
        return hasExpressions();
    }

    public int getMinLeftDigits() {
        return minLeftDigits;
    }

    public void setMinLeftDigits(int minLeftDigits) {
        this.minLeftDigits = minLeftDigits;
    }

    public int getMaxRightDigits() {
        return maxRightDigits;
    }

    public void setMaxRightDigits(int maxRightDigits) {
        this.maxRightDigits = maxRightDigits;
    }

    public boolean isRoundToNearestHalf() {
        return roundToNearestHalf;
    }

    public void setRoundToNearestHalf(boolean roundToNearestHalf) {
        this.roundToNearestHalf = roundToNearestHalf;
    }
}
