/*
 * Specialises BACnetMethod for the "bfile" access method, fixing the method constant and adding a
 * trailing integer offset after the inherited fields. When the parsed device is "?", getDevice
 * resolves it lazily from the owner's hardware device and caches the result.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

public class BACnetFileMethod extends BACnetMethod
{
    private static final CJTrace trace = new CJTrace(BACnetFileMethod.class);

    /**
     * -1 means no offset was parsed; toString still appends it, giving a trailing ",-1".
     */
    private int offset = -1;

    public BACnetFileMethod( CoreNode node, AccessType type )
    {
        super(node, AccessMethod.ACCESS_METHOD_BFILE, type);
    }

    public BACnetFileMethod( CoreNode node, AccessType type, int offset )
    {
        super(node, AccessMethod.ACCESS_METHOD_BFILE, type);

        this.offset = offset;
    }

    public int getOffset()
    {
        return offset;
    }
    
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append(super.toString());
        result.append(",");
        result.append(offset);
        return result.toString();
    }

    @Override
    public String getDevice()
    {
        // Any explicit device from the access string takes precedence over lookup.
        if( !device.equals("?") )
        {
            if(trace.verbose) trace.info("device id for " + owner.getFullPath() + " is not \"?\"");
            return device;
        }

        if( cachedDevice != null )
            return cachedDevice;
        else
        {
            try
            {
                // The cast assumes findMyDevice returns a CoreHWDevice; a failed cast or lookup is
                // logged and leaves cachedDevice null.
                CoreHWDevice hwDevice = (CoreHWDevice)owner.findMyDevice();
                cachedDevice = hwDevice.getDeviceId(false);
                if(trace.verbose) trace.info("found device id " + cachedDevice + " for " + owner.getFullPath());
            }
            catch ( Exception ex )
            {
                if(trace.general) trace.error("can't evaluate device id for " + owner.getFullPath() + ": " + ex);
            }
        }

        // When resolution fails, "?" is returned and the lookup is retried on the next call.
        return (cachedDevice != null)? cachedDevice : "?";
    }

    public void fromString( StringTokenizer accessTokens )
            throws InvalidAccessSpecifierException
    {
        try
        {
            // The parent consumes its fields first, so the offset must be the token right after
            // them.
            super.fromString(accessTokens);

            String test = accessTokens.nextToken();
            offset = Integer.parseInt(test);
        }
        catch ( Throwable t )
        {
            // Any failure, including a missing token or a non-numeric offset such as "x", resets
            // the offset and is rethrown as InvalidAccessSpecifierException, which
            // AccessSpecifierImpl turns into an invalid specifier.
            offset = -1;
            throw new InvalidAccessSpecifierException("Access Method format invalid for 'bfile'.  Should be 'bfile,<site>,<device>,<object>,<offset>'. It was " + 
                                                      accessTokens.toString());
        }
    }
}
