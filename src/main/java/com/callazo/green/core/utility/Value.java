/*
 * Holds one value as a string next to the value it was initialised with, so that edits can be
 * detected, undone or kept. Typed setters and getters convert to and from the string. The data
 * type is stored and returned but not used by any conversion here.
 */
package com.callazo.green.core.utility;

public class Value {
    // default data type
    short datatype = 8;
    String initValue;
    String value;
    boolean valid = true;

    public Value() {
        datatype = 8;
    }

    public Value(short datatype) {
        this.datatype = datatype;
    }

    /**
     * Sets both copies, so changed() is false until a set call differs.
     */
    public void init(String val) {
        value = val;
        initValue = val;
    }

    public void init(int val) {
        this.initValue = this.value = String.valueOf(val);
    }

    public void init(boolean val) {
        this.initValue = this.value = Boolean.toString(val);
    }

    public void set(String val) {
        value = val;
    }

    public void set(int val) {
        value = String.valueOf(val);
    }

    public void set(long val) {
        value = String.valueOf(val);
    }

    public void set(double val) {
        value = String.valueOf(val);
    }

    public void set(boolean val) {
        value = Boolean.toString(val);
    }

    /**
     * Null gives 0; a non-numeric string throws NumberFormatException, for example after set(2.5).
     */
    public int getInt() {
        if (value == null)
            return 0;
        Integer i = Integer.parseInt(value);
        return i;
    }

    public long getLong() {
        if (value == null)
            return 0;
        Long i = Long.parseLong(value);
        return i;
    }

    public double getDouble() {
        if (value == null)
            return 0;
        Double i = Double.parseDouble(value);
        return i;
    }

    public String getStr() {
        return value;
    }

    public boolean getBool() {
        // True only for "true" in any letter case; null and other text give false.
        return Boolean.valueOf(value);
    }

    /**
     * Compares strings: after init(5), set(5) is unchanged and set("05") is changed; with no init,
     * any non-null value counts as changed.
     */
    public boolean changed() {
        if (initValue == null)
            return value != null;
        else
            return !initValue.equals(value);
    }

    public void reset() {
        // Undoes every set since the last init or accept.
        value = initValue;
    }

    public void accept() {
        // Makes the current value the new baseline, so changed() returns false.
        initValue = value;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }


    public short getDataType() {
        return datatype;
    }
}
