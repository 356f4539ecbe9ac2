/*
 * Declares the three broadcast time-sync requests, to here, to all and to auto, each of which may
 * fail with TimeSyncException.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.services.TimeSyncException;
import com.callazo.green.core.ui.UserSession;

public interface IPCommandInterface
{
    void sendBroadcastTimesyncToHere(CoreNode location) throws TimeSyncException;
    void sendBroadcastTimesyncToAll(UserSession userSession) throws TimeSyncException;
    void sendBroadcastTimesyncToAuto(UserSession userSession) throws TimeSyncException;
}
