/*
 * Builds a non-modal dialog where the user collects nodes from the geographic and network tree
 * views into a list, then writes that list into a zip clipping library on a background worker.
 * show registers the instance as database and tree-view observer, builds the UI and shows it; tree
 * callbacks then keep the buttons in step with the active selection, and closeDialog unregisters.
 * Adding a node keeps the list ordered by node type and free of entries nested under another
 * entry. NodeInfoListModel pools each entry's contained items so entries whose dependencies are
 * missing can be drawn red. Under a SuperSet license a product combo also prunes the list and
 * decides the library's product key and the vendor passed to the copy rules.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.IdentifiedNodeVendor;
import com.callazo.green.config.foundation.services.NodeVendorInterrogator;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.controller.proxy.ExportConflict;
import com.callazo.green.controller.proxy.ExportConflictListener;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.NodeFamily;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public class ExportSystemFragment implements DatabaseLord.DatabaseObserver, DatabaseLord.PreDatabaseObserver, TreeViewObserver {
    private static final CJTrace trace = new CJTrace(ExportSystemFragment.class);

    /**
     * Static, so the folder of the last chosen export file is remembered across dialog openings;
     * selectExportFile seeds it from the systems directory on first use.
     */
    private static File lastDirectory;
    /**
     * Name of the entry selected in the zip library; every exported fragment is added under this
     * one entry.
     */
    private static final String DEFAULT_CLIPPING_NAME = "sysfrag";
    /**
     * The first two labels come from vendor display names so that combo selections can be compared
     * against them directly; SUPERSET_FILTER means no vendor filtering.
     */
    private static final String WEBCTRL_FILTER = IdentifiedNodeVendor.webCtrl.displayName();
    private static final String IVU_FILTER = IdentifiedNodeVendor.ivuPro.displayName();
    private static final String SUPERSET_FILTER = "WebCTRL SuperSet";
    /**
     * Stays null unless the license enables filtering, because only filterSelectedNodes and
     * filterAllows assign it; while null, createZipLibrary omits the product key and getVendor
     * yields null.
     */
    private String exportForProduct = null;
    private final NodeVendorInterrogator interrogator = new NodeVendorInterrogator();

    private Window parent;
    private JDialog dialog;
    /**
     * Assigned in exportSystemFragment before the worker starts, because construct hands it to the
     * copy context and finished calls operationComplete on it.
     */
    private SimpleProgressDialog progressDialog;
    private JButton addButton;
    private JButton exportButton;
    private JButton removeButton;
    private JCheckBox exportTrendsButton;
    /**
     * Created only when shouldFilter is true; filterAllows reads it only under that same
     * condition.
     */
    private JComboBox channelFilterComboBox;
    private JList exportList;
    private NodeInfoListModel listModel;

    /**
     * Built in setupUI with the operator's locale; it collects conflicts during the copy, and
     * finished chooses between the error and warning dialogs from its conflict list.
     */
    private ExportConflictListener proxyConflict;
    private SiteBuilderController siteBuilderController;

    /**
     * The tree-view observer is added only after setupUI, because its callbacks call
     * enableButtonsAppropriately, which reads the buttons and list model that setupUI creates.
     */
    public void show(Window parentFrame, SiteBuilderController siteBuilderController) {
        this.siteBuilderController = siteBuilderController;
        // Lets databasePreUnloaded close the dialog before the database its listed nodes belong to
        // goes away.
        siteBuilderController.getFoundation().getDatabaseLord().addDatabaseObserver(this, true);
        siteBuilderController.getFoundation().getDatabaseLord().addPreDatabaseObserver(this);

        parent = parentFrame;
        // JDialog(Window) is modeless, so setVisible returns at once and the user can keep
        // selecting nodes in the trees while the dialog stays open.
        dialog = new JDialog(parentFrame);

        setupUI();

        siteBuilderController.getTreeViewLord().addTreeViewObserver(this, true);

        dialog.setVisible(true);
    }

    private void setupUI() {
        JPanel mainPanel = new JPanel(new BorderLayout());

        // Order matters: getListPanel creates listModel, and getSideButtonPanel then calls
        // enableButtonsAppropriately, which reads it.
        mainPanel.add(getInstructionsPanel(), BorderLayout.NORTH);
        mainPanel.add(getListPanel(), BorderLayout.CENTER);
        mainPanel.add(getSideButtonPanel(), BorderLayout.EAST);
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        dialog.setTitle("Export Clipping");
        dialog.setSize(350, 450);
        // Runs after setSize because the vertical position is computed from the dialog's height.
        setLocation();

        dialog.getContentPane().add(mainPanel);

        proxyConflict=new ExportConflictListener(siteBuilderController.getUserSession().getOperator().getUserLocale());
    }

    private JPanel getInstructionsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel instructions = new JLabel(
                "<html><p>Select item(s) in the Geographic and Network trees, then click Add. (The item's children are also added.) Add as many items as needed, then press Export.</p></html>");
        instructions.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel warning = new JLabel(
                "<html><p>Exporting/importing historical trend data can take a long time, and clippings with trend data can be imported only into SiteBuilder running in non-concurrent mode.</p></html>");
        warning.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel separator = new JLabel(
                "<html><p>&nbsp;</p></html>");
        separator.setAlignmentX(Component.LEFT_ALIGNMENT);

        panel.add(instructions);
        panel.add(separator);
        // The product combo and its spacer are shown only when the license enables filtering;
        // otherwise channelFilterComboBox stays null.
        if (shouldFilter()) {
            JLabel separator1 = new JLabel(
                    "<html><p>&nbsp;</p></html>");
            separator1.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(createFilterPanel());
            panel.add(separator1);
        }
        panel.add(warning);
        // Read later by createCopyRules, which adds the trend-data rule when it is ticked.
        exportTrendsButton = new JCheckBox("Include trend data", false);
        panel.add(exportTrendsButton);

        return panel;
    }

    private JPanel createFilterPanel() {
        JPanel filterPanel = new JPanel();
        filterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));

        JLabel channelLabel = new JLabel("Product:");
        channelFilterComboBox = new JComboBox(new String[] {WEBCTRL_FILTER, IVU_FILTER, SUPERSET_FILTER});
        // Every change of selection prunes the current list at once through filterSelectedNodes.
        channelFilterComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filterSelectedNodes();
            }
        });

        filterPanel.add(channelLabel);
        filterPanel.add(Box.createHorizontalStrut(10));
        filterPanel.add(channelFilterComboBox);
        return filterPanel;
    }

    /**
     * Records the chosen product, then removes each listed entry whose target the new filter
     * rejects. SUPERSET_FILTER returns before pruning because it lets every node through. Rejected
     * entries are first gathered into a separate set and removed in one batch, since removing from
     * listModel.list while looping over it would throw ConcurrentModificationException.
     */
    private void filterSelectedNodes() {
        String selectedFilter = (String)channelFilterComboBox.getSelectedItem();
        exportForProduct = selectedFilter;
        if(SUPERSET_FILTER.equals(selectedFilter)) {
            return;
        }
        Set<NodeInfo> nodesToRemove = new HashSet<NodeInfo>();
        for(NodeInfo nodeInfo : listModel.list) {
            if(!filterAllows(nodeInfo.targetCoreNode)) {
                nodesToRemove.add(nodeInfo);
            }
        }
        listModel.removeAll(nodesToRemove);
    }

    private boolean shouldFilter() {
        return License.isSuperSet();
    }

    /**
     * Centres the dialog on its parent horizontally, then puts its bottom edge 60 pixels above the
     * screen bottom; with a 1080-pixel screen and the 450-pixel dialog, y = 1080 - 450 - 60 = 570.
     */
    private void setLocation() {
        dialog.setLocationRelativeTo(dialog.getParent());
        int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
        int newY = screenHeight - dialog.getHeight() - 60;
        dialog.setLocation(dialog.getLocation().x, newY);
    }


    private JPanel getListPanel() {
        setupList();

        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane scroll = new JScrollPane(exportList);
        panel.add(scroll, BorderLayout.CENTER);

        return panel;
    }

    private void setupList() {
        listModel = new NodeInfoListModel();
        exportList = new JList(listModel);
        exportList.setCellRenderer(new ListRenderer());
        // Clicking an entry switches to the tree view it was added from and selects the node
        // there, so the user can find it in the tree.
        exportList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = exportList.locationToIndex(e.getPoint());
                // locationToIndex gives -1 on an empty list; the size check guards the get call
                // against any other out-of-range index.
                if (index == -1 || index >= listModel.getSize()) {
                    return;
                }

                NodeInfo info = listModel.get(index);
                if (info == null) {
                    return;
                }

                siteBuilderController.getTreeViewLord().setActiveView(info.view);
                // Selects info.node, the node as picked in the tree, not the resolved
                // targetCoreNode.
                info.view.setSelectedCoreNode(info.node);
            }
        });
    }

    private JPanel getSideButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(ComponentUtility.createStandardEmptyBorder(false, true, false, false));

        JButton closeButton = new JButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });
        // An unbounded maximum width makes BoxLayout stretch every button to the panel's width so
        // they line up; the height stays as the button's own.
        closeButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, closeButton.getMaximumSize().height));

        addButton = new JButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e) {
                addNode();
            }
        });
        addButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, addButton.getMaximumSize().height));

        removeButton = new JButton(new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                removeNode();
            }
        });
        removeButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, removeButton.getMaximumSize().height));

        exportButton = new JButton(new AbstractAction("Export") {
            public void actionPerformed(ActionEvent e) {
                exportSystemFragment();
            }
        });
        exportButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, exportButton.getMaximumSize().height));

        HelpLinks.HelpButton helpButton = new HelpLinks.HelpButton("Help");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                HTMLViewer.runViewer(HelpLinks.HELP_LINK_34.toString(), parent);
            }
        });
        helpButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, helpButton.getMaximumSize().height));

        // Sets the initial enabled state: Export and Remove start disabled because the list is
        // empty, and Add depends on the current tree selection.
        enableButtonsAppropriately();

        closeButton.setMnemonic('C');
        addButton.setMnemonic('A');
        removeButton.setMnemonic('R');
        exportButton.setMnemonic('E');

        panel.add(addButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(30));
        panel.add(exportButton);
        panel.add(Box.createVerticalStrut(30));
        // The glue takes up the spare height, pushing Help and Close to the bottom of the panel.
        panel.add(Box.createVerticalGlue());
        panel.add(helpButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(closeButton);

        return panel;
    }

    /**
     * Called from the Close button, before an export starts, and when the database is about to
     * unload; it disposes the dialog and detaches the database and tree-view observers.
     */
    private void closeDialog() {
        dialog.dispose();
        siteBuilderController.getFoundation().getDatabaseLord().removeDatabaseObserver(this);
        siteBuilderController.getTreeViewLord().removeTreeViewObserver(this);
    }

    /**
     * Adds every selected node that passes canBeAdded and is not already covered by the list,
     * skipping the rest. If any were refused, one warning follows, and the not-allowed message
     * takes precedence over the already-added one. The singular wording and title are used only
     * when exactly one node was selected.
     */
    private void addNode() {
        TreeView view = siteBuilderController.getTreeViewLord().getActiveView();
        if (view == null) return;

        List<CoreNode> selectedNodes = view.getSelectedCoreNodes();

        boolean someNotAllowed = false;
        boolean someAlreadyAdded = false;
        for (CoreNode coreNode : selectedNodes) {
            // Every check and the stored entry use the resolved target node; the selected node is
            // kept only to reselect it in the tree later.
            CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(coreNode);

            if (!canBeAdded(coreNode, targetNode)) {
                someNotAllowed = true;
                continue;
            }

            if (isInList(targetNode)) {
                someAlreadyAdded = true;
                continue;
            }

            addToList(new NodeInfo(view, coreNode, targetNode));
        }

        String msg = null;
        if (someNotAllowed) {
            msg = (selectedNodes.size() == 1 ? "The selected item is" : "One or more selected items are") + " not allowed as part of a clipping.";
        } else if (someAlreadyAdded) {
            msg = (selectedNodes.size() == 1 ? "The selected item has" : "One or more selected items have") + " already been added to the list.  This could be because an ancestor item is already in the list.";
        }

        if (msg != null) {
            JOptionPane.showMessageDialog(dialog, msg, selectedNodes.size() == 1 ? "Item Not Added" : "Some Items Not Added", JOptionPane.WARNING_MESSAGE);
        }

        enableButtonsAppropriately();
    }

    /**
     * Keeps the list sorted by the selected node's type, inserting before the first entry with a
     * greater type, and drops entries whose target lies under the new target so that no two
     * entries overlap. Example: entries of types 3, 5, 9 and a new type 5 give insertionIndex 2;
     * with no greater type the entry is appended.
     */
    private void addToList(NodeInfo newNodeInfo) {
        int newNodeType = newNodeInfo.node.getNodeType();
        CoreNode targetCoreNode = newNodeInfo.targetCoreNode;

        int insertionIndex = -1;
        for (int i = 0; i < listModel.getSize(); i++) {
            NodeInfo info = (NodeInfo) listModel.getElementAt(i);

            if (insertionIndex == -1) {
                if (info.node.getNodeType() > newNodeType) {
                    insertionIndex = i;
                }
            }

            if (targetCoreNode.isAncestorOf(info.targetCoreNode)) {
                // The post-decrement makes the loop revisit index i, which after the removal holds
                // the next element; without it that element would be skipped.
                listModel.remove(i--);
            }
        }

        if (insertionIndex == -1) {
            listModel.add(listModel.getSize(), newNodeInfo);
        } else {
            listModel.add(insertionIndex, newNodeInfo);
        }

        exportList.setSelectedIndex(insertionIndex);
    }

    /**
     * Refuses targets inside equipment, targets of the Point, Root or Driver family, selected
     * nodes of type 68 or 67, and category-4096 devices with the excluded driver pattern; anything
     * else must also be in an exportable tree and pass the product filter. The type check looks at
     * the selected node, while the other checks look at the target.
     */
    private boolean canBeAdded(CoreNode node, CoreNode targetNode) {
        if (targetNode.isInEquipment()) return false;

        NodeFamily nodeFamily = NodeFamily.getNodeFamily(targetNode);
        if (nodeFamily == NodeFamily.Point) return false;
        if (nodeFamily == NodeFamily.Root) return false;
        if (nodeFamily == NodeFamily.Driver) return false;

        short nodeType = node.getNodeType();
        if (nodeType == 68) return false;
        if (nodeType == 67) return false;

        // exclude auto-discoveried device
        if (NodeType.isInCategory(targetNode.getNodeType(), 4096)) {
            // The cast relies on category 4096 nodes being CoreHWDevice instances; the pattern
            // comparison ignores case.
            CoreHWDevice device = (CoreHWDevice)targetNode;
            String defaultDefinition = device.getDefaultDriverDefinitionPattern();
            if ("drv_autodiscovered_*".equalsIgnoreCase(defaultDefinition)) {
                return false;
            }
        }

        return isExportableTree(targetNode) && filterAllows(targetNode);
    }

    /**
     * Only nodes of the GEO and NET trees may be exported.
     */
    private boolean isExportableTree(CoreNode node) {
        int treeType = node.getTreeType();
        return treeType == TreeType.GEO || treeType == TreeType.NET;
    }

    /**
     * Besides answering, it stores the combo selection into exportForProduct. A node with no
     * identified vendor always passes; otherwise its vendor must match the selected product.
     * Example: with IVU_FILTER selected, a node identified as webCtrl is refused and a node with
     * vendor none is accepted. Without the filtering license every node passes.
     */
    private boolean filterAllows(CoreNode targetNode) {
        if(shouldFilter()) {
            String selectedFilter = (String)channelFilterComboBox.getSelectedItem();
            exportForProduct = selectedFilter;
            if(selectedFilter.equals(SUPERSET_FILTER)) {
                return true;
            }
            IdentifiedNodeVendor vendor = interrogator.identifyVendorFor(targetNode);
            return IdentifiedNodeVendor.none.equals(vendor) || (IdentifiedNodeVendor.ivuPro.equals(vendor) && selectedFilter.equals(IVU_FILTER)) || (IdentifiedNodeVendor.webCtrl.equals(vendor) && selectedFilter.equals(WEBCTRL_FILTER));
        }
        return true;
    }

    /**
     * A target counts as listed when an entry has the same dbid or an entry's target is its
     * ancestor; comparing dbids also treats two CoreNode objects for the same record as equal.
     */
    private boolean isInList(CoreNode targetNode) {
        int size = listModel.getSize();
        for (int index = 0; index < size; index++) {
            NodeInfo info = listModel.get(index);

            if (info.targetCoreNode.getDbid() == targetNode.getDbid()) {
                return true;
            }

            if (info.targetCoreNode.isAncestorOf(targetNode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the selected rows from the highest index down so the indices still to be removed
     * keep pointing at the right rows. The item now at the first removed position is then
     * selected, or the last item if that position is past the end. Example: selecting 1 and 3 out
     * of 5 removes 3, then 1, and selects index 1 of the remaining 3.
     */
    private void removeNode() {
        int[] selection = exportList.getSelectedIndices();
        if (selection.length == 0) {
            return;
        }

        int firstIndex = selection[0];

        for (int index = selection.length - 1; index > -1; index--) {
            int indexToRemove = selection[index];
            listModel.remove(indexToRemove);
        }

        if (listModel.getSize() > firstIndex) {
            exportList.setSelectedIndex(firstIndex);
        } else {
            exportList.setSelectedIndex(listModel.getSize() - 1);
        }

        enableButtonsAppropriately();
    }

    private void exportSystemFragment() {
        final File file = selectExportFile();
        if (file == null) return;

        // An existing file is deleted once the user agrees, so the zip library is written fresh
        // rather than into the old file.
        if (file.exists()) {
            int ret = JOptionPane.showConfirmDialog(dialog, "File already exists.  Do you want to overwrite it?", "Overwrite Existing", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (ret == JOptionPane.NO_OPTION) return;

            file.delete();
        }

        // construct runs off the event thread and returns either the exception that stopped the
        // export or null; finished reads that value with getValue on completion.
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                long startTime = 0;
                if (trace.detail) {
                    trace.info("Database export is being timed.");
                    startTime = System.currentTimeMillis();
                }
                // Built before the session opens, from the checkbox state and exportForProduct.
                CopyRules rules = createCopyRules();

                CoreDataSession session = null;
                ZipLibrary library = null;
                try {
                    // A separate session is opened for the export, and each listed target is
                    // mapped to its node in that session before copying.
                    session = DatabaseLord.open(siteBuilderController.getUserSession());
                    library = createZipLibrary();

                    ZipLibrary.Entry entry = library.selectEntry(DEFAULT_CLIPPING_NAME);

                    int size = listModel.getSize();
                    for (int index = 0; index < size; index++) {
                        NodeInfo info = listModel.get(index);
                        CoreNode node = session.getCorrespondingCoreNode(info.targetCoreNode);

                        // Fragment ids are one-based in list order: the entry at index 0 becomes
                        // "frag1", index 1 "frag2".
                        String pid = "frag" + String.valueOf(index + 1);
                        rules.addTopLevelNode(node, pid);
                        Locale userLocale=siteBuilderController.getFoundation().getDatabaseLord().getSession().getUserSession().getOperator().getUserLocale();
                        // Records, for each fragment, its id, node type name, display name in the
                        // operator's locale and parent path in the library entry next to the copy
                        // rule for the same id.
                        entry.addFragment(new ZipLibrary.FragmentInfo(pid, NodeType.toString(node.getNodeType()), node.getAttribute(CoreNode.DISPLAY_NAME,userLocale), node.getParent().getPath()));
                    }
                    CopyContext cc = ProxyManager.createCopyContext(library, rules, proxyConflict, progressDialog);
                    // The copy uses the library, the rules, the conflict listener and the progress
                    // dialog together; commit is reached only if the copy completes without
                    // throwing.
                    ProxyManager.copy(cc);

                    library.commit();
                } catch (Exception e){
                    e.printStackTrace();
                    return e;
                } finally {
                    if (session != null){
                        session.close();
                    }
                    if (library != null){
                        library.close();
                    }
                    if (trace.detail) {
                        final long endTime = System.currentTimeMillis();
                        long elapsedTimeMillis = endTime - startTime;
                        float minutes = (elapsedTimeMillis/(1000f*60));
                        trace.info("Database export took " + new DecimalFormat("0.##").format(minutes) + " (min).");
                    }
                }
                return null;
            }

            // With no product chosen the library is created without a product key; otherwise the
            // key comes from convertProductToFamilyKey.
            private ZipLibrary createZipLibrary() throws LibraryInvalidException {
                if(exportForProduct == null) {
                    return new ZipLibrary(file.getPath(), Library.SYSFRAG_TYPE, Library.WRITE_MODE);
                } else {
                    // Update the product key to match what is used in CJProduct
                    String productKey = convertProductToFamilyKey();
                    return new ZipLibrary(file.getPath(), Library.SYSFRAG_TYPE, Library.WRITE_MODE, productKey);
                }
            }

            // Starts from the export-fragment rules for the chosen vendor, adding the trend-data
            // equipment rule when the checkbox is ticked.
            private CopyRules createCopyRules() {
                CopyRules rules = new CopyRules();

                rules.applyExportSystemFragmentRules(getVendor());

                if (exportTrendsButton.isSelected()) {
                    rules.addRule(CopyRules.EquipmentRule.INCLUDE_TREND_DATA);
                }

                return rules;
            }

            // Maps each of the two product filters to its DeviceDefinition.Vendor constant;
            // SUPERSET_FILTER and a null product both yield null.
            private DeviceDefinition.Vendor getVendor() {
                DeviceDefinition.Vendor vendor = null;
                if (WEBCTRL_FILTER.equals(exportForProduct)) {
                    vendor = DeviceDefinition.Vendor.alc;
                } else if (IVU_FILTER.equals(exportForProduct)) {
                    vendor = DeviceDefinition.Vendor.carrier;
                }
                return vendor;
            }

            // On failure, a generic error with the exception message is shown when no conflicts
            // were collected, otherwise the error list of conflicts. On success, any conflicts are
            // shown as warnings. Since showMessageDialog blocks, operationComplete runs only after
            // the user dismisses that message.
            public void finished() {
                Exception e = (Exception) getValue();
                if (e != null) {
                    if(proxyConflict.getConflicts().isEmpty()) {
                        JOptionPane.showMessageDialog(parent, "Internal Error. Failed to export."+ '\r' + '\n' + e.getMessage(), "Error Exporting Clipping", JOptionPane.ERROR_MESSAGE);
                    }   else {
                        JOptionPane.showMessageDialog(parent, assembleConflictsAsErrorsInJPanel(), "Error Exporting Clipping", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    if(proxyConflict.getConflicts().size()>0){
                        JOptionPane.showMessageDialog(parent, assembleConflictsAsWarningsInJPanel(), "Export Clipping Warning", JOptionPane.WARNING_MESSAGE);
                    }
                }
                progressDialog.operationComplete();
            }
        };

        // The progress dialog must exist before the worker starts, and the export dialog is closed
        // first so the list can no longer be edited while construct reads it.
        progressDialog = new SimpleProgressDialog(parent, "Export Clipping Progress", true);
        closeDialog();
        worker.start();
        progressDialog.show();
    }

    /**
     * Called only when exportForProduct is set; SUPERSET_FILTER is given the same family key as
     * WEBCTRL_FILTER.
     */
    private String convertProductToFamilyKey() {
        if (exportForProduct.equals(WEBCTRL_FILTER) || exportForProduct.equals(SUPERSET_FILTER)) {
            return CJProduct.Family.WEBCTRL.getKey();
        } else if (exportForProduct.equals(IVU_FILTER)) {
            return CJProduct.Family.IVU_PRO.getKey();
        } else {
            // This case should not occur because the filter combo box has a small set of values.
            // But just in case...
            return CJProduct.getFamilyKey();
        }
    }
    
    /**
     * Lists every collected conflict as a numbered line from its getDetails text, under a count of
     * problems; the renderer builds a fresh label per row and ignores selection.
     */
    private JPanel assembleConflictsAsWarningsInJPanel(){
        
        final JList conflictArrayList=new JList(proxyConflict.getConflicts().toArray());
                conflictArrayList.setCellRenderer(new ListCellRenderer() {
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                        return new JLabel(" " + (index+1)+ ": "+ ((ExportConflict)list.getModel().getElementAt(index)).getDetails() + "  ");
                    }
                });

         final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
        final JPanel topPanel = new JPanel();
            topPanel.setLayout(new BorderLayout());
        topPanel.add(new JLabel(conflictArrayList.getModel().getSize()+" problem(s) occurred while exporting the clipping."),BorderLayout.WEST);
        final JPanel conflictsPanel = new JPanel();
            conflictsPanel.setBorder(BorderFactory.createEmptyBorder());
              final JScrollPane scrollableTextArea = new JScrollPane(conflictArrayList);
            conflictsPanel.add(scrollableTextArea,BorderLayout.CENTER);
            conflictsPanel.setBorder(ComponentUtility.createStandardEmptyBorder(false, true, false, true));
        mainPanel.add(topPanel); 
        mainPanel.add(conflictsPanel);
        return mainPanel;
    }
    
     /**
      * Same layout as the warning panel, with a line above stating that the clipping was not
      * created.
      */
     private JPanel assembleConflictsAsErrorsInJPanel(){
        
        final JList conflictArrayList=new JList(proxyConflict.getConflicts().toArray());
                conflictArrayList.setCellRenderer(new ListCellRenderer() {
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                        return new JLabel(" " + (index+1)+ ": "+ ((ExportConflict)list.getModel().getElementAt(index)).getDetails() + "  ");
                    }
                });

         final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
        final JPanel messagePanel = new JPanel();
            messagePanel.setLayout(new BorderLayout());
        messagePanel.add(new JLabel("The Clipping was not created."),BorderLayout.WEST);
        final JPanel topPanel = new JPanel();
            topPanel.setLayout(new BorderLayout());
        topPanel.add(new JLabel(conflictArrayList.getModel().getSize()+" problem(s) occurred while exporting the clipping."),BorderLayout.WEST);
        final JPanel conflictsPanel = new JPanel();
            conflictsPanel.setBorder(BorderFactory.createEmptyBorder());
              final JScrollPane scrollableTextArea = new JScrollPane(conflictArrayList);
            conflictsPanel.add(scrollableTextArea,BorderLayout.CENTER);
            conflictsPanel.setBorder(ComponentUtility.createStandardEmptyBorder(false, true, false, true));
        mainPanel.add(messagePanel); 
        mainPanel.add(topPanel); 
        mainPanel.add(conflictsPanel);
        return mainPanel;
    }
    


    /**
     * Opens a chooser at the remembered folder and returns the approved file with the "clipping"
     * extension enforced by ConfigUtility, or null when the user cancels or selects nothing.
     */
    private File selectExportFile() {
        if (lastDirectory == null) {
            lastDirectory = CJProductDirectories.getSystemsDir();
        }

        JFileChooser chooser = new JFileChooser(lastDirectory);
        chooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories are accepted so the user can browse into folders while only
                // .clipping files are listed.
                return f.getName().toLowerCase().endsWith(".clipping") || f.isDirectory();
            }

            @Override
            public String getDescription() {
                return "Exported Clippings";
            }
        });

        if (chooser.showDialog(dialog, "Export") != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File file = chooser.getSelectedFile();
        if(file == null) {
            return null;
        }
        // The folder is remembered from the file as chosen, before the extension is adjusted.
        lastDirectory = file.getParentFile();
        return ConfigUtility.getFileWithCorrectExtension(file, "clipping");
    }

    public void databasePreUnloaded() {
        closeDialog();
    }

    public void databaseLoaded() {
    }

    public void databaseUnloaded() {
    }

    public void databaseSaved() {
    }

    public void databasePreSaved() {
    }

  public void viewPopulated(TreeView view) {
    }

    public void activeViewChanged(TreeView tree) {
        enableButtonsAppropriately();
    }

    public void treeSelectionChanged(TreeView tree) {
        enableButtonsAppropriately();
    }

    /**
     * Export and Remove are enabled whenever the list has entries; Add only when the active view
     * has a selection that isAddEnabled accepts.
     */
    private void enableButtonsAppropriately() {
        boolean notEmpty = listModel.getSize() != 0;

        boolean isAddEnabled = false;
        TreeView activeView = siteBuilderController.getTreeViewLord().getActiveView();
        if (activeView != null) {
            List<CoreNode> selectedNodes = activeView.getSelectedCoreNodes();
            isAddEnabled = isAddEnabled(selectedNodes);
        }

        addButton.setEnabled(isAddEnabled);
        exportButton.setEnabled(notEmpty);
        removeButton.setEnabled(notEmpty);
    }

    /**
     * All or nothing: one refused node, or an empty selection, disables Add, even though addNode
     * itself would still add the allowed nodes.
     */
    private boolean isAddEnabled(List<CoreNode> selectedNodes) {
        if (selectedNodes.isEmpty()) return false;

        for (CoreNode coreNode : selectedNodes) {
            CoreNode targetNode = CoreNodeUtility.getTargetCoreNode(coreNode);

            if (!canBeAdded(coreNode, targetNode)) {
                return false;
            }
        }

        return true;
    }

    /**
     * One label instance draws every row; setup resets colours and tooltip on each call so the
     * state of one row never carries over to the next.
     */
    private static class ListRenderer extends JLabel implements ListCellRenderer {
        private static Color textForegroundColor = UIManager.getColor("Tree.textForground");
        private static Color textBackgroundColor = UIManager.getColor("Tree.textBackground");
        /**
         * Fixed grey used for selected rows in place of the look-and-feel selection colour.
         */
        private static Color selectedBackgroundColor = new Color(207, 207, 207);

        private ListRenderer() {
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setup((NodeInfo) value, isSelected);
            return this;
        }

        private void setup(NodeInfo info, boolean isSelected) {
            setBackground(textBackgroundColor);
            setForeground(textForegroundColor);
            setToolTipText(null);

            if (isSelected) {
                setBackground(selectedBackgroundColor);
            }

            // Unsatisfied entries are drawn in red, with a tooltip that depends on whether the
            // entry comes from the geographic tree.
            if (!info.isSatisfied) {
                setForeground(Color.RED);
                if (info.targetCoreNode.getTreeType() == TreeType.GEO) {
                    setToolTipText("One or more equipment are assigned to devices that have not yet been selected for export.");
                } else {
                    setToolTipText("One or more devices have equipment assigned that have not yet been selected for export.");
                }
            }

            setIcon(ConfigIconContainer.getNodeIcon(info.targetCoreNode, false));
            setVerticalTextPosition(CENTER);
            setHorizontalTextPosition(RIGHT);
            setText(info.targetCoreNode.getDisplayName());
        }
    }

    /**
     * Pools the contained items of all entries in allContainedItems and keeps each entry's
     * isSatisfied flag current. An add can only fill missing dependencies, so it re-checks only
     * unsatisfied entries; a removal can only break them, so it re-checks only satisfied ones. A
     * change fires contentsChanged for that row so it repaints.
     */
    private class NodeInfoListModel extends AbstractListModel {
        private List<NodeInfo> list = new ArrayList<NodeInfo>();
        /**
         * checkDeps looks each dependency up in this set.
         */
        private Set<CoreNode> allContainedItems = new HashSet<CoreNode>();

        public int getSize() {
            return list.size();
        }

        public Object getElementAt(int index) {
            return get(index);
        }

        public NodeInfo get(int index) {
            return list.get(index);
        }

        /**
         * The removal event fires before the set and flags are updated; rows that lose a
         * dependency are then repainted by checkIfContentsChanged.
         */
        public void remove(int index) {
            NodeInfo info = list.remove(index);

            fireIntervalRemoved(this, index, index);
            allContainedItems.removeAll(info.containedItems);

            checkIfContentsChanged();
        }

        public void removeAll(Set<NodeInfo> nodesToRemove) {
            for(NodeInfo info : nodesToRemove) {
                int index = list.indexOf(info);
                list.remove(info);
                fireIntervalRemoved(this, index, index);
                allContainedItems.removeAll(info.containedItems);
            }
            checkIfContentsChanged();
        }

        private void checkIfContentsChanged() {
            //noinspection ForLoopReplaceableByForEach
            for (int i = 0, size = list.size(); i < size; i++) {
                NodeInfo ni = list.get(i);
                if (ni.isSatisfied) {
                    ni.isSatisfied = checkDeps(ni);
                    if (!ni.isSatisfied) {
                        fireContentsChanged(this, i, i);
                    }
                }
            }
        }

        /**
         * A new entry starts with isSatisfied false, so the loop evaluates it too. Example: an
         * equipment entry needing device D stays red until an entry whose contained items include
         * D is added, then turns satisfied and is repainted.
         */
        public void add(int index, NodeInfo info) {
            list.add(index, info);

            fireIntervalAdded(this, index, index);
            allContainedItems.addAll(info.containedItems);

            //noinspection ForLoopReplaceableByForEach
            for (int i = 0, size = list.size(); i < size; i++) {
                NodeInfo ni = list.get(i);
                if (!ni.isSatisfied) {
                    ni.isSatisfied = checkDeps(ni);
                    if (ni.isSatisfied) {
                        fireContentsChanged(this, i, i);
                    }
                }
            }
        }

        /**
         * Satisfied only when every dependency is contained by some listed entry; an entry with no
         * dependencies is always satisfied.
         */
        private boolean checkDeps(NodeInfo info) {
            for (CoreNode dep : info.dependantItems) {
                if (!allContainedItems.contains(dep)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * view and node are kept to reselect the entry in its tree; everything else uses
     * targetCoreNode. The contained and dependent lists are computed once here and not refreshed
     * later.
     */
    private static class NodeInfo {
        private TreeView view;
        private CoreNode node;
        private CoreNode targetCoreNode;
        private boolean isSatisfied;
        private List<CoreNode> containedItems;
        private List<CoreNode> dependantItems;

        private NodeInfo(TreeView view, CoreNode node, CoreNode targetCoreNode) {
            this.view = view;
            this.node = node;
            this.targetCoreNode = targetCoreNode;

            containedItems = findContainedItems(targetCoreNode);
            dependantItems = findDependantItems(containedItems);
        }

        /**
         * Walks from the given node. In the geographic tree, nodes in category 2105344 are
         * collected and not descended into, while other nodes descend into their category-2
         * children. In other trees, category 4096 nodes are collected, and the walk continues into
         * category-4 children unless the node is in category 3145728. A walker failure is logged
         * and whatever was collected so far is returned.
         */
        private List<CoreNode> findContainedItems(CoreNode node) {
            final List<CoreNode> results = new ArrayList<CoreNode>();

            final boolean isGeoTree = node.getTreeType() == TreeType.GEO;

            try {
                new TreeWalker(true) {
                    protected void process(CoreNode node) throws Exception {
                        if (isGeoTree) {
                            if (node.isInCategory(2105344)) {
                                results.add(node);
                            } else  {
                                walkChildrenList(node.getChildrenByCategory(2));
                            }
                        } else {
                            if (node.isInCategory(4096)) {
                                results.add(node);
                            }

                            if (!node.isInCategory(3145728)) {
                                walkChildrenList(node.getChildrenByCategory(4));
                            }
                        }
                    }
                }.start(node);
            } catch (TreeWalkerException e) {
                if (trace.on) {
                    trace.error("Error: ", e);
                }
            }

            return results;
        }

        /**
         * For each category 2105344 item, adds its device when it has a DEVICE attribute and its
         * control device unless that device is in category 134221824. For other items, adds the
         * TARGET of each child of type 2 or 71. Failed lookups are logged and skipped, leaving
         * that dependency out of the list.
         */
        private List<CoreNode> findDependantItems(List<CoreNode> containedItems) {
            List<CoreNode> results = new ArrayList<CoreNode>();

            for(CoreNode node : containedItems) {
                if (node.isInCategory(2105344)) {
                    try {
                        if (node.hasAttribute(CoreNode.DEVICE)) {
                            results.add(node.findMyDevice());
                        }

                        if (node.hasAttribute(CoreNode.CONTROL_DEVICE)) {
                            CoreNode controlDev = node.findMyControlDevice();
                            if (!controlDev.isInCategory(134221824)) {
                                results.add(controlDev);
                            }
                        }
                    } catch (CoreNotFoundException e) {
                        if (trace.on) {
                            trace.error("Error: ", e);
                        }
                    }
                } else {
                    List<CoreNode> eqLinks = node.getChildrenByType(new short[] { 2, 71 });

                    for(CoreNode linkNode : eqLinks) {
                        try {
                            results.add(linkNode.getCoreNodeAttribute(CoreNode.TARGET));
                        } catch (CoreNotFoundException e) {
                            if (trace.on) {
                                trace.error("Error: ", e);
                            }
                        }
                    }
                }
            }

            return results;
        }
    }
}
