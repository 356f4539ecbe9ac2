/*
 * Collects, as mutable state, the settings for a device download or clipping: file names,
 * per-instance view and equipment files, per-instance and driver parameter overrides, device ID
 * choices, network numbers and a weekly schedule. Getters marked @Override expose this state
 * through DeviceSettingsOverrideProvider, and the plain setters fill it in. The ARCNET, BACnet/IP
 * and MS/TP number setters also append NetworkSettingDetails entries to a shared networks list,
 * which addNetworks fills as well. Maps, sets and the network list are returned as the fields
 * themselves, not as copies. In each instance-keyed map, the one-argument overloads use key 1.
 */
package com.callazo.opentools.publicapi.executescript;

import com.callazo.opentools.publicapi.DeviceSettingsOverrideProvider;
import com.callazo.opentools.publicapi.NetworkSetting;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class DownloadDetails implements DeviceSettingsOverrideProvider {

    private String clippingBaseName = "";
    /**
     * Filled both by the three network-number setters and by addNetworks. As a LinkedList it keeps
     * insertion order and allows the same kind of network to appear more than once.
     */
    private final Collection<NetworkSetting> networks = new LinkedList<>();
    private boolean includeApplicationSettingNetworks;
    private boolean clippingOnly;

    public String getClippingBaseName() {
        return clippingBaseName;
    }

    public void setClippingBaseName(String clippingBaseName) {
        this.clippingBaseName = clippingBaseName;
    }

    public boolean isClippingOnly() {
        return clippingOnly;
    }

    @Deprecated()
    public boolean isIncludeApplicationSettingNetworks() {
        return includeApplicationSettingNetworks;
    }

    public void setIncludeApplicationSettingNetworks(boolean setting) {
        this.includeApplicationSettingNetworks = setting;
    }

    public void setClippingOnly(boolean clippingOnly) {
        this.clippingOnly = clippingOnly;
    }
    /**
     * Keyed by instance number; the one-argument setter writes key 1, and put replaces any file
     * already stored under that key.
     */
    private Map<Integer, String> equipmentFiles = new HashMap<>();

    /**
     * Returns the map itself rather than a copy, so callers that change it change this object.
     */
    public Map<Integer, String> getEquipmentFiles() {
        return this.equipmentFiles;
    }

    public void setEquipmentFile(String equipmentFile) {
        this.setEquipmentFile(1, equipmentFile);
    }

    public void setEquipmentFile(int index, String equipmentFile) {
        this.equipmentFiles.put(index, equipmentFile);
    }
    private String driverFile = "";

    public String getDriverFile() {
        return driverFile;
    }

    public void setDriverFile(String driverFile) {
        this.driverFile = driverFile;
    }
    private String modelName = "";

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
    /**
     * Keyed by instance number, like equipmentFiles; the no-instance getter and setter both use
     * key 1.
     */
    private Map<Integer, String> viewFiles = new HashMap<>();

    public Map<Integer, String> getViewFiles() {
        return viewFiles;
    }

    public String getViewFile() {
        return getViewFile(1);
    }

    public void setViewFile(String viewFile) {
        setViewFile(1, viewFile);
    }

    /**
     * Returns null when no view file was set for the instance, because HashMap.get finds no key.
     * For example, getViewFile() before any setter yields null, not the empty string the other
     * file fields start with.
     */
    public String getViewFile(int instanceNumber) {
        return viewFiles.get(instanceNumber);
    }

    public void setViewFile(int instanceNumber, String viewFile) {
        viewFiles.put(instanceNumber, viewFile);
    }
    private String screenFile = "";

    public String getScreenFile() {
        return screenFile;
    }

    public void setScreenFile(String screenFile) {
        this.screenFile = screenFile;
    }
    private boolean parameterOnlyDownload = false;

    @Override
    public boolean isParameterOnlyDownload() {
        return parameterOnlyDownload;
    }

    public void setParameterOnlyDownload(boolean parameterOnlyDownload) {
        this.parameterOnlyDownload = parameterOnlyDownload;
    }
    /**
     * Override sets grouped by instance number. A set is created only when the first override for
     * that instance is added, so instances with no overrides have no key in the map.
     */
    private Map<Integer, HashSet<ParameterOverride>> parameterOverrides = new HashMap<>();

    @Override
    public Map<Integer, HashSet<ParameterOverride>> getParameterOverrides() {
        return parameterOverrides;
    }

    public void addParameterOverride(String gqlExpression, String value) {
        addParameterOverride(1, gqlExpression, value);
    }

    /**
     * computeIfAbsent creates the set on first use. For example, two calls for instance 2 create
     * one set under key 2 and add both overrides to it. ParameterOverride defines no equals or
     * hashCode, so the set keeps every added object, even when expression and value match.
     */
    public void addParameterOverride(int instanceNumber, String gqlExpression, String value) {
        var overrides = parameterOverrides.computeIfAbsent(instanceNumber, k -> {
            return new HashSet<>();
        });

        overrides.add(new ParameterOverride(gqlExpression, value));
    }
    /**
     * Driver-level overrides, held apart from the per-instance map and not keyed by any instance
     * number.
     */
    private HashSet<ParameterOverride> driverParameterOverrides = new HashSet<>();

    public void addDriverParameterOverride(String gqlExpression, String value) {
        driverParameterOverrides.add(new ParameterOverride(gqlExpression, value));
    }

    @Override
    public HashSet<ParameterOverride> getDriverParameterOverrides() {
        return driverParameterOverrides;
    }
    /**
     * Device ID choices are separate flags. Each setter changes only its own field, and nothing
     * here checks that just one of them is true. deviceID and deviceIDBase stay null until set.
     */
    private boolean deviceIDAutoGeneratedUsingAssignedBase = false;
    private boolean deviceIDAutoGeneratedUsingDriverBase = false;
    private boolean deviceIDAutoGeneratedUsingCurrentBase = false;
    private boolean deviceIDKeepingCurrent = false;
    private boolean deviceIDAssigned = false;
    private Integer deviceID = null;
    private Integer deviceIDBase = null;

    @Override
    public boolean isDeviceIDAutoGeneratedUsingAssignedBase() {
        return deviceIDAutoGeneratedUsingAssignedBase;
    }

    public void setDeviceIDAutoGeneratedUsingAssignedBase(boolean deviceIDAutoGeneratedUsingAssignedBase) {
        this.deviceIDAutoGeneratedUsingAssignedBase = deviceIDAutoGeneratedUsingAssignedBase;
    }

    @Override
    public boolean isDeviceIDAutoGeneratedUsingDriverBase() {
        return deviceIDAutoGeneratedUsingDriverBase;
    }

    public void setDeviceIDAutoGeneratedUsingDriverBase(boolean deviceIDAutoGeneratedUsingDriverBase) {
        this.deviceIDAutoGeneratedUsingDriverBase = deviceIDAutoGeneratedUsingDriverBase;
    }

    @Override
    public boolean isDeviceIDAutoGeneratedUsingCurrentBase() {
        return deviceIDAutoGeneratedUsingCurrentBase;
    }

    public void setDeviceIDAutoGeneratedUsingCurrentBase(boolean deviceIDAutoGeneratedUsingCurrentBase) {
        this.deviceIDAutoGeneratedUsingCurrentBase = deviceIDAutoGeneratedUsingCurrentBase;
    }

    @Override
    public boolean isDeviceIDAutoGeneratedUsingHomeNetwork() {
        return deviceIDAutoGeneratedUsingCurrentBase;
    }

    public void setDeviceIDAutoGeneratedUsingHomeNetwork(boolean deviceIDAutoGeneratedUsingCurrentBase) {
        this.deviceIDAutoGeneratedUsingCurrentBase = deviceIDAutoGeneratedUsingCurrentBase;
    }

    @Override
    public boolean isDeviceIDKeepingCurrent() {
        return deviceIDKeepingCurrent;
    }

    public void setDeviceIDKeepingCurrent(boolean deviceIDKeepingCurrent) {
        this.deviceIDKeepingCurrent = deviceIDKeepingCurrent;
    }

    @Override
    public boolean isDeviceIDAssigned() {
        return deviceIDAssigned;
    }

    public void setDeviceIDAssigned(boolean deviceIDAssigned) {
        this.deviceIDAssigned = deviceIDAssigned;
    }

    @Override
    public Integer getDeviceIDBase() {
        return deviceIDBase;
    }

    public void setDeviceIDBase(Integer deviceIDBase) {
        this.deviceIDBase = deviceIDBase;
    }

    @Override
    public Integer getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(Integer deviceID) {
        this.deviceID = deviceID;
    }
    /**
     * Null until set. Setting one of the first three also records an entry in networks; setting
     * the home network number does not.
     */
    private Integer arcnetNetworkNumber = null;
    private Integer bacnetIPNetworkNumber = null;
    private Integer MSTPNetworkNumber = null;
    private Integer homeNetworkNumber = null;

    @Override
    public Integer getArcnetNetworkNumber() {
        return arcnetNetworkNumber;
    }

    /**
     * Each call appends a new ARCNET entry with port 1 and an empty MAC address, even when the
     * number is null or was set before. Calling it twice therefore leaves two ARCNET entries,
     * while the getter returns only the last number.
     */
    public void setArcnetNetworkNumber(Integer arcnetNetworkNumber) {
        this.arcnetNetworkNumber = arcnetNetworkNumber;
        networks.add(new NetworkSettingDetails(arcnetNetworkNumber, NetworkSetting.Type.ARCNET));
    }

    @Override
    public Integer getBacnetIPNetworkNumber() {
        return bacnetIPNetworkNumber;
    }

    /**
     * Works as setArcnetNetworkNumber does: each call appends a new BACNET_IP entry with port 1,
     * alongside storing the number.
     */
    public void setBacnetIPNetworkNumber(Integer bacnetIPNetworkNumber) {
        this.bacnetIPNetworkNumber = bacnetIPNetworkNumber;
        networks.add(new NetworkSettingDetails(bacnetIPNetworkNumber, NetworkSetting.Type.BACNET_IP));
    }

    @Override
    public Integer getMSTPNetworkNumber() {
        return MSTPNetworkNumber;
    }

    /**
     * Works as setArcnetNetworkNumber does: each call appends a new MSTP entry with port 1,
     * alongside storing the number.
     */
    public void setMSTPNetworkNumber(Integer mstpNetworkNumber) {
        this.MSTPNetworkNumber = mstpNetworkNumber;
        networks.add(new NetworkSettingDetails(mstpNetworkNumber, NetworkSetting.Type.MSTP));
    }

    @Override
    public Integer getHomeNetworkNumber() {
        return homeNetworkNumber;
    }

    /**
     * Only stores the number; unlike the other network setters, it adds nothing to networks.
     */
    public void setHomeNetworkNumber(Integer homeNetworkNumber) {
        this.homeNetworkNumber = homeNetworkNumber;
    }

    /**
     * Returns the live list, so entries added or removed by callers change what this object
     * reports.
     */
    @Override
    public Collection<NetworkSetting> getNetworks() {
        return networks;
    }

    /**
     * NetworkSettingDetails instances are stored as given, so later calls such as withPort on that
     * object show up in this list. Other implementations are copied into a new
     * NetworkSettingDetails built from their number, type, port and MAC address. A null argument
     * fails the instanceof test and then throws NullPointerException at getNumber.
     */
    public void addNetworks(NetworkSetting network) {
        if (network instanceof NetworkSettingDetails) {
            networks.add(network);
        } else {
            networks.add(new NetworkSettingDetails(network.getNumber(), network.getType(), network.getPortIdentifier(),
                    network.getMacAddress()));
        }
    }
    /**
     * Days default to inactive and the start and stop times to null. The setters store values as
     * given, with no range check on hours or minutes.
     */
    private String weeklyScheduleDescription = "";
    private boolean weeklyActiveSunday = false;
    private boolean weeklyActiveMonday = false;
    private boolean weeklyActiveTuesday = false;
    private boolean weeklyActiveWednesday = false;
    private boolean weeklyActiveThursday = false;
    private boolean weeklyActiveFriday = false;
    private boolean weeklyActiveSaturday = false;
    private Integer weeklyStartHour = null;
    private Integer weeklyStartMinute = null;
    private Integer weeklyStopHour = null;
    private Integer weeklyStopMinute = null;

    @Override
    public boolean isWeeklyActiveSunday() {
        return weeklyActiveSunday;
    }

    public void setWeeklyActiveSunday(boolean weeklyActiveSunday) {
        this.weeklyActiveSunday = weeklyActiveSunday;
    }

    @Override
    public boolean isWeeklyActiveMonday() {
        return weeklyActiveMonday;
    }

    public void setWeeklyActiveMonday(boolean weeklyActiveMonday) {
        this.weeklyActiveMonday = weeklyActiveMonday;
    }

    @Override
    public boolean isWeeklyActiveTuesday() {
        return weeklyActiveTuesday;
    }

    public void setWeeklyActiveTuesday(boolean weeklyActiveTuesday) {
        this.weeklyActiveTuesday = weeklyActiveTuesday;
    }

    @Override
    public boolean isWeeklyActiveWednesday() {
        return weeklyActiveWednesday;
    }

    public void setWeeklyActiveWednesday(boolean weeklyActiveWednesday) {
        this.weeklyActiveWednesday = weeklyActiveWednesday;
    }

    @Override
    public boolean isWeeklyActiveThursday() {
        return weeklyActiveThursday;
    }

    public void setWeeklyActiveThursday(boolean weeklyActiveThursday) {
        this.weeklyActiveThursday = weeklyActiveThursday;
    }

    @Override
    public boolean isWeeklyActiveFriday() {
        return weeklyActiveFriday;
    }

    public void setWeeklyActiveFriday(boolean weeklyActiveFriday) {
        this.weeklyActiveFriday = weeklyActiveFriday;
    }

    @Override
    public boolean isWeeklyActiveSaturday() {
        return weeklyActiveSaturday;
    }

    public void setWeeklyActiveSaturday(boolean weeklyActiveSaturday) {
        this.weeklyActiveSaturday = weeklyActiveSaturday;
    }

    @Override
    public Integer getWeeklyStartHour() {
        return weeklyStartHour;
    }

    public void setWeeklyStartHour(Integer weeklyStartHour) {
        this.weeklyStartHour = weeklyStartHour;
    }

    @Override
    public Integer getWeeklyStartMinute() {
        return weeklyStartMinute;
    }

    public void setWeeklyStartMinute(Integer weeklyStartMinute) {
        this.weeklyStartMinute = weeklyStartMinute;
    }

    @Override
    public Integer getWeeklyStopHour() {
        return weeklyStopHour;
    }

    public void setWeeklyStopHour(Integer weeklyStopHour) {
        this.weeklyStopHour = weeklyStopHour;
    }

    @Override
    public Integer getWeeklyStopMinute() {
        return weeklyStopMinute;
    }

    public void setWeeklyStopMinute(Integer weeklyStopMinute) {
        this.weeklyStopMinute = weeklyStopMinute;
    }

    @Override
    public String getWeeklyScheduleDescription() {
        return weeklyScheduleDescription;
    }

    public void setWeeklyScheduleDescription(String weeklyScheduleDescription) {
        this.weeklyScheduleDescription = weeklyScheduleDescription;
    }
}
