/*
 * One reported discovery problem: when it occurred, device and network details, a Reason, and
 * further values from getSpecifics.
 */
package com.callazo.green.discovery.bacnet.progress;

import java.util.Date;

public interface DiscoveryProblem
{
    Date getDate();

    String getDeviceInstance();

    String getIpAddress();

    String getProblemType();

    int getServerNetwork();

    int getNetwork();

    String getModelName();

    int getDeviceVendorId();

    Reason getReason();

    Object[] getSpecifics();
}
