/*
 * Names the SQL functions usable in expressions. isAggregating separates aggregate functions from
 * per-row ones, and it throws if a constant is added without a matching branch.
 */
package com.callazo.green.xdatabase.impl;

public enum FuncName {
    MAX, MIN, AVG, COUNT, ROUND, UPPER, LOWER;

    public boolean isAggregating() {
        switch (this) {
            case AVG:
            case COUNT:
            case MAX:
            case MIN:
                return true;

            case ROUND:
            case UPPER:
            case LOWER:
                return false;

            default:
                throw new RuntimeException("Error - missing switch branch.  Function is not known to be aggregating:" + this);
        }
    }
}
