/*
 * Builds a Swing panel for placing newly added devices under networks. The left side shows the
 * devices still waiting to be placed, both as a flat list and as a tree grouped by each device's
 * display-name path. The right side shows the network tree, and Add and Remove buttons move
 * devices between the two sides. populate fills both sides from scratch. Each device node records
 * its chosen network as its parent network, and getAddedDevices later reads that from
 * allAddedDevices. Button state is recomputed whenever a selection or the visible source tab
 * changes.
 */
package com.callazo.green.config.ui.addressing.common.added;

import com.callazo.green.config.foundation.addressing.common.importing.DeletedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfoFactory;
import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel to support selecting the network under which to place the added devices.
 */
public class SelectDeviceNetworkPanel
{
    private final JPanel mainPanel = new JPanel(new BorderLayout());
    /**
     * Holds only the devices not yet placed: Add removes an entry and Remove appends it again at
     * the end, so the list order can drift from the original import order.
     */
    private final DefaultListModel<AddedDeviceTreeNode> sourceListModel = new DefaultListModel<>();
    private final JList<AddedDeviceTreeNode> sourceList = new JList<>(sourceListModel);
    private final JScrollPane sourceListScrollPanel = new JScrollPane(sourceList);
    /**
     * The empty placeholder root stays until populateSourceTree replaces it.
     */
    private final DefaultTreeModel sourceTreeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
    private final JTree sourceTree = new JTree(sourceTreeModel);
    /**
     * The visible tab decides where the source selection is read from: the list's selected values,
     * or the selected device nodes in the tree.
     */
    private final JTabbedPane sourceTabbedPane = new JTabbedPane();

    private final DefaultTreeModel destinationModel = new DefaultTreeModel(new DefaultMutableTreeNode());
    private final JTree destinationTree = new JTree(destinationModel);
    /**
     * Called once per selected device during Add; when a device is rejected, it records the reason
     * in the error map it is given.
     */
    private final DeviceAssignmentValidator deviceAssignmentValidator = new DeviceAssignmentValidator();
    /**
     * Both buttons are created in createButtonPanel during construction, so they exist before any
     * listener calls enableButtonsAppropriately.
     */
    private JButton removeButton;
    private JButton addButton;

    /**
     * Every device passed to the last populate call, placed or not. Unlike sourceListModel, Add
     * never shrinks it, which lets getAddedDevices find every placed device.
     */
    private final List<AddedDeviceTreeNode> allAddedDevices = new ArrayList<>();
    private TreeNodeRenderer sourceRenderer;

    public SelectDeviceNetworkPanel()
    {
        setupUI();
    }

    public JComponent getMainPanel()
    {
        return mainPanel;
    }

    private void setupUI()
    {
        // Source panel on the left and destination panel (with the buttons) on the right, divider
        // starting 200 pixels from the left.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        mainPanel.add(splitPane, BorderLayout.CENTER);
        mainPanel.add(createHeaderPanel(), BorderLayout.NORTH);
        splitPane.setLeftComponent(createSourcePanel());
        splitPane.setRightComponent(createDestinationPanel());
        splitPane.setDividerLocation(200);
    }

    private JComponent createHeaderPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        panel.add(new JLabel("Select which networks to add new devices."));
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private Component createSourcePanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel header = leftJustify(new JLabel("Devices to Add"));
        header.setBorder(BorderFactory.createEmptyBorder(2, 5, 5, 0));
        panel.add(header, BorderLayout.NORTH);
        panel.add(sourceTabbedPane, BorderLayout.CENTER);
        sourceTabbedPane.addTab("List", sourceListScrollPanel);
        sourceTabbedPane.addTab("Tree", new JScrollPane(sourceTree));
        sourceList.setCellRenderer(new DeviceListRenderer());
        // Adjusting events are ignored, so the buttons are recomputed once per finished list
        // selection instead of on every drag step.
        sourceList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) enableButtonsAppropriately();
        });
        // Switching tabs changes which selection counts as the source, so the button state must be
        // recomputed.
        sourceTabbedPane.addChangeListener(e -> enableButtonsAppropriately());
        return panel;
    }

    private Component createDestinationPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel innerPanel = new JPanel(new BorderLayout());
        JPanel header = leftJustify(new JLabel("Where to Add Devices"));
        header.setBorder(BorderFactory.createEmptyBorder(2, 5, 5, 0));
        innerPanel.add(header, BorderLayout.NORTH);
        innerPanel.add(new JScrollPane(destinationTree), BorderLayout.CENTER);
        panel.add(innerPanel, BorderLayout.CENTER);
        panel.add(createButtonPanel(), BorderLayout.WEST);
        destinationTree.addTreeSelectionListener(e -> enableButtonsAppropriately());
        sourceTree.addTreeSelectionListener(e -> enableButtonsAppropriately());
        destinationTree.setShowsRootHandles(true);
        sourceTree.setShowsRootHandles(true);
        // Single selection on the destination side, because Add targets one network and Remove
        // acts on one device.
        destinationTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        sourceTree.setSelectionModel(new DeviceTreeSelectionModel());
        setupSiteBuilderTreeSettings(destinationTree);
        setupSiteBuilderTreeSettings(sourceTree);
        return panel;
    }

    private void setupSiteBuilderTreeSettings(JTree tree)
    {
        tree.putClientProperty("JTree.lineStyle", "Angled"); //Sets the lines in the tree to look like Windows Explorer tree lines.
        // Tree.hash is a global UI default, so this colour applies to every tree whose UI is
        // installed after this point, not just this one.
        UIManager.put("Tree.hash", new ColorUIResource(Color.lightGray)); //Gets the lines to be light gray.
        SwingUtilities.updateComponentTreeUI(tree); // needed for change to line color to take affect.

        //Change out handle icons for the custom expand/collapse icons
        BasicTreeUI basicTreeUI = (BasicTreeUI) tree.getUI();
        ImageIcon collapsed = ConfigIconContainer.getIcon("COLLAPSED", false);
        ImageIcon expanded = ConfigIconContainer.getIcon("EXPANDED", false);
        // If either icon lookup returns null, the look and feel's default handle icons are kept.
        if(collapsed != null && expanded != null)
        {
            basicTreeUI.setCollapsedIcon(collapsed);
            basicTreeUI.setExpandedIcon(expanded);
        }
    }

    private JComponent createButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 5));
        addButton = new JButton(new AbstractAction("Add ->")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                addDeviceToNetworkTree();
            }
        });
        removeButton = new JButton(new AbstractAction("<- Remove")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                removeDeviceFromNetworkTree();
            }
        });
        panel.add(Box.createVerticalGlue());
        panel.add(addButton);
        panel.add(Box.createVerticalStrut(20));
        panel.add(removeButton);
        panel.add(Box.createVerticalGlue());
        // The trailing 30-pixel strut sits below the second glue, so the two equal glues split the
        // remaining height and the button group ends up 15 pixels above centre.
        panel.add(Box.createVerticalStrut(30));
        return panel;
    }

    /**
     * Rebuilds both sides from scratch. Clearing the list model and allAddedDevices first keeps
     * repeated calls from duplicating devices. The source tree is built from allAddedDevices, so
     * it has to come after the loop. Renderers are installed only once both placeholder roots have
     * been replaced.
     */
    public void populate(List<ImportedDeviceInfo<AddedDeviceAddressingNode>> addedDevices, CoreNode rootNetworkNode, List<DeletedDeviceInfo<DeviceAddressingNode>> deletedDevices)
    {
        // Set up the list
        sourceListModel.clear();
        allAddedDevices.clear();
        for (ImportedDeviceInfo<AddedDeviceAddressingNode> device : addedDevices)
        {
            AddedDeviceTreeNode info = new AddedDeviceTreeNode(device);
            sourceListModel.addElement(info);
            allAddedDevices.add(info);
        }

        populateSourceTree();

        // setup the destination tree
        populateDestinationTree(rootNetworkNode, deletedDevices);

        setTreeRenderers();
        enableButtonsAppropriately();
    }

    /**
     * Only devices whose parent network is non-null (placed by Add and not removed since) are
     * returned. Each is rebuilt with its placed core node as parent and its driver info, or null
     * when absent. The result is empty if nothing was placed.
     */
    public List<ImportedDeviceInfo<DeviceAddressingNode>> getAddedDevices()
    {
        return allAddedDevices.stream()
                .filter(d -> d.getParentNetwork() != null)
                .map(d -> ImportedDeviceInfoFactory.create(d.getDevice(), d.getParentNetwork(), d.getDeviceInfo().getDriverInfo().orElse(null)))
                .collect(Collectors.toList());
    }

    /**
     * Deleted devices without a core node are dropped before the rest are passed to
     * NetworkTreeBuilder along with the wrapped root.
     */
    private void populateDestinationTree(CoreNode rootNetworkNode, List<DeletedDeviceInfo<DeviceAddressingNode>> deletedDevices)
    {
        List<CoreNode> deletedNodes = deletedDevices.stream().filter(DeletedDeviceInfo::hasCoreNode)
                .map(DeletedDeviceInfo::getCoreNode)
                .collect(Collectors.toList());
        NetworkTreeBuilder builder = new NetworkTreeBuilder(SiteBuilderNodeFactory.create(rootNetworkNode), deletedNodes);
        SiteBuilderTreeNode rootNode = builder.build();
        destinationModel.setRoot(rootNode);
        destinationModel.nodeStructureChanged(rootNode);
        // Row numbers are recounted after each expansion: row 0 is the root, row 1 becomes its
        // first child, and row 2 is that child's first child if it has any, otherwise the root's
        // second child.
        destinationTree.expandRow(0);
        destinationTree.expandRow(1);
        destinationTree.expandRow(2);
    }

    /**
     * Groups the devices into areas by their display-name path; the top node is built with isArea
     * false and all deeper grouping nodes with true.
     */
    private void populateSourceTree()
    {
        GeographicTreeBuilder<AddedDeviceTreeNode> builder = new GeographicTreeBuilder<>(d -> d.getDevice().getDisplayNamePath());
        GeographicTreeBuilder.Node<AddedDeviceTreeNode> root = builder.build(allAddedDevices);
        AreaTreeNode rootNode = buildNodeStructure(false, root);
        sourceTreeModel.setRoot(rootNode);
        sourceTreeModel.nodeStructureChanged(rootNode);
        sourceTree.expandRow(0);
    }

    /**
     * Recursively converts the grouping tree, adding area children before device children under
     * each node. Each device records the area node that holds it, which Remove later uses to put
     * it back in the same place.
     */
    private AreaTreeNode buildNodeStructure(boolean isArea, GeographicTreeBuilder.Node<AddedDeviceTreeNode> node)
    {
        AreaTreeNode treeNode = new AreaTreeNode(isArea, node.getName());
        for (GeographicTreeBuilder.Node<AddedDeviceTreeNode> areaChild : node.getAreaChildren())
        {
            AreaTreeNode areaChildTreeNode = buildNodeStructure(true, areaChild);
            treeNode.add(areaChildTreeNode);
        }
        for (AddedDeviceTreeNode deviceChild : node.getDeviceChildren())
        {
            deviceChild.setOriginalParent(treeNode);
            treeNode.add(deviceChild);
        }
        return treeNode;
    }

    private void setTreeRenderers()
    {
        // Destination cells are drawn blue for nodes reporting isNew; source cells are drawn red
        // for devices reporting an error.
        TreeNodeRenderer destRenderer = new TreeNodeRenderer(Color.blue, BaseTreeNode::isNew);
        destinationTree.setCellRenderer(destRenderer);

        sourceRenderer = new TreeNodeRenderer(Color.red, BaseTreeNode::hasError);
        sourceTree.setCellRenderer(sourceRenderer);
    }

    /**
     * Add is enabled only when at least one error-free device is selected in the visible source
     * view and the destination selection is in the network category. Remove is enabled only when
     * the destination selection is new and in the device category. With nothing selected on the
     * destination side, both buttons are disabled.
     */
    private void enableButtonsAppropriately()
    {
        List<AddedDeviceTreeNode> selectedSourceNodes = getSelectedDeviceSourceNodes();
        boolean hasValidSourceSelected = selectedSourceNodes.stream().anyMatch(d -> !d.hasError());

        boolean hasNetworkSelectedInDestination = false;
        boolean hasAddedDeviceSelectedInDestination = false;
        BaseTreeNode node = getSelectedDestinationNode();
        if (node != null)
        {
            short nodeType = node.getNodeType();
            // 32768: network category, 4096: device category
            hasNetworkSelectedInDestination = NodeType.isInCategory(nodeType, 32768);
            hasAddedDeviceSelectedInDestination = node.isNew() && NodeType.isInCategory(nodeType, 4096);
        }

        addButton.setEnabled(hasValidSourceSelected && hasNetworkSelectedInDestination);
        removeButton.setEnabled(hasAddedDeviceSelectedInDestination);
    }

    /**
     * Does nothing without a source selection or when the destination selection is not a
     * SiteBuilderTreeNode. Each device is then handled on its own: devices that pass validation
     * move across, and rejections collect in errorMap and are reported together afterwards.
     * Devices already flagged with an error are skipped without calling the validator, so they get
     * no error line.
     */
    private void addDeviceToNetworkTree()
    {
        List<AddedDeviceTreeNode> sourceNodes = getSelectedDeviceSourceNodes();
        BaseTreeNode destNode = getSelectedDestinationNode();
        if(sourceNodes.isEmpty() || !(destNode instanceof SiteBuilderTreeNode destinationNode)) return;

        Map<AddedDeviceTreeNode, String> errorMap = new HashMap<>();
        for (AddedDeviceTreeNode deviceToAdd : sourceNodes)
        {
            // Verify we can add the device
            if (!deviceToAdd.hasError() && deviceAssignmentValidator.validate(deviceToAdd, destinationNode.getNode(), errorMap))
            {
                // The parent network is set so getAddedDevices reports this device. Removal from
                // the source tree must come before insertion, because it looks up the node's
                // current parent.
                deviceToAdd.setParentNetwork(destinationNode.getNode().getCoreNode());
                removeDeviceFromTree(sourceTreeModel, deviceToAdd);
                sourceListModel.removeElement(deviceToAdd);
                addDeviceToTree(destinationTree, destinationModel, destinationNode, deviceToAdd);
            }
        }
        reportErrors(errorMap);
    }

    /**
     * Acts only when the selected destination node is an added device. Clearing its parent network
     * excludes it from getAddedDevices. The device goes back under the area node recorded for it
     * and is appended to the end of the list.
     */
    private void removeDeviceFromNetworkTree()
    {
        BaseTreeNode node = getSelectedDestinationNode();
        if (!(node instanceof AddedDeviceTreeNode deviceToRemove))
        {
            return;
        }

        deviceToRemove.setParentNetwork(null);
        removeDeviceFromTree(destinationModel, deviceToRemove);
        addDeviceToTree(sourceTree, sourceTreeModel, deviceToRemove.getOriginalParent(), deviceToRemove);
        sourceListModel.addElement(deviceToRemove);
    }

    /**
     * The index returned by addDevice is what the model reports to the JTree so only that row is
     * refreshed. The parent path is then expanded so the moved device is visible.
     */
    private void addDeviceToTree(JTree tree, DefaultTreeModel model, BaseTreeNode parent, AddedDeviceTreeNode deviceToAdd)
    {
        int destinationIndex = parent.addDevice(deviceToAdd);
        model.nodesWereInserted(parent, new int[] { destinationIndex });
        tree.expandPath(new TreePath(parent.getPath()));
    }

    /**
     * The parent is read from the node itself, so the device must still be attached to a tree when
     * this is called. The removal index from removeDevice is passed to the model so the view drops
     * the right row.
     */
    private void removeDeviceFromTree(DefaultTreeModel model, AddedDeviceTreeNode removedDevice)
    {
        BaseTreeNode parent = (BaseTreeNode) removedDevice.getParent();
        int index = parent.removeDevice(removedDevice);
        model.nodesWereRemoved(parent, new int[] { index }, new Object[] { removedDevice });
    }

    /**
     * Compares the visible tab's component by identity with the list's scroll pane; any other tab
     * means the tree.
     */
    private List<AddedDeviceTreeNode> getSelectedDeviceSourceNodes()
    {
        if (sourceTabbedPane.getSelectedComponent() == sourceListScrollPanel)
        {
            return sourceList.getSelectedValuesList();
        }

        return getSelectedSourceDeviceNodes();
    }

    private BaseTreeNode getSelectedDestinationNode()
    {
        return getSelectedDestinationNode(destinationTree);
    }

    private BaseTreeNode getSelectedDestinationNode(JTree tree)
    {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null)
        {
            return null;
        }
        return (BaseTreeNode) selectionPath.getLastPathComponent();
    }

    /**
     * Non-device nodes such as areas are filtered out of the selection, and an empty list is
     * returned when nothing is selected.
     */
    private List<AddedDeviceTreeNode> getSelectedSourceDeviceNodes()
    {
        TreePath[] selectionPath = sourceTree.getSelectionPaths();
        if (selectionPath == null)
        {
            return List.of();
        }

        return Arrays.stream(selectionPath).map(p -> (BaseTreeNode) p.getLastPathComponent())
                .filter(n -> n instanceof AddedDeviceTreeNode).map(n -> (AddedDeviceTreeNode) n)
                .collect(Collectors.toList());
    }

    /**
     * Each failed device becomes one line in the form "display name - reason". The lines follow
     * HashMap iteration order rather than selection order. The header says "devices" when there
     * are two or more entries and "device" for one.
     */
    private void reportErrors(Map<AddedDeviceTreeNode, String> errorMap)
    {
        if (errorMap.isEmpty())
        {
            return;
        }

        String errors = errorMap.entrySet().stream()
                .map(e -> e.getKey().getDevice().getDisplayName() + " - " + e.getValue())
                .collect(Collectors.joining("\n"));
        String device = errorMap.size() > 1 ? "devices" : "device";
        String header = "The following " + device + " could not be added to the network:";
        JTextArea textArea = new JTextArea(errors);
        textArea.setEditable(false);
        // Uses the button font so the message text does not take the text area's default font.
        textArea.setFont(addButton.getFont());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(leftJustify(new JLabel(header)), BorderLayout.NORTH);
        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(450, 200));
        JOptionPane.showMessageDialog(mainPanel, panel, "Add Failure", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The trailing horizontal glue absorbs the spare width, pushing the given components to the
     * left edge. With no components, the panel holds only the glue.
     */
    public JPanel leftJustify(Component... components)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        for (Component component : components)
        {
            panel.add(component);
        }
        panel.add(Box.createHorizontalGlue());
        return panel;
    }
}
