/*
 * Comparison operators for user-defined conditionals; toString yields the display symbol, such as
 * the not-equal sign for NotEqual.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

public enum Comparator
{
    True("is TRUE"),
    False("is FALSE"),
    Equal("="),
    NotEqual(Character.toString('\u2260')),
    GreaterThan(">"),
    GreaterOrEqual(Character.toString('\u2265')),
    LessThan("<"),
    LessOrEqual(Character.toString('\u2264'));

    private String symbol;

    Comparator(String symbol) {
        this.symbol = symbol;
    }

    public String toString() {
        return symbol;
    }

    /**
     * True and False test one value, so callers omit the second operand.
     */
    public boolean isBoolean() {
        return (this == True || this == False);
    }
}
