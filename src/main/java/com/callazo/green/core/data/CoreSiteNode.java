package com.callazo.green.core.data;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.InstanceOverrideDownloadAction;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class CoreSiteNode extends WeakNode
{
    static private final CJTrace trace = new CJTrace(CoreSiteNode.class);

    public CoreSiteNode(CoreDataSession session, DbNodeData nodeData)
    {
        super(session, nodeData);
    }

	/**
	 * Creates a reference to this site under each active tree root, with auditing suppressed for
	 * the whole operation.
	 */
	public List<CoreNode> createSiteReferences() {
		try (AuditSuppressor as = new AuditSuppressor(getSession())) {
			List<CoreNode> createdReferences = new ArrayList<CoreNode>();
            int trees[] = TreeType.whichTreesAreActive(1073741040);
            CoreNode[] allRoots = TreeType.getTreeRootCoreNodes(trees, getSession());
			for (CoreNode individualRoot : allRoots) {
				CoreNode reference = CoreReferenceNode.createReferenceNode(individualRoot, this, "site-reference");
				createdReferences.add(reference);
			}
			try {
				// Marks the site so its references are handled when it is deleted.
				setAttribute(CoreNodeConstants.PRE_DELETE, "sitereferences");
			} catch (CJDataValueException e) {
				throw new CoreIntegrityException("Error setting pre-delete attribute on new site reference", e);
			}
			addToTrees(1073741040);
			return createdReferences;

		}

	}

	/**
	 * Linear search upward from 1; each step scans every site, so the first unused number is
	 * found.
	 */
	public static int getNextSiteNumber(CoreDataSession session) {
		int nextSiteNumber = 1;
		boolean stillSearching = true;
		while (stillSearching) {
			if (isUniqueSiteNumber(session, nextSiteNumber)) {
				stillSearching = false;
			} else {
				nextSiteNumber++;
			}
		}
		return nextSiteNumber;
	}

	public static boolean isUniqueSiteNumber(CoreDataSession session, int numberToTest) {
		return getSiteFromNumber(session, numberToTest) == null;
	}

	public static CoreSiteNode getSiteFromNumber(CoreDataSession session, int numberToTest) {
		// Only children of type 105 under "$net" are treated as sites and cast to CoreSiteNode.
		List<CoreNode> sites = session.getExpectedNode("$net").getChildrenByType((short) 105);
		for (CoreNode site : sites) {
			CoreSiteNode aSite = (CoreSiteNode) site;
			int siteNum = aSite.getSiteNumber();
			if (siteNum == numberToTest) {
				return aSite;
			}
		}
		return null;
	}

	/**
	 * Stored value meaning no group cache is selected, as opposed to a null value, which means it
	 * was never set.
	 */
	public static final String GROUP_CACHE_NONE = "!none";

    // Gets the group cache device node
    public CoreNode getGroupCacheAssocNode() throws CoreIntegrityException {
        try {
            return getChild(RefName.GROUP_CACHE_DEVICE);
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException("Didn't find ASSOC node " +
                    RefName.GROUP_CACHE_DEVICE + " for site " + this);
        }
    }

    /**
     * Returns the group cache branch controller for this site
     * @return the branch controller, or null if no group cache
     */
    public CoreBACnetHWDevice getGroupCacheNode()
    {
        CoreNode assocNode = getGroupCacheAssocNode();

        // make sure there is a group cache set; if db does not support groupcache, this may be null
        if (assocNode.getValueString() == null || assocNode.getValueString().equals(GROUP_CACHE_NONE))
        {
            return null;
        }

        try {
            return (CoreBACnetHWDevice) assocNode.getCoreNodeAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException e) {
            if (trace.general) trace.error("Group cache has invalid value", e);
            return null;
        }
    }

    /**
     * Returns the name of the group cache for display in the UI
     * @return the name, or None
     */
    public String getGroupCacheDisplayName()
    {
        try {
            CoreNode assoc = getGroupCacheAssocNode();
            String valStr = assoc.getValueString();

            if (valStr != null && !valStr.equalsIgnoreCase(GROUP_CACHE_NONE))
                return assoc.getCoreNodeAttribute(CoreNode.VALUE).getDisplayName();

            return "None";
        } catch (CoreNotFoundException e) {
            if (trace.general)
                trace.error("Failed to find Group Cache device: ", e);
            return "None";
        }
    }

    /**
     * Sets the group cache to none, clearing the cacheAllNetworks parameters on all previous
     * group cache devices. This downloads the devices with the new settings.
     * @throws CJException in case of an error
     */
    public void setGroupCacheToNone() throws CJException {

        CoreNode assoc = getGroupCacheAssocNode();
        String valStr = assoc.getValueString();

        // A never-set value is only stamped with the none marker; no device needs a download.
        if (valStr == null) {
            //if group cache was never set previously above, do the equivalent here
            assoc.setValueString(GROUP_CACHE_NONE);
        } else if (!valStr.equalsIgnoreCase(GROUP_CACHE_NONE))
        {
            //currently group cache is not None, so clear out the cacheAllNetworks parameters on
            //all previous devices and download.
            CoreBACnetHWDevice oldCache = (CoreBACnetHWDevice) assoc.getCoreNodeAttribute(CoreNode.VALUE);
            assoc.setValueString(GROUP_CACHE_NONE);  // None
            setGroupCacheHelper(oldCache, false);
        }
    }

    /**
     * Checks if the group cache selection is set to None
     * @return true if group cache set to None, false otherwise
     */
    public boolean isGroupCacheSetToNone()
    {
        return GROUP_CACHE_NONE.equals(getGroupCacheAssocNode().getValueString());
    }

    /**
     * Sets the group cache device. This downloads the devices with the new settings.
     * @param groupCacheDevice, or null if none is selected
     */
    public void setGroupCache(CoreBACnetHWDevice groupCacheDevice)
    {
        CoreNode assoc = getGroupCacheAssocNode();
        try {
            if (groupCacheDevice == null)
            {
                //if group cache was never set previously above, do the equivalent here
                setGroupCacheToNone();
                return;
            }

            // A device without cache support is ignored silently and the selection is left
            // unchanged.
            if (!groupCacheDevice.supportsCache()) {
                return;
            }

            String valStr = assoc.getValueString();
            if (valStr != null && !valStr.equalsIgnoreCase(GROUP_CACHE_NONE))
            {
                // the group cache was previously set to a device, so clear out the
                // cacheAll... parameter and download
                CoreBACnetHWDevice oldCache = (CoreBACnetHWDevice) assoc.getCoreNodeAttribute(CoreNode.VALUE);
                // Reselecting the current device returns before any parameters are rewritten or
                // downloaded.
                if (groupCacheDevice.equals(oldCache)) {
                    return; //no need to set it again
                }

                assoc.setValueString(groupCacheDevice.getPath());
                setGroupCacheHelper(groupCacheDevice, true);
            } else
            {
                // the group cache was previously set to none, so enable cacheAll...
                // on the new device and download
                assoc.setValueString(groupCacheDevice.getPath());
                setGroupCacheHelper(groupCacheDevice, true);
            }

            String handlerKey;
            // The "router" handler is appended at most once, keeping other pre-delete handlers
            // already present.
            if (groupCacheDevice.hasAttribute(CoreNode.PRE_DELETE))
            {
                handlerKey = groupCacheDevice.getAttribute(CoreNode.PRE_DELETE);
                // only append to string array if it was not already set
                if (!handlerKey.contains("router"))
                {
                    // append to the attribute: 'router' will remove the group cache
                    // assoc node if device is deleted and recreate new group cache
                    handlerKey += " router";
                    groupCacheDevice.setAttribute(CoreNode.PRE_DELETE, handlerKey);
                }
            } else
            {
                // set to the router pre-delete handler;
                // it will remove the groupcacheassoc and mark all devices as no longer
                // using cacheallnetworks
                groupCacheDevice.setAttribute(CoreNodeConstants.PRE_DELETE, "router");
            }
        } catch (CJException e)
        {
            if (trace.general)
            {
                if (groupCacheDevice != null) {
                    trace.error("Failed to set group cache to " + groupCacheDevice, e);
                } else {
                    trace.error("Failed to set group cache to null", e);
                }
            }
        }
    }

    /**
     * Helper method for performing common group cache device tasks while setting
     * the group cache type.
     * @param groupCacheDevice
     * @param enabled, whether to set on or off for the cacheAllNetworks parameter
     * @throws CJException for downloads
     */
    private void setGroupCacheHelper(CoreBACnetHWDevice groupCacheDevice, boolean enabled) throws CJException
    {
        // set cacheAllNetworks on device
        groupCacheDevice.setCacheAllNetworksParameter(enabled);

        Map<CoreBACnetHWDevice, String> potentialCacheMap;
        potentialCacheMap = getMyCacheDevices();
        // The chosen device is removed so the loop below clears only the other cache-capable
        // devices.
        potentialCacheMap.remove(groupCacheDevice);
        // disable all other group cache devices
        Set<CoreBACnetHWDevice> devices = potentialCacheMap.keySet();
        for (CoreBACnetHWDevice hwDevice : devices) {
            hwDevice.setCacheAllNetworksParameter(false);
        }
        // Marks the site's devices for parameter download after the flags change.
        updateGroupCacheSelection();
    }

    public int getSiteNumber()
    {
        return getIntAttribute(CoreNodeConstants.SITE_NUMBER);
    }

    public void setSiteNumber(int site)
    {
        setIntAttribute(CoreNodeConstants.SITE_NUMBER, site);
    }

    public void setTimeZone(String timezoneId, boolean markForDownload)
    {
        try {
            CoreNode tzNode = getChild("timezone");
            if (timezoneId == null)
            {
                // A null id stores the workstation marker, while the offset and DST values below
                // come from the JVM default zone.
                tzNode.setValueString(workStationTimeZone);
                timezoneId = TimeZone.getDefault().getID();
            }
            else
            {
                tzNode.setValueString(timezoneId); // equals the id of the timezone
            }

            TimeZone timezone = TimeZone.getTimeZone(timezoneId);

            // set raw offset
            int rawOffset = timezone.getRawOffset()/60000;
            CoreNode offsetNode = tzNode.getChild("rawoffset");
            offsetNode.setValueString(String.valueOf(rawOffset));

            // update whether or not daylight savings are used
            CoreNode usesDSTNode = tzNode.getChild("usesdaylightsavings");
            usesDSTNode.setValueString(Boolean.toString(CJTimeZone.getTimeZoneUsesDST(timezone)));

            // Mark all equipment on the site for download of parameters
            if (markForDownload) {
                try {
                    addDriversForParameterDownload(InstanceOverrideParameter.GroupName.DST);
                } catch (IllegalNetworkTaskException e) {
                    CJProduct.logFault("setTimeZone failed adding device for parameter download", e);
                }
            }

        } catch (CoreNotFoundException e) {
            String msg = "Timezone node not present for site :" + toString();
            if (trace.general) trace.error(msg, e);
            session.logError(1002, msg, e);
        }
    }

    /**
     * The Downloader is always closed, even when adding the action fails.
     */
    private void addDriversForParameterDownload(InstanceOverrideParameter.GroupName groupName) throws IllegalNetworkTaskException {
        Downloader downloader = new Downloader(getSession());
        try {
            DownloadAction addPendingAction = downloader.getAddPendingAction(TaskSet.PARAM_DOWN);
            InstanceOverrideDownloadAction action = new InstanceOverrideDownloadAction(addPendingAction, groupName);
            action.performActionRecursively(this, Downloader.DRIVERS);
        } finally {
            downloader.close();
        }
    }

    public String getTimeZone()
    {
        try {
            CoreNode timezone = getChild("timezone");
            String timezoneId = timezone.getValueString();
            // The workstation marker resolves to the JVM's current default zone id.
            if (!timezoneId.equalsIgnoreCase(workStationTimeZone))
            {
                return timezoneId;
            }

            return TimeZone.getDefault().getID();

        } catch (CoreNotFoundException e) {
            String msg = "Timezone node not present for site :" + toString();
            if (trace.general) trace.error(msg, e);
            session.logError(1002, msg, e);
            // Returns null when the timezone child is missing, so callers must check.
            return null;
        }
    }

    public boolean usesWorkStationTimeZone()
    {
        try {
            CoreNode timezone = getChild("timezone");
            String timezoneId = timezone.getValueString();
            return timezoneId.equalsIgnoreCase(workStationTimeZone);
        } catch (CoreNotFoundException e) {
            String msg = "Timezone node not present for site :" + toString();
            if (trace.general) trace.error(msg, e);
            session.logError(1002, msg, e);
            return false;
        }
    }

    /**
     * Collects the cache-capable devices of this site
     * @return a map of Core devices to the cache hint value
     */
    public Map<CoreBACnetHWDevice, String> getMyCacheDevices()
    {
        Map<CoreBACnetHWDevice, String> map = new HashMap<CoreBACnetHWDevice, String>();
        getMyCacheDevicesHelper(getChildrenByType((short) 202), map);
        return map;
    }

    public static final String workStationTimeZone = "workStationTimeZone";
    /**
     * Refreshes offset and DST for sites that follow the workstation zone, committing only when
     * something changed.
     */
    public static void updateTimeZoneDataIfNecessary()
    {
        CoreDataSession session = null;
        boolean dstChanged = false;
        try {
            TimeZone localTimeZone = TimeZone.getDefault();

            session = CoreDataSession.open(5);

            CoreNode networkRoot = session.getRoot().evalToNode("/trees/network");
            List<CoreNode> sites = networkRoot.getChildrenByType((short) 105);
            for (CoreNode site : sites)
            {
                // only change sites that use the workStationTimeZone
                CoreSiteNode siteNode = (CoreSiteNode) site;
                if (siteNode.usesWorkStationTimeZone())
                {
                    boolean offsetChanged = false;
                    boolean usesDSTChanged = false;
                    // set raw offset
                    int rawOffset = localTimeZone.getRawOffset()/60000;
                    CoreNode tzNode = siteNode.getChild("timezone");
                    CoreNode offsetNode = tzNode.getChild("rawoffset");
                    // Assumes a numeric stored offset; a non-number fails with
                    // NumberFormatException, which this method does not catch.
                    if (Integer.valueOf(offsetNode.getValueString()) != rawOffset) {
                        offsetNode.setValueString(String.valueOf(rawOffset));
                        offsetChanged = true;
                    }

                    // update whether or not daylight savings are used
                    CoreNode usesDSTNode = tzNode.getChild("usesdaylightsavings");
                    boolean zoneUsesDST = CJTimeZone.getTimeZoneUsesDST(localTimeZone);
                    if (usesDSTNode.getBooleanAttribute(CoreNode.VALUE) != zoneUsesDST) {
                        usesDSTNode.setValueString(Boolean.toString(zoneUsesDST));
                        usesDSTChanged = true;
                    }

                    if (offsetChanged || usesDSTChanged) {
                        if (!dstChanged) { // save time -- only do this once
                            CoreDatabaseServer.setDefaultDSTentries(localTimeZone);
                            dstChanged = true;
                        }
                        // Each changed site commits and starts its own thread to push DST entries
                        // to devices.
                        session.commit();
                        DstWriter writer = new DstWriter();
                        writer.start();
                    }
                }
            }

        } catch (CJException e) {
            String msg = "Error when updating time zone data for site:" + e.getMessage();
            if (trace.general) trace.error(msg, e);
            // Session may be null if opening failed, so this logging line runs only for a session
            // that opened.
            if (session != null)
                session.logError(0, msg, e);
        } finally {
            if (session != null)
                session.close();
        }
    }

    public void updateDevicePassword() {
        DevicePasswordWriter writer = new DevicePasswordWriter(this);
        writer.start();
    }

    public boolean isNatEnabled() {
        final boolean DEFAULT_TO_FALSE = false;
        return session.getExpectedNode("/trees/config/system/enable_nat").getBooleanAttribute(VALUE, DEFAULT_TO_FALSE);
    }

    private static class DstWriter extends Thread
    {
        public void run()
        {
            // set the new DST entries on all devices in a controller branch
            DeviceSettings.setDSTParametersOnDevices();
        }
    }

    private static class DevicePasswordWriter extends Thread
    {
        CoreSiteNode site;
        public DevicePasswordWriter(CoreSiteNode site) {
            super("DevicePasswordWriter");
            this.site = site;
        }

        public void run()
        {
            DeviceSettings.setDevicePasswordOnDevices(site);
        }
    }

    /**
     * 'allDevices' collects the cache-capable devices found in the list
     * @param devList
     * @param allDevices
     */
    private void getMyCacheDevicesHelper(List<CoreNode> devList, Map<CoreBACnetHWDevice, String> allDevices)
    {
        // Stops recursion on an empty child list.
        if (devList.isEmpty()) // exit condition
            return;

        for (CoreNode node : devList) {
            // Type 202 nodes are containers; only their type 233 children are examined.
            if (node.getNodeType() == 202) { // go one level deeper
                getMyCacheDevicesHelper(node.getChildrenByType((short) 233), allDevices);
            } else if (node.getNodeType() == 233) {
                CoreBACnetHWDevice coreBACnetHWDevice = (CoreBACnetHWDevice) node;
                if (coreBACnetHWDevice.supportsCache()) {
                    allDevices.put(coreBACnetHWDevice, coreBACnetHWDevice.getCacheHint());
                }
            }
        }
    }

    // find the group cache device in site and mark it for parameter download
    public void updateGroupCacheSelection()
    {
        TreeWalker walker = new CoreSiteNode.DeviceFinder();

        try {
            walker.start(this);
        } catch (TreeWalkerException e) {
            // fail gracefully
            if (trace.general) trace.error("Error while marking devices for download", e);
        }
    }

    private class DeviceFinder extends TreeWalker
    {
        private DeviceFinder()
        {
            super(true);
        }

        protected void process(CoreNode node) throws TreeWalkerException
        {
            short type = node.getNodeType();
            if (type == 105) {
                walkChildrenList(node.getChildren());
            }
            
            if (type == 202) {
                MediaType mediaType = MediaType.fromString(node.getAttribute(MEDIA_TYPE));
                // For ARCNET and MS/TP media only type 233 children are walked; other media walk
                // all children.
                if (mediaType != MediaType.ARCNET && mediaType != MediaType.MS_TP) {
                    walkChildrenList(node.getChildren());
                }
                else {
                    walkChildrenList(node.getChildrenByType((short) 233));
                }
            }

            // Sets the cache-number parameters on the device and queues its driver for parameter
            // download; a missing driver is only traced.
            if (type == 204 || type == 233) {
                try {
                    CoreEquipmentNode driver = (CoreEquipmentNode) node.getChild("driver");
                    InstanceOverride.setValuesByGroup((CoreHWDevice)node, InstanceOverrideParameter.GroupName.CACHE_NUMBER);
                    driver.markForDownload(TaskSet.PARAM_DOWN);
                } catch (CoreNotFoundException e) {
                    if (trace.general) trace.error("Child node 'driver' was not found for node " + node, e);
                }
            }
        }
    }

    /**
     * Changing server NAT requires a parameter download to the drivers; device NAT alone does not
     * queue one.
     */
    public void setServerBehindNat(boolean useServerNat) throws CoreNotFoundException, IllegalNetworkTaskException {
        getChild("use_server_nat").setBooleanAttribute(VALUE, useServerNat);
        addDriversForParameterDownload(InstanceOverrideParameter.GroupName.EVT);
    }

    public void setDevicesBehindNat(boolean deviceBehindNat) throws CoreNotFoundException {
        getChild("use_device_nat").setBooleanAttribute(VALUE, deviceBehindNat);
    }

    public boolean isServerBehindNat() {
        try {
            return getChild("use_server_nat").getBooleanAttribute(CoreNode.VALUE, false);
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    public boolean areDevicesBehindNat() {
        try {
            return  getChild("use_device_nat").getBooleanAttribute(CoreNode.VALUE, false);
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    public static List<CoreSiteNode> getAllSites(CoreDataSession session) {
        CoreNode net = session.getExpectedNode("/trees/network");
        // Unchecked cast that relies on every type 105 child under the network tree being a
        // CoreSiteNode.
        return (List) net.getChildrenByType((short) 105);
    }

    public static boolean areAllSitesInLocalTimeZone(CoreDataSession session) {
        List<CoreSiteNode> sites = getAllSites(session);
        String timeZoneId = CJTimeZone.getLocalTimeZoneId();
        for (CoreSiteNode site : sites) {
            // Throws if any site's timezone child is missing, since getTimeZone then returns null.
            if (!site.getTimeZone().equals(timeZoneId)) {
                return false;
            }
        }
        return true;
    }

    public static void markForNATInfoChange(CoreDataSession session) throws CJException {
        List<CoreSiteNode> siteNodes = getAllSites(session);
        for (CoreSiteNode siteNode : siteNodes) {
            if (siteNode.isServerBehindNat() || siteNode.areDevicesBehindNat()) {
                siteNode.addDriversForParameterDownload(InstanceOverrideParameter.GroupName.EVT);
            }
        }
    }

    public static void disableNatForAllSites(CoreDataSession session) throws CJException {
        List<CoreSiteNode> siteNodes = getAllSites(session);
        for (CoreSiteNode siteNode : siteNodes) {
            if (siteNode.areDevicesBehindNat()) {
                siteNode.setDevicesBehindNat(false);
                siteNode.addDriversForParameterDownload(InstanceOverrideParameter.GroupName.EVT);
            }
            if (siteNode.isServerBehindNat()) {
                siteNode.setServerBehindNat(false);
            }
        }
    }

    /**
     * Find and get the TimeZone for this site.
     *
     * @return The TimeZone for this site -- will return null if there is none defined.
     */
    public TimeZone getTimeZoneForSite() {
        TimeZone timezone = null;

        String tz = getTimeZone();
        if (tz != null) {
            timezone = TimeZone.getTimeZone(tz);
        }
        return timezone;
    }

    /**
     * Find and get the DST information for the timezone of this site.
     *
     * @return The DST flag for the TimeZone -- defaults flag to true if it is not found.
     */
    public  boolean getUseDSTForSite() {
        // True is the fallback whenever the DST node cannot be evaluated.
        boolean useDST = true;
        try {
            useDST = evalToNode("timezone/usesdaylightsavings").getBooleanAttribute(CoreNode.VALUE);
        } catch (CoreExpressionException ex) {
            // nothing to do; the flag defaults to true at time of declaration
        }
        return useDST;
    }

    public boolean getOptimizePicDownload() {
        return getBooleanAttribute(CoreNode.OPTIMIZE_PIC_DOWNLOAD, true);
    }

    public void setOptimizePicDownload(boolean val) {
        setBooleanAttribute(CoreNode.OPTIMIZE_PIC_DOWNLOAD, val);
    }

    public boolean getDownloadViews() {
        return getBooleanAttribute(CoreNode.DOWNLOAD_VIEWS, true);
    }

    public void setDownloadViews(boolean val) {
        setBooleanAttribute(CoreNode.DOWNLOAD_VIEWS, val);
    }

    public boolean isCcn() {
        return hasChildrenOfType((short) 599);
    }
}
