/*
 * Presents a BACnet equipment node or hardware device as a row of the discovery UI, extending
 * DeviceDataEntry. Reads derive the UI state, percent complete, child counts, CCN address, dial
 * setting and time-master flags from the core node, the discovery cache manager and NetworkStatus.
 * Writes arrive through setAttribute, which switches on DiscoveryDataAttribute, refuses device-id
 * edits while the device's network is busy, and records an audit detail for most changes.
 * Time-master properties are built once per entry in the constructor and cached as an Optional
 * that stays empty when there is no device or no driver, so the time-master getters then return
 * defaults.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TimeMasterProperties;
import com.callazo.green.core.data.gen5.PasswordEncoder;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.EquipmentInfo;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.AndPredicate;
import org.apache.commons.collections.functors.NotPredicate;

public class BacnetDeviceDataEntry extends DeviceDataEntry
{
    /**
     * Used to detect integrators and to read element numbers for CCN addresses.
     */
    private final CcnCoreNodeAdapter ccnCoreNodeAdapter = new CcnCoreNodeAdapter();
    /**
     * Computed once after super(...) so getDevice() is already available; empty when no device or
     * driver exists.
     */
    private Optional<TimeMasterProperties> timeMasterProperties;

    public BacnetDeviceDataEntry(CoreBACnetEquipmentNode equipment, BacnetDiscoveryDataAccessLayer dataAccess)
    {
        super(equipment, dataAccess);
        // Equipment that has a hardware device gets a second entry built from that device, stored
        // in the inherited virtual field.
        if (getDevice() != null)
        {
            virtual = new BacnetDeviceDataEntry(getBacnetDevice(), dataAccess);
        }
        timeMasterProperties = getTimeMasterProperties();
    }

    @SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
    public BacnetDeviceDataEntry(CoreBACnetHWDevice device, BacnetDiscoveryDataAccessLayer dataAccess)
    {
        super(device, dataAccess);
        timeMasterProperties = getTimeMasterProperties();
    }
 
	@Override
    public void setAttribute(DataAttribute attribute, Object value) throws CJException
    {
        // Attributes whose value is not a DiscoveryDataAttribute are ignored without error.
        if (attribute.getValue() instanceof DiscoveryDataAttribute)
        {
            DiscoveryDataAttribute attrEnum = (DiscoveryDataAttribute) attribute.getValue();

            switch (attrEnum)
            {
                case DeviceName:
                    // The equipment's name is preferred; the device is renamed only when there is
                    // no equipment.
                    if (hasEquipment())
                    {
                        addAuditDetail("Set \"" + getDisplayPath() + "\" display-name to " + value);
                        getEquipment().setDisplayName((String) value);
                    }
                    else if (hasDevice())
                    {
                        addAuditDetail("Set \"" + getDisplayPath() + "\" display-name to " + value);
                        getDevice().setDisplayName((String) value);
                    }
                    break;
                case DeviceId:
                    NetworkStatus networkStatus = new NetworkStatus();
                    // The busy check runs before parsing, so a busy device rejects even a
                    // malformed value with CJException 3045.
                    if (networkStatus.isMyNetworkBusy(getDevice()))
                    {
                        throw new CJException(3045, "Could not set value for " + attribute + " to " + value + " while the device is busy");
                    }
                    // The value must be a decimal String; "abc" throws NumberFormatException and
                    // no audit detail is recorded.
                    int instance = Integer.parseInt((String) value);

                    ServerSettings serverSettings = new ServerSettings();
                    serverSettings.setBACnetDeviceId(getDevice(), instance);

                    addAuditDetail("Set \"" + getDisplayPath() + "\" device id to " + value);
                    break;
                case DeviceId_IsAuto:
                    NetworkStatus networkStatus2 = new NetworkStatus();
                    if (networkStatus2.isMyNetworkBusy(getDevice()))
                    {
                        throw new CJException(3045, "Could not set value for " + attribute + " to " + value + " while the device is busy");
                    }
                    // Only the String "true" or Boolean.TRUE count as true; "TRUE", null or any
                    // other value turn auto off.
                    boolean auto = "true".equals(value) || (Boolean.TRUE.equals(value));

                    DeviceSettings.setDeviceIdToAuto(getBacnetDevice(), auto);
                    addAuditDetail("Set \"" + getDisplayPath() + "\" auto device id to " + value);
                    break;
                case State:
                    // Without a cache manager the override is silently dropped; the value must be
                    // a UIState.
                    DeviceDiscoveryCacheManager dcm = dataAccess.getDiscoveryCacheManager();

                    if (dcm != null)
                    {
                        dcm.setOverride(getBacnetDevice(), (UIState) value);
                    }
                    break;
                case IsLocalTimeMaster:
                    // Local and global mastership share setTimeMaster and differ only in the type
                    // string passed; the audit detail is recorded even when no time-master
                    // properties exist and nothing changes.
                    setTimeMaster("true".equals(value) || (Boolean.TRUE.equals(value)), "0");
                    addAuditDetail("Set \"" + getDisplayPath() + "\" local time master to " + value);
                    break;
                case IsGlobalTimeMaster:
                    setTimeMaster("true".equals(value) || (Boolean.TRUE.equals(value)), "65535");
                    addAuditDetail("Set \"" + getDisplayPath() + "\" global time master to " + value);
                    break;
                case TimeMasterInterval:
                    // The value must be an Integer; a String value throws ClassCastException.
                    setTimeMasterInterval((Integer)value);
                    addAuditDetail("Set \"" + getDisplayPath() + "\" time master interval to " + value);
                    break;
                // Every other discovery attribute is treated as read-only.
                default:
                    throw new CJException(3045, "Could not set value for " + attribute + " to " + value + ", the value is immutable");
            }
        }
    }

    @Override
    protected String getDisplayPath()
    {
        // Routers, integrators included, show "device / equipment" or just the device name; other
        // entries are prefixed by their router's path.
        if (Feature.SimpleNetTree.isSupported() && hasDevice())
        {
            if (isRouter())     // Both Integrators and Routers will get here
            {
                if (hasEquipment())
                {
                    return getDevice().getDisplayName() + " / " + getEquipment().getDisplayName();
                }
                else
                {
                    return getDevice().getDisplayName();
                }
            }
            else if (hasEquipment())
            {
                String rotary = "(" + getDialSetting() + ") ";
                return getRouterNameAsPath() + rotary + getEquipment().getDisplayName();
            }
            else
            {
                return getRouterNameAsPath() + getDevice().getDisplayName();
            }
        }
        else
        {
            return super.getDisplayPath();
        }
    }

    private boolean isConnectionIPType(){
        try {
            // Any failure, such as a missing connection point, makes this report a non-IP
            // connection.
            Connection conn = ConnectionManager.getConnection(getDevice().findMyConnectionPoint());
            return (conn.getType() == ConnectionType.BACNET_IP || conn.getType() == ConnectionType.BACNET_IPV6);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for non-BACnet devices and dynamic-address markers; otherwise true only if the stored
     * MAC address parses as a BACnet address.
     */
    private boolean validateMacAddressAgainstConnection(){
        try {
            CoreHWDevice device = getDevice();
            if(!(device instanceof  CoreBACnetHWDevice)){
                return true;
            }

            String macAddress = device.getAttribute(CoreNode.MAC_ADDRESS,"");

            if(DynamicBindingUtility.isDynamicAddressMarker(macAddress)){
                return true;
            }

            // Fails with an exception if the MAC address can't be parsed as a BACnet address
            ((CoreBACnetHWDevice) device).getBACnetAddress();

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected UIState getState()
    {

    	// Without a cache manager no state can be derived, so the result is UNKNOWN.
    	if (dataAccess.getDiscoveryCacheManager() != null)
        {
            UIState state = getRawState();

            // These two checks run before the raw state is examined, so an unplugged embedded
            // integrator or a bad IP address overrides every cached state.
            if(isEmbeddedRouter() && isIntegrator() && !isEmbeddedCommEnabled()){
                return UIState.UNPLUGGED;
            }
            else if(isConnectionIPType() && !validateMacAddressAgainstConnection()){
                return UIState.WRONG_CONNECTION;
            }


            // For ok states, needing discovery takes precedence over a missing password.
            if (state.isOk())
            {

                if (isRouterNeedingDiscovery())
                {
                    return UIState.NEEDS_DISCOVERY;
                }
                else if (isDeviceMissingPassword())
                {
                    return UIState.MISSING_PASSWORD;
                }
            }
            else
            {
                if (state == UIState.BLANK_MODULE && !Feature.AddEquipment.isSupported())
                {
                	// The device has no equipment but "AddEquipment" is not supported.  Therefore it is "CONFIRMED"
                	return UIState.CONFIRMED;
                }
                else if (state == UIState.NEEDS_IMPORT && isRouterNeedingDiscovery())
                {
                    // An unimported router device is really "needing discovery" until we actually import the device
                    // But, the "ok" state will still override if the device is "CONFIRMED" or "CALIBRATED"
                    return UIState.NEEDS_DISCOVERY;
                }
                else if (state == UIState.NO_COMM && !isEmbeddedCommEnabled()){
                    // A device without communication whose embedded comm is switched off is shown
                    // as unplugged rather than as a comm failure.
                    return UIState.UNPLUGGED;
                }
            }
            return state;
        }
        else
        {
            return UIState.UNKNOWN;
        }
    }

    private boolean isDeviceMissingPassword()
    {
        // When TemporaryServer is supported a password is never reported as missing.
        if (hasDevice() && !Feature.TemporaryServer.isSupported())
        {
            final CoreBACnetHWDevice myDevice = getBacnetDevice();
            return !PasswordEncoder.isPasswordSet(myDevice);
        }
        else
            return false;
    }

    /**
     * Because integrators are excluded, the count used here always comes from the superclass
     * rather than the CCN-address count.
     */
    private boolean isRouterNeedingDiscovery()
    {
        // Only routers (not integrators or equipment) that have no child devices yet still need discovery
        // TODO:  What about equipment on a router??
        return Feature.RouterDiscovery.isSupported() && isRouter() && !isIntegrator() && !isEquipment() && getChildDeviceCount() < 1;
    }

	@Override
    protected int getPercentComplete() 
    {
        // Cached discovery data wins; the network task is consulted only when the cache has
        // nothing for this device.
        if (hasDevice() && dataAccess.getDiscoveryCacheManager() != null)
        {
            DeviceData data = dataAccess.getDiscoveryCacheManager().getCachedData(getBacnetDevice());

            if (data != null)
            {
                return data.getPercent();
            }
            else
            {
				return getPercentCompleteDirectly();
            }
        }
        else
        {
            return 0;
        }
    }

	/**
	 * Equipment tasks are checked before device tasks; a missing task falls through, and 0 is
	 * returned when neither exists.
	 */
	private int getPercentCompleteDirectly()
	{
		int result = 0;
		try
		{
			if (hasEquipment())
			{
				return new NetworkStatus().getTaskFor(getEquipment()).getPercent();
			}
		}
		catch (NetworkTaskNotFoundException ignored)
		{ }

		try
		{
			if (hasDevice())
			{
				return new NetworkStatus().getTaskFor(getDevice()).getPercent();
			}
		}
		catch (NetworkTaskNotFoundException ignored)
		{ }

		return result;
	}

    public boolean isEmbeddedCommEnabled()
    {
        if (!hasDevice())
        {
            return false;
        }
        CoreNode router = getDevice();
        if( !isRouter() )
        {
            // A non-router device is assumed to sit two levels below its router, as device, then
            // parent, then router.
            router = getDevice().getParent().getParent();
        }
        // Any value other than the String "false", including an unset property, counts as enabled.
        return !"false".equals(ChangeProperty.USB_COMM_ENABLED.getProperty(router));
    }

    @Override
    public boolean isEmbeddedRouterEnabled()
    {
        if (!hasDevice())
        {
            return false;
        }
        CoreNode router = getDevice();
        if( !isRouter() )
        {
            router = getDevice().getParent().getParent();
        }
        return !"false".equals(ChangeProperty.USB_ROUTER_ENABLED.getProperty(router));
    }

    @Override
    protected String getDialSetting()
    {
        if (!hasDevice())
        {
            return null;
        }

        // Only routers have a dial setting: "0" for a Carrier device viewed from its own tree
        // location, "0" for an embedded router lacking a rotary address, otherwise the stored
        // rotary address, possibly null.
        if (isRouter())
        {
            // We are only down the Network branch if showingDownNetwork is true
            if (isShowingDownNetwork() && isDeviceCarrier()) // Carrier's "devices" on the Network tab on the twig tree are BACnet devices (parsed out of "network.xml")
            {
                return "0";
            }
            else
            {
                String dialSetting = getDevice().getAttribute(CoreNode.ROTARY_ADDRESS);
                if(dialSetting == null && isEmbeddedRouter()){
                    dialSetting = "0";
                }
                return dialSetting;
            }
        }
        else
        {
            return null;  // Only routers have dial settings
        }
    }

    @Override
    protected String getCcnAddress() {
        // Only integrators have a CCN address; equipment reads it from a DEVICE microblock, a
        // device builds it from its element number on bus 0, and any CJException yields "?,?".
        if (isIntegrator()) {
            CcnAddress addr;
            try {

                if (isEquipment()) {
                    // If it is an Equipment, then look for the CcnAddress in one of its DEVICE microblocks
                    CoreBACnetEquipmentNode equipment = getBACnetEquipment();
                    CcnCoreHelper ccnCoreHelper = new CcnCoreHelper();
                    addr = ccnCoreHelper.getCcnAddressFromDeviceMicroblock(equipment);
                }
                else {
                    // If it is not Equipment, then it is a device so simply use the elementAddress
                    int eleAddr = ccnCoreNodeAdapter.getElementNumber(getBacnetDevice());
                    addr = new CcnAddress(0, eleAddr);  // FIXME We are assuming this will always be 'Bus 0'
                }
                return addr.getUIString();
            }
            catch (CJException e) {

                // If an error occurs, return a "?,?" Address
                return "?,?";
            }
        }
        else {
            // If it is not an Integrator, then it does not have a CCN address, so just return null
            return null;
        }
    }

    private boolean isShowingDownNetwork()
    {
        // True when the currently selected tree location is this device
        CoreNode treeLocation = dataAccess.wbs.getCurrentLocation();
        // Compares database ids, so a different node object for the same device still matches.
        return treeLocation.getDbid() == getDevice().getDbid();
    }

    private boolean isDeviceCarrier() {
        try {
            // Get the vendor as defined in the device def
            return getDevice().getDeviceDefinition().getVendor() == DeviceDefinition.Vendor.carrier;
        }
        catch (CoreNotFoundException cnfe) {
            // Not all devices will have a vendor name in the device def
            return false;
        }
    }

    @Override
    protected boolean isProgrammable()
    {
        // Programmable requires an imported device, no link unless LinkingRouter is supported, and
        // a driver allowing more than one control program.
        if (hasDevice() && isImported())
        {
            if (!Feature.LinkingRouter.isSupported() && isLink())
            	return false;

            final CoreHWDevice device = getDevice();
            try
            {
            	return device.getDriver().getDriverMaxCps() > 1;
            }
            catch (CJException ignore)
            {
            	return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    protected boolean isBelowProgramLimit()
    {
        if (!Feature.AddEquipment.isSupported())
        {
            return false;
        }
        if (hasDevice() && isImported())
        {
            try
            {
                // Children of node type 2 are counted against the driver maximum, so 3 children
                // with a maximum of 4 gives true; a driver error gives false.
                return getDevice().getChildrenByType((short) 2).size() < getDevice().getDriver().getDriverMaxCps();
            }
            catch (CJException ignore)
            { }
        }

        return false;
    }

    @Override
    protected boolean isIntegrator()
    {
        if (!hasDevice())
        {
            return false;
        }

        return ccnCoreNodeAdapter.isIvuIntegrator(getBacnetDevice());
    }

    @Override
    protected boolean isLink()
    {
        if (!hasDevice())
        {
            return false;
        }

        return getBacnetDevice().isIvuOpenLink();
    }

    @Override
    protected boolean isEmbeddedRouter()
    {
        // Under CCN embedding the device must be an integrator acting as a CCN gateway; under OPEN
        // the device decides; every other case is false.
        if (hasDevice() && Feature.Embedding.isSupported())
        {
            final ServerSettings.EmbeddedDriverType embeddedDriverType = ServerSettings.getEmbeddedDriverType();
            if (embeddedDriverType == ServerSettings.EmbeddedDriverType.CCN && ccnCoreNodeAdapter.isIvuIntegrator(getBacnetDevice()))
            {
                try
                {
                    return getBacnetDevice().isCCNGateway();
                }
                catch (CJException ignore)
                { }
            }
            else if (embeddedDriverType == ServerSettings.EmbeddedDriverType.OPEN)
            {
                return getBacnetDevice().isEmbeddedIvuOpenRouter();
            }
        }

        return false;
    }

    @Override
    protected boolean isImported()
    {
        // Assumes a device is present; getDevice() is called without a hasDevice() check.
        return !getDevice().isNotUploaded();
    }

    @Override
    protected int getUnimportedChildDeviceCount()
    {
        if (isEquipment())
        {
            return 0;
        }

        int count = 0;
        // Only non-integrator routers count: two networks holding 1 and 3 unimported devices give
        // 4.
        if (isRouter() && !isIntegrator())
        {
            List<DataEntry> networks = dataAccess.getFilteredChildren(this, BacnetDiscoveryDataAccessLayer.NETWORKS);

            Predicate filter = new AndPredicate(BacnetDiscoveryDataAccessLayer.DEVICES, new NotPredicate(BacnetDiscoveryDataAccessLayer.IMPORTED));
            for (DataEntry network : networks)
            {
                count += dataAccess.getFilteredChildren(network, filter).size();
            }
        }
        return count;
    }

	@Override
	protected int getChildDeviceCount()
	{
        if (isEquipment())
		{
			return 0;
		}
		else if (isIntegrator())
        {
            // Equipment sharing a CCN address counts once, so three equipment at addresses A, A
            // and B give 2; each child is cast to BacnetDeviceDataEntry.
            Set<CcnAddress> uniqueAddresses = new HashSet<>();

            List<DataEntry> equipment = dataAccess.getFilteredChildren(this, BacnetDiscoveryDataAccessLayer.EQUIPMENT);

            for (DataEntry eq: equipment) {
                CcnAddress ccnAddr = new CcnCoreHelper().getCcnAddress(((BacnetDeviceDataEntry) eq).getEquipment());
                uniqueAddresses.add(ccnAddr);
            }

            return uniqueAddresses.size();
        } else {
            return super.getChildDeviceCount();
        }
	}

    @Override
    protected String getDriver()
	{
        // Unimported devices show an empty driver and BACview value instead of the inherited one.
        if (isImported())
        {
            return super.getDriver();
        }
        else
        {
            return "";
        }
    }

    @Override
    protected String getBacview()
	{
        if (isImported())
        {
            return super.getBacview();
        }
        else
        {
            return "";
        }
    }

	@Override
	protected boolean getDeviceId_IsAutoSupported()
	{
		try
		{
			// Support means the auto-id scheme node is readable; its value is ignored.
			getBacnetDevice().getAutoDeviceIdSchemeNode().getValueString();
			return true;
		}
		catch (CJException e)
		{
			return false;
		}
	}

	@Override
	protected boolean getDeviceId_IsAuto()
	{
		if (!hasDevice())
		{
			return false;
		}
		try
		{
			String value = getBacnetDevice().getAutoDeviceIdSchemeNode().getValueString();
			// A scheme value of "1" means automatic device id; any other value or a read error
			// means manual.
			return "1".equals(value);
		}
		catch (CJException e)
		{
			return false;
		}
    }

    @Override
    protected String getVersion()
    {
        if (hasEquipment()) {
            return new EquipmentNodeHelper(getEquipment()).getVersion();
        }

        return "";
    }
    
    protected boolean isLocalTimeMaster() {
    	// An AtomicBoolean carries the result out of the lambda; the result stays false when no
    	// properties exist.
    	AtomicBoolean result = new AtomicBoolean(false);
    	if (hasDevice()) {
    		timeMasterProperties.ifPresent(p -> result.set(p.isLocalTimeMasterDevice()));
    		return result.get();
    	}
    	return false;
    }
    
    protected boolean isGlobalTimeMaster() {
    	AtomicBoolean result = new AtomicBoolean(false);
    	if (hasDevice()) {
    		timeMasterProperties.ifPresent(p -> result.set(p.isGlobalTimeMaster()));
    		return result.get();
    	}
    	return false;
    }

    private void setTimeMaster(boolean timeMaster, String masterType) {
    	if (hasDevice()) {
    		timeMasterProperties.ifPresent(p -> p.setTimeMasterAndAddGlobalRecipient(timeMaster, masterType));
    	}
    }
    
    /**
     * Returns null with no device but 0 when a device has no time-master properties.
     */
    protected Integer getTimeMasterInterval() {
    	AtomicInteger result = new AtomicInteger(0);
    	if (hasDevice()) {
    		timeMasterProperties.ifPresent(p -> result.set(p.getTimeSyncIntervalMin()));
    		return result.get();
    	}
    	return null;
    }
    
    private void setTimeMasterInterval(Integer value) {
    	if (hasDevice()) {
    		timeMasterProperties.ifPresent(p -> p.setTimeSyncIntervalMin(value));
    	}
    }
    
    protected boolean isTimeMasterCapable() {
    	AtomicBoolean result = new AtomicBoolean(false);
    	if (hasDevice()) {
    		timeMasterProperties.ifPresent(p -> result.set(p.isTimeMasterDevice()));
    		return result.get();
    	}
    	return false;
    }

    @Override
    protected CoreHWDevice.DownloadOptionSetting getDownloadOption()
    {
        if(hasDevice()) {
            return getDevice().getDownloadOptionSetting();
        }

        // MARKER is the fallback setting when no device exists.
        return CoreHWDevice.DownloadOptionSetting.MARKER;
    }

    @Override
    protected String getEquipmentAuthor()
    {
        try
        {
            if (hasEquipment())
            {
                // Missing equipment or invalid equipment info falls back to the superclass author.
                return new EquipmentNodeHelper(getEquipment()).getEquipmentInfo().getAuthorName();
            }
        }
        catch (EquipmentInfo.InvalidEquipmentException ignored)
        {
        }

        return super.getEquipmentAuthor();
    }

    private CoreBACnetEquipmentNode getBACnetEquipment(){
        return (CoreBACnetEquipmentNode) getEquipment();
    }

    private CoreBACnetHWDevice getBacnetDevice(){
        return (CoreBACnetHWDevice) getDevice();
    }
    
    /**
     * Built from the device's driver info and driver; a device without a driver raises
     * CoreNotFoundException and yields an empty Optional.
     */
    private Optional<TimeMasterProperties> getTimeMasterProperties() {
    	if (getDevice() != null) {
    		try {
    			return Optional.of(new TimeMasterProperties(DriverInfo.create(getDevice()), getDevice().getDriver()));
    		} catch (CoreNotFoundException cnfe) {
    			// This will happen to equipment when it does not have a driver
    		}
    	}
    	return Optional.empty();
    }
}
