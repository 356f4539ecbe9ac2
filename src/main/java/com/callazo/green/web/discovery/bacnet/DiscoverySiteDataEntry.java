/*
 * Adapts a site node (CoreSiteNode) to the DataEntry interface for the BACnet discovery data
 * access layer, in read-only form. getAttribute answers the site-level DiscoveryDataAttribute
 * values and marks the entry as a site rather than a network. Device counts are gathered two
 * levels down: the access layer lists this site's children matching NETWORKS, then each of those
 * networks' children matching DEVICES.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.AndPredicate;
import org.apache.commons.collections.functors.NotPredicate;

public class DiscoverySiteDataEntry implements DataEntry
{
    /**
     * Wrapped site; source of names, paths, id and the CoreNode attribute.
     */
    CoreSiteNode site;

    /**
     * Access layer for this entry, queried for the networks under the site and the devices under
     * each network.
     */
    BacnetDiscoveryDataAccessLayer dataAccess;

    public DiscoverySiteDataEntry(CoreSiteNode site, BacnetDiscoveryDataAccessLayer dataAccess)
    {
        this.site = site;
        this.dataAccess = dataAccess;
    }

    /**
     * MediaType and Network have no case here and, like non-discovery attributes, return null.
     */
    public Object getAttribute(DataAttribute attribute)
    {
        if (attribute.getValue() instanceof DiscoveryDataAttribute)
        {
            DiscoveryDataAttribute attrEnum = (DiscoveryDataAttribute) (attribute.getValue());
            switch (attrEnum)
            {
                case IsNetwork:
                    return Boolean.FALSE;
                case IsSite:
                    return Boolean.TRUE;
                case CoreNode:
                    return getCoreNode();
                // Totals across all networks of the site, in the same format as for a network:
                // Integer 5 when nothing is unimported, otherwise "4 (1 " plus the localized label
                // and ")" for 5 devices with 1 unimported.
                case ChildDeviceCount:
                    int devices = getChildDeviceCount();
                    int unimported = getUnimportedChildDeviceCount();
                    if (unimported > 0)
                    {
                        PropertyResource pr = new PropertyResource(site.getSession().getOperator().getUserLocale(), "network-messages");
                        return (devices - unimported) + " (" + unimported + " " + pr.lookup("controller_status_short_" + UIState.NEEDS_IMPORT.getKey()) +  ")";
                    }
                    return devices;
                case DeviceName:
                    return site.getDisplayName();
                case DisplayPath:
                    return site.getDisplayPath();
                case TypeIcon:
                    return Icon.getIconUrl(site);
            }
        }
        return null;
    }


    /**
     * Site entries are read-only; any set fails with CJException 3045.
     */
    public void setAttribute(DataAttribute attribute, Object value) throws CJException
    {
        throw new CJException(3045, "Could not set value for " + attribute + " to " + value + ", the value is immutable");
    }


    /**
     * Same check as for networks: a name that valueOf accepts counts even when getAttribute
     * returns null for it here.
     */
    public boolean hasAttribute(DataAttribute attribute)
    {
        try
        {
            DiscoveryDataAttribute.valueOf(attribute);
            return true;
        }
        catch (Throwable exception)
        {
            return false;
        }
    }

    public Object getId()
    {
        return site.getDbidObject();
    }

    public String getPath()
    {
        return site.getPath();
    }

    public DataAccessLayer getDataAccessLayer()
    {
        return dataAccess;
    }

    public DataEntry getVirtualEntry()
    {
        return null;
    }

    public boolean isVirtual()
    {
        return false;
    }

    private CoreNode getCoreNode()
    {
        return site;
    }

    /**
     * Devices that sit directly under the site, rather than under a child matching NETWORKS, are
     * not counted.
     */
    private int getChildDeviceCount()
    {
        int count = 0;
        List<DataEntry> networks = dataAccess.getFilteredChildren(this, BacnetDiscoveryDataAccessLayer.NETWORKS);
        // Each network's DEVICES children are counted separately and summed, so networks with 3
        // and 4 devices give 7.
        for (DataEntry network : networks)
        {
            count += dataAccess.getFilteredChildren(network, BacnetDiscoveryDataAccessLayer.DEVICES).size();
        }
        return count;
    }

    private int getUnimportedChildDeviceCount()
    {
        int count = 0;
        // The network list is fetched again rather than shared with getChildDeviceCount, so the
        // two counts come from separate queries.
        List<DataEntry> networks = dataAccess.getFilteredChildren(this, BacnetDiscoveryDataAccessLayer.NETWORKS);
        // Built once and reused for every network: children that match DEVICES and do not match
        // IMPORTED.
        Predicate filter = new AndPredicate(BacnetDiscoveryDataAccessLayer.DEVICES, new NotPredicate(BacnetDiscoveryDataAccessLayer.IMPORTED));
        for (DataEntry network : networks)
        {
            count += dataAccess.getFilteredChildren(network, filter).size();
        }
        return count;
    }
}
