/*
 * Renders tree cells with debugging detail. After the base renderer builds each cell, a tag is
 * appended when the node is a blob master or a delta master. The shown name comes from
 * per-node-type text attributes held in debug preferences. Those preferences are loaded once on
 * construction and can be replaced later through updateRendererPreferences.
 */
package com.callazo.green.config.ui.tree;

import com.callazo.green.common.CJTrace;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.preferences.DebugNodeTypeAttributes;
import com.callazo.green.config.utility.preferences.DebugPreferences;
import com.callazo.green.core.data.CoreNode;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;

@SuppressWarnings("WeakerAccess")
public class DebugTreeNodeRenderer extends ConfigTreeNodeRenderer
{
        private static final CJTrace trace = new CJTrace(DebugTreeNodeRenderer.class);

        private DebugPreferences preferences = new DebugPreferences();


        public DebugTreeNodeRenderer(ConfigMainFrame configMainFrame)
        {
            super(configMainFrame,0);
            // Loads the stored preferences before any cell is painted, so getDisplayName has node
            // type attributes to consult from the first cell.
            preferences.load();
            setShowDisplayOptions(false);
        }
    
    @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // The base call fills this component first, and the tag labels below are then added
            // after that content.
            super.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,hasFocus);

            CoreNode node = ((ConfigTreeNode)value).getCoreNode();
            // A node flagged as both blob and delta master shows only the Blob tag, because that
            // check comes first; a null core node gets no tag.
            if (node!=null)
                    if (node.getIsBlobMaster())
                    {
                        add(strut1);
                        add(new JLabel("<html>[<font color=blue>Blob</font>]</html>"));
                    }
                    else if (node.getIsDeltaMaster())
                    {
                        add(strut1);
                        add(new JLabel("<html>[<font color=blue>Delta</font>]</html>"));
                    }

            return this;
        }

    @Override
        protected String getDisplayName(SiteBuilderNode node)
        {
            // A node type with no attributes of its own falls back to the default attributes, so a
            // name is always produced.
            DebugNodeTypeAttributes dnta = preferences.getNodeTypeAttributesForType(node.getCoreNode().getNodeType());
            if (dnta==null)
                 return preferences.getDefaultAttributes().getText(node.getCoreNode());

            if (trace.general)
                 trace.info("DisplayName for "+node+" has DNTA");

            return dnta.getText(node.getCoreNode());
        }
    public void updateRendererPreferences(DebugPreferences debugPreferences)
    {
        // The new object is used as given, with no load call, and takes effect from the next
        // getDisplayName call.
        preferences = debugPreferences;
    }
}
