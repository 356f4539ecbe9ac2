/*
 * Sends each broadcast time-sync request first through a BACnet IP sender and then through a CCN
 * IP sender. A BACnet failure propagates and skips the CCN send; a CCN failure propagates for the
 * All and Auto requests but is ignored for the Here request.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.services.TimeSyncException;
import com.callazo.green.core.ui.UserSession;

public class IPCommands implements IPCommandInterface
{
    private BACnetIPCommands bacnetipc;
    private CCNIPCommands ccnipc;

    /**
     * The force flag is passed only to the BACnet sender.
     */
    public IPCommands(boolean force)
    {
        bacnetipc = new BACnetIPCommands(force);
        ccnipc = new CCNIPCommands();
    }

    @Override
    public void sendBroadcastTimesyncToHere(CoreNode location)throws TimeSyncException
    {
        bacnetipc.sendBroadcastTimesyncToHere(location);
        try
        {
            ccnipc.sendBroadcastTimesyncToHere(location);
        }
        catch(TimeSyncException ignored)
        {

        }
    }

    @Override
    public void sendBroadcastTimesyncToAll(UserSession userSession)throws TimeSyncException
    {
        bacnetipc.sendBroadcastTimesyncToAll(userSession);
        ccnipc.sendBroadcastTimesyncToAll(userSession);
    }

    @Override
    public void sendBroadcastTimesyncToAuto(UserSession userSession)throws TimeSyncException
    {
        bacnetipc.sendBroadcastTimesyncToAuto(userSession);
        ccnipc.sendBroadcastTimesyncToAuto(userSession);
    }
}
