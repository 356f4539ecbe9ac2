/*
 * Sends an unconfirmed reset-counters command to the device that owns the current location and
 * reports the outcome in a browser popup.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.fwex.FWEXUtility;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ClearCounts extends AbstractCommand
{
    @Override
    public void execute()
    {
        CoreNode node = webBrowserSession.getCurrentLocation();
        String result;
        try
        {
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            Connection connect = ConnectionManager.connectTo(node).getConnection();
            // With a NoConnectConnection nothing is sent, and the popup says why.
            if( connect instanceof NoConnectConnection)
                result = "Clear counts is unavailable while using No Connect Connection.";
            else
            {
                FWEXUtility.sendUnconfirmedResetCounters( device, false );
                result = "Clear counts command sent to " + device.getDisplayName() ;
            }
        }

        catch( CJException e )
        {
            // A failure finding the device or its connection, or sending the command, becomes the
            // popup text.
            result = "Clear counts failed: " + e.getMessage();
        }

        // Every path sets result, so one popup is queued per call. The text passes through CJIO.js
        // before going inside the double-quoted argument, and top.popup is called directly without
        // a prefix.
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
    }
}
