/*
 * Shared base for point nodes in the site-builder tree. It supplies a fixed pair of tree icons, a
 * table of handlers that produce a point's typical-property values, and the edit and delete
 * permission rules. Subclasses must add the editor factory, and some replace the icons or the
 * handler table with static fields of their own. The icons and the table are static, so every
 * instance of a class shares them.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.typical.BACnetPointObjectIDTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.BACnetPointObjectNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.PointAddressTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.HashMap;

import javax.swing.ImageIcon;

public abstract class AbstractSiteBuilderPointNode<MyNodeType extends CoreNode, MyEditor extends PropertiesCoreNodeEditor> extends AbstractSiteBuilderNode<MyNodeType, MyEditor> {
	/**
	 * Loaded once, when the class is initialised. The only difference between the two calls is the
	 * boolean, and the disabled icon is the one fetched with true.
	 */
	private static ImageIcon treeNodeImage = ConfigIconContainer.getNodeIcon(211, false);
	private static ImageIcon disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(211, true);

	/**
	 * The instance initialiser fills a HashMap, which is then copied into an EnumMap. Lookups then
	 * go by enum ordinal, and iteration follows the declaration order of TypicalProperty, not the
	 * order of the puts. The EnumMap copy constructor throws on an empty non-EnumMap source, so
	 * this block must keep at least one entry. The getter returns this same instance to every
	 * caller, so any change made through it is seen by every node that uses it.
	 */
	private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap =
			new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(new HashMap<TypicalProperty, TypicalPropertyValueHandler>() {{
			put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.BacnetID, BACnetPointObjectIDTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.BacnetObjectName, BACnetPointObjectNameTypicalPropertyValueHandler.INSTANCE);
			put(TypicalProperty.Address, PointAddressTypicalPropertyValueHandler.INSTANCE);
		}});

	protected AbstractSiteBuilderPointNode(MyNodeType coreNode) {
		super(coreNode);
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
	public boolean hasFlagSet(final SiteBuilderNodeFlag flag) {
		// Points can always be edited, whatever their parent.
		if (flag == SiteBuilderNodeFlag.CanEdit) return true;

		// Deletion needs a parent in category 8192 that, read as a CoreEquipmentNode, reports
		// itself phantom. The category test must stay ahead of the cast, because it is what stops
		// the cast from being reached for other parents.
		if (flag == SiteBuilderNodeFlag.CanDelete) {
			CoreNode parent = coreNode.getParent();
			if(!parent.isInCategory(8192)) return false;
			return ((CoreEquipmentNode)parent).isPhantom();
		}

		// Every other flag is reported as unset.
		return false;
	}
}
