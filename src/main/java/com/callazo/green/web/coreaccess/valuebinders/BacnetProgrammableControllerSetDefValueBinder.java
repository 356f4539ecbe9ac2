/*
 * Builds the pick list of BACnet programmable controllers for a location from discovery data. The
 * constructor resolves a network node. getProgrammableControllers puts the location's own entry
 * first, then recursively gathers non-virtual entries flagged below the program limit under that
 * network, descending through network and site entries, and sorts the whole list by address.
 * getKeyValuePairs turns the device entries into path/name pairs, prefixing the parent's name when
 * they span more than one network, and records the default controller key that
 * getDefaultControllerKey returns afterwards. The node-attribute and rule accessors return null or
 * ignore their input.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.discovery.bacnet.BacnetDeviceDataEntry;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class BacnetProgrammableControllerSetDefValueBinder implements SetDefinitionValueBinder, NoCoreNodeSetDefinitionValueBinder
{
    /**
     * Orders entries by their Address attribute using a number-aware comparator for the system
     * locale; the cast needs that attribute to be a String.
     */
    public final Comparator ADDRESS_SORTER = new Comparator<DataEntry>()
    {
        StringWithNumbersComparator stringComparator = new StringWithNumbersComparator(LanguageManager.getSystemLocale());

        public int compare(DataEntry node1, DataEntry node2)
        {
            String address1 = (String) node1.getAttribute(DiscoveryDataAttribute.Address.attr());
            String address2 = (String) node2.getAttribute(DiscoveryDataAttribute.Address.attr());

            return stringComparator.compare(address1, address2);
        }
    };

    CoreNode location;
    CoreNode networkLocation;
    /**
     * Set only by getKeyValuePairs and never cleared, so it keeps an earlier match if a later call
     * finds none.
     */
    String defaultController;

    /**
     * networkLocation is a dbid string; when it is null, the parent of the location's device is
     * used instead.
     */
    public BacnetProgrammableControllerSetDefValueBinder(CoreNode location, String networkLocation)
    {
        CoreNode networkLocationNode = null;

        try
        {
            if (networkLocation != null)
            {
                Long networkLocationDbid = new Long(networkLocation);
                networkLocationNode = location.getSession().getNode(networkLocationDbid);
            }
            else {
                networkLocationNode = location.findMyDevice().getParent();
            }
        }
        catch (Throwable e) {}

        this.networkLocation = networkLocationNode;
        this.location = location;
    }

    /**
     * The node argument only supplies the session; the entries queried are always the location and
     * networkLocation fields.
     */
    public synchronized List getProgrammableControllers(final CoreNode node)
    {
        BacnetDiscoveryDataAccessLayer dataAccess = new BacnetDiscoveryDataAccessLayer(node.getSession());
        List childCache = new ArrayList();
        DataEntry locationEntry = null;
        DataEntry networkEntry = null;
        try
        {
            locationEntry = dataAccess.queryById(location.getDbidObject());
            // A virtual location entry is replaced by the entry it stands for.
            if (locationEntry.isVirtual())
                childCache.add(locationEntry.getVirtualEntry());
            else
                childCache.add(locationEntry);
        }
        catch (CJException e) {  }
        try
        {
            if (networkLocation != null)
                networkEntry = dataAccess.queryById(networkLocation.getDbidObject());
        }
        catch (CJException e) {  }
        // A device is skipped only when its path equals that of the first collected entry;
        // String.valueOf makes two null paths compare equal as "null".
        for (DataEntry device : getProgrammableDevices(networkEntry, dataAccess))
            if (childCache.isEmpty() || !String.valueOf(((DataEntry) childCache.get(0)).getPath()).equals(String.valueOf(device.getPath())))
                childCache.add(device);

        dataAccess.close();
        // Sorting happens after collection, so the location entry is not necessarily first in the
        // result.
        Collections.sort(childCache, ADDRESS_SORTER);
        return childCache;
    }

    /**
     * Adds start and children that are flagged below the program limit and are not virtual, and
     * recurses only into network and site children. For example, network to site to devices A
     * (flagged) and B (not flagged) yields [A]; children of a plain device are never examined.
     */
    private List<DataEntry> getProgrammableDevices(DataEntry start, DataAccessLayer dataAccess)
    {
        List<DataEntry> children =  dataAccess.getChildren(start);
        List<DataEntry> programmable = new ArrayList<DataEntry>();

        if (start != null && isBelowProgramLimit(start) && !start.isVirtual())
            programmable.add(start);

        for (DataEntry dataEntry : children)
        {
            if (isNetwork(dataEntry) || isSite(dataEntry))
                programmable.addAll(getProgrammableDevices(dataEntry, dataAccess));
            else
            {
                if (isBelowProgramLimit(dataEntry) && !dataEntry.isVirtual())
                    programmable.add(dataEntry);
            }
        }
        return programmable;
    }

    private boolean isNetwork(DataEntry entry) {
        // Boolean.TRUE.equals treats a missing or non-Boolean attribute as false; the same holds
        // for the two checks below.
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsNetwork.attr()));
    }

    private boolean isSite(DataEntry entry) {
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsSite.attr()));
    }

    private boolean isBelowProgramLimit(DataEntry entry) {
        return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsBelowProgramLimit.attr()));
    }

    public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc)
    {
        List<DataEntry> progDevEntries = getProgrammableControllers(location);
        List<SetDefinitionEntry> pairs = new ArrayList<SetDefinitionEntry>();
        String locationKey = String.valueOf(location.getPath());

        boolean hasMultipleNetworks = false;
        // Stays empty until the first entry that has a network.
        String network = "";
        // Find out if we have multiple networks
        for (DataEntry entry : progDevEntries)
        {
            String myNetwork = (String) entry.getAttribute(DiscoveryDataAttribute.Network.attr());
            if (network.isEmpty())
                network = myNetwork == null ? "" : myNetwork;
            else if (!network.equals(myNetwork))
            {
                hasMultipleNetworks = true;
                break;
            }
        }

        BacnetDiscoveryDataAccessLayer dataAccess = new BacnetDiscoveryDataAccessLayer(location.getSession());
        for (DataEntry dataEntry : progDevEntries)
        {
            // Only BacnetDeviceDataEntry instances become pairs, even though the list may contain
            // other entry types.
            if (dataEntry instanceof BacnetDeviceDataEntry)
            {

                String key = String.valueOf(dataEntry.getPath());
                String display = String.valueOf(dataEntry.getAttribute(DiscoveryDataAttribute.DeviceName.attr()));
                if (hasMultipleNetworks)
                    display = dataAccess.getParent(dataEntry).getAttribute(DiscoveryDataAttribute.DeviceName.attr()) + " / " + display;
                if (locationKey.equals(key))
                    defaultController = key;
                pairs.add(new SetDefinitionEntry(key, display));
            }
        }
        // A single pair becomes the default even if its path does not match the location.
        if (pairs.size() == 1) defaultController = pairs.get(0).getKey();
        dataAccess.close();

        return pairs;
    }

    public String getSetDefinitionExpression(SingleValuedAssociation assoc)
    {
        // For example, expression "controller" gives "controller_setdef".
        return assoc.getExpression() + "_setdef";
    }

    public String getDefaultControllerKey()
    {
        return defaultController;
    }

    /**
     * Keys and display text come from discovery entries in getKeyValuePairs, so these
     * node-attribute accessors return null and the setters ignore their input.
     */
    public NodeAttribute getAttributeForKey() {
        return null;
    }

    public NodeAttribute getAttributeForDisplay() {
        return null;
    }

    public void setAttributeForKey(NodeAttribute attributeForKey) {
    }

    public void setAttributeForDisplay(NodeAttribute attributeForDisplay) {
    }

    public String getAllowedRuleString() {
        return null;
    }

    public void setAllowedRuleString(String allowedRuleString) {
    }

    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        return null;
    }
}
