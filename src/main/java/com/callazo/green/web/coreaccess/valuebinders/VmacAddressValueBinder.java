/*
 * A read-only field that shows the BACnet-SC virtual MAC address of the connection whose name
 * matches the node's reference name. In every other case it returns an empty string: the
 * connection manager is not initialized, the connection is of another type, the MAC is null, or
 * anything is thrown during the lookup. setValue ignores its input.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.BACnetSCConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

/**
 *   Retrieves the VMac address for the network comm port if it's using a BACnet-SC connection
 */
public class VmacAddressValueBinder extends ValueBinder
{
    @Override
    public void setValue(Association assoc, String value)
                  throws CJException
    {
    }

    @Override
    public String getValue(Association assoc)
                  throws CoreExpressionException
    {
        String vMacAddress = "";

        CoreAssociation coreAssoc = (CoreAssociation)assoc;
        if (ConnectionManager.isInitialized())
        {
            try
            {
                Connection connection = ConnectionManager.getConnection(coreAssoc.getNode().getReferenceName());
                // This also covers a null connection, since instanceof is false for null.
                if (!(connection instanceof BACnetSCConnection)) return vMacAddress;
                MACAddress macAddress = ((BACnetSCConnection)connection).getMacAddress();
                if (macAddress != null) vMacAddress = macAddress.asString();
            }
            catch (Throwable t)
            {
                //Return empty string which means the properties are not available.
                vMacAddress = "";
            }
        }
        return vMacAddress;
    }

}
