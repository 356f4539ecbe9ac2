/*
 * Read-only binder that reports whether the BACnet SC connection matching the node's reference
 * name has a usable keystore, as "true" or "false". Writes are discarded. An empty string is
 * returned when the connection manager is not initialized, when the connection is of another type,
 * or when anything is thrown.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.BACnetSCConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class SCKeystoreValidBinder extends ValueBinder {
    @Override
    public void setValue(Association assoc, String value) throws CJException {
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        if (ConnectionManager.isInitialized()) {
            Connection connection = null;
            try {
                // The connection is looked up by the node's reference name; any non-BACnetSC
                // connection, null included, falls through to the empty result.
                connection = ConnectionManager.getConnection(coreAssoc.getNode().getReferenceName());
                if (connection instanceof BACnetSCConnection) {
                    boolean keystoreUsable = ((BACnetSCConnection)connection).isKeystoreUsable();
                    return Boolean.toString(keystoreUsable);
                }
            } catch (Throwable e) {
                // any failure yields an empty value
            }
        }
        return "";
    }
}
