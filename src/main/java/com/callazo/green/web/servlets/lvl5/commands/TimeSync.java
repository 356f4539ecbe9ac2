/*
 * Sends a time synchronization broadcast and reports the outcome through the client's timeSyncDone
 * callback with a localized message and a success flag. When the connection manager is
 * initialized, the target is the enclosing device of the current location, or the location itself
 * if it has none. A target for which isInTree(2) is false triggers a broadcast to all; any other
 * gets a broadcast scoped to that target. A TimeSyncException or uninitialized communications
 * yields a failure message instead.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.IPCommands;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.services.TimeSyncException;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class TimeSync extends AbstractCommand {

    @Override
    public void execute() {
        PropertyResource resource = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");

        CoreNode location = webBrowserSession.getCurrentLocation();
        String error = null;

        if (ConnectionManager.isInitialized()) {
            try {
                location = location.findMyDevice();
            } catch (CoreNotFoundException e) {
                // not under a device -- keep the current location
            }
            try {
                if (!location.isInTree(2)) {
                    // broadcast to all
                    new IPCommands(false).sendBroadcastTimesyncToAll(webBrowserSession);
                } else {
                    new IPCommands(false).sendBroadcastTimesyncToHere(location);
                }
            } catch (TimeSyncException e) {
                // Error texts are escaped here, so the failure branch below inserts them
                // unchanged.
                error = CJIO.js(resource.lookup("Time_Sync_Failed_At_XX"));
            }
        } else {
            error = CJIO.js(resource.lookup("Field_Communications_Disabled"));
        }

        if (error == null)
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "timeSyncDone(\"" + CJIO.js(resource.lookup("Time_Sync_Executed")) + "\", true)"));
        else
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "timeSyncDone(\"" + error + "\", false)"));
    }
}
