/*
 * Cleans up references to a router device before it is deleted. The handler key and action select
 * two jobs, in either order: dropping the device as the site's group cache selection and switching
 * off its BBMD routing, and handing a BACnet device to the CCN cleanup. Switching off BBMD also
 * repoints or clears the foreign device registration of the first BACnet/IP connection when it
 * names the deleted device. Checked failures are traced or logged rather than thrown.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.CcnCleanup;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.bbmd.BBMDSetup;
import com.callazo.green.core.comm.bbmd.BBMDSetupException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

public class DeviceRouterPreDeleteHandler implements PreDeleteHandler
{
    private static final CJTrace trace = new CJTrace(DeviceRouterPreDeleteHandler.class);
    public static final String GROUP_CACHE_PRE_DELETE_KEY = "router";
    public static final String IVU_INTEGRATOR_PRE_DELETE_KEY = "integrator";

    private CcnCoreHelper ccnCoreHelper;
    private CcnCleanup cleanup;
    private HandlerUtilities utilities; // wraps static core calls so they can be replaced

    public DeviceRouterPreDeleteHandler() {
        // A null utilities argument to the package constructor falls back to a new
        // HandlerUtilities.
        this(new CcnCoreHelper(), CcnCoreHelper.getCleanupHandler(), null);
    }

    /* package */ DeviceRouterPreDeleteHandler(CcnCoreHelper helper, CcnCleanup cleanup, HandlerUtilities utilities) {
        ccnCoreHelper = helper;
        this.cleanup = cleanup;
        this.utilities = (utilities == null)? new HandlerUtilities() : utilities;
    }

    /* package */ HandlerUtilities getUtilities() { return utilities; }

    public void preDelete(String aHandlerKey, CoreNode node, String action) {


        // Keys compare case-sensitively. The key decides which job runs first; an action naming
        // the other key adds the second job. Any other key does nothing.
        if (aHandlerKey.equals(GROUP_CACHE_PRE_DELETE_KEY)) {
            doWorkForGroupCacheAndBBMD(node);
            if (IVU_INTEGRATOR_PRE_DELETE_KEY.equals(action)) {
                cleanupCcnDeviceManager(node);
            }

        }
        else if (aHandlerKey.equals(IVU_INTEGRATOR_PRE_DELETE_KEY)) {
            cleanupCcnDeviceManager(node);

            if (GROUP_CACHE_PRE_DELETE_KEY.equals(action)) {
                doWorkForGroupCacheAndBBMD(node);
            }
        }

    }

    private void doWorkForGroupCacheAndBBMD(CoreNode node) {
        // Work proceeds only for node type 233 or a device reporting BBMD capability; anything
        // else is traced and skipped.
        if (node.getNodeType()!= 233 && !((CoreHWDevice)node).isCapableOfBBMD()) {
            if (trace.general) {
                trace.error("Expected node type is BHWRD and got type "+node.getNodeType());
            }
            return;
        }

        try {

            // The group cache is handled first, so a CoreNotFoundException there skips the BBMD
            // update too.
            updateGroupCacheSelection(node);
            updateBBMDRouter(node);

        }
        catch (CoreNotFoundException e) {
            if (trace.general) {
                trace.error("Failed to clear group cache: ", e);
            }
        }
        catch (BBMDSetupException e) {
            final String msg = "Could not update BBMD status. ";
            if (trace.general) {
                trace.error(msg, e);
            }
            // A BBMD failure is also written to the session's error log with code 1009.
            node.getSession().logError(1009, msg + e);
        }

    }

    private void updateBBMDRouter(CoreNode node) throws BBMDSetupException {
            // set BBMD config to false in case it is true
        if (node.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER)) {

            node.setBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false);
            node.setBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false);

            // The BBMD status is refreshed only after both flags are false, then the foreign
            // device registration is checked.
            utilities.updateBBMDStatus(node);

            clearFDConfigIfNecessary(node);
        }
    }

    private void updateGroupCacheSelection(CoreNode node) throws CoreNotFoundException {

        CoreSiteNode site = (CoreSiteNode)(node.findMySite());
        CoreNode assoc = site.getGroupCacheAssocNode();

        // Identity comparison: the selection is cleared only when the site's group cache node is
        // this very node, after which the site recomputes its selection.
        if (site.getGroupCacheNode() == node){
            assoc.setValueString(null);
            site.updateGroupCacheSelection();
        }
    }

    public void cleanupCcnDeviceManager(CoreNode node) {
        if (node instanceof CoreBACnetHWDevice) {
            cleanup.cleanupBeforeDelete((CoreBACnetHWDevice)node);

        }

    }

    private void clearFDConfigIfNecessary(CoreNode node) {
        try {
           // Applies only to a BACnet device the CCN helper reports as an integrator.
           if (node instanceof CoreBACnetHWDevice && ccnCoreHelper.isIvuIntegrator((CoreBACnetHWDevice)node)) {
                CoreNode connNode = utilities.findFirstConnectionOfType(ConnectionType.BACNET_IP, node);
                CoreNode fdChoice = connNode.getChild("foreign_device");
                CoreNode fdValue = connNode.getChild("register_with_device");
                CoreNode fdAltValue = connNode.getChild("register_with_alt_device");

                if (!"local".equals(fdChoice.getValueString())) {
                    CoreNode fdDevice = connNode.evalToNode(fdValue.getValueString());

                    String fdAltPath = fdAltValue.getValueString();

                    // A null or empty alternate path means no alternate, so fdAltDevice stays
                    // null.
                    CoreNode fdAltDevice = (fdAltPath != null && !"".equalsIgnoreCase(fdAltPath))?
                                connNode.evalToNode(fdAltPath) : null;

                    // Example: the primary points here and an alternate is set, so the alternate
                    // path moves into the primary slot and the alternate is cleared; with no
                    // alternate the choice reverts to local and both paths are cleared. If only
                    // the alternate points here, just it is cleared.
                    if (fdDevice == node) {

                        if (fdAltDevice == null) {
                            if (trace.general) {
                                trace.info("set LOCAL FD");
                            }
                            fdChoice.setValueString("local");
                            fdValue.setValueString(null);
                            fdAltValue.setValueString(null);
                        }
                        else {
                            if (trace.general) {
                                trace.info("set FD to alternate");
                            }
                            fdValue.setValueString(fdAltPath);
                            fdAltValue.setValueString(null);
                        }
                    }
                    else if (fdAltDevice == node) {
                        if (trace.general) {
                            trace.info("remove FD alternate");
                        }
                        fdAltValue.setValueString(null);
                    }
                }
            }
        } catch (CJException ex) {
            // Any CJException abandons the remaining changes and is traced only when tracing is
            // on.
            if (trace.on) trace.error("Could not clear FD registration for: "+node);
        }
    }

    class HandlerUtilities
    {
        void updateBBMDStatus(CoreNode node) throws BBMDSetupException {
            BBMDSetup.updateBBMDStatus(node);
        }

        CoreNode findFirstConnectionOfType(ConnectionType type, CoreNode node) throws CJException {
            return ConnectionManager.findFirstConnectionOfType(type, node.getSession());
        }
    }
}
