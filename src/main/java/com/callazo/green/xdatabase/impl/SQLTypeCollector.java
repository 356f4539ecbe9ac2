/*
 * Accumulates SQL text as visitors append fragments; toString returns everything appended so far.
 */
package com.callazo.green.xdatabase.impl;

public class SQLTypeCollector {
    private final StringBuilder builder = new StringBuilder();

    public void appendString(String newString) {
        builder.append(newString);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
