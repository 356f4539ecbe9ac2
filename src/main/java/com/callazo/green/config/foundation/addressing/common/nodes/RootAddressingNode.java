/*
 * Top of an exported addressing tree: it holds the system name, export time and exporter, the site
 * list, the geographic nodes and the added devices.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import java.util.Date;
import java.util.List;

public class RootAddressingNode
{
    /**
     * Constant value an exporter name can be compared with; it is not used within this class.
     */
    public static final String EXPORTED_BY_SITE_BUILDER = "sitebuilder";

    private final String systemName;

    /**
     * Stored as passed; the Date is mutable and is returned by the getter as the same object.
     */
    private final Date exportTime;

    private final String exportedBy;

    private final List<SiteAddressingNode> sites;

    private final List<GeoAddressingNode> geoNodes;

    /**
     * AddressingNodeFactory.createRoot always passes an empty list here.
     */
    private final List<AddedDeviceAddressingNode> addedDevices;

    public RootAddressingNode(String systemName,
                              Date exportTime,
                              String exportedBy,
                              List<SiteAddressingNode> sites,
                              List<GeoAddressingNode> geoNodes,
                              List<AddedDeviceAddressingNode> addedDevices)
    {
        this.systemName = systemName;
        this.exportTime = exportTime;
        this.exportedBy = exportedBy;
        this.sites = sites;
        this.geoNodes = geoNodes;
        this.addedDevices = addedDevices;
    }

    public String getSystemName()
    {
        return systemName;
    }

    public Date getExportTime()
    {
        return exportTime;
    }

    public String getExportedBy()
    {
        return exportedBy;
    }

    public List<SiteAddressingNode> getSites()
    {
        return sites;
    }

    public List<GeoAddressingNode> getGeoNodes()
    {
        return geoNodes;
    }

    public List<AddedDeviceAddressingNode> getAddedDevices()
    {
        return addedDevices;
    }

    @Override
    public String toString()
    {
        return systemName;
    }
}
