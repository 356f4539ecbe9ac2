/*
 * Builds the properties editor for the system tree node. Its BACnet, network-number, NAT, graphics
 * and notation fields are always present, while the hierarchical-server, CMnet and
 * omit-underscore-one fields are added only when the product or the configuration allows them.
 * After all fields are added, they are initialized with the edited node and errorStatusChanged is
 * called. Saving first marks every other tree root as affected, then pushes NAT changes to the
 * sites of the session. The root-marking step is a package-level static method that
 * SourceTreePropertiesEditor reuses.
 */
package com.callazo.green.config.foundation.properties.editors;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.GraphicsField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.system.BACnetAlarmRecipientInstanceField;
import com.callazo.green.config.foundation.properties.fields.system.BaseBACnetDeviceInstanceField;
import com.callazo.green.config.foundation.properties.fields.system.BaseNetworkNumberField;
import com.callazo.green.config.foundation.properties.fields.system.EnableNATField;
import com.callazo.green.config.foundation.properties.fields.system.HierarchicalServerNamesField;
import com.callazo.green.config.foundation.properties.fields.system.HierarchicalServerPasswordField;
import com.callazo.green.config.foundation.properties.fields.system.IncludesHierarchicalServersField;
import com.callazo.green.config.foundation.properties.fields.system.NATAlarmRecipientAddressIPAddressField;
import com.callazo.green.config.foundation.properties.fields.system.NATAlarmRecipientNetworkNumberField;
import com.callazo.green.config.foundation.properties.fields.system.OmitUnderscoreOneField;
import com.callazo.green.config.foundation.properties.fields.system.ServerBACnetDeviceInstanceField;
import com.callazo.green.config.foundation.properties.fields.system.SingleAlarmTemplateForCMnetAlarmsField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTreeNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.main.CoreProduct;

public class SystemPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreTreeNode> {
    private DisplayNameCoreNodeField displayNameField;
    private ReferenceNameCoreNodeField referenceNameField;
    private GraphicsField graphicsField;
    private NotationsField notationsField;
    private BaseBACnetDeviceInstanceField deviceInstanceField;
    private BaseNetworkNumberField baseNetworkNumberField;
    private ServerBACnetDeviceInstanceField serverBACnetDeviceInstanceField;
    private BACnetAlarmRecipientInstanceField bacnetAlarmRecipientInstanceField;
    private EnableNATField enableNATField;
    private NATAlarmRecipientAddressIPAddressField natAlarmRecipientAddressIPAddressField;
    private NATAlarmRecipientNetworkNumberField natAlarmRecipientNetworkNumberField;
    private IncludesHierarchicalServersField includesHierarchicalServersField;
    private HierarchicalServerNamesField hierarchicalServerNamesField;
    private HierarchicalServerPasswordField hierarchicalServerPasswordField;
    private SingleAlarmTemplateForCMnetAlarmsField singleAlarmTemplateForCMnetAlarmsField;
    private OmitUnderscoreOneField omitUnderscoreOneField;
    /**
     * Absolute path evaluated from the session root by showUnitaryObjectNames; only the string
     * value of the node there is read.
     */
    private static final String SHOW_UNITARY_OBJECT_NAMES = "/trees/config/system/show_unitary_object_names";

    public SystemPropertiesEditor(CoreTreeNode editedNode, PropertiesEditorSessionManager sessionManager,
                                  boolean isEditable, boolean isNewNode,
                                  ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                  AffectedNodes affectedNodes) {
        super(editedNode, sessionManager, isEditable, affectedNodes);
        // Same rule as the source tree editor: the display name is editable only when the editor
        // is editable and the tree type is 1.
        boolean isDisplayNameEditable = isEditable && editedNode.getTreeType() == 1;
        displayNameField = new DisplayNameCoreNodeField(isDisplayNameEditable);
        add(displayNameField);
        // Passes false for editability, so the reference name stays read-only on this editor
        // whatever isEditable says; isNewNode is passed through.
        referenceNameField = new ReferenceNameCoreNodeField(isNewNode, false, referenceNameInteraction, displayNameField);
        add(referenceNameField);
        graphicsField = new GraphicsField(isEditable, isNewNode);
        add(graphicsField);
        notationsField = new NotationsField(isEditable);
        add(notationsField);
        deviceInstanceField = new BaseBACnetDeviceInstanceField(isEditable);
        add(deviceInstanceField);
        baseNetworkNumberField = new BaseNetworkNumberField(isEditable);
        add(baseNetworkNumberField);
        serverBACnetDeviceInstanceField = new ServerBACnetDeviceInstanceField(isEditable);
        add(serverBACnetDeviceInstanceField);
        bacnetAlarmRecipientInstanceField = new BACnetAlarmRecipientInstanceField(isEditable);
        add(bacnetAlarmRecipientInstanceField);
        enableNATField = new EnableNATField(isEditable);
        add(enableNATField);
        // Both NAT recipient fields take enableNATField and are built after it; saveNATInfo reads
        // the change state of all three.
        natAlarmRecipientAddressIPAddressField = new NATAlarmRecipientAddressIPAddressField( isEditable, enableNATField );
        add( natAlarmRecipientAddressIPAddressField );
        natAlarmRecipientNetworkNumberField = new NATAlarmRecipientNetworkNumberField( isEditable, enableNATField);
        add( natAlarmRecipientNetworkNumberField );
        // The names and password fields are linked to includesHierarchicalServersField; all three
        // are created only when CoreProduct reports hierarchical server support, and otherwise
        // their getters return null.
        if (supportsHierarchicalServers()){
            includesHierarchicalServersField = new IncludesHierarchicalServersField(isEditable);
            add(includesHierarchicalServersField);
            hierarchicalServerNamesField = new HierarchicalServerNamesField(includesHierarchicalServersField, isEditable);
            add(hierarchicalServerNamesField);
            hierarchicalServerPasswordField = new HierarchicalServerPasswordField(includesHierarchicalServersField, isEditable);
            add(hierarchicalServerPasswordField);
        }
        // Created only when CJProduct reports the CMnet protocol; otherwise its getter returns
        // null.
        if( supportsCMnetProtocol() )
        {
            singleAlarmTemplateForCMnetAlarmsField = new SingleAlarmTemplateForCMnetAlarmsField(isEditable);
            add(singleAlarmTemplateForCMnetAlarmsField);
        }
        // Created only when the configuration node at SHOW_UNITARY_OBJECT_NAMES holds true.
        if( showUnitaryObjectNames() ){
            omitUnderscoreOneField = new OmitUnderscoreOneField(isEditable);
            add(omitUnderscoreOneField);
        }
        initializeEditorFields(editorFields, editedNode);
        errorStatusChanged();
    }

    public boolean supportsHierarchicalServers(){
        return CoreProduct.doesHierServers();
    }

    public boolean supportsCMnetProtocol()
    {
        return CJProduct.doesCMnetProtocol();
    }

    /**
     * Looks up the node at SHOW_UNITARY_OBJECT_NAMES from the session root and parses its value
     * with Boolean.parseBoolean, which gives true only for "true" in any letter case: "TRUE" gives
     * true, while "yes" or "1" give false. Any exception during the lookup or parse also yields
     * false.
     */
    public boolean showUnitaryObjectNames(){
        boolean showUnitaryObjectNames;
        try
        {
            CoreNode unitaryCoreNode = editedNodeIsEphemeral.getSession().getRoot().evalToNode(SHOW_UNITARY_OBJECT_NAMES);
            showUnitaryObjectNames = Boolean.parseBoolean( unitaryCoreNode.getValueString() );
        } catch (Exception e)
        {
            // do not show if unitary_object_names field is not found
            showUnitaryObjectNames = false;
        }
        return showUnitaryObjectNames;        
    }
    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    public ReferenceNameCoreNodeField getReferenceNameField() {
        return referenceNameField;
    }

    public GraphicsField getGraphicsField() {
        return graphicsField;
    }

    public NotationsField getNotationsField() {
        return notationsField;
    }

    public BaseBACnetDeviceInstanceField getDeviceInstanceField() {
        return deviceInstanceField;
    }

    public BaseNetworkNumberField getBaseNetworkNumberField() {
        return baseNetworkNumberField;
    }

    public ServerBACnetDeviceInstanceField getServerBACnetDeviceInstanceField() {
        return serverBACnetDeviceInstanceField;
    }

    public BACnetAlarmRecipientInstanceField getBacnetAlarmRecipientInstanceField() {
        return bacnetAlarmRecipientInstanceField;
    }

    public EnableNATField getEnableNATField() {
        return enableNATField;
    }

    public IncludesHierarchicalServersField getIncludesHierarchicalServersField() {
        return includesHierarchicalServersField;
    }

    public HierarchicalServerNamesField getHierarchicalServerNamesField() {
        return hierarchicalServerNamesField;
    }

    public HierarchicalServerPasswordField getHierarchicalServerPasswordField() {
        return hierarchicalServerPasswordField;
    }

    public SingleAlarmTemplateForCMnetAlarmsField getSingleAlarmTemplateForCMnetAlarmsField() {
        return singleAlarmTemplateForCMnetAlarmsField;
    }

    public OmitUnderscoreOneField getOmitUnderscoreOneField() {
        return omitUnderscoreOneField;
    }

    public NATAlarmRecipientAddressIPAddressField getNatAlarmRecipientAddressIPAddressField() {
        return natAlarmRecipientAddressIPAddressField;
    }

    public NATAlarmRecipientNetworkNumberField getNatAlarmRecipientNetworkNumberField() {
        return natAlarmRecipientNetworkNumberField;
    }

    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreTreeNode workingNode) {
        // Runs before the NAT step, so the other roots are marked affected even when the NAT
        // update then fails.
        saveInfoToOtherRoots(workSession, workingNode);
        // saveNATInfo returns false if the NAT update of the sites fails, so this save step reports failure then.
        return saveNATInfo(workingNode);
    }

    private void saveInfoToOtherRoots(CoreDataSession workSession, CoreTreeNode workingNode) {
        saveSystemInfoToOtherRoots(workSession, workingNode, notationsField, affectedNodes);
    }

    /**
     * Adds each root returned by TreeType.getTreeRootCoreNodes to affectedNodes, except the
     * working node. The check compares object identity, so with three roots where one is
     * workingNode itself, two are added. Package-level and static, so SourceTreePropertiesEditor
     * can call it with its own fields.
     */
    static void saveSystemInfoToOtherRoots(CoreDataSession workSession, CoreTreeNode workingNode,
                                                   NotationsField notationsField, AffectedNodes affectedNodes) {
        // mark every other tree root as affected by the save
        CoreNode[] trees = TreeType.getTreeRootCoreNodes( workSession );
        for( int index=0; index < trees.length; index++ )
        {
            CoreNode treeNode = trees[index];
            if( treeNode != workingNode)
            {
                affectedNodes.addAffectedNode(treeNode);
            }
        }        
    }

    /**
     * Four cases decide the session-wide NAT work. NAT enabled with any of the three NAT fields
     * changed calls markForNATInfoChange, and NAT enabled with nothing changed does nothing. NAT
     * disabled with the enable flag changed calls disableNatForAllSites, and NAT disabled and
     * unchanged does nothing. A CJException from either call gives false; otherwise the result is
     * true.
     */
    private boolean saveNATInfo( CoreNode saveToNode ){
        try 
        {
            if( enableNATField.getValue() )
            {
                // This condition alone guards the mark call; a change to one recipient field with
                // the enable flag untouched is enough to trigger it.
                if( enableNATField.hasMadeChanges()
                    || natAlarmRecipientAddressIPAddressField.hasMadeChanges()
                    || natAlarmRecipientNetworkNumberField.hasMadeChanges() )
                CoreSiteNode.markForNATInfoChange( saveToNode.getSession() );
            }
            else
            {
                // Turning NAT off is applied to all sites only when the enable flag itself was
                // changed in this edit.
                if( enableNATField.hasMadeChanges() )
                    CoreSiteNode.disableNatForAllSites( saveToNode.getSession() );
            }
        } 
        catch (CJException e) { return false; }
        return true;
    }
}
