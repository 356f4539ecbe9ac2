/*
 * Wraps one hardware device node to manage its driver, screen file, attached equipment and audit
 * entries, and offers static helpers that act on groups of devices. Creation clones a prototype
 * node, instantiates a device definition on it and then sets a driver, either the one named or the
 * latest that matches a pattern. Driver changes check the name against the device's driver pattern
 * and validate the network, change the definition on the "driver" child node, and record an audit
 * entry. Audit entries are written only after setAuditlogInfo has supplied an operator, and those
 * instance fields feed every later log call on the same helper.
 */
package com.callazo.green.core.utility;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreLinkNode;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DriverClassification;
import com.callazo.green.core.data.EquipmentClassification;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.gcp.MpxPermissionHandler;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class helps in the tricky handling of devices and their drivers.
 */
public class DeviceNodeHelper
{
    /**
     * Shared by all instances; getDriverNode logs its lookup failure through it only when general
     * tracing is on.
     */
    private static final CJTrace trace = new CJTrace(DeviceNodeHelper.class);
    /**
     * The device every instance method reads or changes; it is set once in the constructor.
     */
    private CoreHWDevice deviceNode;
    /**
     * Package-private switch for logAuditLogInfo; setAudit(true) alone logs nothing while operator
     * is still null.
     */
    boolean audit = false;
    /**
     * Operator, label and reason used for each audit transaction this helper opens; a null reason
     * adds no reason line.
     */
    private Operator operator;
    private String auditLabel;
    private String auditReason;

    public DeviceNodeHelper(CoreHWDevice deviceNode)
    {
        this.deviceNode = deviceNode;
    }

    /**
     * Convenience form that marks the new device for download.
     */
    public static CoreHWDevice createDevice(CoreNode parent, String clonePath, String vendor, String definitionName, String referenceName)
            throws CJException
    {
        return createDevice(parent, clonePath, vendor, definitionName, referenceName, true);
    }

    /**
     * Looks up the prototype by a path relative to the parent and clones it under a reference name
     * made unique among the parent's children. The device definition is found from the clone's
     * node type, the vendor and the definition name. Passing a null driver makes changeDeviceType
     * pick the latest driver matching the definition's pattern. Nothing is committed here.
     */
    public static CoreHWDevice createDevice(CoreNode parent, String clonePath, String vendor, String definitionName, String referenceName, boolean markForDownload)
            throws CJException
    {
        CoreNode prototype = parent.evalToNode(clonePath);
        referenceName = parent.makeUniqueRefName(referenceName);
        CoreHWDevice device = (CoreHWDevice) prototype.clone(parent, referenceName);
        DeviceNodeHelper helper = new DeviceNodeHelper(device);

        DeviceDefinition deviceDefinition = DeviceDefinition.getDefinition(device.getNodeType(), vendor, definitionName);
        helper.changeDeviceType(deviceDefinition, null, markForDownload);
        return device;
    }

    /**
     * Same steps as createDevice, but the caller names the driver definition and the device is
     * marked for download.
     */
    public static CoreHWDevice createDeviceSpecificDriver(CoreNode parent, String clonePath, String vendor, String definitionName, String referenceName, String driverName)
            throws CJException
    {
        CoreNode prototype = parent.evalToNode(clonePath);
        referenceName = parent.makeUniqueRefName(referenceName);
        CoreHWDevice device = (CoreHWDevice) prototype.clone(parent, referenceName);
        DeviceNodeHelper helper = new DeviceNodeHelper(device);

        DeviceDefinition deviceDefinition = DeviceDefinition.getDefinition(device.getNodeType(), vendor, definitionName);
        helper.changeDeviceType(deviceDefinition, driverName, true);
        return device;
    }

    /**
     * The device definition is found by its path rather than by vendor and name. The device is not
     * marked for download, and the driver is flagged unsynchronized after the latest default
     * driver is set.
     */
    public static CoreHWDevice createAutodiscoveredDevice(CoreNode parent, String clonePath, String definitionPath, String referenceName)
            throws CJException
    {
        CoreNode prototype = parent.evalToNode(clonePath);
        referenceName = parent.makeUniqueRefName(referenceName);
        CoreHWDevice device = (CoreHWDevice) prototype.clone(parent, referenceName);
        DeviceNodeHelper helper = new DeviceNodeHelper(device);
        helper.changeDeviceType(definitionPath, null, false);
        device.getDriver().setDriverUnsynchronized();
        return device;
    }

    /**
     * Keeps the devices whose own network equals the given one, in input order. A device whose
     * network lookup throws is dropped rather than failing the whole call, so the result may be
     * shorter than expected with no error.
     */
    public static List<CoreHWDevice> filterForNetwork(List<CoreHWDevice> devices, CoreNetwork network)
    {
        List<CoreHWDevice> peerDevices = new ArrayList<CoreHWDevice>(devices.size());
        for(CoreHWDevice device : devices)
        {
            try
            {
                if(device.findMyNetwork().equals(network))
                    peerDevices.add(device);
            }
            catch(CJException e)
            {
                // don't add this anywhere
            }
        }
        return peerDevices;
    }

    /**
     * Same filter as filterForNetwork, applied to driver nodes.
     */
    public static List<CoreEquipmentNode> filterDriversForNetwork(List<CoreEquipmentNode> drivers, CoreNetwork network)
    {
        List<CoreEquipmentNode> peerDrivers = new ArrayList<CoreEquipmentNode>(drivers.size());
        for(CoreEquipmentNode driver : drivers)
        {
            try
            {
                if(driver.findMyNetwork().equals(network))
                    peerDrivers.add(driver);
            }
            catch(CJException e)
            {
                // don't add this anywhere
            }
        }
        return peerDrivers;
    }

    /**
     * this returns the driver
     *
     * @return the driver for this device node
     * @throws DriverNotFoundException if the driver doesn't exist.
     */
    public CoreEquipmentNode getDriverNode() throws DriverNotFoundException
    {
        // The driver is the child node with reference name "driver"; a missing child becomes a
        // DriverNotFoundException naming the device.
        try
        {
            return (CoreEquipmentNode) deviceNode.getChild("driver");
        }
        catch(CoreNotFoundException e)
        {
            if(trace.general)
                trace.error("Exception during equipment attach. ", e);
            throw new DriverNotFoundException("The driver for '" + deviceNode.getDisplayName() + "' could not be found");
        }
    }

    public String getDriverDefinition() throws DriverNotFoundException
    {
        // Throws DriverNotFoundException when the device has no "driver" child.
        CoreEquipmentNode driver = getDriverNode();
        return driver.getDefinitionName();
    }

    public DeviceDefinition getDeviceDefinition()
            throws CoreNotFoundException
    {
        return deviceNode.getDeviceDefinition();
    }

    public List<CoreEquipmentNode> replaceDrivers(List<CoreHWDevice> devices, String newDriverName) throws DriverNotFoundException, DriverUndeterminedException, DefinitionException, ValidationException
    {
        // group them by driver type, because replaceDriversFor needs drivers sharing one definition
        HashMap<String, List<CoreHWDevice>> devicesByDriverType = new HashMap<String, List<CoreHWDevice>>();
        // Collects the old driver nodes that will be changed; the nodes are the same objects whose
        // definition is changed below, so after the call they hold the new definition.
        List<CoreEquipmentNode> driversReplaced = new ArrayList<CoreEquipmentNode>();

        for(CoreHWDevice device : devices)
        {
            CoreEquipmentNode driver = device.getDriver();
            // This comparison ignores case, so a driver named in a different case counts as
            // already done and is left out of the result.
            if(driver.getDefinitionName().equalsIgnoreCase(newDriverName)) // if it's already this driver type, skip it
                continue;
            driversReplaced.add(driver);
            String driverDef = driver.getDefinitionName();
            // Example: devices A and B on driver "x" and C on "y", replacing with "z", give groups
            // x:[A,B] and y:[C], so replaceDriversFor runs twice and the returned list holds the
            // drivers of A, B and C.
            List<CoreHWDevice> list = devicesByDriverType.get(driverDef);
            if(list == null)
            {
                list = new ArrayList<CoreHWDevice>();
                devicesByDriverType.put(driverDef, list);
            }
            list.add(device);
        }
        // now I have a list of devices for each 'old' drivers

        for(List<CoreHWDevice> coreHWDevices : devicesByDriverType.values())
            replaceDriversFor(coreHWDevices, newDriverName, auditLabel);

        // When auditLabel is null no audit entries are made, and each group commits on its own, so
        // a failure in a later group leaves earlier groups committed.
        return driversReplaced;
    }

    /**
     * Records a pending driver change on each device instead of changing the driver. The list must
     * not be empty, since the first device is used for the network check. A null name clears
     * staged downloads on every device that has one.
     */
    public List<CoreEquipmentNode> setStagedDrivers(List<CoreHWDevice> devices, String newDriverName) throws DriverNotFoundException, DriverUndeterminedException, DefinitionException, ValidationException
    {
        DriverInfoXml driverInfoXml = null;

        // try to load driverInfoXml from repository for this driver and then validate it agains the existing network
        try
        {
            if(newDriverName != null)
            {
                // Loaded only for a non-null name; the parsed info is then handed to network
                // validation and to each driver's support check.
                driverInfoXml = DriverInfoXml.createFromDriverName(newDriverName);
            }
        }
        catch(IOException e)
        {
            throw new DriverNotFoundException("Failed to find driver information for driver '"+newDriverName+"'");
        }

        //validate this new driver info out against the existing devices on this network
        CoreHWDevice deviceNode = devices.get(0);
        // Only the first device is checked against the network, so the list is expected to hold
        // devices on one network.
        validateDriverNetwork(deviceNode,driverInfoXml,newDriverName);

        List<CoreEquipmentNode> driversReplaced = new ArrayList<CoreEquipmentNode>();

        for(CoreHWDevice device : devices)
        {
            CoreEquipmentNode driver = device.getDriver();
            // A device is staged only when a name is given, its current driver differs and it
            // supports staged download; every other device falls to the else branch and loses any
            // staged value.
            if((null != newDriverName) && !driver.getDefinitionName().equals(newDriverName) && device.supportsStagedDownload())
            {
                // A device already staged for this name, or whose driver rejects it, is left as it
                // is and not reported in the result.
                if(!newDriverName.equals(device.getStagedDownload()) && driver.assertStagedDriverIsSupported(newDriverName,driverInfoXml))
                {
                    device.setStagedDownload(newDriverName);
                    driversReplaced.add(driver);
                }
            }
            else
            {
                // if new driver equals existing driver or if new driver is null then remove any staged download
                if(device.hasStagedDownload())
                {
                    device.setStagedDownload(null);
                }
            }
        }

        return driversReplaced;
    }

    /**
     * Changes the driver definition of every device in the list in one call, then audits each
     * device and commits. All drivers must share one definition; the check runs over the whole
     * list before any change, so a mixed list throws DefinitionException and nothing is changed.
     * Name and network checks use the first device only.
     */
    private static void replaceDriversFor(List<CoreHWDevice> devices, String newDriverName, String auditLabel)
            throws DriverNotFoundException, DriverUndeterminedException, DefinitionException, ValidationException
    {
        // An empty list does nothing and does not commit.
        if(devices.size() == 0)
            return;


        CoreHWDevice deviceNode = devices.get(0);
        DeviceNodeHelper helper = new DeviceNodeHelper(deviceNode);
        String oldDefinition = helper.getDriverDefinition();
        // Matches the name plus ".driver" against the first device's driver pattern.
        helper.validateDriverName(newDriverName);
        validateDriverNetwork(deviceNode, newDriverName);

        List<CoreEquipmentNode> targets = new ArrayList<CoreEquipmentNode>();
        for(CoreHWDevice device : devices)
        {
            if(oldDefinition.equals(device.getDriver().getDefinitionName()))
                targets.add(device.getDriver());
            else
                throw new DefinitionException("Cannot replace list of drivers - the list of drivers must all share the same definition");
        }

        // all targets now share the same definition
        try
        {
            // A null merge rule is passed here, unlike replaceDriver which lets callers supply
            // one.
            CoreEquipmentNode.changeDefinitionFor(targets, newDriverName, null);
        }
        catch(CJException e)
        {
            throw new DefinitionException("Failed to set the driver definitions: " + e.getMessage(), e);
        }

        for(CoreHWDevice device : devices)
        {
            // A fresh helper per device takes the operator from that device's own session, since
            // this method is static and has no helper state.
            DeviceNodeHelper devHelper = new DeviceNodeHelper(device);

            if(auditLabel != null)
            {
                devHelper.setAuditlogInfo(device.getSession().getOperator(), auditLabel, null);
                devHelper.logAuditLogInfo(device, "Changed the driver from " + oldDefinition + " to " + newDriverName);
            }
        }

        // Commits the session reached through the first device's driver after all devices are
        // changed and audited.
        helper.getDriverNode().getSession().commit();
    }

    public List<CoreEquipmentNode> getAllDrivers()
    {
        // Returns every driver instance that shares this device's driver definition; if that
        // lookup throws, a one-element list with this device's driver is returned.
        CoreEquipmentNode driver = deviceNode.getDriver();
        try
        {
            return CoreEquipmentNode.getEquipmentInstances(driver.getCoreNodeAttribute(CoreNode.DEFINITION));
        }
        catch(CJException e)
        {
            return Arrays.asList(driver); // just return the one driver
        }
    }

    public boolean isMultipleInstances()
    {
        // True when more than one driver shares this device's driver definition.
        return getAllDrivers().size() > 1;
    }

    public List<CoreEquipmentNode> getAttachedEquipment()
    {
        return deviceNode.getEquipment(false);
    }

    /**
     * The audit entry is written before the link is deleted and is placed on the link's target. A
     * link with no target attribute is still deleted, just without an entry. A database error on
     * delete becomes a DeviceException.
     */
    public void detachEquipment(CoreLinkNode linkNode) throws DeviceException
    {
        try
        {
            try
            {
                logAuditLogInfo(linkNode.getCoreNodeAttribute(CoreNode.TARGET), "Detached equipment from " + deviceNode);
            }
            catch(CoreNotFoundException ignored)
            {
                //ignored
            }

            linkNode.delete();
        }
        catch(CoreDatabaseException e)
        {
            throw new DeviceException("Could not detach equipment from device.", e);
        }
    }

    public void detachEquipment(CoreEquipmentNode equipmentNode) throws DeviceException
    {
        try
        {
            // Refuses equipment whose own device has a different database id, so a caller cannot
            // detach equipment from a device it is not on.
            if(!deviceNode.getDbidObject().equals(equipmentNode.findMyDevice().getDbidObject()))
                throw new DeviceException("Could not detach node from device, the node was not attached to this device.");
            equipmentNode.detachFromDevice(deviceNode, true);

            // Logged on the device, not on the equipment, unlike the link-based detach above.
            logAuditLogInfo(deviceNode, equipmentNode.getPath()+" unassigned");
        }
        catch(CoreDatabaseException e)
        {
            throw new DeviceException("Could not detach equipment from device.", e);
        }
    }

    /**
     * Returns false with no change when the equipment is already attached to this device; other
     * failures are thrown by validateAttach.
     */
    public boolean attachEquipment(CoreEquipmentNode equipmentNode) throws DeviceException
    {
        if(validateAttach(equipmentNode, 1))
        {
            List attach = new ArrayList(1);
            attach.add(equipmentNode);
            attachValidatedEquipment(attach);
            return true;
        }
        return false;

    }

    /**
     * Attaches without checks, so callers run validateAttach first. Every list element must be a
     * CoreEquipmentNode or the cast in the loop fails after the attach has already happened. The
     * attach kind depends on a category check of the device, and one audit entry is written per
     * item.
     */
    public List<CoreNode> attachValidatedEquipment(List equipment)
    {
        List<CoreNode> createdReferenceNodes = null;

        if (deviceNode.isInCategory(134221824))
        {
            createdReferenceNodes = deviceNode.attachControllingEquipment(equipment);
        }
        else
        {
            createdReferenceNodes = deviceNode.attachEquipment(equipment);
        }

        Iterator iterator = equipment.iterator();
        while(iterator.hasNext())
        {
            CoreEquipmentNode equipmentNode = (CoreEquipmentNode) iterator.next();
            logAuditLogInfo(deviceNode, equipmentNode.getPath()+" assigned");
        }

        return createdReferenceNodes;
    }

    public boolean isNotUploaded() throws CJException
    {
        // Only BACnet devices are asked whether they are uploaded; any other device type reports
        // false.
        if(!(deviceNode instanceof CoreBACnetHWDevice))
            return false;

        if (deviceNode.isNotUploaded())
            return true;
        return false;
    }
    /**
     * Non-BACnet devices may always change; a BACnet device that is not uploaded may not; a
     * modeled one may; otherwise the permission handler decides whether the device can be
     * downloaded.
     */
    public boolean canChangeControlProgram() throws CJException
    {
            if(!(deviceNode instanceof CoreBACnetHWDevice))
                return true;

            if(deviceNode.isNotUploaded())
                return false;

            if (deviceNode.isModeledDevice())
                return true;

            MpxPermissionHandler handler = new MpxPermissionHandler();
            return handler.isDownloadable((CoreBACnetHWDevice) deviceNode);
    }

    /**
     * Decides from the equipment file alone whether its equipment fits this device's driver,
     * without reading it into the database. An unreadable file gives false; a failure while
     * reading the driver gives true.
     */
    public boolean isValidAttach(File equipmentFile)
    {
        // determine if this file can be attached to this device
        EquipmentInfo info = null;
        try
        {
            info = EquipmentNodeHelper.getEquipmentInfo(equipmentFile);
        }
        catch (EquipmentInfo.InvalidEquipmentException e)
        {
            return false;
        }

        try
        {
            CoreEquipmentNode driver = getDriverNode();

            // todo: protocol checks and BACnet device1/device2 restriction and constraints

            // todo: include phantom dataload
            
            // CMnet equipment and drivers of this category only go together
            if(info.isCmnet() || driver.isInCategory(524288))
                return info.isCmnet() && driver.isInCategory(524288);

            String equipmentClassifications = driver.getEquipmentClassifications();
            EquipmentClassification equipmentClassification = info.getClassification();

            // a modeled driver accepts any normal equipment
            if (driver.getDriverClassification().equals(DriverClassification.DRIVER_CLASSIFICATION_MODELED)
                    && equipmentClassification.equals(EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL))
                return true;

            // Pads the list with a leading space so the search below can require a space on each
            // side. Example: "1 4 " becomes " 1 4 ", and classification 4 then matches " 4 ",
            // while 14 would not match " 4 ".
            if(equipmentClassifications.trim().length() > 0 && !equipmentClassifications.startsWith(" "))
                equipmentClassifications = " "+equipmentClassifications;
            if(equipmentClassifications.indexOf( " "+equipmentClassification.intValue()+" ") >= 0)
                return true;
            return false;
        }
        catch(CJException e)
        {
            // couldn't check the equipment classifications
            // this should allow invalid attaches, but not block valid ones.
            return true;
        }
    }

    /**
     * Returns true when the equipment may be attached, false when it is already on this device,
     * and throws for each reason it may not. The order matters: protocol, then existing
     * attachment, then the phantom exemption, then the driver's constraints for the given count.
     */
    public boolean validateAttach(CoreEquipmentNode equipmentNode, int numberToBeAttached)
            throws ProtocolException, ControlAlreadyAttachedException, DownloadAlreadyAttachedException, DriverNotFoundException, ValidationException
    {
        // Protocols come from node types; a mismatch is allowed only when the device is modeled
        // and the equipment controls modeled devices.
        if (getProtocol(equipmentNode) != getProtocol(deviceNode) && !(deviceNode.isModeledDevice() && equipmentNode.controlsModeledDevice()))
        {
            throw new ProtocolException("Equipment and device are not using the same protocols");
        }

        // Modeled devices check only for a control attachment, so equipment already attached
        // elsewhere for download can still be attached here.
        if(deviceNode.isModeledDevice()) // any number of modeling modules can attach
        {
            if(equipmentNode.isAttachedToControlDevice())
                throw new ControlAlreadyAttachedException("Equipment "+equipmentNode.getPath()+" is already attached to a device");
        }
        else if(equipmentNode.isAttached())
        {
            if(isAttachedToMe(equipmentNode))
                return false;
            else
                throw new DownloadAlreadyAttachedException("Equipment " + equipmentNode.getPath() + " is already attached to a device");
        }

        if(equipmentNode.isPhantom())
            return true; // phantoms don't do constraints

        CoreEquipmentNode driverCoreNode = getDriverNode();
        try
        {
            if(deviceNode.isModeledDevice())
                equipmentNode.canAttachToControlDriver(driverCoreNode, numberToBeAttached);
            else
                equipmentNode.canAttachToDriver(driverCoreNode, numberToBeAttached);
        }
        catch(CJException e)
        {
            // The constraint failure keeps its message and error number but not its cause.
            ValidationException validationException = new ValidationException(e.getMessage());
            validationException.setErrorNumber(e.getErrorNumber());
            throw validationException;
        }
        return true;
    }

    /**
     * Compares by database id; equipment with no device, or whose device lookup throws
     * CoreNotFoundException, counts as not attached here.
     */
    public boolean isAttachedToMe(CoreEquipmentNode equipment)
    {
        try
        {
            CoreNode equipmentDevice = equipment.findMyDevice();
            if(equipmentDevice == null)
                return false;
            return deviceNode.getDbid() == equipmentDevice.getDbid();
        }
        catch(CoreNotFoundException exception)
        {
            return false;
        }
    }

    private int getProtocol(CoreNode node)
    {
        return NodeType.getProtocol(node.getNodeType());
    }

    public void markForDownload()
    {
        deviceNode.markForMemoryDownload();
    }

    /**
     * The file name, extension included, is what gets matched against the driver pattern.
     */
    public boolean isDriverValid(File driverFile)
    {
        return isDriverValid(driverFile.getName());
    }

    public boolean isDriverValid(String newDriverName)
    {
        // The device's glob-style pattern is turned into a regular expression that must match the
        // whole name, ignoring case.
        String pattern = getDriverPattern();
        pattern = DriverUtility.getRegularExpression(pattern);
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(newDriverName).matches();
    }

    public String getDriverPattern()
    {
        // Falls back when the device has no default pattern. In the category tested, a driver
        // named "drv_a" gives "drv_a*", so only versions of that driver match; otherwise "*"
        // accepts every driver.
        String pattern = deviceNode.getDefaultDriverDefinitionPattern();
        if(pattern==null || pattern.length() == 0)
        {
            if(deviceNode.isInCategory(528384) && deviceNode.getDriver().getDefinitionName()!= null)
                pattern = deviceNode.getDriver().getDefinitionName()+"*";
            else
                pattern = "*";
        }
        return pattern;
    }

    public List<String> getAvailableDrivers()
    {
        return CoreHWDevice.getAvailableDrivers(getDriverPattern());
    }

    // todo: these three methods may need to consider the type of the module

    public List<CoreHWDevice> findDevicesWithMyType()
    {
        return deviceNode.getAllDevicesLikeMe();
    }

    public List<CoreHWDevice> findDevicesWithMyTypeInNetwork()
    {
        // If the network lookup throws, a one-element list holding this device is returned instead
        // of an empty one.
        try
        {
            return filterForNetwork(findDevicesWithMyType(), (CoreNetwork) deviceNode.findMyNetwork());
        }
        catch(CJException e)
        {
            return Arrays.asList(deviceNode);
        }
    }

    public List<CoreHWDevice> findDevicesWithMyDriver()
    {
        return findDevicesWithDriver(deviceNode.getDriver().getDefinitionName());
    }

    public List<CoreHWDevice> findDevicesWithMyDriverInNetwork()
    {
        try
        {
            return filterForNetwork(findDevicesWithDriver(deviceNode.getDriver().getDefinitionName()), (CoreNetwork)deviceNode.findMyNetwork());
        }
        catch(CJException e)
        {
            return Arrays.asList(deviceNode);
        }
    }

    public List<CoreHWDevice> findDevicesWithDriver(String definitionName)
    {
        try
        {
            // Finds the definition by name in this device's session and lists devices whose
            // drivers use it. Drivers without view permission are skipped, and any failure gives
            // an empty list.
            CoreNode definition = EquipmentDefinitionBuilder.findEquipmentDefinition(definitionName, deviceNode.getSession());
            List<CoreEquipmentNode> driverNodes = CoreEquipmentNode.getEquipmentInstances(definition);
            List<CoreHWDevice> devices = new ArrayList<CoreHWDevice>(driverNodes.size());
            for(CoreEquipmentNode driver : driverNodes)
            {
                if (driver.hasViewPriv())
                    devices.add((CoreHWDevice) driver.findMyDevice());
            }
            return devices;
        }
        catch(CJException e)
        {
            return Collections.emptyList();
        }
    }

    public List<CoreHWDevice> findDevicesWithDriverInNetwork(String definitionName)
    {
        try
        {
            return filterForNetwork(findDevicesWithDriver(definitionName), (CoreNetwork) deviceNode.findMyNetwork());
        }
        catch(CJException e)
        {
            return Arrays.asList(deviceNode);
        }
    }

    /**
     * A null or empty name is treated as a missing driver; any other name must match this device's
     * pattern once ".driver" is appended.
     */
    private void validateDriverName(String definitionName) throws DriverNotFoundException, DriverUndeterminedException,
            DefinitionException
    {
        if(definitionName == null || definitionName.length() == 0)
            throw new DriverNotFoundException("Invalid driver specified.");

        if(!isDriverValid(definitionName + ".driver"))
            throw new DefinitionException("Invalid Driver for Device " + definitionName);
    }

    /**
     * Uses no merge rules and commits right away.
     */
    public void replaceDriver(String newDriverName) throws DriverNotFoundException, DriverUndeterminedException,
            DefinitionException
    {
        replaceDriver(newDriverName, null, true);
    }

    /**
     * Validation runs first, so an invalid name changes nothing. With autoCommit false the caller
     * must commit the session.
     */
    public void replaceDriver(String newDriverName, AttributeMergeRule rules,
                              boolean autoCommit)
            throws DriverNotFoundException, DriverUndeterminedException, DefinitionException
    {
        boolean addingDriver = false;

        validateDriverName(newDriverName);

        CoreEquipmentNode driverNode = deviceNode.getDriver();
        String auditDetails = null;
        // A driver without a definition attribute counts as being added, not changed. The audit
        // text is built before the change because the old definition name is no longer readable
        // after it.
        if(driverNode == null || !driverNode.hasAttribute(CoreNodeConstants.DEFINITION))
        {
            auditDetails = "Added the driver "+newDriverName;
            addingDriver = true;
        }
        else
            auditDetails = "Changed the driver for this module from " + driverNode.getDefinitionName() + " to " + newDriverName;

        changeDriver(driverNode, newDriverName, rules);
        markForDownload();
        // A newly added driver that is not committed here is flagged unsynchronized.
        if(addingDriver && !autoCommit)
            driverNode.setDriverUnsynchronized();

        logAuditLogInfo(deviceNode, auditDetails);

        if(autoCommit)
            deviceNode.getSession().commit();
    }

    public void reloadDriver() throws DriverNotFoundException, DriverUndeterminedException, DefinitionException
    {
        CoreEquipmentNode driverNode = deviceNode.getDriver();

        // Only a driver that already has a definition can be reloaded; otherwise
        // DriverUndeterminedException is thrown and nothing is logged or committed.
        if(driverNode != null && driverNode.hasAttribute(CoreNodeConstants.DEFINITION))
        {
            String auditDetails = "Reloaded the driver for this module " + driverNode.getDefinitionName();

            reloadDriver(driverNode);

            logAuditLogInfo(deviceNode, auditDetails);
            deviceNode.getSession().commit();
        }
        else
            throw new DriverUndeterminedException("The driver could not be found.");
    }

    public boolean setBacview(File bacview, boolean markForDownload)
    {
        // Read before the change so the audit text can name both the old and new screen file; a
        // null old value means the screen was added.
        String existingBacview = ScreenFileHelper.getScreen(deviceNode);

        boolean set = ScreenFileHelper.setScreen(bacview, deviceNode, markForDownload);
        if (set)
        {
            String auditDetails = null;
            if (existingBacview == null)
                auditDetails = "Added the bacview "+ScreenFileHelper.getScreen(deviceNode);
            else
                auditDetails = "Changed the bacview from "+existingBacview+" to "+ScreenFileHelper.getScreen(deviceNode);
            
            logAuditLogInfo(deviceNode, auditDetails);

            // Marking for download gets its own audit entry, which opens a second audit
            // transaction on the session.
            if(markForDownload)
            {
                logAuditLogInfo(deviceNode, "Marked for download");
            }
        }
        return set;
    }

    public File getBacviewFile()
    {
        return ScreenFileHelper.getScreenFile(deviceNode);
    }

    private void reloadDriver(CoreEquipmentNode driver) throws DefinitionException
    {
        try
        {
            // A reload failure keeps its cause inside the DefinitionException.
            driver.reloadDefinition(null);
        }
        catch(CJException e)
        {
            throw new DefinitionException("Failed to reload the driver definition.", e);
        }

    }

    /**
     * An existing definition is changed with the merge rules; a driver with no definition gets one
     * set directly, and the rules are not used.
     */
    private void changeDriver(CoreEquipmentNode driver, String defaultDriver, AttributeMergeRule mergeRules)
            throws DefinitionException, DriverUndeterminedException
    {
        if(driver == null)
            throw new DriverUndeterminedException("The driver could not be found.");
        try
        {
            if(driver.hasAttribute(CoreNodeConstants.DEFINITION))
                driver.changeDefinition(defaultDriver, mergeRules);
            else
                driver.setDefinition(defaultDriver);
        }
        catch(CJException e)
        {
            throw new DefinitionException("Failed to set the driver definition.", e);
        }
    }

    /**
     * Compares the current name with the latest available one, case-sensitively; a differing name
     * goes through replaceDriver, which validates, audits and commits.
     */
    public boolean updateDriverToLatest() throws CJException
    {
        String newDriverName = deviceNode.getLatestDriverDefinition();
        CoreEquipmentNode driver = getDriverNode();
        String curDriverName = driver.getDefinitionName();
        if(!curDriverName.equals(newDriverName))
        {
            replaceDriver(newDriverName);
            return true;
        }
        return false;
    }

    /**
     * Tries each file on its own and returns only those that were applied. With no driver file the
     * driver is moved to the latest version, and the new definition is returned as a file. The
     * bacview is always attempted and marked for download.
     */
    public EquipmentFileSet updateFiles(EquipmentFileSet files)
    {
        // I will perform any of the operations that I can, and return the files that I did successfully set
        EquipmentFileSet results = new EquipmentFileSet();
        File driverFile = files.getDriver();
        if(driverFile != null)
        {
            if(setDriverFile(driverFile))
                results.setDriver(driverFile);
        }
        else
        {
            try
            {
                // Failures of the automatic update are swallowed, so the result just lacks a
                // driver file.
                if(updateDriverToLatest())
                    results.setDriver(CJFileType.driver.getHelper().createFileFromString(getDriverDefinition()));
            }
            catch(CJException ignored) // if the update fails we don't have a file
            {
            }
        }

        if(setBacview(files.getBacview(), true))
            results.setBacview(files.getBacview());
        return results;
    }

    /**
     * Applies one file set to many devices: the driver in one grouped change, the bacview device
     * by device. An empty list returns an empty set and does not commit or notify. Errors from the
     * driver change propagate; the commit and file-change notices happen only when something was
     * set.
     */
    public static EquipmentFileSet updateFilesFor(List<CoreHWDevice> devices, EquipmentFileSet files, CoreDataSession session, boolean audit) throws CJException
    {
        EquipmentFileSet results = new EquipmentFileSet();
        if(devices.size() == 0) // nothing to change
            return results;

        if(files.getDriver() != null)
        {
            String newDefinition = CJFileType.driver.getHelper().createStringFromFile(files.getDriver());

            DeviceNodeHelper firstDevice = new DeviceNodeHelper(devices.get(0));
            // Only the first device's definition is compared, so the list is expected to share one
            // driver definition; replaceDriversFor throws if it does not.
            String oldDefinition = firstDevice.getDriverDefinition();
   
            if(newDefinition != null && newDefinition.length() > 0 && !oldDefinition.equals(newDefinition))
            {
                // This path audits with a fixed label even when audit is false, and it commits on
                // its own before the bacview updates below.
                replaceDriversFor(devices, newDefinition, "Updated device from library");
                results.setDriver(files.getDriver());
            }
        }

        for(CoreHWDevice device : devices)
        {
            DeviceNodeHelper helper = new DeviceNodeHelper(device);
            // The bacview is always set with marking for download, whether or not auditing is on.
            if (audit)
                helper.setAuditlogInfo(session.getOperator(), "Updated device from library", null);
            // The same file is recorded once for each device it was set on; the result only notes
            // that it was applied.
            if(helper.setBacview(files.getBacview(), true))
                results.setBacview(files.getBacview());
        }

        if(results.hasAny())
        {
            session.commit();
            CJFileType.driver.getHelper().notifyOfFileChange();
            CJFileType.screenfile.getHelper().notifyOfFileChange();
        }
        
        return results;
    }

    /**
     * Returns false for a path that is not a plain file, for a file naming the current definition,
     * and when any step throws. On success replaceDriver has already committed.
     */
    public boolean setDriverFile(File driverFile)
    {
        try
        {
            if(!driverFile.isFile())
                return false;
            String oldDriverDef = getDriverDefinition();
            String newDriverDef = CJFileType.driver.getHelper().createStringFromFile(driverFile);
            if(oldDriverDef.equals(newDriverDef))
                return false;
            replaceDriver(newDriverDef);
            return true;
        }
        catch(CJException e)
        {
            return false;
        }
    }

    public File getDriverFile() throws DriverNotFoundException
    {
        String driverDef = getDriverDefinition();
        // A null definition name gets a clearer error than the file helper would give.
        if(driverDef == null)
            throw new DriverNotFoundException("No driver defined");
        return CJFileType.driver.getHelper().createFileFromString(driverDef);
    }

    public void setDownloadOption(CoreHWDevice.DownloadOptionSetting option)
    {
        try
        {
            // Stores the enum constant's name as the attribute value.
            deviceNode.setAttribute(CoreNode.DOWNLOAD_OPTIONS, option.name());
        }
        catch(CJDataValueException ignored) // handled by the default
        {
        }
    }

    public CoreHWDevice.DownloadOptionSetting getDownloadOption()
    {
        return deviceNode.getDownloadOptionSetting();
    }

    private static void validateDriverNetwork(CoreHWDevice deviceNode, String driverName) throws ValidationException
    {
        validateDriverNetwork(deviceNode,null,driverName);
    }

    /**
     * Checks the device's network against the proposed driver, optionally using parsed driver
     * info; a failure keeps only the message.
     */
    private static void validateDriverNetwork(CoreHWDevice deviceNode, DriverModelInfo driverModelInfo, String driverName) throws ValidationException
    {
        try
        {
            TreeValidationUtility.validateNetworks(deviceNode, driverName, driverModelInfo);
        }
        catch(TreeValidationUtility.TreeValidationException e)
        {
            throw new ValidationException(e.getMessage());
        }
    }

    /**
     * Instantiates the definition on the device and then sets its driver. With no driver named,
     * the latest driver matching the definition's pattern, narrowed for the network's media type,
     * is used; none found throws CJException. Nothing is committed here.
     */
    public void changeDeviceType(DeviceDefinition deviceDefinition, String driverDefinition, boolean markForDownload)
            throws CJException
    {
        deviceNode.instantiateDevice(deviceDefinition, false, markForDownload);
        if (driverDefinition == null)
        {
            String driverPattern = nextGenHackForSpeicalNetworks(deviceDefinition.getDriverPattern());
            driverDefinition = deviceNode.getLatestDriverDefinition(driverPattern);
            if(driverDefinition == null)
                throw new CJException("Could not locate a driver of for '"+deviceNode.getDefaultDriverDefinitionPattern()
                        +"' to create device with.  Locate one and put it in your drivers directory.  Then try again.");
        }
        changeDriver(getDriverNode(), driverDefinition, null);
    }

    /**
     * Narrows a driver pattern for some network media types. A null pattern becomes an empty
     * string, and a device with no parent keeps the pattern unchanged.
     */
    public String nextGenHackForSpeicalNetworks(String pattern)
    {
        if(pattern==null)
            return "";

        CoreNetwork network = (CoreNetwork) deviceNode.getParent();
        if(network == null)
            return pattern;
        
        MediaType mediaType = network.getMediaType();
        // On BACnet IPv6, a pattern that contains "drv_gen5_*" is cut down to exactly
        // "drv_gen5_*"; one without it is returned unchanged.
        if(mediaType == MediaType.BACNET_IPV6)
        {
            // only allow gen5 drivers
            return pattern.contains("drv_gen5_*") ? "drv_gen5_*" : pattern;
        }
        else if (mediaType == MediaType.BACNET_SC)
        {
            // A missing attribute reads as an empty string and counts as not allowed.
            String allowProxyIpVal = network.getAttribute(CoreNodeConstants.ALLOW_PROXY_IP, "");
            if("true".equalsIgnoreCase(allowProxyIpVal)) // proxy IP allowed: keep the pattern
                return pattern;
            else // gen5 drivers only
                return pattern.contains("drv_gen5_*") ? "drv_gen5_*" : pattern;
        }
        else
            return pattern;
    }

    /**
     * Like the public changeDeviceType, but the definition is found by path and the latest driver
     * is taken without narrowing the pattern by media type.
     */
    private void changeDeviceType(String deviceDefinitionPath, String driverDefinition, boolean markForDownload)
            throws CJException
    {
        deviceNode.instantiateDevice(DeviceDefinition.getDefinitionByPath(deviceDefinitionPath), false, markForDownload);
        if (driverDefinition == null)
        {
            driverDefinition = deviceNode.getLatestDriverDefinition();
            if(driverDefinition == null)
                throw new CJException("Could not locate a driver of for '"+deviceNode.getDefaultDriverDefinitionPattern()
                        +"' to create device with.  Locate one and put it in your drivers directory.  Then try again.");
        }
        changeDriver(getDriverNode(), driverDefinition, null);
    }

    /**
     * Turns auditing on and sets the fields used by every later logAuditLogInfo call on this
     * helper.
     */
    public void setAuditlogInfo(Operator operator, String auditLabel, String auditReason)
    {
        this.operator = operator;
        this.auditLabel = auditLabel;
        this.auditReason = auditReason;
        audit = true;
    }

    public void setAudit(boolean audit)
    {
        this.audit = audit;
    }

    /**
     * Each call opens a new audit transaction and sets it on the location's session, so repeated
     * calls on one node give separate log entries rather than extra details on one entry.
     */
    private void logAuditLogInfo(CoreNode location, String auditDetails)
    {
        if(audit && operator!= null)
        {
            AuditLog auditlog = AuditLog.beginTransaction(operator, location, auditLabel);
            location.getSession().setAuditLog(auditlog);
            auditlog.addDetail(auditDetails);

            if(auditReason != null)
                auditlog.addReason(auditReason);

        }
    }

    // exceptions for ease of use
    public static class DeviceException extends CJException
    {
        /**
         * The driver, definition, protocol, attach and validation exceptions below extend this
         * type, so callers can catch them all as one.
         */
        public DeviceException(String message)
        {
			super(message);
        }

        public DeviceException(String message, Throwable t)
        {
			super(message, t);
        }
    }

    public static class DriverNotFoundException extends DeviceException
    {
        public DriverNotFoundException(String message)
        {
            super(message);
        }

        public DriverNotFoundException(String message, Throwable t)
        {
            super(message, t);
        }
    }

    public static class DriverUndeterminedException extends DeviceException
    {
        public DriverUndeterminedException(String message)
        {
            super(message);
        }

        public DriverUndeterminedException(String message, Throwable t)
        {
            super(message, t);
        }
    }

    public static class DefinitionException extends DeviceException
    {
        public DefinitionException(String message)
        {
            super(message);
        }

        public DefinitionException(String message, Throwable t)
        {
            super(message, t);
        }
    }

    public static class ProtocolException extends DeviceException
    {
        public ProtocolException(String message)
        {
            super(message);
        }
    }

    public static class DownloadAlreadyAttachedException extends DeviceException
    {
        public DownloadAlreadyAttachedException(String message)
        {
            super(message);
        }
    }

    public static class ControlAlreadyAttachedException extends DeviceException
    {
        public ControlAlreadyAttachedException(String message)
        {
            super(message);
        }
    }

    public static class ValidationException extends DeviceException
    {
        /**
         * validateAttach sets an error number on this exception after construction to carry the
         * original failure's code.
         */
        public ValidationException(String message)
        {
            super(message);
        }

    }

}
