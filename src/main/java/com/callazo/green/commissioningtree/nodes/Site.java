/*
 * Wraps a site node from the network tree and exposes its settings as typed properties. createSite
 * makes a new site by cloning a template under a network node, and getNewTemplateRecord supplies
 * defaults for the form that edits it. applyValues writes a SiteRecord onto the node field by
 * field through the setters, and asRecord reads the same fields back through the getters. Each
 * setter treats null as "leave unchanged" and skips values equal to the stored one. Before each
 * field is written, setErrorField records the field name so that a failing value can be reported
 * against it.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.commissioningtree.record.SiteRecord;
import com.callazo.green.commissioningtree.record.SiteResponseRecord;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.AuditSuppressor;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.data.SitePasswordValidator;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.utility.NatUtility;

import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public class Site extends BaseNodeWithDisplayName
{
    /**
     * Set only through setSkipDevicePasswordUpdate and never cleared, so once set, later password
     * changes on this wrapper are stored without calling updateDevicePassword.
     */
    private boolean skipDevicePasswordUpdate = false;

    public Site(CoreNode node)
    {
        super(node);
    }

    /**
     * Checks run in order, tree first and then type, so a parent outside the network tree is
     * rejected before its type is examined.
     */
    public static Site createSite(CoreNode parent)
    {
        short nodeType = parent.getNodeType();

        // 2 is the NET tree
        if (!parent.isInTree(2)) {
            throw new IllegalArgumentException( "Site parent must be in NET tree");
        }
        // 5 is the network node type
        if (nodeType != 5) {
            throw new IllegalArgumentException( "Invalid parent type '" + NodeType.toString(nodeType) + "' for SITE");
        }
        // The clone is cast straight to CoreSiteNode, so the template path must produce a site
        // node.
        CoreSiteNode newSiteNode = (CoreSiteNode) cloneNoAudit(parent, "/defs/master/generic/new_site");

        //clear the group cache of the new site without writing an audit entry
    try (AuditSuppressor ignored = new AuditSuppressor(parent.getSession()))
    {
        newSiteNode.setGroupCacheToNone();
    } catch (CJException e)
        { //we couldn't do this for some reason.
            // The failure is only logged and the new site is still returned, so callers cannot
            // tell that the group cache was left as cloned.
            CJProduct.logFault("setGroupCacheToNone failed", e);
        }
        return new Site(newSiteNode);
    }

    /**
     * Every setter skips null, so a record with only some fields filled acts as a partial update;
     * the first setter that throws stops the rest, leaving earlier fields already written.
     */
    public void applyValues(SiteRecord siteRecord) throws CJException
    {
        // The reference name is set first only for a newly created node, which gives it a name
        // before the other fields are written.
        if (node.getNewlyCreated())
        {
            setReferenceName(siteRecord.refName);
        }

        setErrorField("displayName");
        setDisplayName(siteRecord.displayName);

        setErrorField("notations");
        setNotations(siteRecord.notations);

        setErrorField("siteNumber");
        setSiteNumber(siteRecord.siteNumber);

        setErrorField("devicePassword");
        setDevicePassword(siteRecord.devicePassword);

        setErrorField("useDeviceNat");
        setUseDeviceNat(siteRecord.useDeviceNat);

        setErrorField("useServerNat");
        setUseServerNat(siteRecord.useServerNat);

        setErrorField("optimizedPicDownload");
        setOptimizedPicDownload(siteRecord.optimizedPicDownload);

        setErrorField("downloadViews");
        setDownloadViews(siteRecord.downloadViews);

        setErrorField("downloadOptions");
        setDownloadOptions(siteRecord.downloadOptions);

        applyWorkstationTimeZone(siteRecord);
        applyPeerCaching(siteRecord);

        // The reference name is applied again at the end so an existing site is renamed only after
        // all other fields pass their checks.
        setErrorField("refName");  //in case there's an error, point to refName instead of displayName
        setReferenceName(siteRecord.refName);
    }

    /**
     * Runs only when either peer-caching field is present. Only an explicit false clears the
     * cache; null or true needs a device, so usePeerCaching null with peerCachingDevice "x" sets
     * the device, and true with a blank device throws.
     */
    private void applyPeerCaching(SiteRecord siteRecord) throws CJDataValueException
    {
        if (siteRecord.usePeerCaching != null || siteRecord.peerCachingDevice != null)
        {
            setErrorField("usePeerCaching");
            if (Boolean.FALSE.equals(siteRecord.usePeerCaching))
            {
                setPeerCacheToNone();
            }
            else
            {
                setErrorField("peerCachingDevice");
                if (siteRecord.peerCachingDevice == null || siteRecord.peerCachingDevice.isBlank()) {
                    throw new CJDataValueException(lookup("Peer_cache_device_must_be_specified"));
                }
                setPeerCachingDevice(siteRecord.peerCachingDevice);
            }
        }
    }

    /**
     * Runs only when either time-zone field is present. Only an explicit true switches to the
     * workstation zone; false or null needs a zone id, so usesWorkStationTimeZone null with
     * timeZoneId "UTC" sets a fixed zone, and false with a blank id throws.
     */
    private void applyWorkstationTimeZone(SiteRecord siteRecord) throws CJDataValueException
    {
        if (siteRecord.usesWorkStationTimeZone != null || siteRecord.timeZoneId != null)
        {
            setErrorField("usesWorkStationTimeZone");
            if (Boolean.TRUE.equals(siteRecord.usesWorkStationTimeZone))
            {
                setUsersWorkStationTimeZone();
            }
            else
            {
                setErrorField("timeZoneId");
                if (siteRecord.timeZoneId == null || siteRecord.timeZoneId.isBlank()) {
                    throw new CJDataValueException(lookup("Timezone_must_be_specified"));
                }
                setSiteTimezone(siteRecord.timeZoneId);
            }
        }
    }

    public int getSiteNumber()
    {
        // A site with no stored number reads as 0, which setSiteNumber itself never accepts.
        return node.getIntAttribute(CoreNodeConstants.SITE_NUMBER, 0);
    }

    public void setSiteNumber(Integer newVal) throws CJDataValueException
    {
        if (newVal == null) {
            return;
        }

        if (newVal <= 0)
        {
            throw new CJDataValueException(lookup("Site_Number") + " '" + newVal + "' <= 0 " + lookup("is_invalid"));
        }

        // Returning early when the number is unchanged keeps the site's current number out of the
        // uniqueness check.
        if (newVal.equals(getSiteNumber())) {
            return;
        }

        if (!CoreSiteNode.isUniqueSiteNumber(node.getSession(), newVal))
        {
            throw new CJDataValueException(lookup("Site_Number") + " '" + newVal + "' " + lookup("is_not_unique"));
        }

        // 300 is the CMnet node type
        boolean hasCmnetChildren = node.hasChildrenOfType((short) 300);
        // With CMnet children the site number must fit in 1..255, so 300 is rejected as "> 255";
        // without them any positive int is accepted.
        int maxValue = hasCmnetChildren ? 255 : Integer.MAX_VALUE;

        if (newVal > maxValue)
        {
            throw new CJDataValueException(lookup("Site_Number") + " '" + newVal + "' > " + maxValue + " " + lookup("is_invalid"));
        }

        node.setIntAttribute(CoreNode.SITE_NUMBER, newVal);
    }

    public @NotNull String getDevicePassword()
    {
        // getExpectedChild is used here while the setter uses getChild; an absent value attribute
        // reads as "".
        String devicePassword = node.getExpectedChild("device_password").getAttribute(CoreNodeConstants.VALUE, "");
        return devicePassword;
    }

    /**
     * Skips null and values equal to the current password, so the policy check and the device
     * update run only on a real change.
     */
    public void setDevicePassword(String newValue) throws CoreNotFoundException, CJDataValueException
    {
        if (newValue != null && !newValue.equals(getDevicePassword()))
        {
            CoreNode passwordNode = node.getChild("device_password");
            // Validation happens before anything is written, so a rejected password leaves the
            // stored value as it was.
            validatePassword(passwordNode, newValue);
            // A blank password removes the value attribute instead of storing whitespace, and
            // getDevicePassword then reads it back as "".
            if (newValue.isBlank()) {
                passwordNode.clearAttribute(CoreNodeConstants.VALUE);
            } else {
                passwordNode.setAttribute(CoreNodeConstants.VALUE, newValue);
            }
            if (!skipDevicePasswordUpdate) {
                ((CoreSiteNode) node).updateDevicePassword();
            }
        }
    }

    /**
     * Does nothing when the password policy is off. On failure, the validator's own message is
     * dropped and the error instead lists the policy description lines joined with "; ", so "Min 8
     * chars" and "One digit" on two lines become "Min 8 chars; One digit".
     */
    private void validatePassword(CoreNode passwordNode, String password) throws CJDataValueException {

        if (PasswordPolicyManager.getInstance().isPasswordPolicyEnabled()) {

            try {
                SitePasswordValidator.validatePassword(passwordNode.getParent(), password);

            } catch (CJException e) {

                String pwdPolicyDesc = PasswordPolicyManager.getInstance().getPasswordPolicyDescription();

                // The description is split on this platform's line separator, so lines separated
                // by a different separator stay in one piece.
                String[] pwdPolicies = pwdPolicyDesc.split(System.getProperty("line.separator"));

                StringBuilder pwdPolicyBuilder = new StringBuilder();

                for (int i = 0; i < pwdPolicies.length; i++) {
                    pwdPolicyBuilder.append(pwdPolicies[i]);

                    if (i < pwdPolicies.length - 1) {
                        pwdPolicyBuilder.append("; ");
                    }
                }

                throw new CJDataValueException(pwdPolicyBuilder.toString());
            }
        }
    }

    void setSkipDevicePasswordUpdate()
    {
        skipDevicePasswordUpdate = true;
    }

    public boolean getUsesWorkStationTimeZone()
    {
        return ((CoreSiteNode)node).usesWorkStationTimeZone();
    }

    /**
     * A null zone id is how the node is switched to the workstation's time zone.
     */
    public void setUsersWorkStationTimeZone()
    {
        ((CoreSiteNode)node).setTimeZone(null, false);
    }

    public boolean getUsePeerCaching()
    {
        // Peer caching counts as on exactly when the site has a group cache node.
        return ((CoreSiteNode)node).getGroupCacheNode() != null;
    }

    public void setPeerCacheToNone() throws CJDataValueException
    {
        try
        {
            ((CoreSiteNode)node).setGroupCacheToNone();
        } catch (CJException ex) {
             throw new CJDataValueException(lookup("Cant_set_group_cache_to_none", ex.getMessage()));
        }
    }

    /**
     * Returns "" when peer caching is off; otherwise it returns the value string of the group
     * cache association node, which is the same form of path that setPeerCachingDevice compares
     * against.
     */
    public String getPeerCachingDevice()
    {
        CoreSiteNode coreSiteNode = (CoreSiteNode)node;
        String peerCachingDevicePath = "";

        if (getUsePeerCaching())
        {
            CoreNode assocNode = coreSiteNode.getGroupCacheAssocNode();
            peerCachingDevicePath = assocNode.getValueString();
        }

        return peerCachingDevicePath;
    }

    /**
     * Resolves the path as an expression against the site. The result must be a BACnet hardware
     * device whose own site is this very node object; an unresolvable path, a non-BACnet result, a
     * device on another site, or a device whose site cannot be found each become a
     * CJDataValueException.
     */
    public void setPeerCachingDevice(String peerCachingDevicePath) throws CJDataValueException
    {
        CoreSiteNode siteNode = (CoreSiteNode)node;

        if (peerCachingDevicePath != null && !peerCachingDevicePath.equals(getPeerCachingDevice()))
        {
            try
            {
                Object resolvedNode = siteNode.evalToNode(peerCachingDevicePath);
                if (!(resolvedNode instanceof CoreBACnetHWDevice)) {
                    throw new CJDataValueException(lookup("Cant_resolve_group_cache_device", peerCachingDevicePath));
                }
                CoreBACnetHWDevice hwDevice = (CoreBACnetHWDevice)resolvedNode;

                try
                {
                    if (hwDevice.findMySite() != siteNode )
                    {    //you can't peer with a device on another site!
                        throw new CJDataValueException(lookup("Group_cache_bad_site_error", peerCachingDevicePath));
                    }

                    siteNode.setGroupCache(hwDevice);

                } catch (CoreNotFoundException ex) {// the device's site was not found
                    throw new CJDataValueException(lookup("Cant_find_site_for_device", hwDevice, ex.getMessage()));
                }
            } catch (CoreExpressionException ex) {
                 throw new CJDataValueException(lookup("Cant_resolve_group_cache_device", peerCachingDevicePath));
            }
        }
    }

    /**
     * Returns "" while the site follows the workstation zone, so a stored zone id is hidden until
     * a fixed zone is in use.
     */
    public @NotNull String getSiteTimezone()
    {
        CoreSiteNode coreSiteNode = (CoreSiteNode)node;
        String timezoneId = "";

        if (!coreSiteNode.usesWorkStationTimeZone())
        {
            timezoneId = coreSiteNode.getTimeZone();
        }

        return timezoneId;
    }

    public void setSiteTimezone(String timezoneId) throws CJDataValueException
    {
        // When the site follows the workstation zone, the id is applied even if it matches the
        // stored one, because that is the step that switches the site to a fixed zone.
        if (timezoneId != null && (getUsesWorkStationTimeZone() || !timezoneId.equals(getSiteTimezone())))
        {
            TimeZone timezone = TimeZone.getTimeZone(timezoneId);
            // TimeZone.getTimeZone falls back to GMT for ids it does not know, so "Mars/Base"
            // resolves to GMT and is rejected here, while "GMT" or "gmt" passes.
            if ("GMT".equalsIgnoreCase(timezone.getID()) && !"GMT".equalsIgnoreCase(timezoneId)) {
                throw new CJDataValueException("Invalid time zone '"+timezoneId+"'");
            }
            CoreSiteNode siteNode = (CoreSiteNode)node;
            siteNode.setTimeZone(timezoneId, false);
        }
    }

    public boolean getUseDeviceNat()
    {
        return ((CoreSiteNode)node).areDevicesBehindNat();
    }

    public void setUseDeviceNat(Boolean useDeviceNat) throws CoreNotFoundException, CJDataValueException {
        if (useDeviceNat != null && !useDeviceNat.equals(getUseDeviceNat())) {
            // Only turning NAT on needs NAT to be enabled; turning it off is always passed
            // through.
            if (useDeviceNat && !getNatEnabled())
            {
                throw new CJDataValueException(lookup("Device_nat_enabled_error"));
            }

            ((CoreSiteNode)node).setDevicesBehindNat(useDeviceNat);
        }
    }

    public boolean getUseServerNat()
    {
        return ((CoreSiteNode)node).isServerBehindNat();
    }

    public void setUseServerNat(Boolean useServerNat) throws CoreNotFoundException, IllegalNetworkTaskException, CJDataValueException {
        if (useServerNat != null && !useServerNat.equals(getUseServerNat())) {
            if (useServerNat && !getNatEnabled())
            {
                throw new CJDataValueException(lookup("Server_nat_enabled_error"));
            }

            ((CoreSiteNode)node).setServerBehindNat(useServerNat);
        }
    }

    public boolean getNatEnabled()
    {
        // Creates a new NatUtility on every call, so each check reads the current setting.
        return new NatUtility().isNatEnabled();
    }

    public boolean getOptimizedPicDownload()
    {
        return ((CoreSiteNode)node).getOptimizePicDownload();
    }

    public void setOptimizedPicDownload(Boolean optimizedPicDownload)
    {
        if (optimizedPicDownload != null && !optimizedPicDownload.equals(getOptimizedPicDownload()))
        {
            ((CoreSiteNode)node).setOptimizePicDownload(optimizedPicDownload);
        }
    }

    public boolean getDownloadViews()
    {
        return ((CoreSiteNode)node).getDownloadViews();
    }

    public void setDownloadViews(Boolean downloadViews)
    {
        if (downloadViews != null && !downloadViews.equals(getDownloadViews()))
        {
            ((CoreSiteNode)node).setDownloadViews(downloadViews);
        }
    }

    public CoreHWDevice.DownloadOptionSetting getDownloadOptions()
    {
        String attrValue = node.getAttribute(CoreNode.DOWNLOAD_OPTIONS, "MARKER");

        // A blank stored value falls back to the feature-dependent default; any other value must
        // be an enum constant name, or valueOf throws IllegalArgumentException.
        if (attrValue.isBlank()) { //a blank value falls back to the default
            return getDefaultDownloadOption();
        }

        return CoreHWDevice.DownloadOptionSetting.valueOf(attrValue);
    }

    public void setDownloadOptions(CoreHWDevice.DownloadOptionSetting newDownloadOptions) throws CJDataValueException
    {
        if (newDownloadOptions != null && !newDownloadOptions.equals(getDownloadOptions()))
        {
            // The setting is stored as its toString text, which getDownloadOptions reads back
            // through valueOf.
            node.setAttribute(CoreNode.DOWNLOAD_OPTIONS, newDownloadOptions.toString());
        }
    }

    public void createSiteReferences()
    {
        // Site references are created without writing audit entries; the suppressor is closed even
        // when creation throws.
        try(AuditSuppressor ignored = new AuditSuppressor(node.getSession()))
        {
            ((CoreSiteNode)node).createSiteReferences();
        }
    }

    //builds the default record for a new site under the given parent
    public static SiteResponseRecord getNewTemplateRecord(CoreNode parent)
    {
        SiteRecord rec = new SiteRecord();

        rec.refName = "";
        rec.displayName = "";
        rec.notations = "";
        // Takes the next site number from the session, so the template starts with a number meant
        // to pass setSiteNumber's uniqueness check.
        rec.siteNumber = CoreSiteNode.getNextSiteNumber(parent.getSession());
        rec.devicePassword = "";
        rec.timeZoneId = "";
        rec.usesWorkStationTimeZone = true;
        rec.useDeviceNat = false;
        rec.useServerNat = false;
        rec.optimizedPicDownload = false;
        rec.downloadViews = false;
        rec.downloadOptions = getDefaultDownloadOption();
        // natEnabled is sent to the client but applyValues never reads it.
        rec.natEnabled = false;
        rec.usePeerCaching = false;
        rec.peerCachingDevice = "";

        SiteResponseRecord siteResponseRecord = new SiteResponseRecord();
        siteResponseRecord.id = "";
        siteResponseRecord.properties = rec;
        siteResponseRecord.traits = emptyTraits();
        return siteResponseRecord;
    }

    public static @NotNull CoreHWDevice.DownloadOptionSetting getDefaultDownloadOption()
    {
        // FULL_SOURCE when the SourceDownloadDefault feature is supported, otherwise MARKER; this
        // is both the new-site value and the value a blank stored setting reads as.
        return Feature.SourceDownloadDefault.isSupported() ? CoreHWDevice.DownloadOptionSetting.FULL_SOURCE : CoreHWDevice.DownloadOptionSetting.MARKER;
    }

    /**
     * Fills the same fields that applyValues writes, plus natEnabled, with each read through its
     * getter so that "" and default values look the same as they do in the setters.
     */
    public SiteRecord asRecord()
    {
        SiteRecord rec = new SiteRecord();

        rec.refName = getReferenceName();
        rec.displayName = getDisplayName();
        rec.notations = getNotations();
        rec.siteNumber = getSiteNumber();
        rec.devicePassword = getDevicePassword();
        rec.timeZoneId = getSiteTimezone();
        rec.usesWorkStationTimeZone = getUsesWorkStationTimeZone();
        rec.useDeviceNat = getUseDeviceNat();
        rec.useServerNat = getUseServerNat();
        rec.optimizedPicDownload = getOptimizedPicDownload();
        rec.downloadViews = getDownloadViews();
        rec.downloadOptions = getDownloadOptions();
        rec.natEnabled = getNatEnabled();
        rec.usePeerCaching = getUsePeerCaching();
        rec.peerCachingDevice = getPeerCachingDevice();

        return rec;
    }

}
