package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CJContainer;
import com.callazo.green.common.CJTrace;

/**
 * Defines a BACnet container.  The container is used to store the context 
 * for a bacnet packet.
 * 
 */
public class BACnetContainer extends CJContainer
{
    private static final CJTrace trace = new CJTrace(BACnetContainer.class);

    private Buffer buffer = null;
	private int action = -1;
	private boolean useMacAddress = false;
	private String macAddress;
	
	private int devid = -1;
	private int objid = -1;
	private int type = -1;
	
	/**
	 * Creates a new instance of a <code>BACnetContainer</code> object.
	 */
	public BACnetContainer()
	{
		
	}
	
	/**
	 * Creates a new instance of a <code>BACnetContainer</code> object with the 
	 * given deviceID and objectID.
	 * @param sdevid deviceID in string format
	 * @param sobjid objectID in string format
	 */
	public BACnetContainer( String sdevid, String sobjid )
	{
		setDevid( sdevid );
		setObjid( sobjid );
	}
	
	/**
	 * whether or not to use the MAC address for the message packets
	 * @return A boolean value. True, if the MAC address is to be used.
	 */
	public boolean isUseMacAddress() {
		return useMacAddress;
	}

	/**
	 * Gets the MAC address of the container
	 * @return the MAC address
	 */
	public String getMacAddress() {
		return macAddress;
	}

	/**
	 * Returns the <code>Buffer</code> assoicated with this container
	 */
	public Buffer getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Gets the action code for the bacnet operation
	 */
	public int getAction()
	{
		return action;
	}
	
	/**
	 * Gets the deviceID
	 */
	public int getDevid()
	{
		return devid;
	}

	/**
	 * Gets the objectID
	 */
	public int getObjid()
	{
		return objid;
	}
	
	/**
	 * Gets the objectID in string format
	 * @return formatted object ID
	 */
	public String getObjidAsString()
	{
		return BACnet.intToString( objid );
	}

	/**
	 * Gets the deviceID in string format.
	 * @return formatted device ID
	 */
	public String getDevidAsString()
	{
		return BACnet.intToString( devid );
	}
	
	/**
	 * Gets the property type of the object
	 * @return property type as an integer format
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Sets the property type of the object
	 * @param nodeType property type as an integer format
	 */
	public void setType( int nodeType )
	{
		type = nodeType;
	}

	/**
	 * Sets the action for this container.  The action should be one of the 
	 * previously defined service codes defined in <code>BACnetServiceRequest</code>.
	 * @param action The action 
	 * @see com.callazo.green.comm.bacnet.service.BACnetServiceRequest
	 */
	public void setAction( int action )
	{
		this.action = action;
	}
	
	/**
	 * Sets the deviceID for this container
	 * @param devid deviceID in integer format
	 */
	public void setDevid( int devid )
	{
		this.devid = devid;
	}
	
	/**
	 * Sets the deviceID for this container
	 * @param dev deviceID in string format
	 */
	public void setDevid( String dev )
	{
		// Null or empty resets devid to -1; a "mac:" or "MAC:" prefix sets the MAC address and
		// leaves devid unchanged.
		if( dev != null && dev.length() != 0 )
		{
			// Check if devid is a MAC address
			if( dev.startsWith( "mac:" ) || dev.startsWith( "MAC:" ) )
			{
				useMacAddress = true;
				// Drops the 4-character prefix, e.g. "mac: 0A" gives "0A" after trimming.
				macAddress = dev.substring( 4 );
				macAddress = macAddress.trim();
			}
			else
			{
				devid = BACnet.stringToInt( dev );
			}
		}
		else
		{
			devid = -1;
		}
	}

	/**
	 * Sets the objectID
	 * @param objid objectID in integer format
	 */
	public void setObjid( int objid )
	{
		this.objid = objid;
	}

	/**
	 * Sets the objectID
	 * @param obj objectID in string format
	 */
	public void setObjid( String obj )
	{
		// Null or empty sets -1, the value whoIs reports as UNKNOWN.
		if( obj != null && obj.length() != 0 )
		{
			objid = BACnet.stringToInt( obj );
		}
		else
		{
			objid = -1;
		}
	}

	/**
	 * Sets the buffer
	 * @param buffer The buffer to set
	 */
	public void setBuffer( Buffer buffer )
	{
		this.buffer = buffer;
	}

	/**
	 * returns the objecType and objectID of the whois request
	 * @return string describing the who is response
	 */
	public String whoIs()
	{
		StringBuffer strbuffer = new StringBuffer();
		
		if( devid != -1 )
		{
			strbuffer.append( "Devid = " + BACnet.getObjidType( devid ) + ":" + BACnet.getObjidInstance( devid ) );
		}
		else
		{
			strbuffer.append( "Devid = UNKNOWN" );
		}
		
		strbuffer.append( " " );
		
		if( objid != -1 )
		{
			strbuffer.append( "Objid = " + BACnet.getObjidType( objid ) + ":" + BACnet.getObjidInstance( objid ) );
		}
		else
		{
			strbuffer.append( "Objid = UNKNOWN" );
		}
		
		return strbuffer.toString();
	}

    /**
     * Returns a string with all the information in the packet.  Used primary for debugging
     * purposes.
     */
    @Override
    public String toString() {
        String valuestr = BACnetDebug.dumpPropertyResult(type, getBuffer());

	    if(trace.detail)
            trace.info(valuestr);

        return valuestr;
    }

    @Override
    public boolean equals(Object that)
    {
        // Returns false for null or a non-container.
        if (!(that instanceof BACnetContainer))
            return false;
        BACnetContainer bc = (BACnetContainer) that;
        if (getDevid() != bc.getDevid() || getObjid() != bc.getObjid())
            return false;

        // Two null buffers count as equal so that containers with the same ids match.
        if (buffer == null && bc.buffer == null) return true;
        if (buffer == null || bc.buffer == null) return false;

        return buffer.equals(bc.buffer);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal containers give equal hashes.
        int result = 17;
        result = 37 * result + devid;
        result = 37 * result + objid;
        result = 37 * result + (buffer == null ? 0 : buffer.hashCode());
        return result;
    }
}
