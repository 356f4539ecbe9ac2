/*
 * Site-builder tree node for a Logistat point. It has its own static icons and a handler table
 * with no Address entry. Unlike the other point nodes in this package, its editor is built without
 * any reference-name interaction.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.points.LogistatPropertiesEditor;
import com.callazo.green.config.foundation.properties.typical.BACnetPointObjectIDTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.BACnetPointObjectNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class LogistatNode extends AbstractSiteBuilderPointNode<CoreNode, LogistatPropertiesEditor> {
	/**
	 * These hide the base class's static icons. The getters below have to be overridden for these
	 * icons to be used.
	 */
	private static ImageIcon treeNodeImage = ConfigIconContainer.getNodeIcon(269, false);
	private static ImageIcon disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(269, true);

	/**
	 * The base handler set minus Address: five entries, so the EnumMap copy constructor's
	 * requirement of a non-empty source is met.
	 */
	private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap =
			new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(new HashMap<TypicalProperty, TypicalPropertyValueHandler>() {{
			put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.BacnetID, BACnetPointObjectIDTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.BacnetObjectName, BACnetPointObjectNameTypicalPropertyValueHandler.INSTANCE);
		}});

	public LogistatNode(CoreNode coreNode) {
		super(coreNode);
	}

	/**
	 * Overridden so that callers get this class's icon and not the inherited one.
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
	 * Returns this class's shared table, without the Address entry.
	 */
	@Override
	public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
		return typicalPropertyValueHandlerMap;
	}

	@Override
	public LogistatPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes) {
		// Both the interaction factory and targetCoreNode are ignored. Only the edited node,
		// session manager, editability, new-node flag and affected nodes reach the editor.
		return new LogistatPropertiesEditor(actualEditedNode, sessionManager, isEditable, isNewNode, affectedNodes);
	}
}
