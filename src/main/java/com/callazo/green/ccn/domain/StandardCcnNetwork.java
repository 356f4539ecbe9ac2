/*
 * Represents one CCN network backed by a CCN group node, turning finder lookups of hardware
 * devices and routers into CcnDevice and CcnDeviceManager objects via the factory. The gateway is
 * the first device manager that reports itself as a gateway; when none does, the factory builds a
 * gateway from the network itself. Gateway assignment is recorded by setting the IP address of the
 * group's CCN connection, which is rebuilt by the factory on each request. Missing site, network
 * or element number nodes are reported as integrity or connection exceptions.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.util.CcnFinder;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardCcnNetwork implements CcnNetwork
{
    private final CoreCcnGroup ccnGroupNode;
    private final CcnFinder finder;
    private final CcnFactory factory;

    public StandardCcnNetwork(CoreCcnGroup ccnGroupNode,
                              CcnFinder ccnFinder,
                              CcnFactory ccnFactory)
    {
        this.ccnGroupNode = ccnGroupNode;
        this.finder = ccnFinder;
        this.factory = ccnFactory;
    }

    /**
     * Returns null when the finder has no device at that address in this group.
     */
    @Override
    public CcnDevice findDeviceFor(CcnAddress address)
    {
        CoreCcnHWDevice deviceNode = finder.findDevice(ccnGroupNode, address);
        if (deviceNode != null)
        {
            return factory.createCcnDevice(deviceNode);
        }
        return null;
    }

    /**
     * Null both when no device manager is found for the address and when the found node cannot be
     * made into one.
     */
    @Override
    @Nullable
    public CcnDeviceManager findDeviceManagerFor(CcnAddress address)
    {
        CoreBACnetHWDevice ivuIntegrator = finder.findDeviceManagerForAddress(address, ccnGroupNode);
        if (ivuIntegrator != null)
        {
            try
            {
                return factory.createCcnDeviceManager(ivuIntegrator);
            } catch (CcnException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * A group outside a site breaks the data model, so the not-found error is rethrown as
     * CoreIntegrityException.
     */
    CoreSiteNode toSiteNode()
    {
        try
        {
            return (CoreSiteNode) ccnGroupNode.findMySite();
        }
        catch (CoreNotFoundException e)
        {
            throw new CoreIntegrityException("Group not contained in a site.", e);
        }
    }

    public CoreCcnGroup toCcnGroupNode()
    {
        return ccnGroupNode;
    }

    CoreNetwork toCcnNetworkNode()
    {
        try
        {
            return finder.findNetwork(ccnGroupNode);
        }
        catch (CoreNotFoundException e)
        {
            throw new CoreIntegrityException("No gateway in network.", e);
        }
    }

    /**
     * Prefers a device manager that reports itself as the gateway; otherwise the gateway is
     * created from this network, so a gateway object is returned either way.
     */
    @Override
    @NotNull
    public CcnGateway getGateway()
    {
        StandardCcnDeviceManager gatewayDevice = determineGatewayDeviceManager();
        if (gatewayDevice != null)
        {
            return factory.createCcnGateway(gatewayDevice);
        }
        else
        {
            return factory.createCcnGateway(this);

        }
    }

    @Override
    public boolean hasGatewayDeviceManager()
    {
        return determineGatewayDeviceManager() != null;
    }


    /**
     * Only the manager's IP address is copied into the connection; a CJException becomes an
     * unchecked CoreIntegrityException.
     */
    @Override
    public void setGateway(CcnDeviceManager deviceManager)
    {
        try
        {
            getCcnConnection().setIpAddress(deviceManager.getIpAddress());

        } catch (CJException e)
        {
            throw new CoreIntegrityException(e.getMessage(), e);
        }
    }

    public void clearGateway()
    {
        try
        {
            getCcnConnection().setIpAddress("0.0.0.0");
        } catch (CJException e)
        {
            throw new CoreIntegrityException(e.getMessage(), e);
        }
    }

    @Override
    public void delete() throws CoreDatabaseException
    {
        ccnGroupNode.delete();
    }

    /**
     * Finds the node corresponding to this group in the other session and wraps it as a new
     * network.
     */
    @Override
    public CcnNetwork translate(CoreDataSession newSession) throws CoreNotFoundException
    {
        CoreCcnGroup newGroup = (CoreCcnGroup) newSession.getCorrespondingCoreNode(ccnGroupNode);
        return factory.createCcnNetwork(newGroup);
    }

    @Override
    @NotNull
    public CcnConnection getCcnConnection()
    {
        return factory.createCcnConnection(ccnGroupNode);
    }

    @Override
    public List<CcnDevice> getAllDevices()
    {
        List<CoreCcnHWDevice> deviceNodes = finder.findDevices(ccnGroupNode);
        List<CcnDevice> resultDevices = new ArrayList<CcnDevice>(deviceNodes.size());
        for (CoreCcnHWDevice deviceNode : deviceNodes)
        {
            resultDevices.add(factory.createCcnDevice(deviceNode));
        }
        return resultDevices;
    }

    /**
     * Scans every device in the group and keeps those whose bus number matches; the list is sized
     * for all devices, not just the matches.
     */
    @Override
    public List<CcnDevice> getDevicesOnBus(int bus) {
        List<CoreCcnHWDevice> deviceNodes = finder.findDevices(ccnGroupNode);
        List<CcnDevice> resultDevices = new ArrayList<CcnDevice>(deviceNodes.size());
        for (CoreCcnHWDevice deviceNode : deviceNodes) {
            if(deviceNode.getBusNumber()==bus)
                resultDevices.add(factory.createCcnDevice(deviceNode));
        }
        return resultDevices;
    }

    /**
     * Routers the factory cannot turn into device managers are left out, so the result can be
     * shorter than the router list.
     */
    @Override
    public List<CcnDeviceManager> getAllDeviceManagers()
    {
        List<CoreBACnetHWDevice> ccnRouters = finder.findCcnRouters(ccnGroupNode);
        List<CcnDeviceManager> resultDeviceManagers = new ArrayList<CcnDeviceManager>(ccnRouters.size());
        for (CoreBACnetHWDevice ccnRouter : ccnRouters)
        {
            try
            {
                resultDeviceManagers.add(factory.createCcnDeviceManager(ccnRouter));
            } catch (CcnException ignored)
            {
                // routers that can't be made into device managers are skipped
            }
        }
        return resultDeviceManagers;
    }

    /**
     * Reads the workstation's element number from the node the finder locates for this group; if
     * that node is missing a ConnectionException is thrown.
     */
    public int getWorkstationElementNumber() throws CJException
    {
        try
        {
            return finder.findElementNumber(ccnGroupNode).getValue();
        }
        catch(CoreNotFoundException e)
        {
            throw new ConnectionException("Connection point (" + ccnGroupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    public void setWorkstationElementNumber(int elementNumber) throws CJException
    {
        try
        {
            finder.findElementNumber(ccnGroupNode).setValue(elementNumber);
        }
        catch(CoreNotFoundException e)
        {
            throw new ConnectionException("Connection point (" + ccnGroupNode + ") invalid.  Reason: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the full device manager list on each call and returns the first gateway found in
     * finder order, or null if none is a gateway.
     */
    @Nullable
    private StandardCcnDeviceManager determineGatewayDeviceManager()
    {
        List<CcnDeviceManager> deviceManagers = getAllDeviceManagers();
        for (CcnDeviceManager deviceManager : deviceManagers)
        {
            if (deviceManager.isGateway())
            {
                // Casts to StandardCcnDeviceManager, so every manager from the factory must be
                // that class for getGateway to work.
                return (StandardCcnDeviceManager) deviceManager;
            }
        }
        return null;
    }
}
