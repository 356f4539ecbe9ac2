/*
 * Maps each kind of foundation-level properties editor to its Swing counterpart, and supplies the
 * Swing dialogs that those editors call back into for device type, download options, control
 * program, reference names, network settings and messages. Each factory method wraps the editor it
 * is given in a new Swing editor, usually together with the main frame's localisation object. The
 * interaction getters build a new Swing interaction on every call. Each one is parented either on
 * the main frame's window or on the node property dialog held by the shared
 * EditNodeSwingInteraction. Apart from the two collaborators passed to the constructor no state is
 * kept, so each result depends on what those collaborators return at call time.
 */
package com.callazo.green.config.ui;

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
import com.callazo.green.config.ui.properties.DeviceTypeSwingInteraction;
import com.callazo.green.config.ui.properties.MessageAndErrorReporterSwingInteraction;
import com.callazo.green.config.ui.properties.editors.AreaPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.CustomNodePropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.DebugPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.SitePropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.SourceTreePropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.SystemPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.bacnet.DeviceBACnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.bacnet.DeviceHalfRouterBACnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.bacnet.DeviceRouterBACnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.bacnet.DriverBACnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.bacnet.EquipmentBACnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.bacnet.NetworkBACnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.ccn.EquipmentCCNPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.cmnet.DeviceCMnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.cmnet.DeviceRouterCMnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.cmnet.DriverCMnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.cmnet.EquipmentCMnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.cmnet.NetworkCMnetPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.hierarchical.HierarchicalServerPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.hierarchical.HierarchicalServerTreePropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.hierarchical.NavigationLinkPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.AnalogInputPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.AnalogOutputPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.BinaryInputPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.BinaryOutputPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.FloatingMotorPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.GenericMicroblockPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.LogistatPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.ModeledPointPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.PulseToAnalogOutputPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.PulseWidthOutputPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.RSSensorPropertiesSwingEditor;
import com.callazo.green.config.ui.properties.editors.points.TimedLocalOverridePropertiesSwingEditor;
import com.callazo.green.config.ui.properties.fields.NetworkPropertiesSwingInteraction;
import com.callazo.green.config.ui.properties.fields.ReferenceNameSwingInteraction;
import com.callazo.green.toolscommon.properties.swing.properties.PropertiesSwingEditor;

/**
 * Serves both sides of PropertyEditorService: as the UI factory its methods return
 * PropertiesSwingEditor instances, and as the interaction provider its getters return Swing
 * dialogs, so one instance can be handed to both.
 */
public class CreatePropertyEditorSwingUIInteraction implements PropertyEditorService.CreatePropertyEditorUIInteraction<PropertiesSwingEditor>, PropertyEditorService.CreatePropertyEditorInteraction
{
    /**
     * Main application frame; source of the localisation object, the site builder controller and
     * its preferences, and the top-level window that parents most dialogs built here.
     */
    private ConfigMainFrame configMainFrame;
    /**
     * Shared with the node editing flow so that the reference-name and network dialogs open on top
     * of the same NodePropertyDialog that displays the editor.
     */
    private EditNodeSwingInteraction editNodeSwingInteraction;

    /**
     * Both arguments must be non-null, because every method below dereferences at least one of
     * them without checking.
     */
    public CreatePropertyEditorSwingUIInteraction(ConfigMainFrame configMainFrame, EditNodeSwingInteraction editNodeSwingInteraction)
    {
        this.configMainFrame = configMainFrame;
        this.editNodeSwingInteraction = editNodeSwingInteraction;
    }

    /**
     * Default pattern for the factories: a new Swing editor is built per call from the foundation
     * editor plus the frame's localisation object, and nothing is cached or reused between calls.
     */
    @Override
    public PropertiesSwingEditor createDriverBACnetPropertiesUIEditor(DriverBACnetPropertiesEditor editor) {
        return new DriverBACnetPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    /**
     * Unlike most factories, this one also passes the fixed title "BACnet Equipment"; the diamond
     * lets the compiler infer the Swing editor's generic type argument.
     */
    @Override
    public PropertiesSwingEditor createEquipmentBACnetPropertiesUIEditor(EquipmentBACnetPropertiesEditor editor) {
        return new EquipmentBACnetPropertiesSwingEditor<>(editor, "BACnet Equipment", configMainFrame.getInternationalizationLord());
    }

    /**
     * The plain BACnet device editor receives the site builder controller instead of the
     * localisation object, unlike every other factory in this class.
     */
    @Override
    public PropertiesSwingEditor createDeviceBACnetPropertiesUIEditor(DeviceBACnetPropertiesEditor editor) {
        return new DeviceBACnetPropertiesSwingEditor(editor, configMainFrame.getSiteBuilderController());
    }

    /**
     * The half-router and router variants receive both the site builder controller and the
     * localisation object, in that order.
     */
    @Override
    public PropertiesSwingEditor createDeviceHalfRouterBACnetPropertiesUIEditor(DeviceHalfRouterBACnetPropertiesEditor editor) {
        return new DeviceHalfRouterBACnetPropertiesSwingEditor(editor, configMainFrame.getSiteBuilderController(), configMainFrame.getInternationalizationLord());
    }

    /**
     * Takes the same arguments in the same order as the half-router variant above.
     */
    @Override
    public PropertiesSwingEditor createDeviceRouterBACnetPropertiesUIEditor(DeviceRouterBACnetPropertiesEditor editor) {
        return new DeviceRouterBACnetPropertiesSwingEditor(editor, configMainFrame.getSiteBuilderController(), configMainFrame.getInternationalizationLord());
    }

    /**
     * Site editor follows the default pattern of foundation editor plus localisation object.
     */
    @Override
    public PropertiesSwingEditor createSitePropertiesUIEditor(SitePropertiesEditor editor) {
        return new SitePropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    /**
     * Builds the BACnet network Swing editor; the separate network settings dialog is supplied by
     * getNetworkPropertiesInteraction further down.
     */
    @Override
    public PropertiesSwingEditor createNetworkBACnetPropertiesUIEditor(NetworkBACnetPropertiesEditor editor) {
        return new NetworkBACnetPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    /**
     * Receives the whole main frame rather than only its window, and a fresh instance is returned
     * each time, so callers do not share interaction state.
     */
    @Override
    public ChangeDefinitionEditor.SetControlProgramInteraction getSetControlProgramInteraction()
    {
        return new SwingSetControlProgramInteraction(configMainFrame);
    }

    /**
     * Device type chooser is parented on the main frame's window, not on the node property dialog.
     */
    @Override
    public AbstractDeviceTypeField.DeviceTypeInteraction getDeviceTypeInteraction()
    {
        return new DeviceTypeSwingInteraction(configMainFrame.getWindow());
    }

    /**
     * Messages and errors raised by the editors are shown against the main window rather than the
     * property dialog.
     */
    @Override
    public MessageAndErrorReporterInteraction getMessageAndErrorReporterInteraction()
    {
        return new MessageAndErrorReporterSwingInteraction(configMainFrame.getWindow());
    }

    /**
     * Parents the dialog on the node property dialog; getNodePropertyDialog creates that dialog if
     * none exists yet and reapplies the current font, so this works even before any node was
     * edited. The site builder preferences are read at call time.
     */
    @Override
    public ReferenceNameCoreNodeField.ReferenceNameInteraction getReferenceNameInteraction()
    {
        return new ReferenceNameSwingInteraction(editNodeSwingInteraction.getNodePropertyDialog().getDialog(), configMainFrame.getSiteBuilderController().getPreferences());
    }

    /**
     * Also parented on the node property dialog, relying on the same lazy creation as
     * getReferenceNameInteraction.
     */
    @Override
    public NetworkBACnetPropertiesEditor.NetworkPropertiesInteraction getNetworkPropertiesInteraction()
    {
        return new NetworkPropertiesSwingInteraction(editNodeSwingInteraction.getNodePropertyDialog().getDialog());
    }

    /**
     * Node-level download options use the plain Swing interaction, which needs only the parent
     * window.
     */
    @Override
    public DownloadOptionsField.SetDownloadOptionInteraction getDownloadOptionInteraction()
    {
        return new SwingSetDownloadOptionInteraction(configMainFrame.getWindow());
    }

    /**
     * The site variant reads the current application language info from the localisation object at
     * call time and passes it together with the window.
     */
    @Override
    public DownloadOptionsField.SetDownloadOptionInteraction getSiteDownloadOptionInteraction()
    {
        return new SwingSetSiteDownloadOptionInteraction(
                configMainFrame.getInternationalizationLord().getCurrentApplicationLanguageInfo(),
                configMainFrame.getWindow());
    }

    /**
     * Like the BACnet equipment factory, this one passes a fixed title, here "Debug", alongside
     * the editor and the localisation object.
     */
    @Override
    public PropertiesSwingEditor createDebugPropertiesUIEditor(DebugPropertiesEditor debugPropertiesEditor) {
        return new DebugPropertiesSwingEditor(debugPropertiesEditor, "Debug", configMainFrame.getInternationalizationLord());
    }

    /**
     * Point editors from here through RSSensor all follow the default pattern of foundation editor
     * plus localisation object.
     */
    @Override
    public PropertiesSwingEditor createAnalogInputPropertiesUIEditor(AnalogInputPropertiesEditor editor) {
        return new AnalogInputPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createAnalogOutputPropertiesUIEditor(AnalogOutputPropertiesEditor editor) {
        return new AnalogOutputPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createBinaryInputPropertiesUIEditor(BinaryInputPropertiesEditor editor) {
        return new BinaryInputPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createBinaryOutputPropertiesUIEditor(BinaryOutputPropertiesEditor editor) {
        return new BinaryOutputPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    /**
     * Some method names here drop the UI infix yet still return Swing editors; the names are fixed
     * by the interface being overridden.
     */
    @Override
    public PropertiesSwingEditor createModeledPointPropertiesEditor(ModeledPointPropertiesEditor editor) {
        return new ModeledPointPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createFloatingMotorPropertiesEditor(FloatingMotorPropertiesEditor editor) {
        return new FloatingMotorPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createPulseWidthOutputPropertiesUIEditor(PulseWidthOutputPropertiesEditor editor) {
        return new PulseWidthOutputPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createPulseToAnalogOutputPropertiesEditor(PulseToAnalogOutputPropertiesEditor editor) {
        return new PulseToAnalogOutputPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createTimedLocalOverridePropertiesEditor(TimedLocalOverridePropertiesEditor editor) {
        return new TimedLocalOverridePropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createGenericMicroblockPropertiesEditor(GenericMicroblockPropertiesEditor editor) {
        return new GenericMicroblockPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createLogistatPropertiesEditor(LogistatPropertiesEditor editor) {
        return new LogistatPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createRSSensorPropertiesEditor(RSSensorPropertiesEditor editor) {
        return new RSSensorPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }


    /**
     * CCN equipment follows the default pattern.
     */
    @Override
    public PropertiesSwingEditor createEquipmentCCNPropertiesUIEditor(EquipmentCCNPropertiesEditor editor) {
        return new EquipmentCCNPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    /**
     * CMnet factories, including the router device below, take only the localisation object,
     * whereas the BACnet device factories also need the site builder controller.
     */
    @Override
    public PropertiesSwingEditor createDriverCMnetPropertiesEditor(DriverCMnetPropertiesEditor editor) {
        return new DriverCMnetPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createEquipmentCMnetPropertiesEditor(EquipmentCMnetPropertiesEditor editor) {
        return new EquipmentCMnetPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createNetworkCMnetPropertiesEditor(NetworkCMnetPropertiesEditor editor) {
        return new NetworkCMnetPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createDeviceCMnetPropertiesEditor(DeviceCMnetPropertiesEditor editor) {
        return new DeviceCMnetPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createDeviceRouterCMnetPropertiesEditor(DeviceRouterCMnetPropertiesEditor editor) {
        return new DeviceRouterCMnetPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    /**
     * Hierarchical server, server tree and navigation link editors follow the default pattern.
     */
    @Override
    public PropertiesSwingEditor createHierarchicalServerPropertiesEditor(HierarchicalServerPropertiesEditor editor) {
        return new HierarchicalServerPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createHierarchicalServerTreePropertiesEditor(HierarchicalServerTreePropertiesEditor editor) {
        return new HierarchicalServerTreePropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createNavigationLinkPropertiesEditor(NavigationLinkPropertiesEditor editor)
    {
        return new NavigationLinkPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    /**
     * The remaining system, source tree, area and custom node factories follow the default
     * pattern.
     */
    @Override
    public PropertiesSwingEditor createSystemPropertiesUIEditor(SystemPropertiesEditor editor) {
        return new SystemPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createSourceTreePropertiesUIEditor(SourceTreePropertiesEditor editor) {
        return new SourceTreePropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createAreaPropertiesUIEditor(AreaPropertiesEditor editor) {
        return new AreaPropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }

    @Override
    public PropertiesSwingEditor createCustomNodePropertiesUIEditor(CustomNodePropertiesEditor editor)
    {
        return new CustomNodePropertiesSwingEditor(editor, configMainFrame.getInternationalizationLord());
    }
}
