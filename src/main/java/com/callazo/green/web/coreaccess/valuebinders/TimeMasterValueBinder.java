/*
 * Lets a user choose which discovered BACnet device acts as global or local time master below a
 * network location, and edit that master's interval. The nested set definition walks the discovery
 * tree from the location once, caches the time-master-capable devices, and offers them as sorted
 * choices headed by a "none" entry. The outer binder shares that cached list: its constructor
 * finds the device already flagged with the chosen master attribute, setValue moves the flag to
 * the chosen device, and validate writes the interval straight onto the current master.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.collections.Predicate;

public class TimeMasterValueBinder extends ValueBinder implements NoCoreNodeValueBinder, SetDefinitionSupplier {

    /**
     * Serves the time-master-capable devices under one location as key/value choices: keys are
     * device IDs as strings, values are display paths.
     */
    private static class RtcDevicesSetDefinition implements SetDefinitionValueBinder, NoCoreNodeSetDefinitionValueBinder, NoCoreNodeValueBinder {
        CoreNode location;

        /**
         * Filled once by getTimeMasterCapableDevices and kept for the life of this object; the
         * class never resets it, so devices discovered later do not appear.
         */
        List<DataEntry> timeMasterCapableDevices;

        /**
         * Starts true so the first poll fetches choices; getKeyValuePairs clears it and changed()
         * raises it again.
         */
        boolean changed = true;

        private RtcDevicesSetDefinition(CoreNode location) {
            this.location = location;
        }

        public void changed() {
            changed = true;
        }

        @Override
        public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc) {
            // Cleared before the list is built, so getElements, which calls this method, also
            // clears it.
            changed = false;

            BacnetDiscoveryDataAccessLayer dataAccessLayer = new BacnetDiscoveryDataAccessLayer(location.getSession());
            // Returns the cached list; the access layer created above is used for the tree walk
            // only on the first call.
            List<DataEntry> timeMasterCapableDevices = getTimeMasterCapableDevices(dataAccessLayer);
            List<SetDefinitionEntry> potentialTimeMasters = new ArrayList<SetDefinitionEntry>();
            for (DataEntry device : timeMasterCapableDevices) {
                String deviceKey = String.valueOf(device.getId());
                String deviceName = (String) device.getAttribute(DiscoveryDataAttribute.DisplayPath.attr());
                potentialTimeMasters.add(new SetDefinitionEntry(deviceKey, deviceName));
            }

            // Sorted by display path before "none" is inserted, so that entry always stays first.
            Collections.sort(potentialTimeMasters, TimeMasterValueBinder.VALUE_COMPARATOR);
            try {
                DataEntry start = dataAccessLayer.queryById(location.getDbidObject());
                // When the location itself is a router, the "none" choice carries the router's
                // display path; otherwise, or when the lookup fails, it carries the localized
                // "None" text.
                if (Boolean.TRUE == start.getAttribute(DiscoveryDataAttribute.IsRouter.attr())) {
                    String deviceName = (String) start.getAttribute(DiscoveryDataAttribute.DisplayPath.attr());
                    potentialTimeMasters.add(0, new SetDefinitionEntry("none", deviceName));
                } else {
                    // Display none descriptor
                    PropertyResource prop = new PropertyResource(location.getSession().getOperator().getUserLocale(), "StaticText");
                    potentialTimeMasters.add(0, new SetDefinitionEntry("none", prop.lookup("None")));
                }
            } catch (CJException e) {
                // Display none descriptor
                PropertyResource prop = new PropertyResource(location.getSession().getOperator().getUserLocale(), "StaticText");
                potentialTimeMasters.add(0, new SetDefinitionEntry("none", prop.lookup("None")));
            }
            return potentialTimeMasters;
        }

        /**
         * Synchronized so concurrent first calls do not both walk the tree; later calls return the
         * cached list.
         */
        public synchronized List<DataEntry> getTimeMasterCapableDevices(BacnetDiscoveryDataAccessLayer dataAccessLayer) {
            if (timeMasterCapableDevices == null) {
                DataEntry entry = null;
                try {
                    // A failed lookup leaves entry null, and the search then starts from null.
                    entry = dataAccessLayer.queryById(location.getDbidObject());
                } catch (CJException e) {
                    // okay... safe enough...
                }
                timeMasterCapableDevices = findTimeMasterCapableDevices(entry, dataAccessLayer);
            }
            return timeMasterCapableDevices;
        }

        /**
         * Maps each time master to what the user picks: a device with exactly one equipment child
         * is represented by that equipment, one with zero or several by the device itself. Order
         * follows the tree walk.
         */
        public List<DataEntry> findTimeMasterCapableDevices(DataEntry start, BacnetDiscoveryDataAccessLayer dataAccessLayer) {
            List<DataEntry> timeMasters = getTimeMasterDevicesInNetwork(start, dataAccessLayer);
            List<DataEntry> potentialTimeMasters = new ArrayList<DataEntry>();
            for (DataEntry tm : timeMasters) {
                List<DataEntry> equipment = dataAccessLayer.getFilteredChildren(tm, BacnetDiscoveryDataAccessLayer.EQUIPMENT);
                if (equipment.size() == 1) {
                    potentialTimeMasters.add(equipment.get(0));    // the single equipment under the device
                } else {
                    potentialTimeMasters.add(tm);
                }
            }

            return potentialTimeMasters;
        }

        public List<DataEntry> getTimeMasterDevicesInNetwork(DataEntry start, BacnetDiscoveryDataAccessLayer layer) {
            List<DataEntry> matched = new ArrayList<DataEntry>();
            // Direct children passing TIMEMASTERS are collected first, then each child that is not
            // a router is searched recursively. The walk therefore does not cross into networks
            // behind other routers, though a router child can still match at this level.
            matched.addAll(layer.getFilteredChildren(start, TIMEMASTERS));
            List<DataEntry> all = layer.getChildren(start);
            for (DataEntry deeper : all) {
                if (!BacnetDiscoveryDataAccessLayer.ROUTERS.evaluate(deeper)) {
                    matched.addAll(getTimeMasterDevicesInNetwork(deeper, layer));
                }
            }

            return matched;
        }

        @Override
        public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
            LinkedHashMap elements = new LinkedHashMap();
            List<SetDefinitionEntry> keyValuePairs = getKeyValuePairs(assoc);
            // If two entries share a key, the later value wins but the key keeps its first
            // position.
            for (SetDefinitionEntry entries : keyValuePairs) {
                elements.put(entries.getKey(), entries.getValue());
            }
            return elements;
        }

        @Override
        public String getSetDefinitionExpression(SingleValuedAssociation assoc) {
            return toString(); // just needs to be unique
        }

        @Override
        public void setAllowedRuleString(String rule) {
        }

        @Override
        public String getAllowedRuleString() {
            return null;
        }

        @Override
        public void setAttributeForDisplay(NodeAttribute attrib) {
        }

        @Override
        public NodeAttribute getAttributeForDisplay() {
            return null;
        }

        @Override
        public void setAttributeForKey(NodeAttribute attrib) {
        }

        @Override
        public NodeAttribute getAttributeForKey() {
            return null;
        }


        @Override
        public void setupAssociation(Association assoc) {
        }

        @Override
        public boolean hasChanged(Association assoc, boolean pollForUpdates) {
            // One flag for every association this object serves.
            return changed;
        }
    }

    /**
     * Accepts imported devices whose time-master-capable attribute is Boolean.TRUE, compared by
     * identity as elsewhere in this class.
     */
    public static Predicate TIMEMASTERS = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            DataEntry entry = (DataEntry) object;
            return BacnetDiscoveryDataAccessLayer.IMPORTED_DEVICES.evaluate(entry) && Boolean.TRUE == entry.getAttribute(DiscoveryDataAttribute.IsTimeMasterCapable.attr());
        }
    };

    /**
     * Orders SetDefinitionEntry objects by display value with number-aware comparison in the
     * system locale, so "Device 9" sorts before "Device 10"; other element types throw
     * ClassCastException.
     */
    public static final Comparator VALUE_COMPARATOR = new Comparator() {
        StringWithNumbersComparator comparator = new StringWithNumbersComparator(LanguageManager.getSystemLocale());

        @Override
        public int compare(Object entry1, Object entry2) {
            return comparator.compare(((SetDefinitionEntry) entry1).getValue(), ((SetDefinitionEntry) entry2).getValue());
        }
    };

    /**
     * Shared with getSetDefinitionValueBinder, so the choice list and setValue read the same
     * cached device list.
     */
    RtcDevicesSetDefinition definition;
    CoreNode location;
    /**
     * Attribute that marks the master: IsGlobalTimeMaster or IsLocalTimeMaster, chosen by the
     * constructor's global flag.
     */
    DataAttribute masterType;
    /**
     * Null means no master; getValue then reports "none".
     */
    DataEntry currentMaster;
    /**
     * Compared by hasChanged with the interval read from the current master.
     */
    int currentInterval;

    public TimeMasterValueBinder(CoreNode location, boolean global) {
        this.definition = new RtcDevicesSetDefinition(location);
        this.location = location;

        if (global) {
            masterType = DiscoveryDataAttribute.IsGlobalTimeMaster.attr();
        } else {
            masterType = DiscoveryDataAttribute.IsLocalTimeMaster.attr();
        }
        // Runs the tree walk during construction, filling the shared cache.
        currentMaster = findTimeMaster();
    }

    /**
     * Returns the first cached device whose master attribute is Boolean.TRUE, or null when none is
     * flagged.
     */
    private DataEntry findTimeMaster() {
        BacnetDiscoveryDataAccessLayer dataAccessLayer = new BacnetDiscoveryDataAccessLayer(location.getSession());
        List<DataEntry> devices = definition.getTimeMasterCapableDevices(dataAccessLayer);
        for (DataEntry device : devices) {
            Boolean isTimeMaster = (Boolean) device.getAttribute(masterType);
            if (Boolean.TRUE == isTimeMaster) {
                return device;
            }
        }
        return null;
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        String valueType = ((SingleValuedAssociation) assoc).getExpression();
        // Expressions other than "master" and "interval" read as null.
        if ("master".equals(valueType)) {
            if (currentMaster == null) {
                return "none";
            }
            return String.valueOf(currentMaster.getId());
        } else if ("interval".equals(valueType)) {
            return String.valueOf(getTimeMasterInterval());
        }
        return null;
    }

    /**
     * Falls back to 5 when there is no master or the master carries no interval attribute.
     */
    private int getTimeMasterInterval() {
        if (currentMaster == null) {
            return 5;
        }
        Integer value = (Integer) currentMaster.getAttribute(DiscoveryDataAttribute.TimeMasterInterval.attr());
        if (value == null) {
            return 5;
        }
        return value;
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException {
        String valueType = ((SingleValuedAssociation) assoc).getExpression();
        // Only "master" is stored here; interval edits are applied in validate.
        if ("master".equals(valueType)) {
            BacnetDiscoveryDataAccessLayer dataAccessLayer = new BacnetDiscoveryDataAccessLayer(location.getSession());
            List<DataEntry> devices = definition.getTimeMasterCapableDevices(dataAccessLayer);
            // Clears the flag on every cached device currently marked, so the previous master
            // loses it before the new one is set.
            for (DataEntry device : devices) {
                if (Boolean.TRUE == device.getAttribute(masterType)) {
                    device.setAttribute(masterType, "false");
                }
            }
            // If the new choice is not accepted below, the location is left with no master.
            currentMaster = null;
            if (!"none".equals(value)) {
                try {
                    // A value other than "none" must be a numeric device ID; a non-numeric value
                    // throws NumberFormatException out of this method after the old flags were
                    // cleared.
                    DataEntry device = dataAccessLayer.queryById(Long.parseLong(value));
                    // The device is taken only if it is time-master capable; otherwise, or when
                    // the lookup throws CJException, currentMaster stays null.
                    if (Boolean.TRUE == device.getAttribute(DiscoveryDataAttribute.IsTimeMasterCapable.attr())) {
                        device.setAttribute(masterType, "true");
                        currentMaster = device;
                    }
                } catch (CJException e) {
                    // not found...
                }
            }
        }
    }

    @Override
    public ValidationDetails validate(Association assoc, String value) {
        String valueType = ((SingleValuedAssociation) assoc).getExpression();
        // Interval edits are written to the current master during validation, e.g. "30" stores 30
        // and "abc" stores nothing; nothing is stored without a master, and the result is valid
        // either way.
        if ("interval".equals(valueType) && currentMaster != null) {
            try {
                Integer intValue = Integer.parseInt(value);
                currentMaster.setAttribute(DiscoveryDataAttribute.TimeMasterInterval.attr(), intValue);
            } catch (Throwable ignored) {
                // ignored.
            }
        }
        return ValidationDetails.VALID;
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        String valueType = ((SingleValuedAssociation) assoc).getExpression();
        if ("interval".equals(valueType)) {
            // Only interval associations are polled; master associations never report a change
            // here.
            return currentInterval != getTimeMasterInterval();
        }
        return false;
    }

    @Override
    public void setupAssociation(Association assoc) {
        // Both expressions are writable; only interval gets value type 4, and master keeps its
        // default.
        assoc.setWritable();
        String valueType = ((SingleValuedAssociation) assoc).getExpression();
        if ("interval".equals(valueType)) {
            ((SingleValuedAssociation) assoc).setValueType((short) 4);
        }
    }

    @Override
    public SetDefinitionValueBinder getSetDefinitionValueBinder(SingleValuedAssociation assoc, CoreNode location) throws CJPrimitiveRegistrationException {
        String valueType = assoc.getExpression();
        if ("master".equals(valueType)) {
            return definition;
        }
        return null;
    }
}
