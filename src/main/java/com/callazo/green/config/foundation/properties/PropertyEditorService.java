/*
 * Turns a core node into a properties editor and that editor into a UI editor.
 * createPropertiesEditor wraps the target node with SiteBuilderNodeFactory and lets the resulting
 * SiteBuilderNode build the editor, passing the session manager, callbacks and AffectedNodes
 * through untouched. createPropertiesEditorUI then dispatches on the editor's exact runtime class
 * to the matching factory method of a CreatePropertyEditorUIInteraction. A null at either step
 * flows on as null rather than an exception.
 */
package com.callazo.green.config.foundation.properties;

import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.config.foundation.properties.editors.AreaPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.CustomNodePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.DebugPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.MessageAndErrorReporterInteraction;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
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
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;

/**
 * Holds only static methods and nested interfaces and keeps no state, so calls for different
 * editors do not affect each other.
 */
public class PropertyEditorService
{

	/**
	 * Returns null when no wrapper is made for the target node; otherwise the editor type is
	 * decided by the wrapper's createEditor, not here. Both nodes and all other arguments are
	 * forwarded unchanged, so any choice between them is made inside createEditor.
	 */
	public static PropertiesCoreNodeEditor createPropertiesEditor(CoreNode actualEditedNode, CoreNode targetCoreNode,
																  boolean isNewNode,
																  PropertiesEditorSessionManager sessionManager,
																  boolean isEditable,
																  CreatePropertyEditorInteraction createPropertyEditorInteraction,
																  AffectedNodes affectedNodes
																 )
	{
		// The factory is given the target node, not actualEditedNode, so the target alone decides
		// which wrapper, and thus which editor class, is built.
		SiteBuilderNode siteBuilderNode = SiteBuilderNodeFactory.create(targetCoreNode);
		// A null wrapper ends the call with a null editor; callers must handle it, and passing
		// that null on to createPropertiesEditorUI also yields null.
		if (siteBuilderNode == null)
		{
			return null;
		}
		return siteBuilderNode.createEditor(actualEditedNode, targetCoreNode, isNewNode,  sessionManager,
				isEditable, createPropertyEditorInteraction,
				affectedNodes);
	}

	/**
	 * Compares getClass() with each known editor class in turn and casts the editor to the class
	 * that matched before calling its factory method. The interaction parameter is a raw type, so
	 * each method's P result is treated as PropertiesEditorUI, the bound of P and the declared
	 * return type.
	 */
	public static PropertiesEditorUI createPropertiesEditorUI(PropertiesCoreNodeEditor propertiesCoreNodeEditor, CreatePropertyEditorUIInteraction interaction)
	{
		// Lets the result of createPropertiesEditor be passed in directly even when that method
		// returned null.
		if (propertiesCoreNodeEditor == null)
		{
			return null;
		}
		Class clazz = propertiesCoreNodeEditor.getClass();

		// Equality with a class literal matches the exact runtime class only: a subclass of
		// EquipmentBACnetPropertiesEditor, or of any editor below, matches no branch and reaches
		// the final else. Because every test is exact, at most one branch can match, so the order
		// of the chain does not change which method is called.
		if (clazz == EquipmentBACnetPropertiesEditor.class)
		{
			return interaction.createEquipmentBACnetPropertiesUIEditor((EquipmentBACnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == AreaPropertiesEditor.class)
		{
			return interaction.createAreaPropertiesUIEditor((AreaPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == SystemPropertiesEditor.class)
		{
			return interaction.createSystemPropertiesUIEditor((SystemPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == SourceTreePropertiesEditor.class)
		{
			return interaction.createSourceTreePropertiesUIEditor((SourceTreePropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == NetworkBACnetPropertiesEditor.class)
		{
			// The same interaction object also exposes getNetworkPropertiesInteraction, typed by
			// an interface nested in NetworkBACnetPropertiesEditor, since
			// CreatePropertyEditorUIInteraction extends CreatePropertyEditorInteraction.
			return interaction.createNetworkBACnetPropertiesUIEditor((NetworkBACnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == SitePropertiesEditor.class)
		{
			return interaction.createSitePropertiesUIEditor((SitePropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == DeviceBACnetPropertiesEditor.class)
		{
			return interaction.createDeviceBACnetPropertiesUIEditor((DeviceBACnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == DeviceHalfRouterBACnetPropertiesEditor.class)
		{
			// The plain, half-router and router BACnet device editors are distinct classes, so
			// each has its own branch; a plain device editor never reaches a router method, and
			// the reverse holds too.
			return interaction.createDeviceHalfRouterBACnetPropertiesUIEditor((DeviceHalfRouterBACnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == DeviceRouterBACnetPropertiesEditor.class)
		{
			return interaction.createDeviceRouterBACnetPropertiesUIEditor((DeviceRouterBACnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == DriverBACnetPropertiesEditor.class)
		{
			return interaction.createDriverBACnetPropertiesUIEditor((DriverBACnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == DebugPropertiesEditor.class)
		{
			return interaction.createDebugPropertiesUIEditor((DebugPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == AnalogInputPropertiesEditor.class)
		{
			// The point editors handled from here through GenericMicroblockPropertiesEditor each
			// map to a method named after their class; for example an editor whose class is
			// exactly AnalogInputPropertiesEditor gets createAnalogInputPropertiesUIEditor, while
			// BinaryInputPropertiesEditor goes to createBinaryInputPropertiesUIEditor.
			return interaction.createAnalogInputPropertiesUIEditor((AnalogInputPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == AnalogOutputPropertiesEditor.class)
		{
			return interaction.createAnalogOutputPropertiesUIEditor((AnalogOutputPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == PulseWidthOutputPropertiesEditor.class)
		{
			return interaction.createPulseWidthOutputPropertiesUIEditor((PulseWidthOutputPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == BinaryInputPropertiesEditor.class)
		{
			return interaction.createBinaryInputPropertiesUIEditor((BinaryInputPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == BinaryOutputPropertiesEditor.class)
		{
			return interaction.createBinaryOutputPropertiesUIEditor((BinaryOutputPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == ModeledPointPropertiesEditor.class)
		{
			// Several factory methods, this one included, end in PropertiesEditor rather than
			// UIEditor, yet all return P, the UI type; the name alone does not tell the two kinds
			// of method apart.
			return interaction.createModeledPointPropertiesEditor((ModeledPointPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == FloatingMotorPropertiesEditor.class)
		{
			return interaction.createFloatingMotorPropertiesEditor((FloatingMotorPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == PulseToAnalogOutputPropertiesEditor.class)
		{
			return interaction.createPulseToAnalogOutputPropertiesEditor((PulseToAnalogOutputPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == TimedLocalOverridePropertiesEditor.class)
		{
			return interaction.createTimedLocalOverridePropertiesEditor((TimedLocalOverridePropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == LogistatPropertiesEditor.class)
		{
			return interaction.createLogistatPropertiesEditor((LogistatPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == RSSensorPropertiesEditor.class)
		{
			return interaction.createRSSensorPropertiesEditor((RSSensorPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == GenericMicroblockPropertiesEditor.class)
		{
			return interaction.createGenericMicroblockPropertiesEditor((GenericMicroblockPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == EquipmentCCNPropertiesEditor.class)
		{
			// EquipmentCCNPropertiesEditor is the only CCN class tested, so any other CCN editor
			// type falls through to the unmapped case.
			return interaction.createEquipmentCCNPropertiesUIEditor((EquipmentCCNPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == DriverCMnetPropertiesEditor.class)
		{
			// The CMnet branches cover driver, equipment, router device, device and network
			// editors like the BACnet ones, but no half-router editor is tested for CMnet.
			return interaction.createDriverCMnetPropertiesEditor((DriverCMnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == EquipmentCMnetPropertiesEditor.class)
		{
			return interaction.createEquipmentCMnetPropertiesEditor((EquipmentCMnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == DeviceRouterCMnetPropertiesEditor.class)
		{
			return interaction.createDeviceRouterCMnetPropertiesEditor((DeviceRouterCMnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == DeviceCMnetPropertiesEditor.class)
		{
			return interaction.createDeviceCMnetPropertiesEditor((DeviceCMnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == NetworkCMnetPropertiesEditor.class)
		{
			return interaction.createNetworkCMnetPropertiesEditor((NetworkCMnetPropertiesEditor) propertiesCoreNodeEditor);
		}
		else if (clazz == HierarchicalServerPropertiesEditor.class)
        {
            // The hierarchical server, server tree and navigation link editors are separate
            // classes, each with its own method, and none shares a branch with another.
            return interaction.createHierarchicalServerPropertiesEditor((HierarchicalServerPropertiesEditor) propertiesCoreNodeEditor);
        }
        else if (clazz == HierarchicalServerTreePropertiesEditor.class)
        {
            return interaction.createHierarchicalServerTreePropertiesEditor((HierarchicalServerTreePropertiesEditor) propertiesCoreNodeEditor);
        }
        else if (clazz == NavigationLinkPropertiesEditor.class)
        {
            return interaction.createNavigationLinkPropertiesEditor((NavigationLinkPropertiesEditor) propertiesCoreNodeEditor);
        }
        else if (clazz == CustomNodePropertiesEditor.class)
        {
            // CustomNodePropertiesEditor is the last mapped class; a new editor type needs both a
            // branch here and a matching method in CreatePropertyEditorUIInteraction, or it
            // reaches the else below.
            return interaction.createCustomNodePropertiesUIEditor((CustomNodePropertiesEditor) propertiesCoreNodeEditor);
        }
        else
        {
			// Any other editor class, including subclasses of the mapped ones, is reported on
			// standard output through the Class's toString text and gets no UI.
			System.out.println("Missing mapping for editor '" + clazz + "' to UI editor.");
			// Callers get null here just as for a null editor, so a null result does not say which
			// of the two cases occurred.
			return null;
		}
	}

	/**
	 * Supplies callback objects typed by interfaces nested in field, service and editor classes;
	 * createPropertiesEditor forwards it unchanged to SiteBuilderNode.createEditor.
	 */
	public static interface CreatePropertyEditorInteraction
	{
		ReferenceNameCoreNodeField.ReferenceNameInteraction getReferenceNameInteraction();

		ChangeDefinitionEditor.SetControlProgramInteraction getSetControlProgramInteraction();

		AbstractDeviceTypeField.DeviceTypeInteraction getDeviceTypeInteraction();

		/**
		 * MessageAndErrorReporterInteraction is a top-level type in the editors package, unlike
		 * the other callback types here, which are nested in other classes.
		 */
		MessageAndErrorReporterInteraction getMessageAndErrorReporterInteraction();

		NetworkBACnetPropertiesEditor.NetworkPropertiesInteraction getNetworkPropertiesInteraction();

        /**
         * This getter and getSiteDownloadOptionInteraction return the same type, so an
         * implementation can hand out different handlers for the two, or the same one for both.
         */
        DownloadOptionsField.SetDownloadOptionInteraction getDownloadOptionInteraction();

		DownloadOptionsField.SetDownloadOptionInteraction getSiteDownloadOptionInteraction();
	}

	/**
	 * Adds one factory method per mapped editor class on top of the editor callbacks, so one
	 * object can serve both createPropertiesEditor and createPropertiesEditorUI. P lets an
	 * implementation fix one concrete PropertiesEditorUI subtype for every method.
	 */
	public static interface CreatePropertyEditorUIInteraction<P extends PropertiesEditorUI> extends CreatePropertyEditorInteraction
	{
		P createSystemPropertiesUIEditor(SystemPropertiesEditor propertiesCoreNodeEditor);

		P createSourceTreePropertiesUIEditor(SourceTreePropertiesEditor propertiesCoreNodeEditor);

		P createSitePropertiesUIEditor(SitePropertiesEditor propertiesCoreNodeEditor);

		P createAreaPropertiesUIEditor(AreaPropertiesEditor propertiesCoreNodeEditor);

		P createDebugPropertiesUIEditor(DebugPropertiesEditor propertiesCoreNodeEditor);

		P createDriverBACnetPropertiesUIEditor(DriverBACnetPropertiesEditor propertiesCoreNodeEditor);

		P createEquipmentBACnetPropertiesUIEditor(EquipmentBACnetPropertiesEditor propertiesCoreNodeEditor);

		P createDeviceBACnetPropertiesUIEditor(DeviceBACnetPropertiesEditor propertiesCoreNodeEditor);

		P createDeviceHalfRouterBACnetPropertiesUIEditor(DeviceHalfRouterBACnetPropertiesEditor propertiesCoreNodeEditor);

		P createDeviceRouterBACnetPropertiesUIEditor(DeviceRouterBACnetPropertiesEditor propertiesCoreNodeEditor);

		P createNetworkBACnetPropertiesUIEditor(NetworkBACnetPropertiesEditor propertiesCoreNodeEditor);

		P createAnalogInputPropertiesUIEditor(AnalogInputPropertiesEditor analogInputPropertiesEditor);

		P createAnalogOutputPropertiesUIEditor(AnalogOutputPropertiesEditor analogOutputPropertiesEditor);

		P createBinaryInputPropertiesUIEditor(BinaryInputPropertiesEditor binaryInputPropertiesEditor);

		P createBinaryOutputPropertiesUIEditor(BinaryOutputPropertiesEditor binaryOutputPropertiesEditor);

		P createModeledPointPropertiesEditor(ModeledPointPropertiesEditor editor);

		P createFloatingMotorPropertiesEditor(FloatingMotorPropertiesEditor editor);

		P createPulseWidthOutputPropertiesUIEditor(PulseWidthOutputPropertiesEditor propertiesCoreNodeEditor);

		P createPulseToAnalogOutputPropertiesEditor(PulseToAnalogOutputPropertiesEditor propertiesCoreNodeEditor);

		P createTimedLocalOverridePropertiesEditor(TimedLocalOverridePropertiesEditor propertiesCoreNodeEditor);

		P createGenericMicroblockPropertiesEditor(GenericMicroblockPropertiesEditor editor);

		P createLogistatPropertiesEditor(LogistatPropertiesEditor editor);

		P createRSSensorPropertiesEditor(RSSensorPropertiesEditor editor);

		P createEquipmentCCNPropertiesUIEditor(EquipmentCCNPropertiesEditor propertiesCoreNodeEditor);

		P createDriverCMnetPropertiesEditor(DriverCMnetPropertiesEditor propertiesCoreNodeEditor);

		P createEquipmentCMnetPropertiesEditor(EquipmentCMnetPropertiesEditor propertiesCoreNodeEditor);

		P createNetworkCMnetPropertiesEditor(NetworkCMnetPropertiesEditor propertiesCoreNodeEditor);

		P createDeviceCMnetPropertiesEditor(DeviceCMnetPropertiesEditor propertiesCoreNodeEditor);

		P createDeviceRouterCMnetPropertiesEditor(DeviceRouterCMnetPropertiesEditor propertiesCoreNodeEditor);

		P createHierarchicalServerPropertiesEditor(HierarchicalServerPropertiesEditor propertiesCoreNodeEditor);

        P createHierarchicalServerTreePropertiesEditor(HierarchicalServerTreePropertiesEditor propertiesCoreNodeEditor);

        P createNavigationLinkPropertiesEditor(NavigationLinkPropertiesEditor propertiesCoreNodeEditor);

        /**
         * Each method in this interface is called from exactly one branch of
         * createPropertiesEditorUI, so the two lists must be kept in step when editor types are
         * added.
         */
        P createCustomNodePropertiesUIEditor(CustomNodePropertiesEditor propertiesCoreNodeEditor);
    }
}
