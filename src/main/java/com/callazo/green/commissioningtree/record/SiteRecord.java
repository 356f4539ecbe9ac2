/*
 * Holds the editable site properties: names, notations and site number, time zone choice, peer
 * caching and its device, the device password, and NAT options. Download preferences reuse the
 * device class's download option setting type.
 */
package com.callazo.green.commissioningtree.record;

import com.callazo.green.core.data.CoreHWDevice;

public class SiteRecord {
    public String refName;
    public String displayName;
    public String notations;
    public Integer siteNumber;
    public Boolean usesWorkStationTimeZone;
    public String timeZoneId;
    public Boolean usePeerCaching;
    public String peerCachingDevice;
    public String devicePassword;
    public Boolean natEnabled;
    public Boolean useDeviceNat;
    public Boolean useServerNat;
    public Boolean optimizedPicDownload;
    public Boolean downloadViews;
    public CoreHWDevice.DownloadOptionSetting downloadOptions;
}
