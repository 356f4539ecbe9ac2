/*
 * Holds the values for one nib in public fields, set either one by one or all at once through the
 * five-argument constructor.
 */
package com.callazo.green.gcp;

public class NibDescriptorImpl implements NibDescriptor {
    public boolean isOutput;
    public boolean isDigital;
    public int number;
    public int position;
    public String name;

    public NibDescriptorImpl() {}

    public NibDescriptorImpl(boolean isOutput, boolean isDigital, int number, int position, String name) {
        this.isOutput = isOutput;
        this.isDigital = isDigital;
        this.number = number;
        this.position = position;
        this.name = name;
    }

    public boolean isOutput() {
        return isOutput;
    }

    public boolean isDigital() {
        return isDigital;
    }

    public int getNumber() {
        return number;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    /**
     * For name in1 and a digital input numbered 2 at position 1, this gives in1: digital input 2,
     * 1. Nibs built by the XML loader leave name null, so their text starts with null.
     */
    public String toString() {
        return name + ": " + (isDigital ? "digital " : "analog ") + (isOutput ? "output " : "input ") + number + ", " + position;
    }
}
