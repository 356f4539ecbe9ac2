/*
 * Site-builder tree node for a floating motor point, with its own static icons and handler table
 * in place of the base class's. The table matches the base one except for Address. For Address, a
 * nested handler reads the expander and output numbers under the node's Open and Close children
 * and joins them into one string. The editor is built from the reference-name interaction in the
 * same way as for the analog and binary point nodes.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.points.FloatingMotorPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.BACnetPointObjectIDTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.BACnetPointObjectNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.EnumMap;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class FloatingMotorNode extends AbstractSiteBuilderPointNode<CoreNode, FloatingMotorPropertiesEditor> {
	/**
	 * These static fields hide the base class's fields of the same name; they do not override
	 * them. Only the overridden getters below make these icons take effect.
	 */
	private static ImageIcon treeNodeImage = ConfigIconContainer.getNodeIcon(241, false);
	private static ImageIcon disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(241, true);

	/**
	 * Created once at class load and shared by every floating motor node, including the single
	 * Address handler instance. The EnumMap copy constructor still requires at least one entry
	 * here.
	 */
	private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap =
			new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(new HashMap<TypicalProperty, TypicalPropertyValueHandler>() {{
			put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.BacnetID, BACnetPointObjectIDTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.BacnetObjectName, BACnetPointObjectNameTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Address, new FloatingMotorAddressTypicalPropertyValueHandler( ));
		}});

	/**
	 * Holds no state, so one shared instance serves every node.
	 */
	private static class FloatingMotorAddressTypicalPropertyValueHandler implements TypicalPropertyValueHandler {
		@Override
		public String getValue(CoreNode targetNode) {
			try {
				// A CoreNotFoundException from any of these four lookups skips the rest, so the
				// format call is reached only when all four children exist.
				String openExpanderNumber = targetNode.getChild("Open").getChild("Expander_Number").getValueString();
				String openOutputNumber = targetNode.getChild("Open").getChild("Output_Number").getValueString();
				String closeExpanderNumber = targetNode.getChild("Close").getChild("Expander_Number").getValueString();
				String closeOutputNumber = targetNode.getChild("Close").getChild("Output_Number").getValueString();
				// The order is open expander, open output, close expander, close output. For
				// example, Open numbers 2 and 5 with Close numbers 2 and 6 give "2: 5, 2: 6". A
				// null value string would print as "null".
				return String.format("%s: %s, %s: %s", openExpanderNumber, openOutputNumber, closeExpanderNumber, closeOutputNumber);
			} catch (CoreNotFoundException e) {
				// After a failed lookup the trace is printed and no partial string is built, so
				// the caller receives null from the return below.
				e.printStackTrace();
			}

			return null;
		}
	}

	public FloatingMotorNode(CoreNode coreNode) {
		super(coreNode);
	}

	/**
	 * Overridden so that callers get this class's static icon and not the base class's.
	 */
	@Override
	public ImageIcon getTreeNodeImage() {
		return treeNodeImage;
	}

	@Override
	public ImageIcon getDisabledTreeNodeImage() {
		return disabledTreeNodeImage;
	}

	/**
	 * Overridden for the same reason: it exposes the Address handler specific to this class.
	 */
	@Override
	public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
		return typicalPropertyValueHandlerMap;
	}

	/**
	 * Same construction as the other point editors. The reference-name interaction comes from the
	 * factory, and targetCoreNode is not used.
	 */
	@Override
	public FloatingMotorPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes) {
		ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction( );
		return new FloatingMotorPropertiesEditor(actualEditedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
	}
}
