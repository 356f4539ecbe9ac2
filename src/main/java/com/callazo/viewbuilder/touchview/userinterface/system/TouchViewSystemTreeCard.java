/*
 * Presents one network tree as a Swing card and keeps track of the node chosen in it. Each time
 * the selection changes, selectNode reads the tree in the selected tab and stores its node. It
 * hands that node to the device tree card given to the constructor, and publishes a selection
 * object to the shared system session. The stored node controls moving on: validateCard shows a
 * warning and refuses unless the node's core node is in category 4096, and a double click with
 * such a node asks the registered listener for the next card.
 */
package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.system.TouchViewTreeSystemSelection;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.system.NextCardLabelIdentifier;
import com.callazo.green.builder.userinterface.graphical.system.SystemCard;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemTreesCard;
import com.callazo.green.builder.userinterface.graphical.system.graphic.GraphicNetCoreNodeFilter;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeType;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

public class TouchViewSystemTreeCard extends SystemTreesCard implements NextCardLabelIdentifier
{
    private SystemTreeNode selectedNode;
    private TouchViewDeviceTreeCard touchViewDeviceTreeCard;
    private SystemCard.CardChangeRequestListener cardChangeRequestListener;

    private static final String NEXT_BUTTON_RESOURCE_KEY = "system.button.show-device";

    /**
     * C'tor which expects a TouchViewDeviceTreeCard as its second parameter.
     * Builds a single network tree.
     * @param sessionInfo SystemSession
     * @param touchViewDeviceTreeCard TouchViewDeviceTreeCard
     */
    public TouchViewSystemTreeCard(SystemSession sessionInfo, TouchViewDeviceTreeCard touchViewDeviceTreeCard)
    {
        super(sessionInfo);
        this.touchViewDeviceTreeCard = touchViewDeviceTreeCard;

        // This is the only tree type the card builds; addTree below turns it into a
        // TouchViewSystemTree.
        SystemTreeType network = new SystemTreeType(2, "Network", new GraphicNetCoreNodeFilter());
        SystemTreeType[] systemTreeTypes = new SystemTreeType[] { network };

        // selectNode runs after the trees are built, so the first selection reaches the device
        // card and the session during construction.
        init();
        initTrees(systemTreeTypes);
        selectNode();
    }

    /**
     * @param cardChangeRequestListener CardChangeRequestListener
     */
    public void setCardChangeInitiatedListener(SystemCard.CardChangeRequestListener cardChangeRequestListener)
    {
        // This is optional: mouseClicked checks it for null, so without a listener double clicks
        // do nothing.
        this.cardChangeRequestListener = cardChangeRequestListener;
    }

    private void selectNode()
    {
        Component selectedComponent = tabbedPane.getSelectedComponent();
        // The empty selection is kept when the selected tab is not a TouchViewSystemTree,
        // including when no tab is selected, because instanceof is false for null.
        SystemSelection systemSelection = new SystemSelection();
        if (selectedComponent instanceof TouchViewSystemTree selectedTree)
        {
            selectedNode = selectedTree.getSelectedNode();
            // The device card gets the node even when it is null.
            touchViewDeviceTreeCard.setSelectedDeviceNode(selectedNode);

            //support the service route for outside action windows.
            systemSelection = new TouchViewTreeSystemSelection(selectedNode, selectedTree);
        }
        systemSession.setSystemSelection(systemSelection);
    }

    public SystemTreeNode getSelectedNode()
    {
        return selectedNode;
    }

    /**
     * Making every tree a TouchViewSystemTree is what lets selectNode read a selected node from
     * the tab.
     */
    protected SystemTree addTree(SystemTreeType systemTreeType)
    {
        return new TouchViewSystemTree(systemTreeType);
    }

    public void selectionChanged()
    {
        // Re-reads the tree, so the device card, the session and the stored node all follow the
        // new selection.
        selectNode();
    }

    public boolean validateCard()
    {
        // selectNode() may not have set selectedNode yet; when it is still null the warning is
        // shown.
        if (selectedNode != null && selectedNode.getCoreNode().isInCategory(4096))
        {
            return true;
        } else {
            JOptionPane.showMessageDialog(this, "You must select a device!", "Warning", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    public void viewAffect(View view)
    {
        //since there has been a view change, the nodes become invalid.  Clear the selection in the system session
        SystemSelection systemSelection = new SystemSelection();
        // Only the session selection is reset here; selectedNode and the device card keep the
        // previous node.
        systemSession.setSystemSelection(systemSelection);
    }

    public void mouseClicked(MouseEvent e)
    {
        // Single clicks are ignored. A double click moves on only when it passes the same category
        // check as validateCard and a listener is set.
        if (e.getClickCount() > 1)
        {
            if (selectedNode != null && selectedNode.getCoreNode().isInCategory(4096)
                    && cardChangeRequestListener != null)
            {
                cardChangeRequestListener.nextCardRequest();
            }
        }
    }

    @Override
    public String getNextButtonResourceKey()
    {
        return NEXT_BUTTON_RESOURCE_KEY;
    }
}
