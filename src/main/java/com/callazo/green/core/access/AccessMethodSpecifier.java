package com.callazo.green.core.access;

import com.callazo.green.core.data.CoreHWDevice;

import java.util.StringTokenizer;

/**
 * Method half of an access specifier ("...;method,..."): where a value lives in the field (BACnet
 * device and object, CMnet site/gateway/module/field bus and offset, sub-value of another node).
 * fromString consumes the comma-separated fields after the method name; toString writes the
 * method back in the same form.
 */
public interface AccessMethodSpecifier
{
    AccessMethod getMethodAsEnum();
    String getMethod();
    /**
     * The tokenizer comes positioned after the method name. Implementations read their own fields
     * from it and throw InvalidAccessSpecifierException on bad input.
     */
    void fromString(StringTokenizer methodTokens)
            throws InvalidAccessSpecifierException;
    int getSite();
    int getGcm();
    int getCm();
    int getFb();
    boolean isExec3();
    String getDevice();
    String getObject();
    int getOffset();
    int getDeviceAsInt();
    int getObjectAsInt();
    /** Whether the value is read from a cache (color/prime) instead of its own object. */
    boolean isCached();
    CoreHWDevice getMyCacheDevice();
}
