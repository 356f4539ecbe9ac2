/*
 * Models a BACnet discovery-table row around a hardware device, an equipment node, or both.
 * getAttribute passes column reads to DiscoveryDataAttribute, which calls the getters here. For
 * id, path, name and icon, the equipment comes first; most device-level values are null when there
 * is no device. State comes from the discovery cache in the data-access layer. Driver status and
 * download detail also check the device's current network task from NetworkStatus. Router checks
 * by node type feed the display path, child counts and network lists. Equality uses only the two
 * nodes.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.common.RefName;
import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.core.utility.ConditionCheck;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DriverNameComparator;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.discovery.bacnet.DeviceAddress;
import com.callazo.green.discovery.bacnet.DiscoveryKey;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

import java.io.File;
import java.util.List;
import java.util.Set;

public abstract class DeviceDataEntry implements DataEntry {
    /**
     * Supplies the discovery cache manager and the filtered child lists used for state and child
     * counts.
     */
    protected BacnetDiscoveryDataAccessLayer dataAccess;
    /**
     * Optional nested row; isVirtual reports only whether it is set.
     */
    protected DeviceDataEntry virtual;

    private CoreHWDevice device;
    private CoreEquipmentNode equipment;

    protected DeviceDataEntry(CoreEquipmentNode equipment, BacnetDiscoveryDataAccessLayer dataAccess) {
        this.equipment = equipment;
        try {
            // An equipment node with no device leaves device null, making an equipment-only entry;
            // a device that is found is cast to CoreHWDevice.
            device = (CoreHWDevice) equipment.findMyDevice();
        } catch (CoreNotFoundException ignored) {
        }

        this.dataAccess = dataAccess;
    }

    protected DeviceDataEntry(CoreHWDevice device, BacnetDiscoveryDataAccessLayer dataAccess) {
        this.device = device;
        this.dataAccess = dataAccess;
    }


    public static DataAttribute findAttribute(String attrName) {
        // The name must match a DiscoveryDataAttribute constant exactly, or valueOf fails.
        return DiscoveryDataAttribute.valueOf(attrName).attr();
    }

    public Object getAttribute(DataAttribute attribute) {
        // Attributes from any other set read as null.
        if (attribute.getValue() instanceof DiscoveryDataAttribute) {
            return (((DiscoveryDataAttribute) attribute.getValue()).getValue(this));
        }
        return null;
    }

    protected void addAuditDetail(String auditDetails) {
        // Equipment-only entries and sessions without an audit log record nothing.
        if (hasDevice() && getDevice().getSession().getAuditLog() != null) {
            getDevice().getSession().getAuditLog().addDetail(auditDetails);
        }
    }

    public abstract void setAttribute(DataAttribute attribute, Object value) throws CJException;

    protected UIState getRawState() {
        // Stays UNKNOWN when the entry has neither equipment nor device.
        UIState state = UIState.UNKNOWN;
        if (hasEquipment()) {
            // The cache is keyed by equipment when it exists, even if there is also a device.
            state = dataAccess.getDiscoveryCacheManager().getCachedState(getEquipment());
        } else if (hasDevice()) {
            state = dataAccess.getDiscoveryCacheManager().getCachedState(getDevice());
        }
        return state;
    }

    abstract protected UIState getState();

    protected Object getStateDetails() {
        UIState state = getRawState();

        // Details are given only for custom error states and are looked up by device, even when
        // the state itself came from the equipment.
        if (state.isCustomError() && dataAccess.getDiscoveryCacheManager() != null) {
            return dataAccess.getDiscoveryCacheManager().getCachedStateDetails(getDevice());
        }
        return null;
    }

    public DataAccessLayer getDataAccessLayer() {
        return dataAccess;
    }

    public Object getId() {
        if (hasEquipment()) {
            // Equipment id wins; a device-only entry uses the device id.
            return equipment.getDbidObject();
        } else
            return device.getDbidObject();
    }

    public String getPath() {
        if (hasEquipment()) {
            return equipment.getPath();
        } else
            return device.getPath();
    }

    public DataEntry getVirtualEntry() {
        return virtual;
    }

    public boolean hasAttribute(DataAttribute attribute) {
        try {
            // Any failure to map the attribute, runtime errors included, means the attribute is
            // not supported.
            DiscoveryDataAttribute.valueOf(attribute);
            return true;
        } catch (Throwable exception) {
            return false;
        }
    }

    public boolean isVirtual() {
        return virtual != null;
    }

    protected boolean hasEquipment() {
        return equipment != null;
    }

    protected CoreEquipmentNode getEquipment() {
        return equipment;
    }

    protected boolean hasDevice() {
        return device != null;
    }

    protected CoreHWDevice getDevice() {
        return device;
    }

    protected String getDisplayName() {
        if (hasEquipment()) {
            return equipment.getDisplayName();
        } else if (hasDevice()) {
            return device.getDisplayName();
        } else {
            return null;
        }
    }

    protected String getDisplayPath() {
        // With SimpleNetTree, any entry that has a device uses the router prefix plus the device
        // name, even if it also has equipment.
        if (Feature.SimpleNetTree.isSupported() && hasDevice()) {
            return getRouterNameAsPath() + " / " + getDevice().getDisplayName();
        }


        if (hasEquipment()) {
            // Equipment paths pass 4 to getDisplayPath, one more than the 3 used for devices.
            return getEquipment().getDisplayPath(4);
        } else if (hasDevice()) {
            return getDevice().getDisplayPath(3);
        } else {
            return "";
        }
    }

    protected String getRouterNameAsPath() {
        // A device that is itself a router gives its own name as the prefix.
        if (isRouter()) {
            return device.getDisplayName() + " / ";
        }
        // Otherwise the node two levels up, above the device's network, is checked; this assumes
        // the device has both a parent and a grandparent.
        if (isRouter(device.getParent().getParent())){
            return device.getParent().getParent().getDisplayName() + " / ";
        }
        return "";
    }


    protected String getIcon() {
        if (hasEquipment()) {
            return Icon.getIconUrl(equipment);
        } else if (hasDevice()) {
            return Icon.getIconUrl(device);
        } else {
            return null;
        }
    }

    protected int getPercentComplete() {
        return 0;
    }

    /**
     * Equipment if present, otherwise the device, which may be null.
     */
    protected CoreNode getCoreNode()    {
        if (hasEquipment()) {
            return equipment;
        } else {
            return device;
        }
    }

    protected String getDialSetting()   {

        // By default the dial setting is just the address; subclasses can override either method.
        return getAddress();
    }

    protected String getCcnAddress()    {
        return null;
    }

    protected String getAddress() {
        if (!hasDevice())   {
            return null;
        }
        return getDevice().getAddressDisplay();
    }

    public DeviceAddress getDeviceAddress() {
        return getDeviceAddress(getDevice());
    }

    public static DeviceAddress getDeviceAddress(CoreHWDevice device)    {
        // Only a device placed directly under a network gets an address, made from the network
        // number and the device number; otherwise null.
        CoreNode node = device.getParent();
        if (node instanceof CoreNetwork) {
            return new DeviceAddress(((CoreNetwork)node).getNetworkNumber(), device.getDeviceNumber());
        } else
            return null;
    }

    protected String getNetwork() {
       if (!hasDevice()){
          return null;
       }
      // Assumes the device's parent is a CoreNetwork.
      return String.valueOf(((CoreNetwork)device.getParent()).getNetworkNumber()) ;
    }

    protected DiscoveryKey getDiscoveryKey() {
       if (!hasDevice()){
          return null;
       }
      // The discovery key comes from the device's parent network, not from the device itself.
      return new CoreDiscoveryKey(((CoreNetwork) device.getParent()));
    }

    protected String getDriver() {
       if (!hasDevice()){
          return null;
       }
      return getDevice().getDriver().getDefinitionName();
    }

    protected String getDriverStaged() {
        if (!hasDevice()) {
            return null;
        }
        return getDevice().getStagedDownload();
    }


    /**
     * Reports the status of the driver of this device, based on its current network task and
     * on whether a newer driver than the current one is available.
     *
     * @return UI state of the device driver, or null if there is no device.
     */
    protected UIState getDriverStatus()   {
        if (!hasDevice()){
           return null;
        }

         // Uses the subclass's state mapping, not the raw cached state.
         UIState state = getState();



        CoreHWDevice device = getDevice();
        // Returned when none of the checks below picks a status.
        UIState driverStatus = UIState.UNKNOWN;
        try {
            NetworkStatus status = new NetworkStatus();
            NetworkTask task = status.getTaskFor(getDevice());
            TaskSet taskSet = task.getTaskSet();
            NetworkWaitState waitState = task.getWaitState();
            // Priority: an active download, then a queued task, then a custom error state, then a
            // memory task set, then staged install or file tasks; if none applies, the driver
            // version check runs.
            if (waitState.isActive()) {
                return UIState.DOWNLOADING;
            } else if (waitState.isQueued()) {
               return UIState.PROCESSING;
            } else if (state.isCustomError()) {
                return state;
            }

            if (taskSet.isMemory()) {
                return UIState.NEEDS_DOWNLOAD;
            }

            String stagedDownload =device.getStagedDownload();

            // An empty staged-download string means nothing is staged, so install and file task
            // sets fall through to the driver check.
            if (!stagedDownload.isEmpty()){
                if (taskSet.isInstall()) {
                return UIState.NEEDS_DOWNLOAD_INSTALL;
                } else if (taskSet.isFiles()) {
                return UIState.NEEDS_DOWNLOAD_FILES;
                }

            }

        }catch (NetworkTaskNotFoundException ignore) {
            // With no network task, a custom error state still takes priority over the driver
            // check.
            if (state.isCustomError()) {
                return state;
            }
        }
        // The comparator uses the device's default driver definition pattern; a positive result
        // means latestDriver ranks above the current one.
        final DriverNameComparator driverNameComparator = new DriverNameComparator(device.getDefaultDriverDefinitionPattern());
        final String latestDriver = device.getLatestDriverDefinition();
        String currentDriver = device.getDriver().getDefinitionName();
        currentDriver = currentDriver.replace(RefName.DISCOVERED_DRIVER_SUFFIX.toString(), "");  // compare without the discovered-driver suffix
        // New drivers are offered only when a latest definition is known and the device is not
        // marked as not uploaded.
        if (latestDriver != null && !device.isNotUploaded()) {
            if (driverNameComparator.compare(latestDriver, currentDriver) > 0) {
                return UIState.NEW_DRIVER_AVAILABLE;
            }
        }
        return driverStatus;

    }

    /**
     * Describes what an active download is doing: a memory task gives ALL, and a non-empty staged
     * download gives INSTALL or STAGE; a queued or missing task gives NONE.
     */
    public UIStateDetail getDownloadDetail() {
        try {
            NetworkStatus status = new NetworkStatus();
            NetworkTask task = status.getTaskFor(getDevice());
            TaskSet taskSet = task.getTaskSet();
            NetworkWaitState waitState = task.getWaitState();

            if (waitState.isActive()) {
               if (taskSet.isMemory()) {
                    return UIStateDetail.ALL;
                }
                String stagedDownload = device.getStagedDownload();
                if (!stagedDownload.isEmpty()) {
                    if (taskSet.isInstall()) {
                        return UIStateDetail.INSTALL;
                     } else if (taskSet.isFiles() ){
                        return UIStateDetail.STAGE;
                    }
                }
            }
        } catch (NetworkTaskNotFoundException ignore) {
       }
        return UIStateDetail.NONE;

    }

    protected String getBacview() {
        if (!hasDevice()) {
            return null;
        }
        // Null without a device, "" when the device has no screen file, otherwise the file name
        // only.
        File screen = ScreenFileHelper.getScreenFile(getDevice());
        if (screen != null) {
            return screen.getName();
        } else {
            return "";
        }
    }

    protected String getView() {

        // Lists up to three downloadable view names without extensions, in set iteration order;
        // for example, five views A to E give "A, B, C, ... ".
        if (hasEquipment()) {
            StringBuilder builder = new StringBuilder();
            Set<ActionSetFileInfo> downloadableViews = ActionSetFileManager.getDownloadableViews(equipment);
            int count = 0;
            for (ActionSetFileInfo view : downloadableViews) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(FileNameUtils.removeExtension(view.getFile()));
                count++;
                // Stops after the third name; the size check below adds the ellipsis for any
                // further views.
                if (count >= 3) {
                    break;
                }
            }
            if (downloadableViews.size() > 3) {
                builder.append(", ... ");
            }

            return builder.toString();
        }

        return "";
    }

    protected String getDeviceDbid() {
        if (hasDevice()) {
            return device.getDbidObject().toString();
        } else {
            return null;
        }
    }

    protected String getDeviceId() {
        if (!hasDevice()){
          return null;
       }
        return String.valueOf(device.getDeviceNumber());
    }

    /**
     * Capability flags default to false in this class; isImported below is the exception.
     */
    protected boolean getDeviceId_IsAuto() {
        return false;
    }
    protected boolean getDeviceId_IsAutoSupported() {
        return false;
    }

    protected String getVersion() {

        return "";      // not available
    }

    protected boolean isEquipment() {
        return hasEquipment();
    }

    protected boolean isRouter() {
        if (!hasDevice()) {
            return  false;
        }

        return isRouter(device);
    }

    protected MediaType getMediaType() {
        if (hasDevice()) {
            // Assumes the device's parent is a CoreNetwork.
            return ((CoreNetwork)getDevice().getParent()).getMediaType();
        } else {
            return null;
        }
    }


    // node types 233, 231 and 305 are checked by raw value
    protected boolean isRouter(CoreNode device) {
        if (device.getNodeType() == 233) {
            // Type 233 counts as a router only when it is not a UNI device; 231 and 305 always
            // count.
            return !isUNI(device);
        }
        return device.getNodeType() == 231 || device.getNodeType() == 305;
    }


    protected boolean isUNI(CoreNode device) {
        return ConditionCheck.isUniDevice(device);
    }

    protected boolean isIntegrator() {
      return false;
   }

    protected boolean isLink() {
      return false;
   }

    /**
     * Fixed answers for the base entry; subclasses may override them.
     */
    protected boolean isEmbeddedRouter()    {
        return false;
    }

    public boolean isEmbeddedRouterEnabled() {
        return false;
    }

    protected boolean isImported()  {
        // Returning true makes getDeviceDefinition try the stored definition path first.
        return true;
    }

    protected boolean isProgrammable() {
               return false;
    }

    protected boolean isBelowProgramLimit() {
        return false;
    }


    protected int getUnimportedChildDeviceCount() {
        return 0;
    }

    protected int getChildDeviceCount() {
        // Routers sum the filtered devices on each of their filtered child networks; for example,
        // networks holding 4 and 2 devices give 6. Non-routers give 0.
        if (isRouter()) {
            int devicesOnNetwork = 0;
            List<DataEntry> networks = dataAccess.getFilteredChildren(this, BacnetDiscoveryDataAccessLayer.NETWORKS);
            for (DataEntry network : networks) {
                devicesOnNetwork += dataAccess.getFilteredChildren(network, BacnetDiscoveryDataAccessLayer.DEVICES).size();
            }
            return devicesOnNetwork;
        }
        return  0;
    }

    protected CoreHWDevice.DownloadOptionSetting getDownloadOption(){
        // Default download option for rows that do not override it.
        return CoreHWDevice.DownloadOptionSetting.MARKER;
    }

    protected String getEquipmentAuthor() {
        return null; // author used in building the equipment
    }

    protected String getRouterToNetworks(){
        if (hasDevice()) {
            if (isRouter()) {
                // The numbers of the router's subnetworks are joined by ", "; for example,
                // networks 10 and 20 give "10, 20".
                CoreNetwork[] networks = WebBacnetDiscovery.getSubNetworks(device);
                String networkString = null;
                for (CoreNetwork network : networks) {
                    if (networkString == null) {
                        networkString = String.valueOf(network.getNetworkNumber());
                    } else {
                        networkString = networkString + ", " + network.getNetworkNumber();
                    }

                }

                // A router with no subnetworks gives ""; a non-router or an entry without a device
                // gives null.
                return networkString == null ? "" : networkString;
            }
        }
        return null;
    }



    protected String getModelName() {
        if (!hasDevice()) {
            return null;
        } else {
            // A missing model name shows as "" rather than null.
            String model = device.getAttribute(CoreNode.MODEL_NAME);
            if (model == null) {
                model = "";
            }
            return model;
        }
    }
    protected String getModelDescription() {
        if (!hasDevice()) {
            // Unlike getModelName, an entry without a device gives "" here.
            return "";
        }
        try {
            final DeviceDefinition definition = getDeviceDefinition();
            // Only known, non-user-defined definitions supply a display name; if the definition's
            // node is not found, the model-name fallback below is used.
            if (definition.isKnown() && !definition.isUserDefined()) {
                try {
                    return definition.getNode(device.getSession()).getDisplayName();
                } catch (CoreNotFoundException ignored) {
                }
            }

        } catch (CoreNotFoundException ex) {
             /*ignore this, if device definition not found use the manufacturers
             * model name preceded by an * if we know it
             * */

        }

        String model = device.getAttribute(CoreNode.MODEL_NAME);
        // The fallback marks a raw model name with "*"; for example, model "X1" gives "*X1", and
        // no model gives "".
        return (model == null) ? "" : "*" + model;

    }

    /**
     * Try to get the device definition for this device.
     * We check the definition (done only for imported devices) and if not found, the vendor and model name.
     *
     * @return Device definition for this device.
     * @throws CoreNotFoundException If no definition is found for the vendor and model name.
     */
    private DeviceDefinition getDeviceDefinition() throws CoreNotFoundException {
        DeviceDefinition definition = null;
        final String model = device.getAttribute(CoreNode.MODEL_NAME);
        try {
            // Always true in the base class, so the stored definition path is tried unless a
            // subclass overrides isImported.
            if (isImported()) {
                definition = DeviceDefinition.getDefinitionByPath(device.getAttribute(CoreNode.DEFINITION));
            }
        } catch (CoreNotFoundException ignored) {

        }
        if (definition == null) {  // fall back to the vendor and model name
            // A missing vendor id reads as 0.
            int vendorId = device.getIntAttribute(CoreNode.VENDOR_ID, 0);
            DeviceDefinition.Vendor vendor = DeviceDefinition.getVendorFromId(vendorId);
            // May throw CoreNotFoundException, which getModelDescription catches to use its
            // model-name fallback.
            return DeviceDefinition.getDefinitionForModelName(model, vendor);
        }
        return definition;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means entries of different subclasses are never equal, even when they
        // wrap the same nodes.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceDataEntry that = (DeviceDataEntry) o;

        // virtual and dataAccess are not compared
        if (device != null ? !device.equals(that.device) : that.device != null) return false;
        return !(equipment != null ? !equipment.equals(that.equipment) : that.equipment != null);
    }

    @Override
    public int hashCode() {
        // uses only the fields compared by equals
        int result = device != null ? device.hashCode() : 0;
        result = 31 * result + (equipment != null ? equipment.hashCode() : 0);
        return result;
    }
}
