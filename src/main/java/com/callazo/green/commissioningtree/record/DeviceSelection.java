/*
 * Describes one device kind that can be chosen: module or router, vendor, protocol and names, plus
 * flags for CCN support and for always downloading full source.
 */
package com.callazo.green.commissioningtree.record;

import com.callazo.green.core.utility.DeviceDefinition;

public class DeviceSelection {
    public DeviceType type;
    public DeviceDefinition.Vendor vendor;
    public DeviceDefinition.Protocol protocol;
    public String displayName;
    public String modelName;
    public String name;
    public Boolean ccnProtocolSupport;
    public Boolean alwaysDownloadFullSource;
}
