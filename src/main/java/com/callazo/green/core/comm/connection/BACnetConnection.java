/*
 * Static helpers let connection code bring a BACnet link up or down and reach the client helper
 * and device behind a Connection. Connect sends an establish request and waits on the connection's
 * state changes, bounded by one timer. It then builds static bindings and the router cache, and
 * throws if the state is not CONNECTED. Disconnect sends a disconnect request, waits for
 * NOT_CONNECTED and then resets the device's network bindings. getClient, getDevice,
 * sendIAmBroadcast and removeBindings all reach the device through the request processor of the
 * connection's client service.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.utility.ErrorManager;

import java.util.concurrent.TimeUnit;

/**
 * Class to handle BACnet specific events or entry points into the BACnet from outside the standard connection mechanism.
 */
public class BACnetConnection
{
    private static final CJTrace trace = new CJTrace(BACnetConnection.class);

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private BACnetConnection()
    {
        super();
    }     

    protected static void BACnetProtocolConnect(Connection conn, BACnetProtocol protocol, final int establishmentTimeout) throws ConnectionException
    {
        // The property defaults to true; when it is false the method returns at once, without
        // sending anything, waiting or checking the state.
        boolean sendTrigger = CJProduct.getBooleanProperty("PTPSendTrigger", true);
        if (sendTrigger)
        {
            protocol.getNetLayer().sendEstablishConnectionToMe();
            // One timer covers the whole wait, and its remaining time is passed to each
            // waitForStateChange call, so several state changes still cannot stretch the wait past
            // establishmentTimeout seconds.
            CJTimer timer = new CJTimer(establishmentTimeout, TimeUnit.SECONDS);

            // allow time for connection to be established
            // now wait for optional callback that will indicate we are connected
            for (Connection.State curState = conn.getState(); curState != Connection.CONNECTED && curState != Connection.CONNECTION_FAILED && !timer.expired(); curState = conn.waitForStateChange(curState, timer.remaining())) 
            {}

            try
            {
                // Bindings are attempted even when the wait ended in CONNECTION_FAILED or a
                // timeout.
                new StaticBindingUtility(conn).establishCacheAndBindings();
            }
            catch (Exception e)
            {
                String msg = "Can not establish static bindings or router network cache. ";
                if (trace.general)
                {
                    trace.error(msg, e);
                }
                // A binding failure is logged under code 4903 but does not abort the connect; only
                // the state check below decides whether the caller gets an exception.
                ErrorManager.logError(4903, msg + e);
            }

            // Check if we got connected
            if(conn.getState() != Connection.CONNECTED)
            {
                String msg = "Could not establish connection.";
                throw new ConnectionNotEstablishedException(msg);
            }
        }

    }

    protected static void BACnetProtocolDisconnect(Connection conn, BACnetProtocol protocol, final int establishmentTimeout)
    {
        if(conn.getState() == Connection.STOPPED)  // nothing to do for a stopped connection
        {
            return;
        }

        // Any state other than STOPPED or NOT_CONNECTED is treated as online; for NOT_CONNECTED
        // nothing is sent and bindings are left as they are.
        if (conn.getState() != Connection.NOT_CONNECTED)   // then we are online
        {
            protocol.getNetLayer().sendDisconnectConnectionToMe();

            // allow time for connection to be shut down
           if (conn.waitForState(Connection.NOT_CONNECTED, (establishmentTimeout * 1000)) != Connection.NOT_CONNECTED)   // wait specified number of sec for disest
           {
               if(trace.on)
               {
                   trace.error("Could not shutdown connection. Current State="+conn.getState());
               }
           }
            // Bindings are reset even when the wait above ended without reaching NOT_CONNECTED.
            removeBindings(conn);
        }
     }
    
    protected static void removeBindings(Connection conn)
    {
        final BACnetDevice device = getDevice(conn);
        device.getAddressBindingTable().resetNetworkBindings();
    }
    
    protected static BACnetClientHelper getClient(Connection conn)
    {
        // The cast needs the client service's request processor to be a
        // BACnetClientRequestProcessor; any other processor type fails here with a
        // ClassCastException.
        return ((BACnetClientRequestProcessor) conn.getClientService().getRequestProcessor()).getClientHelper(); 
    }
    
    protected static BACnetDevice getDevice(Connection conn)
    {
        return getClient(conn).getDevice();
    }
    protected static void sendIAmBroadcast(Connection conn)
    {
        getClient(conn).sendIAmBroadcast();
    }
}
