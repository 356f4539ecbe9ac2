package com.callazo.green.discovery.bacnet;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.discovery.bacnet.progress.MismatchDetails;
import com.callazo.green.discovery.bacnet.progress.NetworkConflictInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class represents a discovered device.
 */
public class UIDeviceData implements DeviceData {

    /**
     * Null until the device is tied to a database record.
     */
    private Long dbid;
    private byte[] macAddress;
    private MediaType mediaType;
    private int devInstance;
    /**
     * is router flag
     */
    private boolean isRouter;
    private String deviceName = "No Name";
    /**
     * network value
     */
    private int net;

    private boolean isProgrammable = false;
    /** Rotary address of PX device if any. The value of "0" indicates no rotary address*/
    private String rotaryAddress = "0";
    private boolean scheduleDownloadNeeded = false;

    /**
     * Defaults are empty collections, so getters never return null unless a setter is given null.
     */
    private List<MismatchDetails> mismatchInfo = Collections.emptyList();//indicates that a programmable device has other than 2 programs loaded in the CPX
    private List<NetworkConflictInfo> conflicts = Collections.emptyList();//device has network conflict
    private Set<Long> mismatchedEqs =  Collections.emptySet();//indicates there is a bad mapping between field LNs and tree LNs

    /** User Interface Support for state of devices in discovery viewer*/
    private int percent;
    /**
     * Null until set; toString dereferences it and throws NullPointerException while it is null.
     */
    private DiscoveryState coreState = null;
    String errorType;
    String errorDetail;
    TaskSet taskSet;

    public Long getDbid() {
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getMacAddress() {
        return macAddress;
    }

    /**
     * {@inheritDoc}
     */
    public void setMacAddress(byte[] macAddress){
        // The array is stored as given, so later changes by the caller show through here.
        this.macAddress = macAddress;
    }

    /**
     * {@inheritDoc}
     */
    public MediaType getMediaType(){
        return mediaType;
    }

    /**
     * {@inheritDoc}
     */
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * {@inheritDoc}
     */
    public int getDevInstance() {
        return devInstance;
    }

    /**
     * {@inheritDoc}
     */
    public void setDevInstance(int devInstance) {
        this.devInstance = devInstance;
    }

    /**
     * Returns <code>true</code> if this device is a router.
     * @return is router
     */
    public boolean isRouter() {
        return isRouter;
    }

    /**
     * Sets the is-router flag.
     * @param router <code>true</code> if device is a router
     */
    public void setRouter(boolean router) {
        this.isRouter = router;
    }

    /**
     * Gets the name of this device. A device always has a name.
     * @return  device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Sets the name of this device.
     * @param deviceName device name
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Gets discovered network of device
     * @return network
     */
    public int getNet() {
        return net;
    }

    /**
     * Sets discovered network of device.
     * @param net the network.
     */
    public void setNet(int net) {
        this.net = net;
    }

    /**
     * Get discovery state of device
     * @return state
     */
    public DiscoveryState getCoreState() {
        return coreState;
    }

    /**
     * Set discovery state of device
     * @param coreState discovery state of device
     */
    public void setCoreState(DiscoveryState coreState) {
        this.coreState = coreState;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isProgrammable() {
        return isProgrammable;
    }

    /**
     * Method sets whether device is programmable
     * @param hasManyPrograms true if device has 2 or more programs
     */
    public void setIsProgrammable(boolean hasManyPrograms) {
        // Per the caller's meaning, true when the device has two or more programs.
        isProgrammable = hasManyPrograms;
    }

     /** Sets the mismatch data.
     * @param details the mismatch data
     */
    void setMismatchInfo(List<MismatchDetails> details) {
        mismatchInfo = details;
    }

    /**
     * {@inheritDoc}
     */
    public List<MismatchDetails> getMismatchInfo() {
        return mismatchInfo;
    }

    /**
     * {@inheritDoc}
     */
    public List<NetworkConflictInfo> getNetworkConflicts() {
        return conflicts;
    }

    /**
     * {@inheritDoc}
     */
    public void setNetworkConflicts(List<NetworkConflictInfo> conflicts) {
        this.conflicts = conflicts;
    }

    /**
     * Returns the error detail displayed on error viewer of discovery widget
     * @return the error detail
     */
    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setError(String errorType, String errorDetail) {
        this.errorType = errorType;
        this.errorDetail = errorDetail;
    }

    /**
     * {@inheritDoc}
     */
    public void setRotaryAddress(String addr) {
        rotaryAddress = addr;
    }

    /**
     * {@inheritDoc}
     */
    public String getRotaryAddress() {
        return rotaryAddress;
    }

     /** Sets the mismatched equipment dbids.
     * @param eqDbids the equipment dbids
     */
    public void setMismatchedEquipments(Set<Long> eqDbids) {
        mismatchedEqs = eqDbids;
    }

    /**
     * {@inheritDoc}
     */
    public Set<Long> getMismatchedEquipments() {
        return mismatchedEqs;
    }

    /**
     * {@inheritDoc}
     */
    public void setDownloadTaskSet(TaskSet tasks) {
        this.taskSet = tasks;
    }

    /**
     * Method returns resource key representing the task set created for downloading program
     * @return download key
     */
    public String getDownloadTaskSet() {
        // Throws NullPointerException if setDownloadTaskSet was never called.
        return taskSet.toResourceKey();
    }

    /**
     * Method returns true if device needs schedule download
     * @return value of scheduleDownloadNeeded
     */
    public boolean isScheduleDownloadNeeded() {
        return scheduleDownloadNeeded;
    }

    /**
     * {@inheritDoc}
     */
    public void setScheduleDownloadNeeded(boolean scheduleDownloadNeeded) {
        this.scheduleDownloadNeeded = scheduleDownloadNeeded;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // coreState must be set before calling, or this throws.
        sb.append("Core State ").append(coreState.toString()).append("\n");
        sb.append("Device instance ").append(devInstance).append("\n");
        sb.append("Address ").append(CommUtility.createMacAddressString(macAddress)).append("\n");
        sb.append("Network ").append(net).append("\n");
        sb.append("Media type ").append(mediaType).append("\n");
        sb.append("Is-Router ").append(isRouter).append("\n");
        // Error fields are shown only for error states, and conflicts only for ROUTER_CONFLICT.
        if (coreState == DiscoveryState.ERROR || coreState == DiscoveryState.DOWNLOAD_FAILED) {
            sb.append("Error Type").append(errorType).append("\n");
            sb.append("Error Detail").append(errorDetail).append("\n");
        }
        if (coreState == DiscoveryState.ROUTER_CONFLICT) {
            sb.append("Detected network conflicts").append("\n");
            for (NetworkConflictInfo conflict : conflicts) {
                sb.append(conflict.toString());
                sb.append("\n");
            }
        }


        return sb.toString();
    }

    /**
     * percent, errorType, errorDetail, taskSet and scheduleDownloadNeeded are not compared. The
     * hashCode override uses the same fields as this equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UIDeviceData)) return false;
        UIDeviceData data = (UIDeviceData)obj;
        return net == data.net
                && devInstance == data.devInstance
                && isRouter == data.isRouter
                && isProgrammable == data.isProgrammable
                && Arrays.equals(macAddress, data.macAddress)
                && same(dbid, data.dbid)
                && same(mediaType, data.mediaType)
                && same(coreState, data.coreState)
                && same(rotaryAddress, data.rotaryAddress)
                && same(deviceName, data.deviceName)
                && same(mismatchInfo, data.mismatchInfo)
                && same(mismatchedEqs, data.mismatchedEqs)
                && same(conflicts, data.conflicts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                net, devInstance, isRouter, isProgrammable, Arrays.hashCode(macAddress),
                dbid, mediaType, coreState, rotaryAddress, deviceName,
                mismatchInfo, mismatchedEqs, conflicts});
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean same(Object o1, Object o2){
        if (o1==null) return o2==null;
        return o1.equals(o2);
    }
}
