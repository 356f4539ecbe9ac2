/*
 * Serves as an AccessMethodSpecifier that carries only an AccessMethod value and no addressing
 * data. getMethodAsEnum and getMethod report that value. The address accessors and fromString
 * throw UnsupportedOperationException. isExec3 and isCached answer false and getMyCacheDevice
 * answers null, so callers can probe execution and caching without catching anything.
 */
package com.callazo.green.core.access;

import com.callazo.green.core.data.CoreHWDevice;

import java.util.StringTokenizer;

public class NullAccessMethodImpl implements AccessMethodSpecifier
{
    AccessMethod method;

    public NullAccessMethodImpl(AccessMethod method)
    {
        // The value is stored as given; if it is null, getMethod throws because it calls toString
        // on it.
        this.method = method;
    }

    public AccessMethod getMethodAsEnum()
    {
        return method;
    }

    public String getMethod()
    {
        return method.toString();
    }

    public void fromString(StringTokenizer st) throws InvalidAccessSpecifierException
    {
        // Parsing is refused with the unchecked UnsupportedOperationException, not the declared
        // InvalidAccessSpecifierException, so a handler for the checked exception alone will not
        // catch it.
        throw new UnsupportedOperationException("Method fromString(StringTokenizer st) is not supported");
    }

    public int getSite()
    {
        throw new UnsupportedOperationException("Method getSite() not implemented.");
    }

    public int getGcm()
    {
        throw new UnsupportedOperationException("Method getGcm() not implemented.");
    }

    public int getCm()
    {
        throw new UnsupportedOperationException("Method getCm() not implemented.");
    }

    public boolean isExec3()
    {
        return false;
    }

    public int getFb()
    {
        throw new UnsupportedOperationException("Method getFb() not implemented.");
    }

    public String getDevice()
    {
        throw new UnsupportedOperationException("Method getDevice() not implemented.");
    }

    public String getObject()
    {
        throw new UnsupportedOperationException("Method getObject() not implemented.");
    }

    public int getOffset()
    {
        throw new UnsupportedOperationException("Method getOffset() not implemented.");
    }

    public int getDeviceAsInt()
    {
        throw new UnsupportedOperationException("Method getDeviceAsInt() not implemented.");
    }

    public int getObjectAsInt()
    {
        throw new UnsupportedOperationException("Method getObjectAsInt() not implemented.");
    }


    public boolean isCached()
    {
        // This and getMyCacheDevice below are the non-throwing answers, so cache checks treat this
        // specifier as having no cache device.
        return false;
    }


    public CoreHWDevice getMyCacheDevice()
    {
        return null;
    }
}
