/*
 * Provides a module status report for a node. makeAspect admits only a visible node with function
 * privilege 212 in category 4096, and returns null otherwise; getReportText fetches the text over
 * a connection to the node.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.ModuleStatus;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;

public class ModuleStatusImpl extends AspectBase implements ModuleStatus
{
    public ModuleStatusImpl()
    {
    }

    private ModuleStatusImpl(Context context, LocationBase location)
    {
        super(context, location);
    }

    @NotNull
    public String getReportText()
    {
        // Status failures do not escape: a NoConnectConnection yields a fixed notice, and any
        // CJException is turned into an error string that carries its message.
        String result;
        try
        {
            CoreNode loc = location.getNode();
            // The connection is obtained anew for each report; nothing is kept between calls.
            Connection connect = ConnectionManager.connectTo(loc).getConnection();
            if (connect instanceof NoConnectConnection)
                result = "Modstat is unavailable while using No Connect Connection.";
            else
                result = CommServiceUtility.getModuleStatus(connect, loc);
        }
        catch (CJException e)
        {
            result  = "Error getting modstat:" + e.getMessage();
        }
        return result;
    }

    @Override
    public ModuleStatusImpl makeAspect(Context context, LocationBase fromLocation)
    {
        // Stays null when any of the three conditions fails.
        ModuleStatusImpl result = null;
        CoreNode loc = fromLocation.getNode();
        // requires function privilege 212 and category 4096
        if (isVisible(loc) && loc.hasFuncPriv(212) && loc.isInCategory(4096))
        {
            result = new ModuleStatusImpl(context, fromLocation);
        }
        return result;
    }
}
