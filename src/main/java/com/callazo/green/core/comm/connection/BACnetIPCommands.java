package com.callazo.green.core.comm.connection;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.services.TimeSyncException;
import com.callazo.green.core.services.TimeSyncService;
import com.callazo.green.core.ui.UserSession;

/**
 * Time sync commands for BACnet/IP; force is passed unchanged to every TimeSyncService call.
 */
public class BACnetIPCommands implements IPCommandInterface
{
    boolean force;

    public BACnetIPCommands(boolean force)
    {
        this.force = force;
    }

    /**
     * sends the broadcast timesync message onto this node
     *
     * @param location the node to timesync
     * @throws com.callazo.green.core.services.TimeSyncException
     *          thrown if the node isn't a valid location for this op
     */
    public void sendBroadcastTimesyncToHere(CoreNode location) throws TimeSyncException
    {
        // A location with no session user is reported as an invalid time sync location.
        try
        {
            UserSession us = location.getSession().getUserSession();
            TimeSyncService.execTimeSync(us, location, force);
        } catch (CoreNotFoundException e)
        {
            throw new TimeSyncException("Invalid location for a timesync");
        }
    }

    /**
     * sends the timesync onto all available bacnet networks
     */
    public void sendBroadcastTimesyncToAll(UserSession us) throws TimeSyncException
    {
        TimeSyncService.execTimeSync(us, force);
    }

    /**
     * sends the timesync onto all bacnet networks *if and only if* the auto timesync is TRUE
     */
    public void sendBroadcastTimesyncToAuto(UserSession us) throws TimeSyncException
    {
        // The session is used only to read the setting and is closed by try-with-resources before
        // this method returns.
        try(CoreDataSession session = CoreDataSession.open(us))
        {
            if (isAutoTimeSyncEnabled(session))
                sendBroadcastTimesyncToAll(us);
        }
        catch (CoreDatabaseException e)
        {
            throw new TimeSyncException("Failed to open data session when timesyncing bacnet/ip network", e);
        }
    }

    /**
     * Checks the system timesync setting for "true" / "false"
     *
     * @param session the data session for this request; not closed by this method.
     * @return true if the system tree has auto timesync enabled.
     */
    private boolean isAutoTimeSyncEnabled(CoreDataSession session)
    {
        // A missing setting node counts as disabled. The value is compared without regard to case,
        // so "TRUE" also enables it.
        try
        {
            CoreNode cn = session.getRoot().evalToNode("/trees/config/system/timesync/autotimesyncenable");
            return cn.getValueString().toLowerCase().equals("true");
        } catch (CoreExpressionException e)
        {
            // must not be defined
            return false;
        }
    }
}
