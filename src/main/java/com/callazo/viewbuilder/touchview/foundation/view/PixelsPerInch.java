/*
 * Wraps a pixel density Integer as a java.lang.Number, starting at 0 and passing each numeric
 * conversion and toString through to that Integer.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

public class PixelsPerInch extends Number {

    Integer pixelsPerInch = 0;

    public PixelsPerInch() { }

    public PixelsPerInch(Integer pixelsPerInch) {
        setPixelsPerInch(pixelsPerInch);
    }

    public Integer getPixelsPerInch() { return pixelsPerInch; }

    /**
     * Null is accepted here, but then intValue, the other conversions and toString throw
     * NullPointerException when they unbox or call it.
     */
    public void setPixelsPerInch(Integer pixelsPerInch) {
        this.pixelsPerInch = pixelsPerInch;
    }

    @Override
    public int intValue() {
        return pixelsPerInch;
    }

    @Override
    public long longValue() {
        return pixelsPerInch.longValue();
    }

    @Override
    public float floatValue() {
        return pixelsPerInch.floatValue();
    }

    @Override
    public double doubleValue() {
        return pixelsPerInch.doubleValue();
    }

    @Override
    public byte byteValue() {
        // Narrows like an int-to-byte cast and keeps only the low 8 bits, so 300 becomes 44.
        return pixelsPerInch.byteValue();
    }

    @Override
    public short shortValue() {
        return pixelsPerInch.shortValue();
    }

    @Override
    public String toString() {
        return pixelsPerInch.toString();
    }
}
