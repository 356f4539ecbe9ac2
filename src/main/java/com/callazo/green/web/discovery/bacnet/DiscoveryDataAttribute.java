/*
 * Defines the attributes that discovery device data can expose, each constant pairing a
 * DataAttribute built from itself with a function that reads the value from a DeviceDataEntry.
 * getValue applies that function, and the valueOf overload maps a DataAttribute back to its
 * constant by identity. Values come back as Object, and one attribute can yield different types,
 * as ChildDeviceCount does.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.GenericDataAttribute;

import java.util.function.Function;

public enum DiscoveryDataAttribute {
    DeBugMode(entry -> {
        // A new settings object is created on every read.
        OptimizeDownloadSettings settings = new OptimizeDownloadSettings();
        return settings.isDebugModeSupportedEnabled(entry.getDevice());
    }),
    State(DeviceDataEntry::getState),
    /**
     * Reads the same value as State.
     */
    StateHtml(DeviceDataEntry::getState),
    Percent(DeviceDataEntry::getPercentComplete),
    StateDetails(DeviceDataEntry::getStateDetails),

    DeviceName(DeviceDataEntry::getDisplayName),
    Model(DeviceDataEntry::getModelName),
    Version(DeviceDataEntry::getVersion),
    ModelDescription(DeviceDataEntry::getModelDescription),
    Driver(DeviceDataEntry::getDriver),
    Bacview(DeviceDataEntry::getBacview),
    View(DeviceDataEntry::getView),
    DeviceDbid(DeviceDataEntry::getDeviceDbid),
    Address(DeviceDataEntry::getAddress),

    DialSetting(DeviceDataEntry::getDialSetting),
    CcnAddress(DeviceDataEntry::getCcnAddress),
    DeviceId(DeviceDataEntry::getDeviceId),
    DeviceId_IsAutoSupported(DeviceDataEntry::getDeviceId_IsAutoSupported),
    DeviceId_IsAuto(entry -> {
        // Embedded routers give null instead of their auto flag.
        if (entry.isEmbeddedRouter()) {
            return null;
        } else {
            return entry.getDeviceId_IsAuto();
        }
    }),
    Network(DeviceDataEntry::getNetwork),
    DiscoveryKey(DeviceDataEntry::getDiscoveryKey),
    DisplayPath(DeviceDataEntry::getDisplayPath),
    TypeIcon(DeviceDataEntry::getIcon),

    DeviceAddress(DeviceDataEntry::getDeviceAddress),

    MediaType(DeviceDataEntry::getMediaType),
    IsProgrammable(DeviceDataEntry::isProgrammable),
    IsBelowProgramLimit(DeviceDataEntry::isBelowProgramLimit),
    RouterToNetworks(DeviceDataEntry::getRouterToNetworks),

    IsEquipment(DeviceDataEntry::isEquipment),
    /**
     * IsNetwork and IsSite are constant false for every entry.
     */
    IsNetwork(entry -> Boolean.FALSE),
    /**
     * Any entry that is not a router counts as a controller.
     */
    IsController(entry -> !entry.isRouter()),
    IsRouter(DeviceDataEntry::isRouter),
    IsSite(entry -> false),
    IsLink(DeviceDataEntry::isLink),

    IsIntegrator(DeviceDataEntry::isIntegrator),
    IsEmbeddedRouter(DeviceDataEntry::isEmbeddedRouter),
    IsEmbeddedRouterEnabled(DeviceDataEntry::isEmbeddedRouterEnabled),
    IsChanging(entry -> entry.getRawState().isChanging()),

    IsImported(DeviceDataEntry::isImported),

    /**
     * The time-master attributes apply only to BacnetDeviceDataEntry; other entries give false, or
     * null for the interval.
     */
    IsLocalTimeMaster(entry -> {
        if (entry instanceof BacnetDeviceDataEntry) {
            return ((BacnetDeviceDataEntry) entry).isLocalTimeMaster();
        }
        return false;
    }),
    IsGlobalTimeMaster(entry -> {
        if (entry instanceof BacnetDeviceDataEntry) {
            return ((BacnetDeviceDataEntry) entry).isGlobalTimeMaster();
        }
        return false;
    }),
    IsTimeMasterCapable(entry -> {
        if (entry instanceof BacnetDeviceDataEntry) {
            return ((BacnetDeviceDataEntry) entry).isTimeMasterCapable();
        }
        return false;
    }),
    TimeMasterInterval(entry -> {
        if (entry instanceof BacnetDeviceDataEntry) {
            return ((BacnetDeviceDataEntry) entry).getTimeMasterInterval();
        }
        return null;
    }),
    DownloadOption(DeviceDataEntry::getDownloadOption),
    Author(DeviceDataEntry::getEquipmentAuthor),
    ChildDeviceCount(entry -> {
        // Example: 10 child devices with 3 unimported give "7 + 3 " followed by the localized
        // short NEEDS_IMPORT label, since the subtraction runs before the strings join; with none
        // unimported the plain integer count is returned.
        int devices = entry.getChildDeviceCount();
        int unimported = entry.getUnimportedChildDeviceCount();
        if (unimported > 0){
            // The label uses the locale of the entry's session, with a new resource built on each
            // read.
            PropertyResource pr = new PropertyResource(entry.getCoreNode().getSession().getOperator().getUserLocale(), "network-messages");
            return devices - unimported + " + " + unimported + " " + pr.lookup("controller_status_short_" + UIState.NEEDS_IMPORT.getKey());
        }else{
            return devices;
        }

    }),


    CoreNode(DeviceDataEntry::getCoreNode),
    /**
     * Gives the dbid of the entry's core node, not the node itself.
     */
    DriverConfig((DeviceDataEntry entry) -> entry.getCoreNode().getDbidObject()),
    DriverStatus(DeviceDataEntry::getDriverStatus),
    DriverStaged(DeviceDataEntry::getDriverStaged),
    ;

    private DataAttribute attr;
    private Function<DeviceDataEntry, Object> valueGetter;

    DiscoveryDataAttribute(final Function<DeviceDataEntry, Object> getter) {
        // Each constant creates its own DataAttribute from itself, which valueOf later matches by
        // reference.
        this.attr = GenericDataAttribute.create(this);
        this.valueGetter = getter;
    }

    public DataAttribute attr() {
        return attr;
    }

    /**
     * Scans every constant comparing with ==, so only the instance from attr() matches; null
     * throws NullPointerException, and an attribute with no match throws IllegalArgumentException.
     */
    public static DiscoveryDataAttribute valueOf(final DataAttribute attribute) {
        if (attribute == null) {
            throw new NullPointerException("Attribute is null");
        }
        for (final var discoveryAttr : values()) {
            if (discoveryAttr.attr() == attribute)
                return discoveryAttr;
        }
        throw new IllegalArgumentException("No DiscoveryDataAttribute with the specified attribute " + attribute);
    }

    public Object getValue(DeviceDataEntry entry) {
        return valueGetter.apply(entry);
    }
}
