/*
 * Immutable pair of one property's string ID and numeric ID, compared by value on both parts so it
 * can act as a map key; toString quotes the string part, e.g. 'abc' 7.
 */
package com.callazo.green.core.data.gen5.request;

import java.util.Objects;

public class PropertyIds {
    private final String string;
    private final int numeric;
    public PropertyIds(String string, int numeric) {
        this.string = string;
        this.numeric = numeric;
    }

    public String getString() {
        return string;
    }

    public int getNumeric() {
        return numeric;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument fails this pattern test and returns false.
        if (!(o instanceof PropertyIds that)) return false;
        return getNumeric() == that.getNumeric() && Objects.equals(getString(), that.getString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getString(), getNumeric());
    }

    @Override
    public String toString() {
        return "'" + this.string + "' " + this.numeric;
    }
}
