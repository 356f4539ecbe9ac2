/*
 * Adapts one discovered BACnet network (a CoreNetwork) to the DataEntry interface so the BACnet
 * discovery data access layer can read it as a row. getAttribute maps each DiscoveryDataAttribute
 * to a value from the network, or, for device counts, from the access layer's filtered children of
 * this entry. The entry is read-only: setAttribute always throws, and it has no virtual
 * counterpart.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.AndPredicate;
import org.apache.commons.collections.functors.NotPredicate;

public class DiscoveryNetworkDataEntry implements DataEntry
{
    /**
     * Wrapped network; supplies names, paths, id and media type, and is itself returned for the
     * CoreNode attribute.
     */
    CoreNetwork network;

    /**
     * Access layer this entry belongs to; also queried for child devices when counting, with this
     * entry passed as the parent.
     */
    BacnetDiscoveryDataAccessLayer dataAccess;


    public DiscoveryNetworkDataEntry(CoreNetwork network, BacnetDiscoveryDataAccessLayer dataAccess)
    {
       this.network = network;
       this.dataAccess = dataAccess;
    }

    /**
     * Non-discovery attributes and discovery attributes with no case here (IsSite, for example)
     * fall through to null.
     */
    public Object getAttribute(DataAttribute attribute)
    {
        if(attribute.getValue() instanceof DiscoveryDataAttribute)
        {
            DiscoveryDataAttribute attrEnum = (DiscoveryDataAttribute) (attribute.getValue());
            switch (attrEnum)
            {
                case IsNetwork:
                    return Boolean.TRUE;
                case MediaType:
                    return network.getMediaType();
                case Network:
                    return getNetwork();
                case CoreNode:
                    return getCoreNode();
                // Returns an Integer when no child device is unimported, otherwise a String: with
                // 10 devices of which 3 are unimported, the result is "7 (3 " plus the localized
                // needs-import label and ")".
                case ChildDeviceCount:
                    int devices = getChildDeviceCount();
                    int unimported = getUnimportedChildDeviceCount();
                    if (unimported > 0)
                    {
                        // The label is looked up in the network-messages resource for the
                        // operator's locale, keyed by controller_status_short_ plus the
                        // NEEDS_IMPORT key.
                        PropertyResource pr = new PropertyResource(network.getSession().getOperator().getUserLocale(), "network-messages");
                        return (devices - unimported) + " (" + unimported + " " + pr.lookup("controller_status_short_" + UIState.NEEDS_IMPORT.getKey()) +  ")";
                    }
                    return devices;
                case DeviceName:
                    return network.getDisplayName();
                case DisplayPath:
                    return network.getDisplayPath();
                case TypeIcon:
                    return Icon.getIconUrl(network);
            }

        }
        return null;
    }


    /**
     * Every attribute is immutable here, so any set request fails with CJException 3045.
     */
    public void setAttribute(DataAttribute attribute, Object value) throws CJException
    {
        throw new CJException(3045, "Could not set value for " +  attribute + " to " + value + ", the value is immutable" );
    }


    /**
     * True when DiscoveryDataAttribute.valueOf accepts the attribute without throwing; any
     * Throwable, even an Error, yields false, so an attribute reported here may still be answered
     * with null by getAttribute.
     */
    public boolean hasAttribute(DataAttribute attribute)
    {
        try
        {
            DiscoveryDataAttribute.valueOf(attribute);
            return true;
        }
        catch(Throwable exception)
        {
           return false;
        }
    }


    /**
     * Identity is the network's database id object.
     */
    public Object getId()
    {
        return network.getDbidObject();
    }


    public String getPath()
    {
        return network.getPath();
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
        return network;
    }

    /**
     * The network number is returned as text, not as a number.
     */
    private String getNetwork()
    {
        return String.valueOf(network.getNetworkNumber());
    }

    /**
     * Counts direct children of this entry that match the DEVICES predicate.
     */
    private int getChildDeviceCount()
    {
        return dataAccess.getFilteredChildren(this, BacnetDiscoveryDataAccessLayer.DEVICES).size();
    }

    private int getUnimportedChildDeviceCount()
    {
        // Devices failing the IMPORTED predicate; subtracted from the total in the
        // ChildDeviceCount case.
        Predicate filter = new AndPredicate(BacnetDiscoveryDataAccessLayer.DEVICES, new NotPredicate(BacnetDiscoveryDataAccessLayer.IMPORTED));
        return dataAccess.getFilteredChildren(this, filter).size();
    }

}
