/*
 * Menu action that makes the device selected in the active view a BBMD router and commits the
 * change. isEnabled is computed on each query from the current selection, and it is false with no
 * selection or when isBbmdRouter already holds.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.core.comm.bbmd.BBMDSetup;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ForceToBbmdRouterAction extends AbstractAction
{
    private SiteBuilderController siteBuilderController;

    public ForceToBbmdRouterAction(SiteBuilderController siteBuilderController)
    {
        super("Force to BBMD");
        this.siteBuilderController = siteBuilderController;
    }

    public boolean isEnabled()
    {
        CoreNode coreNode = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();
        if (coreNode == null)
            return false;

        return !isBbmdRouter(coreNode);
    }

    public boolean isBbmdRouter(CoreNode coreNode)
    {
        // A node counts as a router only if it is in category 4096, has automatic IP configuration
        // set and has the BBMD router attribute set; the first failed check gives false.
        if (!coreNode.isInCategory(4096))
            return false;

        if (!coreNode.getBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false))
            return false;

        CoreHWDevice ethernetDevice = (CoreHWDevice)coreNode;
        return ethernetDevice.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER);
    }

    public void actionPerformed(ActionEvent ae)
    {
        CoreNode coreNode = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();
        try
        {
            BBMDSetup.makeDeviceBbmd((CoreHWDevice)coreNode);
            coreNode.getSession().commit();
        }
        catch(Exception e)
        {
            // Any failure is logged to the session instead of being thrown, so the action ends
            // quietly.
            coreNode.getSession().logError(3000, e.toString());
        }

    }

}
