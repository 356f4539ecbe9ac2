/*
 * Holds the state of one simulated BACnet device for the discovery UI, as a plain bean behind the
 * DeviceData interface. Callers fill it through setters, and the finder stores it per device
 * address and hands it to observers. toString prints a summary whose tail depends on the discovery
 * state. equals and hashCode work from the same identity fields, so the beans can serve as keys or
 * members of hashed collections.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.DiscoveryState;
import com.callazo.green.discovery.bacnet.progress.MismatchDetails;
import com.callazo.green.discovery.bacnet.progress.NetworkConflictInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MockDeviceData implements DeviceData
{
    /**
     * Starts null; toString prints "null" for it until a state is set.
     */
    private DiscoveryState coreState = null;
    /**
     * Progress value, read and written only through its accessors and left out of equals.
     */
    private int percent;
    private Long dbid;
    /**
     * Default shown until setDeviceName runs; a null passed there replaces it.
     */
    private String deviceName = "No Name";

    private int net;
    private byte[] macAddress;
    private MediaType mediaType;

    private int devInstance;
    private boolean isRouter = false;
    private boolean isProgrammable = false;
    /**
     * Default rotary address until setRotaryAddress is called.
     */
    private String rotaryAddress = "0";
    private boolean scheduleDownloadNeeded = false;

    /**
     * These three start as shared immutable empty collections, so getters return empty rather than
     * null until a setter runs, and adding to the returned value throws
     * UnsupportedOperationException.
     */
    private List<MismatchDetails> mismatchInfo =  Collections.emptyList();
    private List<NetworkConflictInfo> conflicts = Collections.emptyList();

    private Set<Long> mismatchedEqs =  Collections.emptySet();
    /**
     * Package-private and written together by setError; toString prints them only in the ERROR and
     * DOWNLOAD_FAILED states.
     */
    String errorType;
    String errorDetail;

    /**
     * Must be set before getDownloadTaskSet, which dereferences it.
     */
    TaskSet taskSet;

    public Long getDbid()
    {
        return dbid;
    }

    public void setDbid(Long dbid)
    {
        this.dbid = dbid;
    }

    public byte[] getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(byte[] macAddress)
    {
        this.macAddress = macAddress;
    }

    public MediaType getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType)
    {
        this.mediaType = mediaType;
    }

    public int getDevInstance()
    {
        return devInstance;
    }

    public void setDevInstance(int devInstance)
    {
        this.devInstance = devInstance;
    }

    public boolean isRouter()
    {
        return isRouter;
    }

    public void setRouter(boolean router)
    {
        isRouter = router;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public int getNet()
    {
        return net;
    }

    public void setNet(int net)
    {
        this.net = net;
    }

    public DiscoveryState getCoreState()
    {
        return coreState;
    }

    public void setCoreState(DiscoveryState coreState)
    {
        this.coreState = coreState;
    }

    public int getPercent()
    {
        return percent;
    }

    public void setPercent(int percent)
    {
        this.percent = percent;
    }

    public boolean isProgrammable()
    {
        return isProgrammable;
    }

    public void setIsProgrammable(boolean hasManyPrograms)
    {
        this.isProgrammable = hasManyPrograms;
    }


    void setMismatchInfo(List<MismatchDetails> details)
    {
        this.mismatchInfo = details;
    }

    @Override
    public List<MismatchDetails> getMismatchInfo() {
        return mismatchInfo;
    }

    public List<NetworkConflictInfo> getNetworkConflicts() { return conflicts; }
    public void setNetworkConflicts(List<NetworkConflictInfo> conflicts) { this.conflicts = conflicts; }

    @Override
    public String getErrorDetail()
    {
        return errorDetail;
    }

    @Override
    public String getErrorType()
    {
        return errorType;
    }

    /**
     * Replaces the type and the detail in one call, so the two are kept as a pair.
     */
    public void setError(String errorType, String errorDetail)
    {
        this.errorType = errorType;
        this.errorDetail = errorDetail;

    }
    
    public void setRotaryAddress(String addr)
    {
        rotaryAddress = addr;
    }

    @Override
    public String getRotaryAddress() {
        return rotaryAddress;
    }

    public void setMismatchedEquipments(Set<Long> eqDbids)
    {
        this.mismatchedEqs = eqDbids;
    }

    @Override
    public Set<Long> getMismatchedEquipments()
    {
        return mismatchedEqs;
    }

    public void setDownloadTaskSet(TaskSet tasks)
    {
        taskSet = tasks;
    }
    
    /**
     * Returns the resource key of the stored task set rather than the set itself; with no set
     * stored the call fails with a NullPointerException.
     */
    @Override
    public String getDownloadTaskSet() {
        return taskSet.toResourceKey();
    }

    public boolean isScheduleDownloadNeeded() {
        return scheduleDownloadNeeded;
    }

    public void setScheduleDownloadNeeded(boolean scheduleDownloadNeeded) {
        this.scheduleDownloadNeeded = scheduleDownloadNeeded;
    }

    @Override
    public String toString() 
    {
        StringBuilder sb = new StringBuilder();
        // coreState and mediaType are appended as objects, so a bean built with
        // setMediaType(null), as the finder does, prints "null" for them.
        sb.append("Core State ").append(coreState).append("\n");
        sb.append("Device instance ").append(devInstance).append("\n");
        sb.append("Address ").append(CommUtility.createMacAddressString(macAddress)).append("\n");
        sb.append("Network ").append(net).append("\n");
        sb.append("Media type ").append(mediaType).append("\n");
        sb.append("Is-Router ").append(isRouter).append("\n");
        // Only the two failure states add the error lines and only ROUTER_CONFLICT adds the
        // conflict list; every other state ends after the Is-Router line.
        if(coreState == DiscoveryState.ERROR || coreState == DiscoveryState.DOWNLOAD_FAILED)
        {
            sb.append("Error Type").append(errorType).append("\n");
            sb.append("Error Detail").append(errorDetail).append("\n");
        }
        else if(coreState == DiscoveryState.ROUTER_CONFLICT)
        {
            sb.append("Detected network conflicts").append("\n");
            // One line per conflict using its own toString; with the default empty list only the
            // heading is printed.
            for (NetworkConflictInfo conflict : conflicts) {
                sb.append(conflict.toString());
                sb.append("\n");
            }

        }
        return sb.toString();
    }

    /**
     * Compares the MAC by content and nullable fields through same(); percent, errors, schedule
     * flag and task set are left out, so beans differing only there compare equal and share a
     * hashCode.
     */
    public boolean equals(Object obj)
    {
        return obj instanceof MockDeviceData mdd &&
                (net == mdd.net &&
                devInstance == mdd.devInstance &&
                isRouter == mdd.isRouter &&
                isProgrammable == mdd.isProgrammable &&
                Arrays.equals(macAddress, mdd.macAddress) &&
                same(dbid, mdd.dbid) &&
                same(mediaType, mdd.mediaType) &&
                same(coreState, mdd.coreState) &&
                same(rotaryAddress, mdd.rotaryAddress) &&
                same(deviceName, mdd.deviceName) &&
                same(mismatchInfo, mdd.mismatchInfo) &&
                same(mismatchedEqs, mdd.mismatchedEqs) &&
                same(conflicts, mdd.conflicts) &&
                same(conflicts, mdd.conflicts));
    }

    /**
     * The MAC is hashed apart with Arrays.hashCode because Objects.hash would take the array's
     * identity hash, while equals compares MACs by content; two beans holding distinct arrays {1,
     * 2} thus still get the same hash.
     */
    @Override
    public int hashCode()
    {
        return 31 * Objects.hash(net, devInstance, isRouter, isProgrammable, dbid, mediaType,
                coreState, rotaryAddress, deviceName, mismatchInfo, mismatchedEqs, conflicts)
                + Arrays.hashCode(macAddress);
    }
   
    /**
     * Null-safe equality: two nulls match, a null against a value does not, and otherwise the
     * first argument's equals decides; for example same(null, null) is true and same(null, 5L) is
     * false.
     */
    private boolean same(Object o1, Object o2){
        if(o1 == null){
            return o2 == null;
        }
        else
          return o1.equals(o2);   
    }
}
