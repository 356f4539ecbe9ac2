/*
 * Ties a CoreNode-backed sensor point node to RSSensorPropertiesEditor and supplies class-wide
 * tree icons plus a fixed table of typical-property value handlers. The icons and the table are
 * built once, when the class loads, and every instance shares them. The getters hand back those
 * shared objects, so all sensor nodes see the same icons and the same map.
 */
package com.callazo.green.config.foundation.nodes.points;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.points.RSSensorPropertiesEditor;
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
import java.util.Map;

import javax.swing.ImageIcon;

public class RSSensorNode extends AbstractSiteBuilderPointNode<CoreNode, RSSensorPropertiesEditor>
{
    /**
     * Both icons use node icon id 269. Only the boolean argument differs between the normal icon
     * and the disabled icon.
     */
    private static ImageIcon treeNodeImage = ConfigIconContainer.getNodeIcon(269, false);
    private static ImageIcon disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(269, true);

    /**
     * Holds exactly five entries: reference name, notations, protocol, BACnet ID and BACnet object
     * name. Any other TypicalProperty has no handler here, so a lookup for it returns null.
     */
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;
    static
    {
        // Entries are first gathered in a HashMap and then copied into an EnumMap. The EnumMap
        // copy constructor rejects an empty source map that is not itself an EnumMap, and the five
        // puts below keep the source non-empty.
        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<TypicalProperty, TypicalPropertyValueHandler>();

        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetID, BACnetPointObjectIDTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetObjectName, BACnetPointObjectNameTypicalPropertyValueHandler.INSTANCE);

        typicalPropertyValueHandlerMap = new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(map);
    }

    public RSSensorNode(CoreNode coreNode)
    {
        super(coreNode);
    }

    public ImageIcon getTreeNodeImage()
    {
        return treeNodeImage;
    }

    public ImageIcon getDisabledTreeNodeImage()
    {
        return disabledTreeNodeImage;
    }

    /**
     * Returns the shared static map itself. It is the same instance for every RSSensorNode.
     */
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap()
    {
        return typicalPropertyValueHandlerMap;
    }

    /**
     * Unlike the other point nodes here, this editor is built without a reference-name
     * interaction. Only the edited node, session manager, editable and new-node flags, and
     * affected nodes are passed.
     */
    public RSSensorPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes)
    {
        return new RSSensorPropertiesEditor(actualEditedNode, sessionManager, isEditable, isNewNode, affectedNodes);
    }

}
