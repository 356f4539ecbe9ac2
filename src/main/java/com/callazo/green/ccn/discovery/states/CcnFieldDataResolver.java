/*
 * Reconciles one CCN device found in the field during discovery with its records in the core
 * database. It creates missing device and device manager nodes, fixes model and IP data, swaps
 * integrator definitions, replaces equipment and deletes stale nodes. The CcnDeviceInfo holds the
 * field data, the cached database values and the discovery state. The CvuDiscoveryContext supplies
 * the network, data session, audit log, observer and geo location. Automatic and manual resolution
 * hand control to the device's current state object, which calls back into the public resolve
 * methods. Each database edit sets the changed flag, and saveChanges commits the session once and
 * clears it.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.discovery.CcnDeviceInfo;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveryObserver;
import com.callazo.green.ccn.discovery.CcnEquipmentBuilderData;
import com.callazo.green.ccn.discovery.CcnFieldData;
import com.callazo.green.ccn.discovery.CvuDiscoveryContext;
import com.callazo.green.ccn.discovery.fixup.CcnElementMismatch;
import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.ccn.util.CcnDeviceManagerUpdater;
import com.callazo.green.ccn.util.CcnDeviceUpdater;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.SystemFileIntrospector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CcnFieldDataResolver
{
    /**
     * Static, so it is shared by every resolver instance. findOrCreateCcnDevice holds it so that
     * the lookup by address and the create that may follow run as one step across all resolvers.
     */
    private static final Object lock = new Object();

    /**
     * Static lock for findGeoArea, so that two resolvers cannot both find a site area missing and
     * both clone it.
     */
    private static final Object areaLock = new Object();
    /**
     * Path of the template node that is cloned when a per-site CCN area must be created.
     */
    private static final String NEW_AREA_CLONE_PATH = "/defs/core/new_area";

    private final CcnFactory ccnFactory = CcnFactory.instance();

    private CcnDeviceInfo device;
    private CvuDiscoveryContext context;
    /**
     * Set by changed() after any database edit. Only saveChanges clears it, and only after a
     * commit.
     */
    boolean changed;

    public CcnFieldDataResolver(CcnDeviceInfo device, CvuDiscoveryContext context)
    {
        this.device = device;
        this.context = context;
    }

    public CcnDeviceInfo getDevice()
    {
        return device;
    }

    public CcnNetwork getCcnNetwork()
    {
        return context.getCcnNetwork();
    }

    public CvuDiscoveryContext getContext()
    {
        return context;
    }

    /**
     * The state object stored in device decides which of the resolve methods below to run. This
     * resolver is passed in as the callback target.
     */
    public void doAutomaticResolve() throws CJException
    {
        device.getState().resolveAutomatically(this);
    }

    /**
     * Same as doAutomaticResolve, but it also passes the user-edited bean to the state.
     */
    public void doManualResolve(CcnDiscoveredDevice bean) throws CJException
    {
        device.getState().resolveManually(bean, this);
    }

    /**
     * Commits the context session only when something changed, and returns whether a commit ran.
     * If commit throws, the flag is never reset, so the pending changes stay marked.
     */
    public boolean saveChanges()
    {
        if (changed)
        {
            getSession().commit();
            changed = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    private void changed()
    {
        changed = true;
    }

    /**
     * Looks up the device by its field CCN address. If none is found, it builds one under the
     * network's CCN group from the field data. Either way, it stores the device in the device info
     * and marks the resolver changed. It then adds a device manager when the BACnet part is
     * missing, and fixes model data that is missing or different. The returned device is the found
     * or created one.
     */
    public CcnDevice findOrCreateCcnDevice() throws CJException
    {
        synchronized(lock)
        {
            CcnNetwork ccnNetwork = getCcnNetwork();
            // The group is resolved up front because creating a device from field data needs it as
            // the parent.
            CoreCcnGroup ccnGroup = ccnFactory.createCcnCoreNodeResolver().toCoreCcnGroup(ccnNetwork);

            CcnFieldData fieldData = device.getFieldData();
            CcnDevice discoveredDevice = ccnNetwork.findDeviceFor(fieldData.getCcnAddress());

                if (discoveredDevice == null)
                {
                    CcnDeviceUpdater ccnDeviceUpdater = new CcnDeviceUpdater();

                    discoveredDevice = (ccnFactory.createCcnDevice(ccnDeviceUpdater.createCcnDeviceFromFieldData(fieldData, ccnGroup)));

                }

            device.setCcnDevice(discoveredDevice);
            changed();
            // This runs after setCcnDevice so the check sees the device that was just attached.
            if (device.isBACnetPartMissing(getCcnNetwork()))
            {
                addNewDeviceManager();
            }
            if (hasDifferentOrMissingModelInformation()) {
                // resolveModelNumber already refreshes when it writes. The extra
                // refreshSimpleChange reloads the database values into the device info once more.
                resolveModelNumber();
                refreshSimpleChange();
            }
        return discoveredDevice;
    }
    }

    /**
     * Each of the three settings is compared and resolved on its own, so a device whose only
     * difference is its subnet mask only gets its subnet mask written.
     */
    public void resolveIpSettings() throws CJException {
        if (device.hasDifferentIpAddress())
        {
            resolveIpAddress();
        }
        if (device.hasDifferentSubnetMask())
        {
            resolveSubnetMask();
        }
        if (device.hasDifferentDefaultGatewayIP())
        {
            resolveDefaultGateway();
        }
    }

    public void resolveMissingModelNumber() throws CJException
    {
        resolveModelNumber();
    }

    /**
     * Acts only for ALC-type field data. It needs a device manager for the device's address and
     * throws CcnException if there is none. The gateway IP is written as the manager's DHCP
     * gateway only when the manager's own address equals the device's address, that is, when the
     * device is that manager.
     */
    private void resolveDefaultGateway() throws CJException
    {
        CcnFieldData fieldData = device.getFieldData();
        if (fieldData.isAlcType())
        {
            CcnDeviceManager me = getDeviceManager();
            if (me == null)
            {
                throw new CcnException("Could not get device manager");
            }
            if (device.getCcnAddress().equals(me.getCcnAddress()))
            {
                String defaultGwIp = fieldData.getIpInfo().getDefaultGwIp();
                me.setDhcpGatewayIp(defaultGwIp);
                refreshSimpleChange();
            }
        }
    }

    /**
     * Same pattern as resolveDefaultGateway, but a device that reports itself as the gateway is
     * skipped, so the gateway's IP address is never overwritten from here.
     */
    private void resolveIpAddress() throws CJException
    {
        CcnFieldData fieldData = device.getFieldData();
        if (fieldData.isAlcType() && !fieldData.isGateway())
        {
            CcnDeviceManager me = getDeviceManager();
            if (me == null)
            {
                throw new CcnException("Could not get device manager");
            }
            if (device.getCcnAddress().equals(me.getCcnAddress()))
            {
                me.setIpAddress(fieldData.getIpInfo().getIpAddress());
                refreshSimpleChange();
            }

        }
    }

    /**
     * Same pattern as resolveDefaultGateway, applied to the manager's subnet mask.
     */
    private void resolveSubnetMask() throws CJException
    {
        CcnFieldData fieldData = device.getFieldData();
        if (fieldData.isAlcType())
        {
            CcnDeviceManager me = getDeviceManager();
            if (me == null)
            {
                throw new CcnException("Could not get device manager");
            }
            if (device.getCcnAddress().equals(me.getCcnAddress()))
            {
                me.setSubnetMask(fieldData.getIpInfo().getSubnetMask());
                refreshSimpleChange();
            }
        }
    }

    /**
     * Among all device managers in the network with the device's CCN address, one is kept and the
     * rest are deleted. A gateway is preferred; if there are several gateways, the last one in
     * list order wins. Otherwise the first manager whose IP matches the field IP is kept, and
     * failing that the first matching manager. Example: A matches the field IP and B is a gateway;
     * B is kept and A is deleted.
     */
    public void resolveDuplicateDeviceManagerAddress()
    {
        CcnDeviceManager keeper = null;
        CcnAddress addressWithDuplicates = device.getCcnAddress();
        List<CcnDeviceManager> myManagers = new ArrayList<>();

        List<CcnDeviceManager> managers = getCcnNetwork().getAllDeviceManagers();

        //Find the DM that matches the Gateway
        for (CcnDeviceManager manager : managers)
        {
            CcnAddress address = manager.getCcnAddress();
            if (addressWithDuplicates.equals(address))
            {
                myManagers.add(manager);

                // A gateway always replaces the current keeper, even one chosen earlier by IP
                // match.
                if (manager.isGateway())
                {
                    keeper = manager;
                }
                // The IP match is tried only while no keeper has been chosen, so the first match
                // wins.
                if (keeper == null && matchesField(device.getFieldData(), manager))
                {
                    keeper = manager;
                }
            }
        }

        //Find the remaining matches that are not gateways to delete
        for(CcnDeviceManager manager: myManagers)
        {
            // No gateway and no IP match: the first manager at this address becomes the keeper.
            if (keeper == null)
            {
                keeper = manager;
            }
            if (!manager.equals(keeper))
            {
                // A failed delete leaves that manager in place and does not set the changed flag.
                try
                {
                    manager.delete();
                    changed();
                }
                catch (CoreDatabaseException e)
                {
                    //ignore
                }
            }
        }
    }

    /**
     * Returns false when the field data is not loaded, so unloaded data never selects a keeper.
     * Otherwise it compares the manager's IP to the field IP with equals.
     */
    private boolean matchesField(CcnFieldData fieldData, CcnDeviceManager manager)
    {
        if (fieldData.isLoaded())
        {
            return manager.getIpAddress().equals(fieldData.getIpInfo().getIpAddress());
        }
    return false;
    }

    /**
     * There are two paths. If the BACnet device manager is missing, it is created, and model data
     * is fixed if needed. If the manager exists but model data differs, the integrator is switched
     * to the definition for the field model, the model is updated, and the manager gathers its
     * equipment from other managers.
     */
    public void resolveIntegratorMismatch() throws CJException
    {
        if (device.isBACnetPartMissing(getCcnNetwork()))
        {
            addNewDeviceManager();
            if (hasDifferentOrMissingModelInformation()) {
                resolveModelNumber();
            }
        }
        else if (hasDifferentOrMissingModelInformation())
        {
            CoreBACnetHWDevice myBACnetDevice = getDownloadDevice();
            changeIntegratorType(myBACnetDevice);
            resolveModelNumber();
           // The manager wrapper is built from the re-instantiated BACnet device, so
           // collectMyEquipmentFromOthers works against the new definition.
           CcnDeviceManager ccnDeviceManager =  ccnFactory.createCcnDeviceManager(myBACnetDevice);
           ccnDeviceManager.collectMyEquipmentFromOthers();
        }
    }

    /**
     * Builds a device manager node from the field data under the network's CCN group and moves
     * matching equipment into it. The result is logged. refreshComplexChange then reloads the
     * device values by finding the device through the network again, since the node structure has
     * changed.
     */
    private void addNewDeviceManager() throws CJException
    {
        CoreCcnGroup ccnGroupNode = (ccnFactory.createCcnCoreNodeResolver().toCoreCcnGroup(getCcnNetwork()));
        CcnFieldData fieldData = device.getFieldData();
        CcnDeviceManagerUpdater ccnDeviceManagerUpdater = new CcnDeviceManagerUpdater();
        CoreBACnetHWDevice integrator = ccnDeviceManagerUpdater.createDeviceManager(fieldData, ccnGroupNode);
        ccnDeviceManagerUpdater.moveEquipmentIntoDeviceManager(integrator);
        getAuditLog().addDetail("Created new device manager " + integrator.getDisplayPath() + " with address " + fieldData.getCcnAddress() + "  - "+fieldData.getIpInfo().getIpAddress());

        refreshComplexChange();
    }


    /**
     * Captures the device number, gateway flag, element number and time-broadcaster flag before
     * re-instantiating the device. It writes them back afterwards so they survive the definition
     * change. It throws if the field model is not an iVu device manager type, if that type is not
     * supported in this product, or if no driver matches the definition's default pattern. Nothing
     * changes when the current definition already matches, ignoring case.
     */
    private void changeIntegratorType(CoreBACnetHWDevice myBACnetDevice) throws CJException
    {

        CcnCoreNodeAdapter nodeAdapter = new CcnCoreNodeAdapter();
        int devNum = myBACnetDevice.getDeviceNumber();
        boolean isGateway = nodeAdapter.isGateway(myBACnetDevice);
        int elemNum = nodeAdapter.getElementNumber(myBACnetDevice);
        boolean isCcnTimeBroadcaster = nodeAdapter.isCcnTimeBroadcaster(myBACnetDevice);
        CcnDeviceType deviceManagerType = CcnDeviceType.valueOfCcnModel(device.getFieldData().getModel());
        if (!deviceManagerType.isIvuDeviceManager())
        {
            throw new CcnException("There is no device type for iVu Integrator with PIC type " + device.getFieldData().getModel());
        }

        if (!isNewModelSupported(deviceManagerType))
        {
            throw new CcnException(9013, "Device with PIC type " + device.getFieldData().getModel() + " is not supported in this product."  , null);
        }
        String deviceDefinition = deviceManagerType.getBacnetDefinitionName();
        if (isDeviceDefinitionDifferent(myBACnetDevice, deviceDefinition))
        {
            myBACnetDevice.instantiateDevice(DeviceDefinition.Vendor.carrier.name(), deviceDefinition, false);
            String driverPattern = myBACnetDevice.getDefaultDriverDefinitionPattern();
            String realDriverName = CoreHWDevice.getLatestDriverDefinitionFromPattern(driverPattern);
            if (realDriverName == null)
            {
                throw new CJException("Failed to find driver for integrator of type '" + deviceDefinition + "' at address " + device.getCcnAddress());
            }
            // No merge rules are passed to changeDefinition.
            AttributeMergeRule mergeRules = null;
            myBACnetDevice.getDriver().changeDefinition(realDriverName, mergeRules);
            myBACnetDevice.setDeviceNumber(devNum);
            nodeAdapter.setAsGateway(myBACnetDevice, isGateway);
            nodeAdapter.setElementNumber(myBACnetDevice, elemNum);
            // The time-broadcaster setting belongs to the network gateway, so it is restored there
            // only when this integrator was the gateway.
            if(isGateway)
            {
                getCcnNetwork().getGateway().setCcnTimeBroadcaster(isCcnTimeBroadcaster);
            }
        }
    }

    /**
     * Returns false only for IVU_INTEGRATOR when CJProduct.isAOpen() is true. Every other type
     * passes.
     */
    private boolean isNewModelSupported(CcnDeviceType deviceType)
    {
        if (CJProduct.isAOpen() && deviceType == CcnDeviceType.IVU_INTEGRATOR)
        {
            return false;
        }
        return true;
    }

    /**
     * Compares the reference name of the node in the DEFINITION attribute with the new name,
     * ignoring case. For example, "X" against "x" counts as unchanged. A missing attribute makes
     * the declared CoreNotFoundException propagate.
     */
    private boolean isDeviceDefinitionDifferent(CoreBACnetHWDevice myBACnetDevice, String newDefinition) throws CoreNotFoundException
    {
        CoreNode defNode = myBACnetDevice.getCoreNodeAttribute(CoreNode.DEFINITION);
        String oldDefinition = defNode.getReferenceName();
        return !oldDefinition.equalsIgnoreCase(newDefinition);
    }

    /**
     * Makes sure the CCN device exists before creating equipment, because createAndAttachEquipment
     * needs a device manager at this address. It then moves the device info to the EXISTING state.
     */
    public CoreEquipmentNode resolveNewEquipment() throws CJException
    {
        findOrCreateCcnDevice();
        CoreEquipmentNode eq =  createAndAttachEquipment();
        this.device.setState(CcnDeviceInfo.EXISTING);
        return eq;
    }

    /**
     * When the database type differs from the field type, this deletes the device and its
     * equipment but does not recreate them or change the state.
     */
    public void resolveTypeMismatch() throws CJException
    {
        if (device.hasDifferentType())
        {
            deleteDevice(getSession());
            changed();
        }
    }

    /**
     * Deletes and then recreates both the device and its equipment when the type differs. It
     * returns null and does nothing when the types match.
     */
    public CoreEquipmentNode resolveTypeMismatchAndEquipment() throws CJException {
        if (device.hasDifferentType()){
            deleteDevice(getSession());
            return resolveNewEquipment();
        }
        return null;
    }

    /**
     * Refuses with IllegalArgumentException when the device is the gateway in the field or in the
     * database. Each attached equipment node is logged and deleted before the device node. The
     * cached node in the device info is then cleared. This method does not set the changed flag;
     * its callers do, either directly or through resolveNewEquipment.
     */
    public void deleteDevice(CoreDataSession session) throws CoreDatabaseException {
        if (isDeviceTheGateway())
        {
            throw new IllegalArgumentException("Cannot delete gateway");
        }

        CcnDevice deviceNode = device.getCcnDevice(session);

        //delete the equipment nodes that are attached to this device
        for (CoreEquipmentNode equipmentNode : device.getEquipments(context.getSession()))
        {
            String managerMsg = "";
            try {
                // If the owning device cannot be found, managerMsg stays empty and the audit line
                // just leaves out the "from" part.
                CoreNode deviceManager = equipmentNode.findMyDevice();
                managerMsg = " from " + deviceManager.getDisplayPath();
            } catch (CoreNotFoundException e) {
            }
            getAuditLog().addDetail("Deleted control program " + equipmentNode.getDisplayPath()
                    + " for the CCN device at " + device.getCcnAddress() + managerMsg);
            equipmentNode.delete();
        }

        //delete the device node
        deviceNode.delete();
        device.clearCcnDeviceNode();
    }

    /**
     * True if the field data says gateway, or if the database manager found for this address is a
     * gateway whose own address is exactly this one.
     */
    private boolean isDeviceTheGateway()
    {
        CcnAddress ccnAddress = device.getFieldData().getCcnAddress();
        CcnDeviceManager manager = getCcnNetwork().findDeviceManagerFor(ccnAddress);

        boolean iAmTheGatewayInTheDatabase = manager != null && manager.isGateway()
                && manager.getCcnAddress().equals(ccnAddress);
        boolean iAmTheGatewayInTheField = device.getFieldData().isGateway();

        return iAmTheGatewayInTheField || iAmTheGatewayInTheDatabase;
    }

    /**
     * When the model differs, an integrator that was replaced in the field by a CCN Ethernet
     * interface is removed first. The device's equipment is then reconciled and the state set to
     * EXISTING. The needs-discovery flag is cleared in every case, including when the model
     * matches.
     */
    public void resolveModelMismatch() throws CJException
    {
        if (device.hasDifferentModel())
        {
            if (isIntegratorReplacedByEnetConverter(device))
            {
                replaceIntegratorByEnetConverter();
            }
            resolveModelOrVersionMismatches();
            device.setState(CcnDeviceInfo.EXISTING);
            changed();
        }
        resetNeedsDiscoveryFlag(getSession());
    }

    /**
     * The manager at this address cannot be the gateway. If the network gateway is itself a device
     * manager, equipment attached to a control device is moved onto it, while schedule programs
     * stay behind. The old manager is then deleted. If a CCN device still exists at the address it
     * is reattached. Otherwise the cached node is cleared and a new device and equipment are
     * created.
     */
    private void replaceIntegratorByEnetConverter() throws CJException
    {
        CcnDeviceManager deviceManager = getDeviceManager();
        if (deviceManager == null)
        {
            throw new CcnException("Could not get device manager");
        }
        if (deviceManager.isGateway())
        {
            throw new CcnException("Cannot delete CCN gateway at element" + deviceManager.getElementNumber());
        }

        CcnGateway gateway = deviceManager.getNetwork().getGateway();
        if (gateway.isCcnDeviceManager())
        {
            //move equipments from old integrator to new Ethernet interface
            CcnDeviceManager newDeviceManager = gateway.toCcnDeviceManager();
            CoreBACnetHWDevice bacnetDevice = ccnFactory.createCcnCoreNodeResolver().toCoreBACnetHWDevice(deviceManager);
            List<CoreEquipmentNode> attachedEquipment = bacnetDevice.getEquipment(false);
            for(CoreEquipmentNode eq:attachedEquipment)
            {
                if (eq.isAttachedToControlDevice()) //does not move schedule programs
                {
                    newDeviceManager.attachEquipment((CoreBACnetEquipmentNode)eq);
                    getAuditLog().addDetail("Moved control program " + eq.getDisplayPath() + " for the CCN device at "
                            + device.getCcnAddress() + " to " + bacnetDevice.getDisplayPath());
                }
            }
        }

        CoreBACnetHWDevice bacnetDevice = ccnFactory.createCcnCoreNodeResolver().toCoreBACnetHWDevice(deviceManager);
        getAuditLog().addDetail("Deleted device manager " + bacnetDevice.getDisplayPath()
                + " with the CCN address " + deviceManager.getCcnAddress());
        deviceManager.delete();
        // The lookup runs after the delete, so it reflects what the deletion left in the network.
        CcnDevice newCcnDevice = deviceManager.getNetwork().findDeviceFor(device.getCcnAddress());
        if (newCcnDevice == null)
        {
            device.clearCcnDeviceNode();
            resolveNewEquipment();
        }
        else
        {
            device.setCcnDevice(newCcnDevice);
        }
    }

    /**
     * True only when the database holds an integrator for this device and the field model maps to
     * CCN_ETHERNET_INTERFACE.
     */
    private boolean isIntegratorReplacedByEnetConverter(CcnDeviceInfo device)
    {
        CcnDeviceType type = CcnDeviceType.valueOfCcnModel(device.getFieldData().getModel());
        return device.isIntegratorInDB() && type.equals(CcnDeviceType.CCN_ETHERNET_INTERFACE);
    }

    /**
     * First makes sure the device has equipment and that all of it is attached.
     * VersionMismatchRule then picks the equipment to convert to the builder definition. Only that
     * equipment is changed, and model data is fixed afterwards. It returns the chosen equipment,
     * or null when the rule finds none.
     */
    public CoreEquipmentNode resolveVersionMismatch() throws CJException {
        List<CoreEquipmentNode> eqs = resolveUnattachedEquipments();

        VersionMismatchRule rule = new VersionMismatchRule();
        CoreEquipmentNode oldEq = rule.findOldEquipment(eqs, device.getEquipmentBuilderData().getEquipmentDefinition());
        if (oldEq != null){
            resolveVersionMismatch(oldEq);
            if (hasDifferentOrMissingModelInformation()) {
                resolveModelNumber();
            }
        }
        return oldEq;
    }

    /**
     * With no equipment, one is created through resolveNewEquipment, which also sets the state to
     * EXISTING, and returned in the list. Otherwise each equipment not attached to a device is
     * attached to this device's manager. Attached ones are left as they are.
     */
    public List<CoreEquipmentNode> resolveUnattachedEquipments() throws CJException
    {
        List<CoreEquipmentNode> eqs = device.getEquipments(getSession());
        if (eqs.isEmpty())
        {
            eqs.add(resolveNewEquipment());
        }
        else
        {
            for (CoreEquipmentNode eq: eqs)
            {
                if (!eq.isAttachedToDevice())
                {
                    CoreBACnetHWDevice integrator = getDownloadDevice();
                    integrator.attachEquipment(Collections.singletonList(eq));
                    changed();
                }
            }

        }
        return eqs;
    }

    /**
     * The limit check comes first, so nothing is created when a limit is hit (it throws
     * CcnException 9012). The equipment is placed in the geo area from findGeoArea and built from
     * the builder data's definition and view. After logging, the equipment info in the device info
     * is loaded from the new node.
     */
    private CoreEquipmentNode createAndAttachEquipment() throws CJException
    {
        checkIfCanAddEquipment();
        CoreNode geoLocationNode = findGeoArea();
        CoreCcnGroup ccnGroup = ccnFactory.createCcnCoreNodeResolver().toCoreCcnGroup(getCcnNetwork());
        CcnAddress ccnAddress = device.getCcnAddress();

        CcnEquipmentBuilderData equipmentBuilderData = device.getEquipmentBuilderData();

        String equipmentDefinition = equipmentBuilderData.getEquipmentDefinition();
        File equipmentView = equipmentBuilderData.getView();
        
        CcnDeviceManagerUpdater ccnDeviceManagerUpdater = new CcnDeviceManagerUpdater();
        
        CoreBACnetEquipmentNode eqNode = ccnDeviceManagerUpdater.attachNewEquipment(ccnAddress, equipmentDefinition, equipmentView, geoLocationNode,ccnGroup);
        CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice)eqNode.findMyDevice();
        getAuditLog().addDetail("Added control program " + eqNode.getDisplayPath() + " for the CCN device at "
        + device.getCcnAddress() + " to " + deviceNode.getDisplayPath());
        changed();
        device.getEquipmentInfo().loadValues(eqNode);
        return eqNode;
    }
    /**
     * If equipment info is already loaded, its stored parent path is used. Otherwise the context's
     * geo location is used. When the license allows several CCN gateways, a per-site child area is
     * used instead: site number 3 gives the child "#area_ccn_3". If that area is missing it is
     * cloned from the template, named and sorted. It is then committed at once, separately from
     * saveChanges.
     */
    public CoreNode findGeoArea() throws CJDataValueException, CoreExpressionException {
        synchronized(areaLock)
        {
            String geoLocation = getGeoLocation();
            if (device.getEquipmentInfo().isLoaded())
            {
                String equipmentParent = device.getEquipmentInfo().getGeoParentPath();
                return getSession().getRoot().evalToNode(equipmentParent);
            }

            CoreNode geoLocationNode = getSession().getRoot().evalToNode(geoLocation);
            if (ccnFactory.retrieveCcnLicense().isMultipleCcnGatewaysAllowed())
            {
                CoreSiteNode siteNode = ccnFactory.createCcnCoreNodeResolver().toCoreSiteNode(getCcnNetwork());
                String refName = "#area_ccn_" + siteNode.getSiteNumber();

                try
                {
                    return geoLocationNode.getChild(refName);
                }
                catch(CoreNotFoundException e)
                {
                    // Area doesn't exist. Create it.
                    CoreNode area = geoLocationNode
                            .evalToNode(NEW_AREA_CLONE_PATH).clone(geoLocationNode, refName);

                    setAreaDisplay(siteNode, area);
                    NodeTypeSort.sortMyChildren(area.getParent());
                    // This commit happens while areaLock is still held, before another resolver
                    // can enter this block and look for the area.
                    geoLocationNode.getSession().commit();
                    return area;
                }
            }
            else
            {
                return geoLocationNode;
            }
        }
    }

    /**
     * The area's display name, in the system locale, is the site's display name, a space, and the
     * "CCN_Network" text from the "database" property resource.
     */
    private void setAreaDisplay(CoreSiteNode siteNode, CoreNode area) throws CJDataValueException {
        Locale systemLocale = LanguageManager.getSystemLocale();
        PropertyResource resource = new PropertyResource(systemLocale, "database");
        NodeAttribute displayAttr = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, systemLocale);
        String displayName = siteNode.getAttribute(displayAttr)+" "+resource.lookup("CCN_Network");
        area.setAttribute(displayAttr, displayName);
    }

    /**
     * Works from the equipment on the database device node. With none, new equipment is created.
     * With more than one, the comfort-controller path deletes tool-locked equipment if the model
     * changed. With exactly one, its definition is updated if the version differs. Model data is
     * fixed last in all three cases.
     */
    public void resolveModelOrVersionMismatches() throws CJException
    {
        CoreCcnHWDevice deviceNode = device.getCcnDeviceNode(getSession());
        List<CoreEquipmentNode> eqs = deviceNode.getEquipment(false);

        if (eqs.isEmpty())
        {
            createAndAttachEquipment();
        }
        else if (eqs.size() > 1)
        {
           changeComfortController(eqs);
        }
        else
        {
           changeNormalDevice(eqs.get(0));
        }

        if (hasDifferentOrMissingModelInformation())
        {
            resolveModelNumber();
        }
    }

    /**
     * Throws CJRuntimeException when an integrator found by its old CCN element reports a
     * mismatch, or when the database device node's address no longer equals the device info's
     * address. Discovery must then be restarted. If no such integrator exists, nothing is checked.
     */
    public void detectIntegratorElementMismatch() throws CJException
    {
        try {
            CoreBACnetHWDevice integrator = findIntegratorUsingOldCcnElement(device.getCcnAddress(), getCcnNetwork());
            CcnElementMismatch mismatch = new CcnElementMismatch(integrator);
            CcnAddress deviceAddress = device.getCcnDeviceNode(getSession()).getCcnAddress();
            CcnAddress myAddress = device.getCcnAddress();
            if (mismatch.isMismatched() || !myAddress.equals(deviceAddress))
            {
                throw new CJRuntimeException("Device Manager's address was changed from " + mismatch.getCachedAddress()
                    + " to " + mismatch.getRealAddress() + " in the middle of discovery. Restart discovery to resolve mismatch.");
            }
        } catch(CoreNotFoundException nex)
        {
        }
    }

    /**
     * Scans the group's integrators that carry OLD_CCN_ELEMENT and returns the first one whose old
     * element matches. A match is either an address equal to new CcnAddress(0, oldElement) or an
     * address whose bus equals the old element. Example: old element 5 matches any address on bus
     * 5. If none match, it throws CoreNotFoundException.
     */
    private CoreBACnetHWDevice findIntegratorUsingOldCcnElement(CcnAddress addr, CcnNetwork ccnNetwork)
            throws CJException {
        CoreCcnGroup groupNode = ccnFactory.createCcnCoreNodeResolver().toCoreCcnGroup(ccnNetwork);
        List<CoreBACnetHWDevice> integrators = groupNode.getIntegrators();
        for (CoreBACnetHWDevice device : integrators)
        {
            if (device.hasAttribute(CoreNode.OLD_CCN_ELEMENT))
            {
                int oldElement = device.getIntAttribute(CoreNode.OLD_CCN_ELEMENT);
                CcnAddress myOldAddress = new CcnAddress(0, oldElement);
                if (addr.equals(myOldAddress))
                {
                    return device;
                }
                else if (oldElement == addr.getBus())
                {
                    return device;
                }
            }
        }
        throw new CoreNotFoundException("Couldn't find integrator for the device at "
                + addr + " using old CCN element #");
    }

    /**
     * Only a version difference triggers a change here. A model difference with a single equipment
     * is handled elsewhere.
     */
    private void changeNormalDevice(CoreEquipmentNode eq) throws CJException
    {
        if (device.hasDifferentVersion())
        {
            resolveVersionMismatch(eq);
            refreshSimpleChange();
        }
    }

    /**
     * An empty builder definition means the field device has no mapped program, so the equipment
     * is deleted. Otherwise the definition is swapped, keeping the schedule number. Views are
     * replaced only when the first attached view is not customized. The user is notified in both
     * branches.
     */
    private void resolveVersionMismatch(CoreEquipmentNode eq) throws CJException {
        String oldDef = eq.getDefinitionName();
        // change definition
        String equipmentDefinition = device.getEquipmentBuilderData().getEquipmentDefinition();
        //check if equipment definition was not mapped
        if (equipmentDefinition.equals("")) {
            getAuditLog().addDetail("Deleted control program " + eq.getDisplayPath() + " for the CCN device at "
                    + device.getCcnAddress() + ", it does not have an entry in EquipmentBuilder");
            eq.delete();
        } else {
            // Read before the definition change and written back after it, so the schedule number
            // carries over to the new definition.
            String sched = getScheduleNumber(eq);
            eq.changeDefinition(equipmentDefinition, null);
            setScheduleNumber(eq, sched);
            // change view if it was not changed by the user
            if (!containsCustomView(eq)) {
                changeViews(eq);
            }
            getAuditLog().addDetail("Changed control program from " + oldDef + " to " + eq.getDefinitionName());
        }
        getObserver().notifyUser("changed_control_program",
                new String[]{device.getCcnAddress().toString(), oldDef, eq.getDefinitionName()}, true);
    }

    /**
     * Returns null when the expression fails, which makes setScheduleNumber skip the write.
     */
    private String getScheduleNumber(CoreEquipmentNode eq)
    {
        try {
            return eq.eval("schedule/schedulewrite/" + "schedule_number.value");
        } catch (CoreExpressionException e) {
            return null;
        }
    }

    /**
     * A null value is skipped. An expression failure, for a definition without that path, is
     * ignored. A data value failure is logged as a fault and not rethrown.
     */
    private void setScheduleNumber(CoreEquipmentNode eq, String sched)
    {
        if (sched != null)
        {
            try {
                eq.evalAndSet("schedule/schedulewrite/" + "schedule_number.value", sched);
            } catch (CoreExpressionException ignored){
                
            } catch (CJDataValueException e)
            {
                CJProduct.logFault("Cannot set schedule number on new definition", e);
            }
        }
    }

    /**
     * Only the first attached view is checked. It counts as custom only if its file exists and
     * SystemFileIntrospector reports it as customized.
     */
    private boolean containsCustomView(CoreEquipmentNode eq)
    {
        boolean isCustomView = false;
        ActionSetFileManager fileManager = new ActionSetFileManager(eq);
        List views = fileManager.getAttachedViews(ActionSetFileInfo.TYPE_VIEW);
        if (views.size() > 0)
        {
            ActionSetFileInfo viewFileInfo = (ActionSetFileInfo)views.get(0);
            isCustomView = viewFileInfo.getFile().exists() && SystemFileIntrospector.isCustomizedView(viewFileInfo.getFile());
        }
        return isCustomView;
    }

    private void changeComfortController(List eqs) throws CJException {
        if (device.hasDifferentModel())
        {
            resolveModelMismatch(eqs);
        }
    }

    /**
     * Only tool-locked equipment is deleted; the rest stays. The equipment list is then read again
     * from the session, because the passed list still holds the deleted nodes. New equipment is
     * created only when none remain.
     */
    private void resolveModelMismatch(List eqs) throws CJException {
        // mark for deletion all tool locked equipment
        for (Object eq1 : eqs) {
            CoreEquipmentNode eq = (CoreEquipmentNode) eq1;
            if (eq.isToolLocked()) {
                getAuditLog().addDetail("Deleted control program " + eq.getDisplayPath() + " for the CCN device at "
                        + device.getCcnAddress() + ", it has been replaced by a different device model");
                eq.delete();
            }
        }
        // refresh equipment list
        List<CoreEquipmentNode> myEqs = device.getEquipments(getSession());
        // create a new equipment if all are deleted
        if (myEqs.isEmpty()) {
            createAndAttachEquipment();
        }

    }

    /**
     * If the builder data has no view, the list is empty, and every view is removed from the
     * equipment.
     */
    private void changeViews(CoreEquipmentNode eq) throws CJException {
        List<File> viewList = new ArrayList();
        if (device.getEquipmentBuilderData().getView() != null)
        {
            viewList.add(device.getEquipmentBuilderData().getView());
        }
        changeViewsForEquipment(eq, viewList);
    }

    /**
     * Removes all views, adds the given ones and saves, so the result is exactly the given list.
     * The display path is read before the changes for the audit line.
     */
    private void changeViewsForEquipment(CoreEquipmentNode eq, List<File> views) throws CJException {
        ActionSetFileManager fileManager = new ActionSetFileManager(eq);
        // remove all views
        fileManager.removeAll();
        String dispPath = eq.getDisplayPath();
        // add new views
        for (File view : views) {
            fileManager.add(view);
        }
        fileManager.save();
        getAuditLog().addDetail("Updated views assigned to control program " + dispPath);
    }


    /**
     * Checks the condition again, so callers may call it without checking first. It writes the
     * field model and the chosen model name and description to the CCN device. It then reloads the
     * database values and notifies the user.
     */
    private void resolveModelNumber() throws CJException
    {
        if (hasDifferentOrMissingModelInformation())
        {
            CcnDevice ccnDevice = device.getCcnDevice(getSession());
            ccnDevice.setModel(getModel());
            ccnDevice.setModelName(getModelName());
            ccnDevice.setDescription(getDescription());
            refreshSimpleChange();
            getObserver().notifyUser("changed_model_number",
                    new String[] {device.getCcnAddress().toString(), device.getFieldData().getModel()}, true);
        }

    }

    /**
     * Always false when field data is not loaded. The model is compared ignoring case, so "ab12"
     * against "AB12" is no change. The model name must match exactly.
     */
    private boolean hasDifferentOrMissingModelInformation(){
        if (!(device.getFieldData().isLoaded())){
            return false;
        }
        return !getModel().equalsIgnoreCase(device.getModelInDB()) || !getModelName().equals(device.getModelNameInDB());
    }

    private String getModel() {
        return device.getFieldData().getModel();
    }

    /**
     * ALC-type field data supplies the name. Otherwise the loaded builder data supplies it, else
     * the empty string.
     */
    private String getModelName() {
        CcnFieldData fieldData = device.getFieldData();
        CcnEquipmentBuilderData equipmentBuilderData = device.getEquipmentBuilderData();
        if (fieldData.isAlcType())
        {
            return fieldData.getModelName();
        }
        if (equipmentBuilderData.isLoaded())
        {
            return equipmentBuilderData.getModelName();
        }
        return "";
    }

    /**
     * Same source order as getModelName: ALC field data, then loaded builder data, then the empty
     * string.
     */
    private String getDescription()
    {
        CcnFieldData fieldData = device.getFieldData();
        CcnEquipmentBuilderData equipmentBuilderData = device.getEquipmentBuilderData();
        if (fieldData.isAlcType())
        {
            return fieldData.getDescription();
        }
        if (equipmentBuilderData.isLoaded())
        {
            return equipmentBuilderData.getDescription();
        }
        return "";
    }

    /**
     * Clears NEEDS_DISCOVERY on the device node in the given session and marks the resolver
     * changed.
     */
    public void resetNeedsDiscoveryFlag(CoreDataSession session) throws CoreNotFoundException, CJDataValueException {
        CoreHWDevice devNode = device.getCcnDeviceNode(session);
        devNode.clearAttribute(CoreNode.NEEDS_DISCOVERY);
        changed();

    }
    /**
     * Reloads the database values from the device cached in the session. This fits edits that keep
     * the same device node.
     */
    private void refreshSimpleChange()
            throws CoreNotFoundException
    {
        CcnDevice ccnDevice =  device.getCcnDevice(getSession());
        device.refreshDbValues(ccnDevice);
        changed();
    }

    /**
     * Finds the device again by address through the network, for edits such as a new device
     * manager that change where the device sits.
     */
    private void refreshComplexChange()
            throws CoreNotFoundException
    {
        CcnDevice ccnDevice =  getCcnNetwork().findDeviceFor(device.getCcnAddress());
        device.refreshDbValues(ccnDevice);
        changed();
    }

    /**
     * May return null when no manager matches the address. Callers check for that and throw.
     */
    CcnDeviceManager getDeviceManager() throws CJException
    {
        return getCcnNetwork().findDeviceManagerFor(device.getCcnAddress());
    }

    /**
     * Resolves the core BACnet node of this device's manager, used as the integrator that
     * equipment is attached to. It throws CcnException when there is no manager.
     */
    private CoreBACnetHWDevice getDownloadDevice() throws CJException {
        CcnDeviceManager me = getDeviceManager();
        if (me == null)
        {
            throw new CcnException("Could not get device manager");
        }
        return ccnFactory.createCcnCoreNodeResolver().toCoreBACnetHWDevice(me);
    }

    /**
     * The outer test looks at whether the system or device limit is exceeded, or the equipment
     * limit is reached. Inside it, errors are raised only when the combined result reports a limit
     * reached. It then notifies one message per check that is reached and throws CcnException
     * 9012. If the outer test passes but the combined result reports no limit reached, the method
     * returns and equipment is added.
     */
    private void checkIfCanAddEquipment() throws CJException {
        CcnDeviceManager deviceManager = getDeviceManager();
        if (deviceManager == null)
        {
            throw new CcnException("Could not get device manager");
        }
        SystemLimitsCheckResult result = deviceManager.getAttachmentLimits();
        SystemLimitsCheckResult.LimitCheck deviceLimitCheck = result.getDeviceLimitCheck();
        SystemLimitsCheckResult.LimitCheck systemLimitCheck = result.getSystemLimitCheck();
        SystemLimitsCheckResult.LimitCheck eqLimitCheck = result.getEquipmentLimitCheck();
        if (systemLimitCheck.isLimitExceeded() || eqLimitCheck.isLimitReached() || deviceLimitCheck.isLimitExceeded())
        {
            if (result.isLimitReached())
            {
                CcnAddress address = device.getCcnAddress();
                if (systemLimitCheck.isLimitReached())
                {
                    getObserver().notifyUserOfError("System_Device_Limit_Reached",
                            new String[]{address.getUIString(), String.valueOf(systemLimitCheck.getLimit())});
                }
                SystemLimitsCheckResult.LimitCheck integratorLimitCheck = result.getDeviceLimitCheck();
                if (integratorLimitCheck.isLimitReached())
                {
                    getObserver().notifyUserOfError("Integrator_Device_Limit_Reached",
                            new String[]{address.getUIString(), String.valueOf(integratorLimitCheck.getLimit())});
                }
                if (result.getEquipmentLimitCheck().isLimitReached())
                {

                    getObserver().notifyUserOfError("Integrator_Equipment_Limit_Reached", new String[]{address.getUIString()});
                }
                throw new CcnException(9012);

            }
        }
    }


    /**
     * The context accessors below give the observer, audit log, session and geo location for this
     * discovery run.
     */
    private CcnDiscoveryObserver getObserver(){
        return context.getObserver();
    }
    private AuditLog getAuditLog() {
        return context.getAuditLog();
    }

    private CoreDataSession getSession() {
        return context.getSession();
    }

    private String getGeoLocation() {
        return context.getGeoLocation();
    }


}
