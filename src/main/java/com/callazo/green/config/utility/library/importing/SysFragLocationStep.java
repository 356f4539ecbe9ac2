/*
 * A wizard step that shows a table with one row per fragment in the zip library entry, pairing
 * each fragment with the parent node path where it will be placed. displayed() rebuilds the rows
 * from the fragment list. It keeps only fragments whose id resolves to a proxy in the paste
 * context, and each row's LocationInfo holds the path, the resolved parent node and a validity
 * flag from NodeChildrenRules.canAddChild. The user can type a path or pick one from a mini tree
 * dialog that draws nodes unable to take the fragment's type as unselectable. finish() commits any
 * open edit, refuses to continue while a row is invalid, then registers each fragment proxy under
 * its parent in the paste rules.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.tree.ConfigTreeNode;
import com.callazo.green.config.ui.tree.ConfigTreeNodeRenderer;
import com.callazo.green.config.ui.tree.MinimalConfigTree;
import com.callazo.green.config.ui.tree.SiteBuilderTreeNode;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.controller.proxy.LocationInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.proxy.ProxyBaseNode;
import com.callazo.green.core.proxy.ProxyObject;
import com.callazo.green.core.proxy.library.ZipLibrary;
import com.callazo.green.core.utility.NodeChildrenRules;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class SysFragLocationStep implements StepInterface
{
    private ConfigMainFrame configMainFrame;
    protected StepManager stepManager;
    /**
     * Supplies both the fragment list and the paste context, whose proxy handle this step reads
     * and whose rules it writes to in finish().
     */
    private LibraryInfo libraryContainer;

    protected JTextField fileTextField;

    /**
     * Both are created in getPanel, so getPanel must run before displayed() or finish(), which use
     * them without a null check.
     */
    private LocationTableModel tableModel;
    private JTable table;

    public SysFragLocationStep(ConfigMainFrame configMainFrame, StepManager stepManager, LibraryInfo libraryContainer)
    {
        this.configMainFrame = configMainFrame;
        this.stepManager = stepManager;
        this.libraryContainer = libraryContainer;
    }

    public JPanel getPanel()
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        tableModel = new LocationTableModel();

        table = new JTable(tableModel);
        // Columns 0 and 1 share the NodeRenderer class, and the boolean picks whether the fragment
        // or its resolved parent is drawn. Every column receives the same LocationInfo from
        // getValueAt.
        table.getColumnModel().getColumn(0).setCellRenderer(new NodeRenderer(configMainFrame, true));
        table.getColumnModel().getColumn(1).setCellRenderer(new NodeRenderer(configMainFrame, false));
        table.getColumnModel().getColumn(2).setCellRenderer(new ParentPathRenderer());
        // Only column 2 gets an editor. Its string result goes back through
        // LocationTableModel.setValueAt, which resolves the path again.
        table.getColumnModel().getColumn(2).setCellEditor(new ParentPathEditor());

        JScrollPane tableSP = new JScrollPane(table);
        tableSP.setAlignmentX(Component.LEFT_ALIGNMENT);

        mainPanel.add(new MultilineLabel("Choose import location for each fragment."));
        mainPanel.add(Box.createVerticalStrut(10));

        mainPanel.add(tableSP);


        return mainPanel;
    }

    public boolean start()
    {
        return true;
    }

    public boolean displayed()
    {
        // Clearing first means that re-entering this step rebuilds the rows instead of appending
        // duplicates. Earlier path edits are dropped, and each fragment's stored path is used
        // again.
        tableModel.clear();

        java.util.List<ZipLibrary.FragmentInfo> list = libraryContainer.getZipLibraryEntry().getFragments();

        for (ZipLibrary.FragmentInfo fragmentInfo : list)
        {
            ProxyObject po = libraryContainer.getPasteContext().getProxyHandle().findProxyWithId(fragmentInfo.id);
            // A fragment whose id has no proxy in the paste context gets no row, so finish() never
            // registers it.
            if (po != null)
                try
                {
                    // addFragment resolves fragmentInfo.path at once, so each row shows its parent
                    // and its validity colour as soon as it appears.
                    tableModel.addFragment(configMainFrame, NodeType.toNodeType(fragmentInfo.nodeType), fragmentInfo.dispName, (ProxyBaseNode) po, fragmentInfo.path);
                }
                catch (NodeType.NodeTypeException e)
                {
                    // this should never happen
                    e.printStackTrace();
                }
        }

        return true; // go to next step
    }

    public boolean finish()
    {
        // if editing, stop editing before going to next step
        if (table.isEditing())
        {
            // we have to check the result because the current edit could be invalid
            if (!table.getCellEditor().stopCellEditing())
                return false;
        }
        // make sure all fragments have a valid parent before continuing
        for (LocationInfo info : tableModel.list)
        {
            // All rows are checked before any proxy is registered, so one invalid row leaves the
            // paste rules untouched.
            if (!info.isValidPath())
            {
                JOptionPane.showMessageDialog(stepManager.getWizardDialog(),
                        "One or more location paths are not valid for the fragment.  Please correct before continuing.",
                        "Invalid Location Path",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        for (LocationInfo info : tableModel.list)
        {
            // Each fragment becomes a top-level proxy under the node its path last resolved to in
            // setParentPath.
            libraryContainer.getPasteContext().getRules().addTopLevelProxy(info.getFragmentProxy(), info.getParentNode());
        }

        return true;
    }

    public SwingWorker getWorker()
    {
        // there's no long running work in this step
        return null;
    }

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_5.toString();
    }

    public boolean isCancelable()
    {
        return false;
    }

    public boolean cancel()
    {
        return true;
    }

    // Inner class for table renderers for both the fragment name and location name.
    private class NodeRenderer extends ConfigTreeNodeRenderer implements TableCellRenderer
    {
        /**
         * True draws the fragment's stored type and name, false draws the parent's.
         */
        boolean forFrag;

        // forFrag = true --> render frag.  forFrag = false --> render location
        public NodeRenderer(ConfigMainFrame configMainFrame, boolean forFrag)
        {
            super(configMainFrame, 0);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS)); 	// ensure we create a horizontal box
            this.forFrag = forFrag;
            useNodeDisplayOptions = false;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,	boolean isSelected, boolean hasFocus, int row, int column)
        {
            LocationInfo info = (LocationInfo) value;
            short nodeType;
            String nodeName;
            if (forFrag)
            {
                nodeType = info.getFragmentNodeType();
                nodeName = info.getFragmentDisplayName();
            }
            else
            {
                nodeType = info.getParentNodeType();
                nodeName = info.getParentDisplayName();
            }

            // Draws from the type and name stored in LocationInfo rather than from a live node. An
            // unresolved path therefore shows type 0 with the "[invalid path]" name set by
            // setParentPath.
            return getNodeRenderer(nodeType, nodeName, isSelected, false);    // ignore is disabled and is current
        }
    }

    // Inner class for table renderer for the location path name.
    private class ParentPathRenderer implements TableCellRenderer
    {
        /**
         * One label is reused for every cell. Text and colour are both set on each call, so one
         * row's state never carries into the next.
         */
        JLabel label = new JLabel();

        public Component getTableCellRendererComponent(JTable table, Object value,	boolean isSelected, boolean hasFocus, int row, int column)
        {
            LocationInfo info = (LocationInfo) value;
            // Red marks exactly the rows that finish() will reject.
            label.setForeground(info.isValidPath() ? Color.BLACK : Color.RED);
            label.setText(info.getParentPath());
            return label;
        }
    }

    // Inner class for table editor for the location path name.
    private class ParentPathEditor extends AbstractCellEditor implements TableCellEditor
    {
        private JPanel panel = new JPanel();
        private JTextField textField;
        /**
         * Taken from the edited row in getTableCellEditorComponent. The browse dialog uses it to
         * choose the tree and to decide which nodes are drawn as disabled.
         */
        private short childNodeType;

        ParentPathEditor()
        {
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            textField = new JTextField();
            textField.setBorder(null);

            JButton button = new JButton("browse...");
            button.setBorder(null);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    browseForParent();
                }
            });

            panel.add(textField);
            panel.add(button);
        }

        private void browseForParent()
        {
            final int treeType;

            // The fragment type's category picks which tree is browsed. The same tree type is
            // passed to the renderer below.
            if (NodeType.isInCategory(childNodeType, 2))
                treeType = 1;
            else
                treeType = 2;

            CoreNode treeNode = TreeType.getTree(configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession(), treeType);
            ConfigTreeNodeRenderer renderer = new MiniTreeNodeRenderer(configMainFrame, treeType, childNodeType);
            SiteBuilderNode siteBuilderNode = SiteBuilderNodeFactory.create(treeNode);
            // Wrapping the root in MyConfigTreeNode filters every level of the mini tree the same
            // way, because createChildTreeNode creates the same class for each child.
            final MinimalConfigTree myMiniTree = new MinimalConfigTree(new MyConfigTreeNode(siteBuilderNode), renderer);

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setPreferredSize(new Dimension(400, 350));

            // Single selection gives getSelectedCoreNode a single node to return.
            myMiniTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            JScrollPane scrollPane = new JScrollPane(myMiniTree);
            mainPanel.add(scrollPane, BorderLayout.CENTER);

            if (JOptionPane.showOptionDialog(stepManager.getWizardDialog(), mainPanel,
                            "Select the parent for this fragment",
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null)
                == JOptionPane.OK_OPTION)
            {
                CoreNode selectedNode = myMiniTree.getSelectedCoreNode();
                // Cancel or no selection leaves the text and the open edit as they were. Otherwise
                // the node's path is written and stopCellEditing commits it through setValueAt,
                // which checks it.
                if (selectedNode != null)
                {
                    textField.setText(selectedNode.getPath());
                    stopCellEditing();
                }
            }
        }

        public Object getCellEditorValue()
        {
            // The raw text is returned unchecked. A typed path is only resolved and validated once
            // setValueAt runs.
            return textField.getText();
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column)
        {
            LocationInfo info = (LocationInfo) value;
            // A row without a path starts with an empty field rather than the text "null".
            textField.setText(info.getParentPath() != null ? info.getParentPath() : "");

            // Captured here so that a browse started from this editor uses the type of the row now
            // being edited.
            childNodeType = info.getFragmentNodeType();

            return panel;
        }
    }

    // Tree node for the mini tree that leaves out some kinds of children.
    private static class MyConfigTreeNode extends ConfigTreeNode
    {
        private MyConfigTreeNode(SiteBuilderNode siteBuilderNode)
        {
            super(siteBuilderNode);
        }

        protected List<CoreNode> loadChildrenCoreNodes()
        {
            // Starts from this node's children in its tree category, in the order CoreNode.sort
            // gives.
            final List<CoreNode> list = CoreNode.sort(getCoreNode().getChildrenByCategory(getNodeTreeCategory()));
            // drop children in category 8192 and children of node type 68
            Iterator<CoreNode> it = list.iterator();
            while (it.hasNext())
            {
                final CoreNode child = it.next();
                if (child.isInCategory(8192) || child.getNodeType() == 68)
                {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that removing from the list directly during this loop can raise.
                    it.remove();
                }
            }
            return list;
        }

        protected SiteBuilderTreeNode createChildTreeNode(SiteBuilderNode node)
        {
            return new MyConfigTreeNode(node);
        }

        public boolean isExpandable()
        {
            // Expandability follows the filtered list, so a node whose only children are filtered
            // out shows no expand handle. The children are loaded and filtered again on each call.
            return !loadChildrenCoreNodes().isEmpty();
        }
    }

    // This class is for rendering nodes in the mini tree.
    private class MiniTreeNodeRenderer extends ConfigTreeNodeRenderer
    {
        private short childNodeType;

        MiniTreeNodeRenderer(ConfigMainFrame configMainFrame, int treeType, short childNodeType)
        {
            super(configMainFrame, treeType);
            this.childNodeType = childNodeType;
        }

        // Override to support disabling nodes.
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // A selected node is drawn as selected only if isNodeDisabled returns false for it.
            // Unselected nodes are always drawn unselected.
            if (sel)
            {
                CoreNode node = ((ConfigTreeNode) value).getCoreNode();
                sel = !isNodeDisabled(node);
            }
            revalidate();
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }

        protected boolean isNodeDisabled(CoreNode node)
        {
            // The rule is checked against the node's target from
            // CoreNodeUtility.getTargetCoreNode, using the type of the fragment being placed.
            CoreNode targetCoreNode = CoreNodeUtility.getTargetCoreNode(node);
            return !NodeChildrenRules.canAddChild(childNodeType, targetCoreNode);
        }
    }

    /// Inner class for table model
    private static class LocationTableModel extends AbstractTableModel
    {
        /**
         * The indices must match those wired in getPanel: 0 fragment, 1 location, 2 path.
         */
        private static final String[] columnNames = {"Fragment", "Location", "Location Path"};
        private List<LocationInfo> list = new ArrayList<LocationInfo>();
        /**
         * Stored by addFragment and read by setValueAt to get a session. Only existing rows can be
         * edited, so addFragment has always run before setValueAt.
         */
        private ConfigMainFrame configMainFrame;

        public void addFragment(ConfigMainFrame mainFrame, short fragmentNodeType, String dispName, ProxyBaseNode proxy, String locationPath)
        {
            configMainFrame = mainFrame;
            
            CoreDataSession session = mainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession();

            LocationInfo info = new LocationInfo();

            info.setFragmentProxy(proxy);
            info.setFragmentNodeType(fragmentNodeType);
            info.setFragmentDisplayName(dispName);
            // The fragment type is set before this call because setParentPath reads it to compute
            // validity.
            setParentPath(info, locationPath, session);

            list.add(info);
            // Notifies only the new row, e.g. the third fragment added fires rows 2 to 2.
            fireTableRowsInserted(list.size() - 1, list.size() - 1);
        }

        public void clear()
        {
            list.clear();
            fireTableDataChanged();
        }

        /**
         * Resolves the path from the session root. A path that fails to evaluate gives a null
         * parent, type 0, "[invalid path]" and an invalid row. A path that resolves to a node that
         * cannot take the fragment keeps that node but is still invalid.
         */
        private static void setParentPath(LocationInfo info, String parentPath, CoreDataSession session)
        {
            info.setParentPath(parentPath);
            try
            {
                CoreNode locNode = session.getRoot().evalToNode(parentPath);
                info.setParentNode(locNode);
                info.setParentNodeType(locNode.getNodeType());
                info.setParentDisplayName(locNode.getDisplayName());
                info.setValidPath(NodeChildrenRules.canAddChild(info.getFragmentNodeType(), locNode));
            }
            catch (CoreExpressionException e)
            {
                info.setParentNode(null);
                info.setParentNodeType((short) 0);
                info.setParentDisplayName("[invalid path]");
                info.setValidPath(false);
            }
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // every column renders from the whole row's LocationInfo
            return list.get(rowIndex);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Only the location parent path is editable.
            return columnIndex == 2;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            LocationInfo info = list.get(rowIndex);
            // Only parentPath should be editable.
            setParentPath(info, (String) aValue, configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().getSession());
            // Fires for the one row so it redraws with the new parent, name and colour.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        public int getRowCount()
        {
            return list.size();
        }

        public String getColumnName(int column)
        {
            return columnNames[column];
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }
    }
}
