/*
 * Site-builder tree node shared by several point node types. Its icons, editor title and
 * description flag all depend on the core node's numeric type. Unlike the static icons of the
 * other point nodes, the icons here are fetched per instance in the constructor. The handler table
 * has no Address entry. createEditor joins the title and description flag, both derived from the
 * target node, with the usual reference-name interaction.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.points.GenericMicroblockPropertiesEditor;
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

import java.util.EnumMap;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class GenericMicroblockNode extends AbstractSiteBuilderPointNode<CoreNode, GenericMicroblockPropertiesEditor> {
	/**
	 * Instance fields rather than static ones, because instances of this class show different
	 * icons according to their node type.
	 */
	private ImageIcon treeNodeImage;
	private ImageIcon disabledTreeNodeImage;

	/**
	 * The base set of handlers without Address, so these points get no address handler from this
	 * table.
	 */
	private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap =
			new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(new HashMap<TypicalProperty, TypicalPropertyValueHandler>() {{
			put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.BacnetID, BACnetPointObjectIDTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.BacnetObjectName, BACnetPointObjectNameTypicalPropertyValueHandler.INSTANCE);
		}});

	public GenericMicroblockNode(CoreNode coreNode) {
		super(coreNode);

		// Set once, from the type of the node given at construction, and never recomputed
		// afterwards.
		treeNodeImage = ConfigIconContainer.getNodeIcon(coreNode.getNodeType(), false);
		disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(coreNode.getNodeType(), true);
	}

	@Override
	public ImageIcon getTreeNodeImage() {
		return treeNodeImage;
	}

	@Override
	public ImageIcon getDisabledTreeNodeImage() {
		return disabledTreeNodeImage;
	}

	@Override
	public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
		return typicalPropertyValueHandlerMap;
	}

	@Override
	public GenericMicroblockPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes) {
		// The title and description flag are read from targetCoreNode, while the editor is built
		// on actualEditedNode, so the two nodes may differ.
		String title = getTitle(targetCoreNode);
		boolean hasDescription = hasDescription(targetCoreNode);
		ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction( );
		return new GenericMicroblockPropertiesEditor(title, hasDescription, actualEditedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
	}

	private String getTitle(CoreNode targetNode) {
		// Gives each listed type a fixed title; for example, type 270 yields "Airflow". Any type
		// not listed gets an empty string.
		switch (targetNode.getNodeType()) {
			case 213:
				return "Analog Value";

			case 216:
				return "Binary Value";

			case 256:
				return "U-Line Airflow";

			case 268:
				return "Alarm";

			case 270:
				return "Airflow";

			case 274:
				return "PD Airflow";

			case 277:
				return "Bypass Airflow";

			default:
				return "";
		}
	}

	private boolean hasDescription(CoreNode targetNode) {
		// Types 213, 216 and 268 give true. Every other type, including 277, which does have a
		// title, gives false, either through its own case or through the default.
		switch (targetNode.getNodeType()) {
			case 213:
				return true;

			case 216:
				return true;

			case 256:
				return false;

			case 268:
				return true;

			case 270:
				return false;

			case 274:
				return false;

			default:
				return false;
		}
	}
}
