/*
 * Builds discovered-device beans from one of two sources: database nodes or live CcnDeviceInfo.
 * createForDevice maps CCN objects to database nodes through the resolver made in the constructor,
 * then fills the bean via collectDeviceInfo and updateFromDatabase, which also set the rescan
 * state and download status. createForCcnDevice instead copies values already held in
 * CcnDeviceInfo, and CvuDiscoveryContext uses it to build the beans it hands to its observer.
 * Download status comes from the NetworkStatus task for the owning device and becomes a state, a
 * percent and a localized failure message.
 */
package com.callazo.green.ccn.discovery;

import com.callazo.green.ccn.CcnCoreNodeResolver;
import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.discovery.notification.CcnDownloadStatus;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.impl.NetworkStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DiscoveredDeviceFactory {
    /**
     * Created once per factory and shared by every method that turns CCN objects into database
     * nodes.
     */
    private final CcnCoreNodeResolver resolver;

    public DiscoveredDeviceFactory() {
        resolver = CcnFactory.instance().createCcnCoreNodeResolver();
    }

    @Deprecated
    public StandardCcnDiscoveredDevice collectDeviceInfo(CoreCcnHWDevice device, CoreEquipmentNode equipment) {
        // The bean's CCN address is built from the device node's bus and element numbers, not read
        // from the network.
        CcnAddress ccnAddress = new CcnAddress(device.getBusNumber(), device.getElementNumber());
        StandardCcnDiscoveredDevice bean = new StandardCcnDiscoveredDevice(ccnAddress);
        updateFromDatabase(bean, device, equipment);
        return bean;
    }

    private void updateFromDatabase(StandardCcnDiscoveredDevice bean, CoreCcnHWDevice device, CoreEquipmentNode equipment) {
        bean.setRouter(device.getNodeType() == 601);
        bean.setModel(device.getAttribute(CoreNode.MODEL_NUMBER, ""));
        bean.setModelName(device.getAttribute(CoreNode.MODEL_NAME, ""));
        bean.setDescription(device.getAttribute(CoreNode.DESCRIPTION, ""));
        // Every field here comes from stored node attributes, and a missing attribute becomes an
        // empty string rather than null.
        bean.setDbid(device.getDbidObject());
        CcnEquipmentData eqInfo = new CcnEquipmentData();
        eqInfo.loadValues(equipment);
        bean.setEquipmentInfo(eqInfo);
        bean.setEqDisplayName(equipment.getDisplayName());
        // More than one child of node type 71 means the device serves multiple equipment
        if(device.hasChildrenOfType((short) 71)) {
            List links = device.getChildrenByType((short) 71);
            if(links.size() > 1) {
                bean.setOneOfMultipleEquipment(true);
            }
        }
        // Overwrites the state with either RESCAN_REQUIRED or UNKNOWN, so any state passed in
        // elsewhere does not survive this path.
        bean.setState(isMarkedForDiscovery(device));

        CcnDownloadStatus downloadStatus = getDownloadStatus(equipment);
        bean.setDownloadStatus(downloadStatus);
    }

    private CcnDiscoveredState isMarkedForDiscovery(CoreCcnHWDevice devNode) {
        return devNode.isMarkedForDiscovery() ? CcnDiscoveredState.RESCAN_REQUIRED : CcnDiscoveredState.UNKNOWN;
    }

    /**
     * Any CJException from the lookup, the task mapping or the locale chain yields UNKNOWN instead
     * of failing the whole bean.
     */
    private CcnDownloadStatus getDownloadStatus(CoreNode deviceOrEquipment) {
        try {
            NetworkStatus status = new NetworkStatus();
            // The task is looked up for the device that owns the node, so an equipment node
            // reports its device's download.
            NetworkTask task = status.getTaskFor(deviceOrEquipment.findMyDevice());
            return getDownloadStatus(task, deviceOrEquipment.getSession().getOperator().getUserLocale());
        } catch (CJException e) {
            return CcnDownloadStatus.UNKNOWN;
        }
    }

    /**
     * Same mapping as the private overload, but it reaches the node by resolving a device manager
     * to its BACnet device first.
     */
    public CcnDownloadStatus getDownloadStatus(CcnDeviceManager ccnDeviceManager) {
        try{
            CoreBACnetHWDevice bacnetDevice = resolver.toCoreBACnetHWDevice(ccnDeviceManager);
            NetworkStatus status = new NetworkStatus();
            NetworkTask task = status.getTaskFor(bacnetDevice);
            return getDownloadStatus(task, bacnetDevice.getSession().getOperator().getUserLocale());
        }catch(CJException e) {
            return CcnDownloadStatus.UNKNOWN;
        }
    }

    /**
     * The checks run in priority order: an actively queued task is DOWNLOADING even if it also
     * reports failure. A task in none of the three states stays DEFAULT with 0 percent and an
     * empty error, and the percent is only read while downloading.
     */
    private CcnDownloadStatus getDownloadStatus(NetworkTask task, Locale locale) {
        CcnDownloadState state = CcnDownloadState.DEFAULT;
        int percent = 0;
        String error = "";
        if (task.getWaitState().isActivelyQueued()) {
            state = CcnDownloadState.DOWNLOADING;
            percent = task.getPercent();
        }
        else if (task.getWaitState().isFailure()) {
            NetworkStatus status = new NetworkStatus();
            state = CcnDownloadState.DOWNLOAD_FAILED;
            // The failure text is localized with the locale of the operator owning the node's
            // session.
            error = status.getFailureMessage(task, locale);
        }
        else if (task.getWaitState().isSuspended()) {
            state = CcnDownloadState.DOWNLOAD_REQUIRED;
        }
        return new CcnDownloadStatus(state, percent, error);
    }

    public StandardCcnDiscoveredDevice createForDevice(CcnDevice device, CcnEquipment equipment) {
        CoreCcnHWDevice deviceNode = resolver.toCoreCcnHWDevice(device);
        CoreBACnetEquipmentNode equipmentNode = resolver.toCoreEquipmentNode(equipment);
        StandardCcnDiscoveredDevice discoveredDevice = collectDeviceInfo(deviceNode, equipmentNode);
        // Stored after collectDeviceInfo so the bean keeps the resolved equipment node as well as
        // the values copied from it.
        discoveredDevice.setEquipmentNode(equipmentNode);
        return discoveredDevice;
    }

    /**
     * Makes one bean per equipment, all for the same device, in list order; an empty list gives an
     * empty result.
     */
    public List<CcnDiscoveredDevice> createForEquipment(CcnDevice device, List<CcnEquipment> assignedEquipment) {
        List<CcnDiscoveredDevice> assignedDevices = new ArrayList<CcnDiscoveredDevice>();
        for(CcnEquipment equipment : assignedEquipment) {
            assignedDevices.add(createForDevice(device, equipment));
        }
        return assignedDevices;
    }

    public CcnDiscoveredDevice createForCcnDevice(CcnDeviceInfo device, CoreEquipmentNode equipment) {
        StandardCcnDiscoveredDevice bean = new StandardCcnDiscoveredDevice(device.getCcnAddress());
        addDeviceInfo(bean, device);
        addEquipmentInfo(bean, device, equipment);
        return bean;
    }

    private void addEquipmentInfo(StandardCcnDiscoveredDevice bean, CcnDeviceInfo device, CoreEquipmentNode equipment) {
        // With no equipment node, the device's own equipment info supplies both the data and the
        // display name, so that info must be non-null.
        if(equipment == null) {
            bean.setEquipmentInfo(device.getEquipmentInfo());
            bean.setEqDisplayName(device.getEquipmentInfo().getDisplayName());
        } else {
            CcnEquipmentData eqInfo = new CcnEquipmentData();
            eqInfo.loadValues(equipment);
            bean.setEquipmentInfo(eqInfo);
            bean.setEqDisplayName(equipment.getDisplayName());
        }
        bean.setOneOfMultipleEquipment(device.hasMultipleEquipment());
    }

    void addDeviceInfo(StandardCcnDiscoveredDevice bean, CcnDeviceInfo device) {
        bean.setDbid(device.getDbid());
        bean.setModel(device.getModelInDB());
        bean.setModelName(device.getModelNameInDB());
        bean.setDescription(device.getDescriptionInDB());
        bean.setOneOfMultipleEquipment(device.hasMultipleEquipment());
        bean.setFieldData(device.getFieldData());
        bean.setEquipmentBuilderData(device.getEquipmentBuilderData());
    }

}
