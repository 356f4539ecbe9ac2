/*
 * Sets foreign-device registration on the first BACnet/IP connection point when there is exactly
 * one CCN group with a gateway. autoConfigFdForPlus checks the BBMD table built for the gateway's
 * network: if the point's subnet already has a BBMD, the point registers locally; otherwise the
 * gateway is made a BBMD and the point is forced to register with it. setLocalFD always switches
 * to local. Both public methods commit and audit-log only when nodes changed, restart the
 * gateway's connection only when a setting changed, and close the session at the end.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.Address;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.bbmd.BBMDSetup;
import com.callazo.green.core.comm.bbmd.BBMDTables;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class FDSetup
{
    private static final CJTrace trace = new CJTrace(FDSetup.class);

    /**
     * Value of the foreign_device child meaning local registration, compared first so an unchanged
     * setting is not rewritten.
     */
    static final String LOCAL_VALUE = "local";

    /**
     * Supplied through the package constructor or opened on demand; each public operation closes
     * it and sets it to null in its finally, so a supplied session serves one operation only.
     */
    private CoreDataSession mySession;
    private SetupUtilities utilities;

    public FDSetup()
    {
        this(null, null);
    }

    FDSetup(CoreDataSession session, SetupUtilities utilities)
    {
        this.mySession = session;
        // A null argument selects the default utilities, which forward to the real static
        // services.
        this.utilities = utilities == null ? new SetupUtilities() : utilities;
    }

    SetupUtilities getUtilities() {
        return utilities;
    }

    @SuppressWarnings({"WeakerAccess"})
    public void autoConfigFdForPlus()
    {
        try
        {
            if (mySession == null)
                mySession = CoreDataSession.open(5);

            // Null when there are zero or several CCN groups, or when the single group reports no
            // gateway; nothing changes then, though the finally still closes the session.
            CoreBACnetHWDevice gateway = findOnlyGateway(mySession);
            if (gateway == null)
            {
               if (trace.general)
                   trace.info("Not auto-registering FD because no gateways or more than one gateways found.");
               return;
            }
            boolean restartConnection = autoFdToDevice(gateway);

            // Changes from autoFdToDevice, including those made when the gateway becomes a BBMD,
            // are committed together; with nothing modified nothing is committed or audited.
            if (mySession.hasModifiedNode())
            {
                String msg = "Updating foreign device registration with \"" + gateway.getDisplayName() + "\"";
                if (trace.general)
                    trace.info("Session Commit: " + msg);
                mySession.commit();
                AuditLog.logComment(null, null, msg);
            }
            // The restart follows the commit and happens only when a foreign-device setting
            // changed, so a BBMD change alone restarts nothing.
            if (restartConnection)
                performRestartConnection(gateway);
        }
        catch (CJException e)
        {
            // CJException failures are logged as faults and not rethrown, and the finally below
            // still closes the session.
            CJProduct.logFault("FDSetup: Cannot auto config foreign device registration", e);
        }
        finally
        {
            if (mySession != null)
            {
                mySession.close();
                mySession = null;
            }
        }
   }

    /**
     * Only a connection whose type supports foreign device registration and that is currently
     * connected is restarted; it is stopped with an argument of 1000, then started with false.
     */
    private void performRestartConnection(CoreBACnetHWDevice gateway) throws CoreNotFoundException, ConnectionException
    {
        Connection conn = utilities.getConnection(gateway);
        if (conn.getType().supportsFDR() && conn.getState() == Connection.CONNECTED)
        {
          if (trace.general)
              trace.info("Restarting connection " + conn.getName());

          conn.stop(1000);
          conn.start(false);
          if (trace.general)
              trace.info("Done restarting connection " + conn.getName());
        }
    }

    private CoreBACnetHWDevice findOnlyGateway(CoreDataSession session) throws CoreNotFoundException
    {
        List<CoreCcnGroup> groups = utilities.findAllCcnGroups(session);

        if (groups.size()!=1)
            return null;
        else
            return groups.get(0).findGateway();
    }

    // ok do the actual work of finding the BACnetIP CP and aligning it...
    boolean autoFdToDevice(CoreBACnetHWDevice router) throws CJException
    {
        // Returns true only when the registration children were rewritten, which is what triggers
        // a restart. The router's parent is cast to CoreNetwork, and its network number selects
        // the BBMD table.
        boolean restartConnection = false;
        // first check if this same BBMD's subnet address can BBMD already...
        CoreDataSession session = router.getSession();
        CoreNetwork ipNetwork = (CoreNetwork)utilities.getParent(router);

        int netNum = ipNetwork.getNetworkNumber();
        if (trace.general)
            trace.info("autoFD for network " + netNum);

        // the first BACnet/IP connection point
        CoreNode connNode = utilities.findFirstBACnetIPConnection(session);
        // The connection point's IP and subnet mask form the address whose subnet selects the
        // BBMDs already configured for that subnet.
        Address addr = getAddress(connNode);

        BBMDTables tables = utilities.generateBBMDTable(session, netNum);
        List list = tables.getBbmdsForSubnet(addr.getSubnet());
        
        CoreNode fdChoice  = connNode.getChild("foreign_device");
        CoreNode fdValue   = connNode.getChild("register_with_device");
        CoreNode fdAltValue= connNode.getChild("register_with_alt_device");

        if (trace.general)
            trace.info("found " + list.size() + " Bbmds");

        if (!list.isEmpty())
        {
           // this subnet already has a BBMD configured... make this CP local FD

            restartConnection = setFDtoLocal(fdChoice, fdValue, fdAltValue);
        }
        else
        {
            // this subnet is not managed so make this subnet's BBMD us
            if (trace.general)
                trace.info("Ensuring " + router + " is a BBMD");

            // This runs on every pass through this branch, even when the force setting is already
            // in place, and its changes alone can cause a commit.
            utilities.makeDeviceBbmd(router);

            String choice = fdChoice.getValueString();
            // If the choice is already "force", the stored device path is kept even when it names
            // another device, and no restart is requested.
            if (!"force".equals(choice))
            {
                if (trace.general)
                    trace.info("set FORCE FD to " + router);

                fdChoice.setValueString("force");
                fdValue.setValueString(router.getPath());
                fdAltValue.setValueString(null);
                restartConnection = true;
            }
        }
        return restartConnection;
    }

    /**
     * Returns true only when the choice was not already "local". For example, "force" becomes
     * "local" and both device paths are cleared, while "local" with leftover paths is left as is
     * and returns false.
     */
    private boolean setFDtoLocal(CoreNode fdChoice, CoreNode fdValue, CoreNode fdAltValue)
    {
        if (!LOCAL_VALUE.equals(fdChoice.getValueString()))
        {
            if (trace.general)
                trace.info("set LOCAL FD");
            fdChoice.setValueString(LOCAL_VALUE);
            fdValue.setValueString(null);
            fdAltValue.setValueString(null);
            return true;
        }
        return false;
    }

    /**
     * Network 0 with the IP as MAC; the subnet mask is carried so the caller can take the subnet.
     */
    @NotNull
    private Address getAddress(CoreNode connNode)
    {
        byte[] macAddr = utilities.getIpAddress(connNode);
        byte[] subnetMask = utilities.getSubnetMask(connNode, macAddr);
        return new BACnetAddress(0, macAddr, subnetMask);
    }

    /**
     * This still requires exactly one gateway, though the gateway is used only to find the
     * connection to restart. The point changed is the first BACnet/IP one, which need not be the
     * gateway's.
     */
    @SuppressWarnings({"WeakerAccess"})
    public void setLocalFD()
    {
       if (trace.general)
           trace.info("Turn Off FD ");

        try
        {
            if (mySession == null)
                mySession = CoreDataSession.open(5);

            CoreBACnetHWDevice gateway = findOnlyGateway(mySession);
            if (gateway == null)
            {
                if (trace.general)
                    trace.info("Not auto-registering FD because no gateways or more than one gateways found.");
                return;
            }

            CoreNode connNode = utilities.findFirstBACnetIPConnection(mySession);

            CoreNode fdChoice = connNode.getChild("foreign_device");
            CoreNode fdValue = connNode.getChild("register_with_device");
            CoreNode fdAltValue = connNode.getChild("register_with_alt_device");

            boolean restartConnection = setFDtoLocal(fdChoice, fdValue, fdAltValue);

            if (mySession.hasModifiedNode())
            {
                String msg = "Removing foreign device registration from \"" + connNode.getDisplayName() + "\"";
                if (trace.general)
                    trace.info("Session Commit: " + msg);
                mySession.commit();
                AuditLog.logComment(null, null, msg);
            }
            if (restartConnection)
                performRestartConnection(gateway);
        }
        catch (CJException e)
        {
            CJProduct.logFault("FDSetup: Cannot turn off foreign device registration", e);
        }
        finally
        {
            if (mySession != null)
            {
                mySession.close();
                mySession = null;
            }
        }
   }

    /**
     * Each method forwards to one static service, so a subclass passed to the package constructor
     * can supply other lookups.
     */
    class SetupUtilities
    {
        List<CoreCcnGroup> findAllCcnGroups(CoreDataSession cds)
        {
            return CoreCcnGroup.findAllCcnGroups(cds);
        }

        Connection getConnection(CoreBACnetHWDevice gateway) throws CoreNotFoundException, ConnectionException
        {
            return  ConnectionManager.getConnection(gateway.findMyConnectionPoint());
        }

        CoreNode findFirstBACnetIPConnection(CoreDataSession session) throws CJException
        {
            return ConnectionManager.findFirstConnectionOfType(ConnectionType.BACNET_IP, session);
        }

        byte[] getIpAddress(CoreNode node) {
            return ConnectionUtility.getIpAddress(node);
        }

        byte[] getSubnetMask(CoreNode node, byte[] ipAddress) {
            return ConnectionUtility.getSubnetMask(node, ipAddress);
        }

        CoreNode getParent(CoreNode node) {return node.getParent();}

        BBMDTables generateBBMDTable(CoreDataSession session, int network) throws CJException {
            return BBMDSetup.generateBBMDTable(session, network);
        }

        void makeDeviceBbmd(CoreHWDevice router) throws CJException {
            BBMDSetup.makeDeviceBbmd(router);
        }
    }

}
