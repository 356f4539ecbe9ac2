/*
 * Polls for the service port's IP address on its own thread and turns changes into connection
 * events. run repeats checkNetworkAdapter until interrupted, and that method decides from the
 * helper's network-busy flag whether to probe. updateIPAddressInfo then probes within a window of
 * the helper's response timeout. Each probe fills a fresh info object, either from the first
 * service port address found or with error 4027, and testAndUpdateConnInfo compares it with
 * previousConnInfo. A change goes to processIPAddressChange, which picks an event from the
 * connection's state and stores the new info; no change sleeps out the window.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.TimeUnit;

public class BACnetIPServicePortConnectionWatcher implements Runnable
{
    private static final CJTrace trace = new CJTrace(BACnetIPServicePortConnectionWatcher.class);
    private BACnetIPServicePortConnectionHelper connHelper;
    private int port;
    /**
     * Starts as a default-constructed info so the first probe has something to be compared with;
     * replaced after every processed change.
     */
    private BACnetIPServicePortConnectionInfo previousConnInfo = new BACnetIPServicePortConnectionInfo();
    private BACnetIPServicePortConnection conn;
    private Thread thread;

    synchronized void setPreviousConnInfo(BACnetIPServicePortConnectionInfo previousConnInfo)
    {
        this.previousConnInfo = previousConnInfo;
    }

    /**
     * Empty until the first successful probe, when saveIPAddrInfo fills it with the default mask;
     * later probes reuse that array.
     */
    private byte[] connectionDeviceSubnetMask = new byte[0];

    BACnetIPServicePortConnectionWatcher(BACnetIPServicePortConnection conn, int port)
    {
        this.conn = conn;
        this.connHelper = this.conn.getConnHelper();
        this.port = port;
        // The thread is created but not started here; getThread hands it out so it can be started
        // and interrupted.
        thread = new Thread(this);
    }

    Thread getThread()
    {
        return thread;
    }

    @Override
    public void run()
    {
        try
        {
            // The flag is checked once per window; an interrupt during the timer sleep arrives
            // instead as the InterruptedException caught below.
            while (!thread.isInterrupted())
            {
                if(trace.verbose) {trace.info("In the BACnetIPServicePortConnectionWatcher run method for watcher " + thread.getId());}

                checkNetworkAdapter(BACnetIPServicePortConnectionHelper.IP_ADDR_RESPONSE_TIMEOUT, port);

                if(trace.verbose) {trace.info("In BACnetIPServicePortConnectionInfo end of while loop");}
            }
        }
        catch (InterruptedException e)
        {
            if(trace.verbose) {trace.info("In the interrupted exception for watcher " + thread.getId());}
            // Catching InterruptedException cleared the flag, so it is set again for anything
            // checking the thread afterwards.
            thread.interrupt();
            if(trace.verbose) {trace.info("IPAddressAssignmentThread was interrupted");}
        }
        if(trace.verbose) {trace.info("At the end of the IPAddressAssignmentThread run method");}
    }

    private void checkNetworkAdapter(int ipAddrResponseTimeout, int port) throws InterruptedException
    {
        // While busy, a probe runs only if the last info holds the service port error or the
        // connection is not connected, and it then ignores the busy flag; otherwise this pass does
        // nothing and run loops straight back.
        if (connHelper.isNetworkBusy())
        {
            // 4027: service port IP address error
            if (connHelper.getConnInfo().getErrorNumber() == 4027 || conn.getState() != Connection.CONNECTED )
            {
                if(trace.verbose) {trace.info("In Watcher checkNetworkAdapter and network is busy.  Calling updateIPAddressInfo with skipNetworkBusyCheck set to true.");}
                updateIPAddressInfo(ipAddrResponseTimeout, port, true); // skip the network busy check
            }
        }
        else
        {
            if(trace.verbose) {trace.info("In Watcher checkNetworkAdapter and network is NOT busy. Calling updateIPAddressInfo with skipNetworkBusyCheck set to false.");}
            updateIPAddressInfo(ipAddrResponseTimeout, port, false); // don't skip the network busy check
        }
    }

    /**
     * Waits on this object's monitor up to timeout milliseconds or until notified, with 0 meaning
     * until notified; an interrupt only ends the wait early and is not passed on.
     */
    protected void waitFor(int timeout)
    {
        synchronized (this)
        {
            try
            {
                wait(timeout);
            }
            catch (InterruptedException e)
            {
                //-- ignore this...
            }
        }
    }

    private void updateIPAddressInfo(int ipAddrResponseTimeout, int port, boolean skipNetworkBusyCheck) throws InterruptedException
    {
        // Bounds this cycle to ipAddrResponseTimeout seconds; the loop ends on expiry or as soon
        // as a changed result is processed.
        CJTimer timer = new CJTimer(ipAddrResponseTimeout, TimeUnit.SECONDS);
        if (trace.verbose) {trace.info("In Watcher -  updateIPAddressInfo");}

        while (!timer.expired())
        {
            // Unless skipping, a busy network makes the loop test again at once without probing,
            // until it frees up or the timer runs out.
            if (!skipNetworkBusyCheck && connHelper.isNetworkBusy()) continue;
            else
            {
                if (trace.verbose) {trace.info("In Watcher -  updateIPAddressInfo - timer loop");}
                BACnetIPServicePortConnectionInfo connInfo = new BACnetIPServicePortConnectionInfo();

                try
                {
                    getIPAddressAssignmentFromRouter(port, connInfo);
                }
                catch (CJException e)
                {
                    if (trace.on)
                    {
                        trace.error("Error assigning Service Port IP address. Setting error code to ErrorNumber.SERVICE_PORT_IP_ADDR_ERROR.", e);
                    }
                    // A failure while building the address is recorded as the same error as
                    // finding no address.
                    connInfo.setErrorCode(4027);
                }

                if (testAndUpdateConnInfo(timer, connInfo)) break;
            }
        }
    }

    /**
     * Holds this object's monitor for the compare, the store and the whole sleep. Returns true
     * after a change so the caller stops; on no change it sleeps out the window and returns false,
     * and the caller's loop then ends because the timer has expired.
     */
    private synchronized boolean testAndUpdateConnInfo(CJTimer timer, BACnetIPServicePortConnectionInfo connInfo)
        throws InterruptedException
    {
        if (!previousConnInfo.equals(connInfo)) {
            processIPAddressChange(connInfo);
            return true;
        } else {
            // no change, sleep until the timer expires
            if (trace.verbose) {trace.info("In Watcher - going to sleep until expired for Watcher " + thread.getId());}
            timer.sleepUntilExpired();
            if (trace.verbose) {trace.info("In Watcher - the timer just expired");}
            return false;
        }
    }

    private void getIPAddressAssignmentFromRouter(int port, BACnetIPServicePortConnectionInfo connInfo) throws CJException
    {
        byte[] servicePortIpAddress = ConnectionUtility.findFirstServicePortIpAddress();

        if(servicePortIpAddress.length > 0) {
            if (trace.verbose) {trace.info("In Watcher - Found valid IP address=" + (servicePortIpAddress[0] & 0xff) + "." + (servicePortIpAddress[1] & 0xff) + "." + (servicePortIpAddress[2] & 0xff) + "." + (servicePortIpAddress[3] & 0xff));}
            saveIPAddrInfo(connInfo, port, servicePortIpAddress);
        } else {
            if (trace.verbose) {trace.info("In Watcher - got bad IP - setting error code");}
            connInfo.setErrorCode(4027);
        }
    }

    /**
     * Sends at most one event: 1 on the first pass while stopped or connecting; 2 while connected
     * if the info has an error number above zero or no address; 3 when not connected and an
     * address exists. Example: connected, a probe finds no address and gets error 4027, so event 2
     * goes out.
     */
    private void processIPAddressChange(BACnetIPServicePortConnectionInfo connInfo)
    {
        if (trace.verbose) {trace.info("In watcher - processIPAddress - conn.isfirsttimethru = " + conn.isFirstTimeThru() + "  and conn state= " + conn.getState());}
        if (conn.isFirstTimeThru() && (conn.getState() == Connection.STOPPED || conn.getState() == Connection.CONNECTING))
        {
            if(trace.verbose) {trace.info("Triggering ConnEvent from Watcher " + thread.getId());}
            connHelper.connectionEvent(1, connInfo);
        }
        else if (conn.getState() == Connection.CONNECTED && (connInfo.getErrorNumber() > 0 || connInfo.getAssignedAddress() == null) )
        {
            //Signal the connection to stop and not restart unless the problem (ie. error in getting an IP address) goes away
            if(trace.verbose) {trace.info("In Watcher - processIPAddressChange - stopping the connection for watcher " +thread.getId());}
            connHelper.connectionEvent(2, connInfo);
        }
        else
        {
            if(trace.verbose) {trace.info("In Watcher - processIPAddressChange - checking to see if we need to restart " +thread.getId());}
            //Signal the connection to restart if the problem goes away
            if (conn.getState() != Connection.CONNECTED && connInfo.getAssignedAddress() != null)
            {
                if(trace.verbose) {trace.info("In Watcher - processIPAddressChange  - attempt to **start** the connection for watcher "+thread.getId());}
                connHelper.connectionEvent(3, connInfo);
            }
        }

        // Stored whichever branch ran, so an identical next probe is not seen as a change and no
        // event repeats.
        setPreviousConnInfo(connInfo);
    }

    /**
     * A CJException from the mask conversion propagates to updateIPAddressInfo, which records
     * error 4027.
     */
    private void saveIPAddrInfo(BACnetIPServicePortConnectionInfo connInfo, int port, byte[] servicePortIpAddress) throws CJException
    {
        // set the subnet mask for the connection device
        if (connectionDeviceSubnetMask.length == 0)
        {
            // Set to the default value
            connectionDeviceSubnetMask = CommUtility.convertIpAddress("255.255.255.248");
        }

        connInfo.setSubnetMask(connectionDeviceSubnetMask);
        connInfo.setAssignedAddress(getLocalDeviceIpAddress(servicePortIpAddress, port, connectionDeviceSubnetMask));
    }

    private BACnetAddress getLocalDeviceIpAddress(byte[] servicePortIpAddress, int port, byte[] subnetMask)
    {
        byte[] newAddress = CJCommUtility.addPortToIPAddress(servicePortIpAddress, port);
        return new BACnetAddress(0, newAddress, subnetMask);
    }
}
