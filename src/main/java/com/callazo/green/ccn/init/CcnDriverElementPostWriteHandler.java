/*
 * Post-write handler attached to a driver's belement value. After a write it finds the device that
 * owns the written node and, when CcnElementMismatch reports a difference, has a new
 * CcnDeviceManagerUpdater refresh the cached router element. A CJException is printed rather than
 * passed back to the writer.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.ccn.discovery.fixup.CcnElementMismatch;
import com.callazo.green.ccn.util.CcnDeviceManagerUpdater;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.handler.PostWriteHandler;

public class CcnDriverElementPostWriteHandler implements PostWriteHandler {
    public static final String HANDLER_NAME = "CcnDriverElementPostWrite";
    @Override
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute nodeAttribute, String oldValue, String arg)
    {
        try
        {
            //The node that was written is on the ipd and the CcnDeviceManager is on the control device
            CoreBACnetHWDevice routerDevice = (CoreBACnetHWDevice) node.findMyDevice ();
            fixupCcnDeviceManagerElementNumber (routerDevice);
        }
        catch(CJException cjex)
        {
            cjex.printStackTrace ();
        }

    }
    private void fixupCcnDeviceManagerElementNumber (final CoreBACnetHWDevice routerDevice) throws CJException
    {
        CcnElementMismatch mismatch = new CcnElementMismatch (routerDevice);
        // The updater runs only on a mismatch, so consistent writes trigger no update.
        if(mismatch.isMismatched ())
        {
            CcnDeviceManagerUpdater ccnDeviceManagerUpdater = new CcnDeviceManagerUpdater ();
            ccnDeviceManagerUpdater.updateCachedRouterElement (routerDevice);
        }
    }
}
