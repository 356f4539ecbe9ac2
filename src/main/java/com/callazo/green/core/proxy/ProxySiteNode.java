/*
 * Captures a site node's settings into plain fields, writes them back onto a site node when
 * pasting, and converts them to and from a SITE XML element. copyFrom reads everything from a
 * CoreSiteNode. On the paste side, create makes the site node and its site references. applyValues
 * writes the number, time, NAT, download, CCN and password settings. createComplete resolves the
 * stored group cache path separately. The fields are the only state shared between the copy, paste
 * and XML paths, so each path must keep them consistent with the others.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;

import org.jdom.Element;

/**
 * @see CoreSiteNode, CoreNode
 */
public class ProxySiteNode extends ProxyBaseNode {

    /**
     * Zero is treated as "not set": toXmlElement omits SITE-NUMBER for it, and fromXmlElement
     * leaves the field unchanged when the tag is absent.
     */
    private int siteNumber;
    private String groupCachePath;
    /**
     * Starts true, but fromXmlElement sets it to false when ENABLE-TIME-SYNC is missing, because
     * Boolean.parseBoolean(null) returns false.
     */
    private boolean enableTimeSync = true;
    /**
     * Stays null when the copied site uses the workstation time zone, and is passed unchanged to
     * setTimeZone on paste.
     */
    private String timezoneId;
    private boolean useservernat;
    private boolean usedevicenat;
    private String downloadOptions;
    private boolean optimizePicDownload;
    private boolean downloadViews;
    private boolean isCcn;
    /**
     * Reference name of the site's CCN connection; it is read and written only while isCcn is
     * true.
     */
    private String ccnConnection;
    private String devicePassword;

    @Override
    public int getTreeType() {
        return 2;
    }

    public int getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(int number){
        siteNumber = number;
    }

    public void setOptimizePicDownload(boolean optimize){
        optimizePicDownload = optimize;
    }

    public void setDownloadViews(boolean views){
        downloadViews = views;
    }

    public void setTimeZoneId(String id){
        timezoneId = id;
    }

    public void setGroupCachePath(String groupCachePath)
    {
        this.groupCachePath = groupCachePath;
    }

    /**
     * Copies the site's state into the fields. A missing enable_timesync or device_password child
     * turns into a CopyException, so a site lacking either cannot be copied.
     */
    @Override
    protected void copyFrom(final CopyContextImpl context,
                            final CoreNode targetNode) throws CopyException {
        super.copyFrom(context, targetNode);

        //noinspection ConstantConditions
        siteNumber = targetNode.getIntAttribute(CoreNodeConstants.SITE_NUMBER);

        // Assumes the node is a CoreSiteNode; any other node type fails here with a
        // ClassCastException.
        CoreSiteNode siteNode = (CoreSiteNode) targetNode;
        CoreNode groupCacheNode = siteNode.getGroupCacheAssocNode();
        String path = groupCacheNode.getValueString();
        // A null path leaves groupCachePath untouched, and createComplete then skips group cache
        // handling entirely.
        if (path != null)
            groupCachePath = context.makeRelocatablePath(groupCacheNode, path);

        // The time zone ID is only stored when the site does not use the workstation time zone.
        if (!siteNode.usesWorkStationTimeZone())
            timezoneId = siteNode.getTimeZone();
        
        try {
            enableTimeSync = siteNode.getChild("enable_timesync").getBooleanAttribute(CoreNode.VALUE);
        }
        catch (CoreNotFoundException e) {
            throw new CopyException("Can not copy time sync status from site node " + siteNode);
        }

        useservernat = siteNode.isServerBehindNat();
        usedevicenat = siteNode.areDevicesBehindNat();
        downloadOptions = siteNode.getAttribute(CoreNode.DOWNLOAD_OPTIONS);
        optimizePicDownload = siteNode.getOptimizePicDownload();
        downloadViews = siteNode.getDownloadViews();

        // A special no-CCN rule on the context clears the flag. Then no connection is looked up
        // and toXmlElement writes no CCN elements.
        isCcn = siteNode.isCcn() && !context.hasSpecialNoCcnRule();
        if (isCcn){
            ccnConnection = ProxyEquipmentNode.getCcnProxyHelper().getCcnConnectionReference(siteNode);

            if (ccnConnection != null) {
                // Resolves the connection node by appending the reference name to the config
                // connections path, then passes it to context.ensure together with this proxy.
                CoreNode connNode = siteNode.getSession().getExpectedNode("/trees/config/connections/" + ccnConnection);
                context.ensure(this, connNode, "connection", ccnConnection);
            }
        }

        try {
            devicePassword = siteNode.getChild("device_password").getAttribute(CoreNodeConstants.VALUE);
        }
        catch (CoreNotFoundException e) {
            throw new CopyException("Can not copy device password from site node " + siteNode);
        }
    }

    /**
     * Casts the node made by the base class to a site, then creates its site references before
     * anything else touches it.
     */
    @Override
    protected CoreNode create(final PasteContextImpl context,
                              final CoreNode parentNode,
                              final String newRef) throws PasteException {
        CoreSiteNode newSite = (CoreSiteNode)super.create(context, parentNode, newRef);
        newSite.createSiteReferences();

        return newSite;
    }

    /**
     * Writes the captured fields onto the target site. A site number that is already taken is
     * replaced and reported rather than rejected.
     */
    @Override
    protected void applyValues(final PasteContextImpl context,
                               final CoreNode targetNode) throws PasteException {
        super.applyValues(context, targetNode);

        // Example: if site number 5 already exists in the session, siteNumber becomes the value
        // from getNextSiteNumber, and the conflict is reported as "5" against that new value. The
        // field itself is overwritten, so later XML output carries the new number.
        if (!CoreSiteNode.isUniqueSiteNumber(targetNode.getSession(), siteNumber))
        {
            int oldSiteNumber = siteNumber;
            siteNumber = CoreSiteNode.getNextSiteNumber(targetNode.getSession());

            context.conflictFound(ProxyConflictConstant.SITE_NUMBER, targetNode, Integer.toString(oldSiteNumber), Integer.toString(siteNumber));
        }
        targetNode.setIntAttribute(CoreNode.SITE_NUMBER, siteNumber);


        ((CoreSiteNode) targetNode).setTimeZone(timezoneId, false);

        try {
            targetNode.getChild("enable_timesync").setBooleanAttribute(CoreNode.VALUE, enableTimeSync);
        }
        catch (CoreNotFoundException e) {
            throw new PasteException("Can not set time sync status on site node " + targetNode, e);
        }

        // A mismatch only raises a problem on the context. The NAT flags below are still written
        // even when system NAT is disabled.
        if ((usedevicenat || useservernat) && !targetNode.getSession().getExpectedNode("/trees/config/system/enable_nat").getBooleanAttribute(CoreNode.VALUE)) {
            context.problemFound(ProxyConflictConstant.SYSTEM_NAT_DISABLED, targetNode,
                    "Site " + targetNode + " has NAT settings selected, but the system does not have NAT enabled.");
        }

        try {
            ((CoreSiteNode) targetNode).setDevicesBehindNat(usedevicenat);
        }
        catch (CoreNotFoundException e) {
            throw new PasteException("Can not set device NAT status on site node " + targetNode, e);
        }
        
        try {
            ((CoreSiteNode) targetNode).setServerBehindNat(useservernat);
        }
        catch (CoreNotFoundException e) {
            throw new PasteException("Can not set server NAT status on site node " + targetNode, e);
        } catch (IllegalNetworkTaskException e) {
            e.printStackTrace(); 
        }
        
        // only set if there is some setting.
        try {
            // A null value leaves the target's existing attribute as it is. Values read from XML
            // are never null here, because fromXmlElement falls back to a default.
            if (downloadOptions != null) {
                targetNode.setAttribute(CoreNode.DOWNLOAD_OPTIONS, downloadOptions);
            }
        }
        catch (CJDataValueException e) {
            throw new PasteException("Can not set DOWNLOAD_OPTIONS on site node " + targetNode + " to " + downloadOptions, e);
        }

        ((CoreSiteNode) targetNode).setOptimizePicDownload(optimizePicDownload);
        ((CoreSiteNode) targetNode).setDownloadViews(downloadViews);

        // The CCN group is ensured only for CCN sites, using the connection name captured at copy
        // or XML read time.
        if (isCcn){
            try {
                ProxyEquipmentNode.getCcnProxyHelper().ensureCcnGroupForConnection((CoreSiteNode) targetNode, ccnConnection);
            }
            catch (CoreNotFoundException e) {
                throw new PasteException("Can not set CCN_CONNECTION on site node " + targetNode + " to " + ccnConnection, e);
            }
        }

        try {
            // Stores the raw value without further conversion, and the value may be null when no
            // DEVICE-PASSWORD was read.
            targetNode.getChild("device_password").setRawValueString(devicePassword);
        }
        catch (CoreNotFoundException e) {
            throw new PasteException("Can not set device password on site node " + targetNode, e);
        }

    }

    /**
     * Resolves the stored group cache path through the paste context. The value "!none" clears
     * group caching and an empty result does nothing. Any other value must evaluate to a BACnet
     * device that belongs to this same site. If the path fails to evaluate, a problem is reported
     * and group caching is turned off instead of failing the paste.
     */
    @Override
    protected void createComplete(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        super.createComplete(context, targetNode);

        if (groupCachePath != null) {
            CoreSiteNode siteNode = (CoreSiteNode) targetNode;
            CoreNode groupCacheNode = siteNode.getGroupCacheAssocNode();
            String value = context.resolvePath(groupCacheNode, groupCachePath);

            if (value.equals("!none")) {
                try {
                    siteNode.setGroupCacheToNone();
                }
                catch (CJException ex) {
                    throw new PasteException("Cannot set group cache to NONE: " + ex.getMessage(), ex);
                }
            }
            else if (value.length() > 0) {
                try {
                    // A node that evaluates but is not a CoreBACnetHWDevice fails this cast with a
                    // ClassCastException, which is not caught here.
                    CoreBACnetHWDevice hwDevice = (CoreBACnetHWDevice) targetNode.evalToNode(value);
                    try {
                        // Compares object identity, so the device's site must be the very same
                        // node instance as the target site.
                        if (hwDevice.findMySite() != siteNode)
                            throw new PasteException("Cannot set group cache to \"" + value + "\" because that device is not under this SITE");
                    siteNode.setGroupCache(hwDevice);
                    }
                    catch (CoreNotFoundException ex) {
                        throw new PasteException("Cannot find SITE for device " + hwDevice + ": " + ex.getMessage(), ex);
                    }
                }
                catch (CoreExpressionException ex) {
                    context.problemFound(ProxyConflictConstant.SITE_GROUP_CACHE_INVALID, siteNode,
                            "Specified group cache device \"" + value + "\" was not found.  Site \"" + siteNode +
                                    "\" has been changed to not use group caching.");
                    try {
                        siteNode.setGroupCacheToNone();
                    }
                    catch (CJException ex1) {
                        throw new PasteException("Cannot set group cache to NONE: " + ex1.getMessage(), ex1);
                    }
                }
            }
        }
    }

    @Override
    protected String getCloneSource() {
        return "/defs/master/generic/new_site";
    }

    /**
     * Index 0 holds the element name that getXmlElementName returns.
     */
    final static String xmlElementNames[] = {"SITE"};

    @Override
    public String getXmlElementName() {
        return xmlElementNames[0];
    }

    /**
     * Optional elements are skipped when null or zero. DOWNLOAD-OPTIONS and the boolean flags are
     * always added, and the CCN pair is added only for CCN sites.
     */
    @Override
    public void toXmlElement(Element baseElem, Element paramElem) {
        super.toXmlElement(baseElem, paramElem);

        if (siteNumber != 0)
            JDomHelper.addChildWithText(paramElem, "SITE-NUMBER", String.valueOf(siteNumber));

        if (groupCachePath != null)
            JDomHelper.addChildWithText(paramElem, "GROUP-CACHE", groupCachePath);

        JDomHelper.addChildWithText(paramElem, "ENABLE-TIME-SYNC", String.valueOf(enableTimeSync));
        if (timezoneId != null)
            JDomHelper.addChildWithText(paramElem, "TIME-ZONE", timezoneId);
        JDomHelper.addChildWithText(paramElem, "USE-SERVER-NAT", String.valueOf(useservernat));
        JDomHelper.addChildWithText(paramElem, "USE-DEVICE-NAT", String.valueOf(usedevicenat));
        JDomHelper.addChildWithText(paramElem, "DOWNLOAD-OPTIONS", downloadOptions);
        JDomHelper.addChildWithText(paramElem, "DOWNLOAD-VIEWS", String.valueOf(downloadViews));
        JDomHelper.addChildWithText(paramElem, "OPTIMIZE-DOWNLOAD", String.valueOf(optimizePicDownload));
        if (isCcn) {
            JDomHelper.addChildWithText(paramElem, "IS-CCN", String.valueOf(isCcn));
            JDomHelper.addChildWithText(paramElem, "CCN-CONNECTION", ccnConnection);
        }

        if (devicePassword != null)
            JDomHelper.addChildWithText(paramElem, "DEVICE-PASSWORD", devicePassword);

    }

    /**
     * Fills the fields from the SITE parameters. Example: SITE-NUMBER "12" sets 12, while "abc"
     * throws XMLInputException.
     */
    @Override
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException {
        super.fromXmlElement(baseElem, paramElem);

        String siteNumberText = paramElem.getChildTextTrim("SITE-NUMBER");
        if (siteNumberText != null) {
            try {
                siteNumber = Integer.parseInt(siteNumberText);
            }
            catch (NumberFormatException e) {
                throw new XMLInputException("body of SITE-NUMBER tag must be an integer, was: " + siteNumberText);
            }
        }

        groupCachePath = paramElem.getChildTextTrim("GROUP-CACHE");
        timezoneId = paramElem.getChildTextTrim("TIME-ZONE");
        enableTimeSync = Boolean.parseBoolean(paramElem.getChildTextTrim("ENABLE-TIME-SYNC"));

        String serverNat = paramElem.getChildTextTrim("USE-SERVER-NAT");
        // An absent element yields false, the same result parseBoolean gives for null; the
        // explicit null check only makes that visible.
        useservernat = (serverNat != null) && Boolean.parseBoolean(serverNat);

        String deviceNat = paramElem.getChildTextTrim("USE-DEVICE-NAT");
        usedevicenat = (deviceNat != null) && Boolean.parseBoolean(deviceNat);

        // fall back to the default download option when none is given.
        String downloadOptionsElement = paramElem.getChildTextTrim("DOWNLOAD-OPTIONS");
        // The default comes from a feature flag: FULL_SOURCE when source download default is
        // supported, otherwise MARKER. An absent or blank element stores that default's toString()
        // value.
        CoreHWDevice.DownloadOptionSetting defaultOptDefault =
              (Feature.SourceDownloadDefault.isSupported()) ?
                    CoreHWDevice.DownloadOptionSetting.FULL_SOURCE :
                    CoreHWDevice.DownloadOptionSetting.MARKER;
        downloadOptions = (downloadOptionsElement == null || downloadOptionsElement.isBlank()) ?
                    defaultOptDefault.toString() : downloadOptionsElement;
                
        
        downloadViews = Boolean.parseBoolean(paramElem.getChildTextTrim("DOWNLOAD-VIEWS"));
        optimizePicDownload = Boolean.parseBoolean(paramElem.getChildTextTrim("OPTIMIZE-DOWNLOAD"));

        // Without IS-CCN, both isCcn and ccnConnection keep their current values instead of being
        // reset.
        String isCcnText = paramElem.getChildTextTrim("IS-CCN");
        if (isCcnText != null) {
            isCcn = Boolean.parseBoolean(isCcnText);
            ccnConnection = paramElem.getChildTextTrim("CCN-CONNECTION");
        }
        devicePassword = paramElem.getChildTextTrim("DEVICE-PASSWORD");
    }

}
