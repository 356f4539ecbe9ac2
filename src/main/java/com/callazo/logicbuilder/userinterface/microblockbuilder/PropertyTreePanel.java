/*
 * Shows one ImmutableProperty and its descendants in a Swing JTree that sits under a fixed proxy
 * root, with a sort checkbox above it, a right-click menu of copy and find actions, and keyboard
 * shortcuts for searching. populate swaps the proxy root's child for a freshly built
 * ImmutablePropertyNode and expands every branch, and sortProperties rebuilds through populate
 * because the sort flag is read only when nodes are built. Reference-name searches share one
 * depth-first enumeration kept in lastSearchEnumeration, so F3 resumes after the previous match;
 * populate and select-all reset it. Copy actions join one line per selected node and place the
 * text on the system clipboard.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DecorativeTreeCellRenderer;
import com.callazo.logicbuilder.foundation.GQLPathHeritageVisitor;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.userinterface.debug.DebugTreePanel;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperFindDialog;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.CompilerTabPane;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree.ImmutablePropertyNode;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree.PropertyRootNode;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This class provides a visual tree containing all the attributes
 * and mutable properties of an immutable microblock
 */
public class PropertyTreePanel
{
    /**
     * The tree, model and proxy root are created once in the constructor and kept for the panel's
     * lifetime; only the root's children change.
     */
    protected JTree tree;
    protected DefaultTreeModel model;
    protected PropertyRootNode root;
    /**
     * Property currently shown, or null before the first populate or after populate(null); every
     * search action returns early while it is null, and XPaths are computed relative to it.
     */
    protected ImmutableProperty rootProperty;
    /**
     * Handed to each ImmutablePropertyNode when it is built, so changing it has no effect until
     * the tree is rebuilt.
     */
    private boolean sortProperties = true;
    private boolean showAllAttributes;



    //----------------------------------------------------------
    // string searching
    private JPopupMenu popup;
    /**
     * The last find dialog's text, partial-match and from-start choices, used to pre-fill the next
     * dialog; repeatLastSearch reuses the text and partial-match flag.
     */
    private String lastSearchedReferenceName = null;
    private boolean lastSearchMatchPartialAttribute= true;
    private boolean lastSearchFromRoot = false;

    /**
     * Cursor of the running depth-first search; null means the next findByAttribute call starts
     * over at the root.
     */
    private Enumeration lastSearchEnumeration;

    //----------------------------------------------------------
    // UI
    private JPanel mainPanel;
    private JCheckBox sortAlphabeticallyCheckBox;

    //----------------------------------------------------------
    // construction

    public PropertyTreePanel(LanguageInfo languageInfo, boolean sortProperties, boolean showAllAttributes)
    {
        this.sortProperties = sortProperties;
        this.showAllAttributes = showAllAttributes;
        // The root starts with an empty list, so the tree shows nothing until populate is called.
        root = new PropertyRootNode(new ArrayList());
        model = new DefaultTreeModel(root);
        tree = new JTree(model);
        TreeCellRenderer renderer = new DecorativeTreeCellRenderer(languageInfo);
        tree.setCellRenderer(renderer);
        ImageIcon collapsed = languageInfo.getImageIcon("resources/tree/collapsed.gif");
        ImageIcon expanded = languageInfo.getImageIcon("resources/tree/expanded.gif");
        DebugTreePanel.setTreeExpansionImages(tree, collapsed, expanded);

        // setupUI wraps the already built tree in a scroll pane, and the popup must exist before a
        // right-click release reaches the mouse listener, so these calls come after the tree is
        // created.
        setupUI();
        setupPopupMenu();
        setupListeners();
    }

    //----------------------------------------------------------------
    // UI

    private void setupUI()
    {
        mainPanel = new JPanel(new BorderLayout());

        // The initial tick mirrors the constructor's sort argument; each toggle rebuilds the whole
        // tree.
        sortAlphabeticallyCheckBox = new JCheckBox("Sort properties by reference name", isSorted());
        sortAlphabeticallyCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sortProperties(sortAlphabeticallyCheckBox.isSelected());
            }
        });
        JScrollPane scrollPane = new JScrollPane(tree);
        mainPanel.add(CompilerTabPane.getLeftJustifiedComponent(sortAlphabeticallyCheckBox), BorderLayout.NORTH);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

    }


    //----------------------------------------------------------------
    // popup menu

    private void setupPopupMenu()
    {
        // Every action works on the current tree selection; mousePressed below makes sure the
        // clicked row belongs to that selection before the menu opens on release.
        popup = new JPopupMenu();
        popup.add(new JMenuItem(new AbstractAction("Copy X Path")
        {
            public void actionPerformed(ActionEvent e)
            {
                copyXPath();
            }
        }));
        popup.add(new JMenuItem(new AbstractAction("Copy GQL")
        {
            public void actionPerformed(ActionEvent e)
            {
                copyGQLPath();
            }
        }));
        popup.add(new JMenuItem(new AbstractAction("Copy Reference Name")
        {
            public void actionPerformed(ActionEvent e)
            {
                copyReferenceName();
            }
        }));
        popup.add(new JMenuItem(new AbstractAction("Copy Property")
        {
            public void actionPerformed(ActionEvent e)
            {
                copySelectedProperties();
            }
        }));
        popup.addSeparator();
        popup.add(new JMenuItem(new AbstractAction("Find by Reference Name...")
        {
            public void actionPerformed(ActionEvent e)
            {
                findByReferenceName();
            }
        }));
        popup.add(new JMenuItem(new AbstractAction("Find by X Path...")
        {
            public void actionPerformed(ActionEvent e)
            {
                findByXPath();
            }
        }));

        popup.addSeparator();
        popup.add(new JMenuItem(new AbstractAction("Select All by Reference Name...")
        {
            public void actionPerformed(ActionEvent e)
            {
                selectAllByReferenceName();
            }
        }));
    }

    //----------------------------------------------------------------
    // listeners

    private void setupListeners()
    {

        // Ctrl+F and Ctrl+F3 open the find dialog, while F3 alone repeats the last search from
        // where it stopped; the check runs on key release.
        tree.addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_F3)
                {
                    if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)
                        findByReferenceName();
                    else
                        repeatLastSearch();
                }
                else if (e.getKeyCode() == KeyEvent.VK_F && (e.getModifiers() & InputEvent.CTRL_MASK) != 0)
                    findByReferenceName();
            }
        });

        tree.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // The menu opens on release of the right button, after mousePressed has already
                // adjusted the selection.
                if (e.getButton() == MouseEvent.BUTTON3)
                    popup.show(tree, e.getX(), e.getY());
            }

            public void mousePressed(MouseEvent e)
            {
                // one thing that we want to be mindful of is that when people right click on selected items,
                // we don't change the selection. For simplicity, we only change the selection when the actual cell
                // you are right clicking on is not selected.
                if (e.getButton() == MouseEvent.BUTTON3)
                {
                    // getRowForLocation gives -1 when the click is below or beside every row; the
                    // selection is then left alone.
                    int row = tree.getRowForLocation(e.getX(), e.getY());
                    if (row != -1)
                    {
                        if (!tree.isRowSelected(row))
                        {
                            if ((e.isControlDown()) || (e.isShiftDown()))
                            {
                                // add this selection
                                TreePath path = tree.getPathForRow(row);
                                tree.getSelectionModel().addSelectionPath(path);
                            }
                            else
                                // replace the selection
                                tree.setSelectionRow(row);
                        }
                    }
                }
            }

        });

    }

    //-------------------------------------------------------------
    // search functions

    private void findByReferenceName()
    {
        // Runs the dialog, stores its answers for the next dialog and for F3, then looks for the
        // next node whose reference-name matches.
        if (rootProperty == null)
            return; // nothing to search

        DeveloperFindDialog findDialog = new DeveloperFindDialog(tree.getParent());
        if (!findDialog.show(lastSearchMatchPartialAttribute, lastSearchFromRoot, lastSearchedReferenceName))
            return; // cancelled

        lastSearchedReferenceName = findDialog.getTextFieldValue();
        lastSearchMatchPartialAttribute = findDialog.getPartialMatchValue();
        lastSearchFromRoot = findDialog.getSearchFromBeginningValue();

        // The selected node is passed so it is skipped if the search resumes; with "search from
        // beginning" ticked, or no search in progress, findByAttribute ignores it and starts at
        // the root.
        TreePath selectionPath = tree.getSelectionPath();
        DefaultMutableTreeNode fromNode;
        if (selectionPath == null)
            fromNode = root;
        else
            fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        // A miss clears the selection so a stale highlight does not look like a hit.
        if (!findByAttribute(fromNode, "reference-name", lastSearchedReferenceName, lastSearchFromRoot, lastSearchMatchPartialAttribute, true))
            tree.clearSelection();
    }

    private void selectAllByReferenceName()
    {
        if (rootProperty == null)
            return; // nothing to search

        DeveloperFindDialog findDialog = new DeveloperFindDialog(tree.getParent(), false);
        if (!findDialog.show(lastSearchMatchPartialAttribute, lastSearchFromRoot, lastSearchedReferenceName))
            return; // cancelled

        // These answers are used only for this search and are not stored in the fields F3 uses.
        String referenceName = findDialog.getTextFieldValue();
        boolean matchPartialAttribute = findDialog.getPartialMatchValue();
        DefaultMutableTreeNode fromNode = root;
        tree.clearSelection();
        lastSearchEnumeration = null; // search the whole tree, not from where a previous search stopped
        int count = 0;
        boolean continueSearching = true;
        // Each call resumes the shared enumeration after the previous hit and adds one more node
        // to the selection. Three matching nodes give true, true, true, false, so count ends at 3.
        // The enumeration is post-order, so the root comes last; after any hit the root is still
        // pending, and the next call keeps going instead of restarting.
        while (continueSearching)
        {
            continueSearching = findByAttribute(fromNode, "reference-name", referenceName, false, matchPartialAttribute, false);
            if (continueSearching)
                count++;
        }
        // Picks singular or plural wording for the result message.
        if (count == 0)
            JOptionPane.showMessageDialog(mainPanel, "No matches found");
        else if (count == 1)
            JOptionPane.showMessageDialog(mainPanel, "1 match found");
        else
            JOptionPane.showMessageDialog(mainPanel, count + " matches found");


    }

    private void findByXPath()
    {
        if (rootProperty == null)
            return; // nothing to search

        // A null result means the dialog was cancelled.
        String xPath = JOptionPane.showInputDialog(tree.getParent(), "Enter an xPath:");
        tree.repaint();
        if (xPath == null)
            return; // nothing entered
        // Replaces the current selection with the first node whose XPath equals the entered text.
        selectProperty(xPath, true);
    }

    /**
     * Copy selected X Path to clipboard
     */
    private void copyXPath()
    {
        StringBuffer buffer = new StringBuffer();

        // getSelectedValues returns a new list, so removing the proxy root here leaves the tree
        // selection untouched; each remaining entry is treated as an ImmutablePropertyNode.
        List<TreeNode> nodesToExport = getSelectedValues();
        nodesToExport.remove(root);
        for (final Iterator iterator = nodesToExport.iterator(); iterator.hasNext();)
        {
            ImmutablePropertyNode node = (ImmutablePropertyNode) iterator.next();
            String xPath = node.getXPath(rootProperty);
            buffer.append(xPath);
            // Entries are separated by newlines with none after the last, so selecting nodes a and
            // b copies "a\nb".
            if (iterator.hasNext())
                buffer.append('\n');
        }
        StringSelection selection = new StringSelection(buffer.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
    }

    /**
     * Copy selected GQL to clipboard
     */
    private void copyGQLPath()
    {
        StringBuffer buffer = new StringBuffer();

        List<TreeNode> nodesToExport = getSelectedValues();
        nodesToExport.remove(root);
        for (final Iterator iterator = nodesToExport.iterator(); iterator.hasNext();)
        {
            ImmutablePropertyNode node = (ImmutablePropertyNode) iterator.next();
            // A new visitor is used for each node so paths from earlier nodes do not accumulate;
            // it walks the property's heritage and builds the GQL text from that walk.
            GQLPathHeritageVisitor gqlPath = new GQLPathHeritageVisitor();
            node.getProperty().visitHeritage(gqlPath);
            String gql = gqlPath.getGQLPath("value");

            buffer.append(gql);
            if (iterator.hasNext())
                buffer.append('\n');
        }
        StringSelection selection = new StringSelection(buffer.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
    }

    /**
     * Copy the property reference names to the clipboard
     */
    private void copyReferenceName()
    {
        StringBuffer buffer = new StringBuffer();

        List<TreeNode> nodesToExport = getSelectedValues();
        nodesToExport.remove(root);
        for (final Iterator iterator = nodesToExport.iterator(); iterator.hasNext();)
        {
            ImmutablePropertyNode node = (ImmutablePropertyNode) iterator.next();
            ImmutableProperty property = node.getProperty();
            // A placeholder stands in for a missing reference name, so the copied text still has
            // one line per selected node.
            String referenceName = property.getAttribute("reference-name");
            if (referenceName == null)
                buffer.append("[no reference name]");
            else
                buffer.append(referenceName);
            if (iterator.hasNext())
                buffer.append('\n');
        }
        StringSelection selection = new StringSelection(buffer.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
    }


    /**
     * Copy the selected properties to the clipboard
     *
     * @see #getSelectedProperties()
     */
    private void copySelectedProperties()
    {
        // getSelectedProperties returns an empty list, never null, when nothing is selected; the
        // clipboard is then left unchanged.
        List<ImmutableProperty> list = getSelectedProperties();
        if ((list == null) || (list.isEmpty()))
            return;

        StringBuilder builder = new StringBuilder();
        for (final Iterator<ImmutableProperty> iterator = list.iterator(); iterator.hasNext();)
        {
            ImmutableProperty immutableProperty = iterator.next();
            // Each property's toString text is copied as is, one per line.
            builder.append(immutableProperty.toString());
            if (iterator.hasNext())
                builder.append('\n');
        }
        StringSelection string = new StringSelection(builder.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(string, null);
    }

    //----------------------------------------------------------------
    // tree manipulation

    public void populate(ImmutableProperty property)
    {
        // The old enumeration walked nodes that are about to be removed, so the next search must
        // start fresh.
        lastSearchEnumeration = null; // start the search from the beginning next time

        // start by removing the nodes we have
        rootProperty = property;
        // Children are removed through the model so the JTree is told about each removal.
        Enumeration enumeration = root.children();
        while (enumeration.hasMoreElements())
        {
            MutableTreeNode treeNode = (MutableTreeNode) enumeration.nextElement();
            model.removeNodeFromParent(treeNode);
        }

        // now insert the new property
        if (property != null)
        {
            // The emptied root now gets exactly one child, built with the current sort and
            // show-all flags, at index 0, which is the index reported to the model.
            root.add(new ImmutablePropertyNode(property, sortProperties, showAllAttributes));
            model.nodesWereInserted(root, new int[]{0});
            expandAll();
        }
    }

    public JComponent getComponent()
    {
        return mainPanel;
    }

    public JTree getTree()
    {
        return tree;
    }

    public void expandAll()
    {
        // Expands the proxy root and every node below it.
        expandBranch(root);
    }

    public void expandBranch(DefaultMutableTreeNode node)
    {
        if (node == null)
            return;

        // Breadth-first order reaches each parent before its children, so paths are expanded from
        // the top down.
        Enumeration enumerator = node.breadthFirstEnumeration();
        while (enumerator.hasMoreElements())
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) enumerator.nextElement();
            TreePath path = new TreePath(treeNode.getPath());
            tree.expandPath(path);
        }
    }

    /**
     * Returns the first selected tree value
     * 
     * @return Returns null if nothing is selected
     */
    public TreeNode getFirstSelectedValue()
    {
        // Only the JTree's lead selection path is read; nodes selected beyond it are ignored.
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null)
            return null;

        return ((TreeNode) selectionPath.getLastPathComponent());
    }

    /**
     * Returns a list of selected nodes.
     *
     * @return The list of nodes
     */
    public List<TreeNode> getSelectedValues()
    {
        // Returns an empty list rather than null when nothing is selected, and a new list on every
        // call, so callers may change it freely.
        List<TreeNode> values = new ArrayList<TreeNode>();
        TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths == null)
            return values;

        for (int index = 0; index < selectionPaths.length; index++)
        {
            TreePath selectionPath = selectionPaths[index];
            values.add((TreeNode) selectionPath.getLastPathComponent());
        }
        return values;
    }

    /**
     * Selects the first property whose X path matches the X path provided.
     * @param xPath The x path
     * @param clearPreviousSelection Whether to clear the previous selection
     * @return Returns true if a match occured.
     */
    public boolean selectProperty(String xPath, boolean clearPreviousSelection)
    {
        // Everything from the first dot onward is dropped before comparing; "a/b.c" is searched as
        // "a/b".
        int indexOfDot = xPath.indexOf('.');
        if (indexOfDot != -1)
            xPath = xPath.substring(0, indexOfDot);

        boolean foundAMatch = false;
        // Breadth-first order makes the shallowest exact match win, and the loop stops at that
        // first match.
        Enumeration enumeration = root.breadthFirstEnumeration();
        while (enumeration.hasMoreElements() && (!foundAMatch))
        {
            Object treeNode = enumeration.nextElement();
            if (treeNode == root)
                continue; // skip the root
            ImmutablePropertyNode immutablePropertyTreeNode = (ImmutablePropertyNode) treeNode;
            String currentNodeXPath = immutablePropertyTreeNode.getXPath(rootProperty);
            if (currentNodeXPath.equals(xPath))
            {
                foundAMatch = true;

                TreePath treePath = new TreePath(immutablePropertyTreeNode.getPath());
                if (clearPreviousSelection)
                    tree.setSelectionPath(treePath);
                else
                    tree.addSelectionPath(treePath);
                // Uses this class's scrolling helper, which keeps extra rows visible around the
                // match.
                scrollPathToVisible(treePath);
            }
            else if (currentNodeXPath.equalsIgnoreCase(xPath))
            {                                      
                System.out.println(" yep");
            }
        }
        return foundAMatch;
    }

    public void scrollPathToVisible(TreePath path)
    {
        if (path != null)
        {
            // makeVisible expands any collapsed ancestors so the path has on-screen bounds.
            tree.makeVisible(path);
            Rectangle bounds = tree.getPathBounds(path);
            // The rectangle is pinned to the left edge and grown by 150 pixels above and below; a
            // row at y=400 that is 20 pixels tall becomes y=250 with height 320, which keeps
            // nearby rows in view.
            bounds.x = 0;
            bounds.y -= 150;
            bounds.height += 300;
            if (bounds != null)
                tree.scrollRectToVisible(bounds);
        }
    }

    /**
     * Searches for the last named property
     */
    private void repeatLastSearch()
    {
        // Continues the stored enumeration when one is in progress; if nothing has been searched
        // yet, the sought name is null, nothing matches, and the selection is cleared.
        TreePath selectionPath = tree.getSelectionPath();
        DefaultMutableTreeNode fromNode;
        if (selectionPath == null)
            fromNode = root;
        else
            fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
        if (!findByAttribute(fromNode, "reference-name", lastSearchedReferenceName, false, lastSearchMatchPartialAttribute, true))
            tree.clearSelection();
    }

    /**
     * Advances lastSearchEnumeration to the next node whose attribute matches and selects it;
     * returns false once the enumeration runs out without a hit.
     */
    private boolean findByAttribute(DefaultMutableTreeNode startingNode, String soughtAttribute, String soughtValue, boolean startOver, boolean matchPartialAttribute, boolean replaceExistingSelection)
    {
        // No text to look for counts as no match.
        if (soughtValue == null)
            return false;

        boolean foundAMatch = false;
        // The search restarts at the root when asked, when none is in progress, or when the last
        // one ran to the end, so F3 wraps around after the final match.
        if ((startOver) || (lastSearchEnumeration == null) || (!lastSearchEnumeration.hasMoreElements()))
        {
            startingNode = root;
            lastSearchEnumeration = startingNode.depthFirstEnumeration();
        }
        while (lastSearchEnumeration.hasMoreElements() && (!foundAMatch))
        {
            Object treeNode = lastSearchEnumeration.nextElement();
            // The proxy root and the node the search started from are never reported as matches.
            if ((treeNode == root) || (treeNode == startingNode))
                continue; // skip the proxy root and our current item
            ImmutablePropertyNode immutablePropertyTreeNode = (ImmutablePropertyNode) treeNode;
            String value = immutablePropertyTreeNode.getProperty().getAttribute(soughtAttribute);
            if (isAMatch(value, soughtValue, matchPartialAttribute))
            {
                foundAMatch = true;
                TreePath treePath = new TreePath(immutablePropertyTreeNode.getPath());
                // Only a replacing search scrolls to the hit; select-all adds each hit and leaves
                // the view where it is.
                if (replaceExistingSelection)
                {
                    tree.setSelectionPath(treePath);
                    tree.scrollPathToVisible(treePath);
                }
                else
                    tree.addSelectionPath(treePath);
            }
        }
        return foundAMatch;
    }

    private boolean isAMatch(String value, String soughtValue, boolean matchPartialAttribute)
    {
        // A node without the attribute never matches.
        if (value == null)
            return false;
        // Partial mode is a case-insensitive substring test, so "Foo" matches "myfoobar";
        // otherwise the whole value must match, ignoring case.
        if (matchPartialAttribute)
        {
            soughtValue = soughtValue.toLowerCase();
            value = value.toLowerCase();
            return value.indexOf(soughtValue) != -1;
        }
        else
            return value.equalsIgnoreCase(soughtValue);
    }

    public List<String> getSelectedPropertyXPaths()
    {
        // Gives one XPath per selected path, relative to rootProperty, in selection-path order;
        // empty when nothing is selected.
        List values = new ArrayList<String>();
        TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths == null)
            return values;

        for (int index = 0; index < selectionPaths.length; index++)
        {
            TreePath selectionPath = selectionPaths[index];
            ImmutablePropertyNode propertyNode = (ImmutablePropertyNode) selectionPath.getLastPathComponent();
            values.add(propertyNode.getXPath(rootProperty));
        }
        return values;
    }

    public List<ImmutableProperty> getSelectedProperties()
    {
        // Each selected path's last node is cast to ImmutablePropertyNode and its property
        // collected, in selection-path order.
        List<ImmutableProperty> values = new ArrayList<ImmutableProperty>();
        TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths == null)
            return values;

        for (int index = 0; index < selectionPaths.length; index++)
        {
            TreePath selectionPath = selectionPaths[index];
            ImmutablePropertyNode propertyNode = (ImmutablePropertyNode) selectionPath.getLastPathComponent();
            values.add(propertyNode.getProperty());
        }
        return values;
    }

    public Property getFirstSelectedProperty()
    {
        // Reads only the lead selection and casts its property to the mutable Property type.
        ImmutablePropertyNode firstSelectedValue = (ImmutablePropertyNode) getFirstSelectedValue();
        if (firstSelectedValue == null)
            return null;
        return (Property) firstSelectedValue.getProperty();
    }

    /**
     * True to sort properties by reference name, false to sort by order
     * @param sort
     */
    public void sortProperties(boolean sort)
    {
        // Sorting is applied when nodes are built, so the whole tree is rebuilt from the current
        // property; that rebuild also resets the search position.
        sortProperties = sort;
        populate(rootProperty);
    }

    public boolean isSorted()
    {
        return sortProperties;
    }


}
