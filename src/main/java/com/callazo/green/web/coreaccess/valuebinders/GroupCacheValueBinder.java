/*
 * Exposes a site's group cache device as a single string value. Reading returns the device's path,
 * or the "!none" marker when there is none. Writing either clears the cache or resolves the
 * submitted path back to a device node and assigns it. The choice list comes from the inner set
 * definition, which lists the site's cache devices, drops those whose USB comm property is
 * explicitly not true, sorts them by display name and puts a "None" entry first. Writes and
 * validation both back off while the network status reports anything busy, and a binder with no
 * site reads "!none", offers only "None" and is never made writable.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Get/set the group cache device for a site
 */
public class GroupCacheValueBinder extends ValueBinder implements NoCoreNodeValueBinder, SetDefinitionSupplier
{
    /**
     * Orders choices by their display text, which is the entry value and not the path key, using a
     * StringWithNumbersComparator fixed to the US locale.
     */
    private Comparator<SetDefinitionEntry> comparator = new Comparator<SetDefinitionEntry>() {
        StringWithNumbersComparator comparator = new StringWithNumbersComparator(Locale.US);
        @Override
        public int compare(SetDefinitionEntry o1, SetDefinitionEntry o2) {
            return comparator.compare(o1.getValue(), o2.getValue());
        }
    };

    private CoreSiteNode site;
    private PropertyResource textResource;
    private PeerCacheDevicesSetDefinition definition = new PeerCacheDevicesSetDefinition();
    /**
     * The public constructor keeps this fresh NetworkStatus, while the protected constructor
     * replaces it with the caller's instance.
     */
    private NetworkStatus networkStatus = new NetworkStatus();
    private String currentDevice;

    protected GroupCacheValueBinder(CoreSiteNode site, NetworkStatus status, PropertyResource textResource) {
        this.site = site;
        this.textResource = textResource;
        networkStatus = status;
    }

    public GroupCacheValueBinder(CoreNode location) {
        if (location instanceof CoreSiteNode)
            site = (CoreSiteNode) location;
        else {
            // When the location is not itself a site, the first site child after CoreNode.sort is
            // used. With no site child, site stays null, and the getter, setter, writability check
            // and choice list all handle that as having no site.
            site = findFirstSite(location);
        }
        // Labels such as "None" and the busy message are looked up in the operator's locale from
        // the StaticText resource.
        textResource = new PropertyResource(location.getSession().getOperator().getUserLocale(), "StaticText");
    }

    private CoreSiteNode findFirstSite(CoreNode location) {
        // 105 is the site node type
        List<CoreNode> sites = location.getChildrenByType((short) 105);
        if (!sites.isEmpty()) {
            CoreNode.sort(sites);
            return (CoreSiteNode)sites.get(0);
        }
        return null;
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        // Remembers the path just read in currentDevice as well as returning it.
        currentDevice = getGroupCachePath();
        return currentDevice;
    }

    private String getGroupCachePath() {
        CoreBACnetHWDevice groupCacheNode = getGroupCacheNode();
        // "!none" is the same marker that the choice list uses as the key of its None entry and
        // that setValue checks for, so a read value can be written back unchanged.
        if (groupCacheNode == null)
            return "!none";
        return groupCacheNode.getPath();
    }

    private CoreBACnetHWDevice getGroupCacheNode() {
        if (site == null) return null;
        return site.getGroupCacheNode();
    }


    @Override
    public void setValue(Association assoc, String newDevicePath) throws CJException
    {
        // A write with no site, or while anything on the network is busy, is dropped without
        // error; for the busy case, validate returns a localized message instead.
        if (site == null || networkStatus.isAnythingBusy()) return;
        if (newDevicePath.equals("!none"))
            site.setGroupCacheToNone();
        else {
            // Any other value is expected to be a path from the choice list keys; it is evaluated
            // relative to the site and cast to a BACnet hardware device.
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)site.evalToNode(newDevicePath);
            site.setGroupCache(device);
        }
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
       return false;
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        ((SingleValuedAssociation)assoc).setValueType((short) 8);
        // Writable only when a site was found, the operator has edit privilege on it and the
        // TemporaryServer feature is not supported; otherwise writability is left as it was.
        if (site != null && site.hasEditPriv())
            if (!Feature.TemporaryServer.isSupported())
                assoc.setWritable();
    }

    @Override
    public ValidationDetails validate(Association assoc, String newValue) {
        if (networkStatus.isAnythingBusy())
            return new ValidationDetails(textResource.lookup("System_Changes_in_Progress_try_later"), false);
        return ValidationDetails.VALID;
    }


    @Override
    public SetDefinitionValueBinder getSetDefinitionValueBinder(SingleValuedAssociation assoc, CoreNode location) throws CJPrimitiveRegistrationException {
        // The same inner definition instance is returned for every association, and it reads site
        // and textResource from this binder.
        return definition;
    }

    private class PeerCacheDevicesSetDefinition implements SetDefinitionValueBinder, NoCoreNodeSetDefinitionValueBinder
    {
        @Override
        public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc) {
            List<SetDefinitionEntry> sets = new ArrayList<>();
            if (site != null)
            {
                // Only the map's keys are used; its string values are ignored.
                Map<CoreBACnetHWDevice, String> cacheDevices = site.getMyCacheDevices();
                for (CoreBACnetHWDevice device : cacheDevices.keySet())
                {
                    if (shouldAddAsChoice(device))
                        sets.add(new SetDefinitionEntry(device.getPath(), device.getDisplayName()));
                }
            }
            // Sorting happens before the None entry is inserted, so None stays at index 0 whatever
            // its label sorts to.
            Collections.sort(sets, comparator);
            sets.add(0, new SetDefinitionEntry("!none", textResource.lookup("None")));
            return sets;
        }

        private boolean shouldAddAsChoice(CoreBACnetHWDevice device) {
            // A device with no USB comm property is offered. Otherwise Boolean.valueOf decides, so
            // "TRUE" is offered and "yes" or "1" is not.
            String val = ChangeProperty.USB_COMM_ENABLED.getProperty(device);
            if (val == null) return true;
            return Boolean.valueOf(val);
        }

        @Override
        public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
            // LinkedHashMap keeps the list order, with None first and then the sorted devices. A
            // repeated path keeps its first position but takes the later display name.
            LinkedHashMap elements = new LinkedHashMap();
            List<SetDefinitionEntry> set = getKeyValuePairs(assoc);
            for (SetDefinitionEntry entries : set) {
                elements.put(entries.getKey(), entries.getValue());
            }
            return elements;
        }

        @Override
        public String getSetDefinitionExpression(SingleValuedAssociation assoc) {
            // The expression is just this object's default string form.
            return this.toString();
        }

        /**
         * The rule and attribute setters ignore their arguments and the getters return null,
         * because the choices come only from the site's cache devices.
         */
        @Override
        public void setAllowedRuleString(String allowedRuleString)
        {
        }

        @Override
        public String getAllowedRuleString() {
            return null;
        }

        @Override
        public void setAttributeForDisplay(NodeAttribute attributeForDisplay)
        {
        }

        @Override
        public NodeAttribute getAttributeForDisplay() {
            return null;
        }

        @Override
        public void setAttributeForKey(NodeAttribute attributeForKey)
        {
        }

        @Override
        public NodeAttribute getAttributeForKey() {
            return null;
        }

        public void setupAssociation(Association assoc) {

        }

        public boolean hasChanged(Association assoc, boolean pollForUpdates) {
            return false;
        }
    }
}
