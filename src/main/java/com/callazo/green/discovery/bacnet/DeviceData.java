/*
 * Read view of one device found by discovery: its identity, MAC address and medium, network, name,
 * state and progress, plus details of mismatches, network conflicts and errors. The progress
 * percentage is the only value it lets callers change.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.discovery.bacnet.progress.MismatchDetails;
import com.callazo.green.discovery.bacnet.progress.NetworkConflictInfo;

import java.util.List;
import java.util.Set;

public interface DeviceData
{
    /**
     * Boxed, so the id may be null.
     */
    Long getDbid();

    byte[] getMacAddress();

    MediaType getMediaType();

    int getDevInstance();

    boolean isRouter();

    String getDeviceName();

    int getNet();

    DiscoveryState getCoreState();

    int getPercent();

    void setPercent(int percent);

    boolean isProgrammable();

    List<MismatchDetails> getMismatchInfo();

    List<NetworkConflictInfo> getNetworkConflicts();

    String getErrorDetail();

    String getErrorType();

    String getRotaryAddress();

    Set<Long> getMismatchedEquipments();

    String getDownloadTaskSet();

    boolean isScheduleDownloadNeeded();
}
