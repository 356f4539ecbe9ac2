/*
 * Informational discovery message paired with a network number.
 */
package com.callazo.green.discovery.bacnet.progress;

public interface DiscoveryInfo
{
    int getNetwork();

    String getMsg();
}
