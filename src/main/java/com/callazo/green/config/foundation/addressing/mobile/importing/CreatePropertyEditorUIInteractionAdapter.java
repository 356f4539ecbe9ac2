/*
 * Supplies a no-UI implementation of the properties-editor interaction callbacks, so a node's
 * properties editor can be created and driven in code rather than on a screen. DeviceAdder passes
 * a new instance to SiteBuilderNode.createEditor, and the resulting editor may then ask it for
 * sub-interactions and UI editors. The class also acts as its own reference-name interaction.
 * Every method except getReferenceNameInteraction returns null or false, so an editor built with
 * it gets no UI panel, no prompt and no message reporter from this object.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.AreaPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.CustomNodePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.DebugPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.MessageAndErrorReporterInteraction;
import com.callazo.green.config.foundation.properties.editors.SitePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.SourceTreePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.SystemPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceHalfRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DriverBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.EquipmentBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.NetworkBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.ccn.EquipmentCCNPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.DeviceCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.DeviceRouterCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.DriverCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.EquipmentCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.NetworkCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.hierarchical.HierarchicalServerPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.hierarchical.HierarchicalServerTreePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.hierarchical.NavigationLinkPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.AnalogInputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.AnalogOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.BinaryInputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.BinaryOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.FloatingMotorPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.GenericMicroblockPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.LogistatPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.ModeledPointPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.PulseToAnalogOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.PulseWidthOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.RSSensorPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.TimedLocalOverridePropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;

/**
 * Package-private and without fields, so an instance holds no state and a new one per editor
 * carries nothing over from earlier devices.
 */
class CreatePropertyEditorUIInteractionAdapter implements PropertyEditorService.CreatePropertyEditorUIInteraction, ReferenceNameCoreNodeField.ReferenceNameInteraction{
    /**
     * Returns this object, so reference-name questions from ReferenceNameCoreNodeField are
     * answered by promptUserToCleanupReferenceNameLinks and prefersGlobalReferenceNames below.
     */
    @Override
    public ReferenceNameCoreNodeField.ReferenceNameInteraction getReferenceNameInteraction() { return this; }

    /**
     * No control-program interaction is offered; an editor that asks for one receives null.
     */
    @Override
    public ChangeDefinitionEditor.SetControlProgramInteraction getSetControlProgramInteraction() { return null; }

    /**
     * Gives no Answer for a rename from originalReferenceName to newReferenceName; null comes back
     * instead of an Answer value, and no one is asked about links that use the old name.
     */
    @Override
    public Answer promptUserToCleanupReferenceNameLinks(String originalReferenceName, String newReferenceName) { return null; }

    /**
     * Fixed at false; the flag held by DeviceAdder goes to node creation separately and is not
     * read here.
     */
    @Override
    public boolean prefersGlobalReferenceNames() { return false; }

    /**
     * The device-type interaction is null; DeviceAdder sets the device type by writing a chosen
     * DeviceTypeChoice straight into the editor's device-type field.
     */
    @Override
    public AbstractDeviceTypeField.DeviceTypeInteraction getDeviceTypeInteraction() { return null; }

    /**
     * With a null reporter, editor messages and errors do not pass through this object;
     * DeviceAdder records its own errors on the imported device.
     */
    @Override
    public MessageAndErrorReporterInteraction getMessageAndErrorReporterInteraction() { return null; }

    /**
     * No network-properties interaction is supplied for BACnet network editing.
     */
    @Override
    public NetworkBACnetPropertiesEditor.NetworkPropertiesInteraction getNetworkPropertiesInteraction() { return null; }

    /**
     * Both download-option getters, for the device and for the site, return null, so no
     * download-option callback exists for either.
     */
    @Override
    public DownloadOptionsField.SetDownloadOptionInteraction getDownloadOptionInteraction() { return null; }

    @Override
    public DownloadOptionsField.SetDownloadOptionInteraction getSiteDownloadOptionInteraction() { return null; }

    /**
     * From here on, each create method receives the model editor for one kind of node and returns
     * null in place of a PropertiesEditorUI; the editor argument is never read, so the editor
     * lives only as a model whose fields are set and committed in code.
     */
    @Override
    public PropertiesEditorUI createSystemPropertiesUIEditor(SystemPropertiesEditor systemPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createSourceTreePropertiesUIEditor(SourceTreePropertiesEditor sourceTreePropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createSitePropertiesUIEditor(SitePropertiesEditor sitePropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createAreaPropertiesUIEditor(AreaPropertiesEditor areaPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createDebugPropertiesUIEditor(DebugPropertiesEditor debugPropertiesEditor) { return null; }

    /**
     * The six BACnet creators, for driver, equipment, device, half-router, router and network
     * editors, give no UI either, and DeviceAdder drives its BACnet device editor through its
     * fields alone.
     */
    @Override
    public PropertiesEditorUI createDriverBACnetPropertiesUIEditor(DriverBACnetPropertiesEditor driverBACnetPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createEquipmentBACnetPropertiesUIEditor(EquipmentBACnetPropertiesEditor equipmentBACnetPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createDeviceBACnetPropertiesUIEditor(DeviceBACnetPropertiesEditor deviceBACnetPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createDeviceHalfRouterBACnetPropertiesUIEditor(DeviceHalfRouterBACnetPropertiesEditor halfRouterBACnetPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createDeviceRouterBACnetPropertiesUIEditor(DeviceRouterBACnetPropertiesEditor deviceRouterBACnetPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createNetworkBACnetPropertiesUIEditor(NetworkBACnetPropertiesEditor networkBACnetPropertiesEditor) { return null; }

    /**
     * Point editors, from analog input through the RS sensor, return null in the same way; some
     * are named create...UIEditor and others create...PropertiesEditor, as the overridden
     * interface methods require.
     */
    @Override
    public PropertiesEditorUI createAnalogInputPropertiesUIEditor(AnalogInputPropertiesEditor analogInputPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createAnalogOutputPropertiesUIEditor(AnalogOutputPropertiesEditor analogOutputPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createBinaryInputPropertiesUIEditor(BinaryInputPropertiesEditor binaryInputPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createBinaryOutputPropertiesUIEditor(BinaryOutputPropertiesEditor binaryOutputPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createModeledPointPropertiesEditor(ModeledPointPropertiesEditor modeledPointPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createFloatingMotorPropertiesEditor(FloatingMotorPropertiesEditor floatingMotorPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createPulseWidthOutputPropertiesUIEditor(PulseWidthOutputPropertiesEditor pulseWidthOutputPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createPulseToAnalogOutputPropertiesEditor(PulseToAnalogOutputPropertiesEditor pulseToAnalogOutputPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createTimedLocalOverridePropertiesEditor(TimedLocalOverridePropertiesEditor timedLocalOverridePropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createGenericMicroblockPropertiesEditor(GenericMicroblockPropertiesEditor genericMicroblockPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createLogistatPropertiesEditor(LogistatPropertiesEditor logistatPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createRSSensorPropertiesEditor(RSSensorPropertiesEditor rsSensorPropertiesEditor) { return null; }

    /**
     * The single CCN equipment editor also gets no UI.
     */
    @Override
    public PropertiesEditorUI createEquipmentCCNPropertiesUIEditor(EquipmentCCNPropertiesEditor equipmentCCNPropertiesEditor) { return null; }

    /**
     * The five CMnet creators, for driver, equipment, network, device and device-router editors,
     * return null.
     */
    @Override
    public PropertiesEditorUI createDriverCMnetPropertiesEditor(DriverCMnetPropertiesEditor driverCMnetPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createEquipmentCMnetPropertiesEditor(EquipmentCMnetPropertiesEditor equipmentCMnetPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createNetworkCMnetPropertiesEditor(NetworkCMnetPropertiesEditor networkCMnetPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createDeviceCMnetPropertiesEditor(DeviceCMnetPropertiesEditor deviceCMnetPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createDeviceRouterCMnetPropertiesEditor(DeviceRouterCMnetPropertiesEditor deviceRouterCMnetPropertiesEditor) { return null; }

    /**
     * The hierarchical server, server tree and navigation link editors get no UI.
     */
    @Override
    public PropertiesEditorUI createHierarchicalServerPropertiesEditor(HierarchicalServerPropertiesEditor serverPropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createHierarchicalServerTreePropertiesEditor(HierarchicalServerTreePropertiesEditor treePropertiesEditor) { return null; }

    @Override
    public PropertiesEditorUI createNavigationLinkPropertiesEditor(NavigationLinkPropertiesEditor navigationLinkPropertiesEditor) { return null; }

    /**
     * Custom node editors are no exception: null comes back here too.
     */
    @Override
    public PropertiesEditorUI createCustomNodePropertiesUIEditor(CustomNodePropertiesEditor customNodeEditor) { return null; }
}
