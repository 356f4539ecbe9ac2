/*
 * Builds the properties editor for a site node: the constructor creates each field, adds it to the
 * editor in display order, then initializes every added field with the edited node and calls
 * errorStatusChanged. The password, NAT, download-option and download-optimization fields exist
 * only when their condition holds at construction, so their getters return null otherwise. Any
 * field that depends on another field receives it in its constructor and is created after it. On
 * save, a new site also gets its site references created and recorded as affected nodes before the
 * superclass save step runs.
 */
package com.callazo.green.config.foundation.properties.editors;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.config.foundation.properties.fields.site.DeliverAlarmsThroughNatField;
import com.callazo.green.config.foundation.properties.fields.site.EnableNatForSiteField;
import com.callazo.green.config.foundation.properties.fields.site.PeerCachingDeviceField;
import com.callazo.green.config.foundation.properties.fields.site.SiteNumberField;
import com.callazo.green.config.foundation.properties.fields.site.SitePasswordField;
import com.callazo.green.config.foundation.properties.fields.site.TimeZoneField;
import com.callazo.green.config.foundation.properties.fields.site.UsePeerCachingField;
import com.callazo.green.config.foundation.properties.fields.site.UseWorkstationTimeZoneField;
import com.callazo.green.config.foundation.properties.fields.system.OptimizeCarrierPicDownloadField;
import com.callazo.green.config.foundation.properties.fields.system.OptimizeCarrierProgrammableDownloadField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.DownloadOptionHelper;
import com.callazo.green.core.utility.OptimizeDownloadSettings;

import java.util.List;

public class SitePropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreSiteNode> {
    private DisplayNameCoreNodeField displayNameField;
    private ReferenceNameCoreNodeField referenceNameField;
    private NotationsField notationsField;
    private SiteNumberField siteNumberField;
    private SitePasswordField sitePasswordField;
    private EnableNatForSiteField enableNatForSiteField;
    private DeliverAlarmsThroughNatField deliverAlarmsThroughNatField;
    private PeerCachingDeviceField peerCachingDeviceField;
    private UsePeerCachingField usePeerCachingField;
    private TimeZoneField timeZoneField;
    private UseWorkstationTimeZoneField useWorkstationTimeZoneField;
    private DownloadOptionsField downloadOptionsField;
    private OptimizeCarrierPicDownloadField optimizeCarrierPicDownloadField;
    private OptimizeCarrierProgrammableDownloadField optimizeCarrierProgrammableDownloadField;

    /**
     * Kept for the save step: when true, doExtraSaveWorkInSaveSession creates the site references.
     */
    private boolean isNew;

    public SitePropertiesEditor(CoreSiteNode editedNode,
                                boolean isNew,
                                PropertiesEditorSessionManager sessionManager,
                                boolean isEditable,
                                ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                AffectedNodes affectedNodes,
                                DownloadOptionsField.SetDownloadOptionInteraction downloadOptionInteraction)
    {
        super(editedNode, sessionManager, isEditable, affectedNodes);

        this.isNew = isNew;
        displayNameField = new DisplayNameCoreNodeField(isEditable);
        add(displayNameField);
        // Takes displayNameField, so it must be built after that field; isNew is passed through to
        // it as well.
        referenceNameField = new ReferenceNameCoreNodeField(isNew, isEditable, referenceNameInteraction, displayNameField);
        add(referenceNameField);
        siteNumberField = new SiteNumberField(isEditable);
        add(siteNumberField);
        // The password field is created only when the site node has a device_password child;
        // otherwise sitePasswordField stays null, and showSitePasswordField reports false.
        if(editedNode.hasChild("device_password")) {
            sitePasswordField = new SitePasswordField(isEditable);
            add(sitePasswordField);
        }
        // Both NAT fields appear only when the system-wide enable_nat value is true; the
        // alarm-delivery field is given the enable field, so it is built second.
        if (isNatEnabledForSystem(editedNode)){
            enableNatForSiteField = new EnableNatForSiteField(isEditable);
            add(enableNatForSiteField);
            deliverAlarmsThroughNatField = new DeliverAlarmsThroughNatField(isEditable, enableNatForSiteField);
            add(deliverAlarmsThroughNatField);
        }
        // Peer caching can be set up only on an existing site in an editable editor: a new
        // editable site gives false, and an existing editable site gives true. The use field still
        // receives isEditable separately.
        boolean canSetupPeerCaching = !isNew && isEditable;
        usePeerCachingField = new UsePeerCachingField(canSetupPeerCaching, isEditable);
        add(usePeerCachingField);
        peerCachingDeviceField = new PeerCachingDeviceField(usePeerCachingField, canSetupPeerCaching);
        add(peerCachingDeviceField);
        notationsField = new NotationsField(isEditable);
        add(notationsField);
        useWorkstationTimeZoneField = new UseWorkstationTimeZoneField(isEditable);
        add(useWorkstationTimeZoneField);
        // Linked to the workstation time zone field, so that field must exist first; isNew is also
        // passed in.
        timeZoneField = new TimeZoneField(isEditable, isNew, useWorkstationTimeZoneField);
        add(timeZoneField);

        // Decided by DownloadOptionHelper from the superclass field editedNodeIsEphemeral; when
        // false, the field and its getter stay null.
        if (showDownloadOptionsField()){
            downloadOptionsField = new DownloadOptionsField(isEditable, downloadOptionInteraction);
            add(downloadOptionsField);
        }

        if (supportsDownloadOptimization()){
            optimizeCarrierPicDownloadField = new OptimizeCarrierPicDownloadField(isEditable);
            add(optimizeCarrierPicDownloadField);
            optimizeCarrierProgrammableDownloadField = new OptimizeCarrierProgrammableDownloadField(isEditable);
            add(optimizeCarrierProgrammableDownloadField);
        }


        // Runs after every add call, so each field created above, including the conditional ones,
        // is initialized with editedNode before errorStatusChanged is called.
        initializeEditorFields(editorFields, editedNode);
        errorStatusChanged();
    }

    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    public ReferenceNameCoreNodeField getReferenceNameField() {
        return referenceNameField;
    }

    public NotationsField getNotationsField()
    {
        return notationsField;
    }

    public SiteNumberField getSiteNumberField()
    {
        return siteNumberField;
    }

    /**
     * Returns null when the site node has no device_password child; the NAT, download-option and
     * optimization getters below likewise return null when their fields were not created.
     */
    public SitePasswordField getSitePasswordField() {
        return sitePasswordField;
    }

    public EnableNatForSiteField getEnableNatForSiteField() {
        return enableNatForSiteField;
    }

    public DeliverAlarmsThroughNatField getDeliverAlarmsThroughNatField() {
        return deliverAlarmsThroughNatField;
    }

    public PeerCachingDeviceField getPeerCachingDeviceField() {
        return peerCachingDeviceField;
    }

    public UsePeerCachingField getUsePeerCachingField() {
        return usePeerCachingField;
    }

    public TimeZoneField getTimeZoneField() {
        return timeZoneField;
    }

    public UseWorkstationTimeZoneField getUseWorkstationTimeZoneField() {
        return useWorkstationTimeZoneField;
    }

    public DownloadOptionsField getDownloadOptionsField() {
        return downloadOptionsField;
    }

    public OptimizeCarrierPicDownloadField getOptimizeCarrierPicDownloadField() {
        return optimizeCarrierPicDownloadField;
    }

    public OptimizeCarrierProgrammableDownloadField getOptimizeCarrierProgrammableDownloadField() {
        return optimizeCarrierProgrammableDownloadField;
    }

    /**
     * Only a new site gets its references: createSiteReferences is called on the working node of
     * the save session, and every node it returns is added to affectedNodes. The result is
     * whatever the superclass save step returns, for new and existing sites alike.
     */
    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreSiteNode workingNode)
    {
        if (isNew)
        {
            List<CoreNode> createdReferences = workingNode.createSiteReferences();
            affectedNodes.addAffectedNodes(createdReferences);
        }

        return super.doExtraSaveWorkInSaveSession(workSession, workingNode);
    }


    /**
     * Climbs two parents from the site to the node it uses as the trees root, then follows
     * config/system/enable_nat and reads its boolean VALUE attribute, defaulting to false. If any
     * node on that path is missing, the CoreNotFoundException is printed and false is returned, so
     * the NAT fields are left out.
     */
    private boolean isNatEnabledForSystem(CoreSiteNode coreSiteNode) {
        CoreNode trees = coreSiteNode.getParent().getParent();
        try
        {
            CoreNode natEnabled = trees.getChild("config").getChild("system").getChild("enable_nat");
            return natEnabled.getBooleanAttribute(CoreNode.VALUE, false);
        } catch (CoreNotFoundException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Creates a fresh OptimizeDownloadSettings on each call; the constructor uses the answer to
     * decide whether both optimization fields are added.
     */
    public boolean supportsDownloadOptimization()
    {
        return new OptimizeDownloadSettings().isOptimizationSupported();
    }

    public boolean showDownloadOptionsField()
    {
        return new DownloadOptionHelper().canUserChangeSourceOption(editedNodeIsEphemeral);
    }

    /**
     * True exactly when the constructor created the password field, that is, when the node had a
     * device_password child.
     */
    public boolean showSitePasswordField(){
        return sitePasswordField != null;
    }
}
