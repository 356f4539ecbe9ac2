package com.callazo.green.core.download;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 *  This is the controller for capping concurrent downloads.
 * Put an implicit semaphore on a network (i.e. top-level device) of signature String->Semaphore
 */
public class NetworkRequestSelector extends SemaphoreRequestSelector<String>
{
    private static final CJTrace trace = new CJTrace(NetworkRequestSelector.class);
    protected final Map<String, Semaphore> semaphores = new HashMap<String, Semaphore>();
    private int concurrentDeviceDownloadsPerNetwork=1;

    public NetworkRequestSelector(int concurrentDeviceDownloadsPerNetwork)
    {
        this.concurrentDeviceDownloadsPerNetwork = concurrentDeviceDownloadsPerNetwork;

    }

    protected String findSemKey(CJServiceRequest request)
    {
        // An empty key is returned for requests of another type and on database errors, so all of
        // those share the "" semaphore.
        String rVal="";
        if(request instanceof NetworkServiceRequest)
        {
            try (CoreDataSession session = CoreDataSession.open())
            {

                // Getting device for this node
                CoreNode devNode = session.getExpectedNode(((NetworkServiceRequest)request).getId().getPath());
                // A node that is already in category 4096 is kept as it is; any other node is
                // widened to its device.
                if(!devNode.isInCategory(4096))          // unless we already have a router
                    devNode = devNode.findMyDevice();                   // find the node's device
                rVal= findDeepestFastDevice(devNode).getPath();


            }
            catch (CoreDatabaseException e)
            {
                return "";
            }
        }
        return rVal;
    }

    protected Semaphore findSemaphore(String controlPath)
    {
        Semaphore rval;

        // Get-or-create runs inside one lock, so two threads cannot make different semaphores for
        // the same path.
        synchronized (semaphores)
        {
            rval = semaphores.get(controlPath);

            if (rval == null){
                rval = createSemaphore(controlPath);
                semaphores.put(controlPath, rval);
            }
        }

        return rval;
    }
    /**
     * Callers must hold the semaphores lock; the HashMap is not thread safe.
     */
    protected Semaphore createSemaphore(String controlPathKey)
    {

        Semaphore rval = semaphores.get(controlPathKey);
        if (rval == null)
        {
            // Each key allows concurrentDeviceDownloadsPerNetwork downloads at once, 1 unless the
            // constructor sets another count.
            rval = new Semaphore(concurrentDeviceDownloadsPerNetwork);
            semaphores.put(controlPathKey, rval);
            if (trace.verbose)
                trace.info("Created new top level semaphore for:[" + controlPathKey + "]");
        }
        return rval;

    }

    /**
     * Walks up to the connection point. Any slow network on the way resets the candidate, so the
     * result is the lowest device above which every hop is fast.
     */
    protected static CoreNode findDeepestFastDevice(CoreNode devNode) throws CoreNotFoundException
    {
        CoreNetwork connectionPoint = devNode.findMyConnectionPoint();
        CoreNode fastDevice = devNode;

        while(devNode.getParent() != connectionPoint)   // Walk up the device chain to the connection point
        {
            // After a slow hop, the next device up becomes the new candidate.
            if(fastDevice == null)      // If the fast device was nullified, it means it's not all fast
                fastDevice = devNode;

            CoreNode myNetwork = devNode.findMyNetwork();     // Get the actual network, and its status
            if(!MediaTypeUtility.isFastMediaType(((CoreNetwork)myNetwork).getMediaType()))
                fastDevice = null;

            devNode = myNetwork.getParent();          //Now go get the next parent device up
        }

        // If the last hop was slow, the device just below the connection point is used.
        if(fastDevice == null)
            fastDevice = devNode;

        CoreNode connNode = connectionPoint.getChild("~connection").getCoreNodeAttribute(CoreNode.TARGET);

        ConnectionType connectionType;
        try
        {
            connectionType = Connection.getConnectionType(connNode);
            // A slow connection serializes everything below it, so the connection node itself is
            // the key.
            if(!connectionType.isFast())  // if it's not fast, treat the connection as the branch point.
                return connNode;
            else
                return fastDevice; // It's okay to run concurrent jobs on this connection
        }
        catch (CJDataValueException e)
        {
            if(trace.verbose)
                trace.info("Could not determine connection type for " + devNode.getPath() + "; returning lower-level connection.");
            // If the connection type is unknown, the connection node is used, which allows the
            // least concurrency.
            return connNode;
        }

    }

}
