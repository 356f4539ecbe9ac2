/*
 * Builds a debug window for the active view, with a Refresh toolbar and a tab that shows the
 * view's serialized CJV XML both as an element tree and as raw text. Refresh saves the active view
 * through SaveViewActuator to a temporary zip in the view's system directory, reads its source.cjv
 * entry back, rebuilds the tree and text, then deletes the file. The panel observes the
 * ViewDirector: a change of active view triggers a refresh. A change of focused control records
 * that control's id and selects each tree node carrying it, plus the trait elements named by its
 * idref attributes. Window position, size and splitter location are kept in user Preferences
 * between sessions.
 */
package com.callazo.green.builder.userinterface.debug;

import com.callazo.green.builder.common.DOMElementUtility;
import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SaveViewActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.ui.VirtualChildrenTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class DebugPanel {
    private JPanel mainPanel;
    private JTabbedPane tabPane;
    private JTextArea cjvTextArea;
    private JTree cjvTree;
    private JSplitPane cjvSplitter;
    private JTree applicationTree;
    private JFrame frame;
    private ViewDirector viewDirector;
    private LanguageInfo languageInfo;
    private ActuatorsDirector actuatorsDirector;

    /**
     * Tab indices compared against the selected tab in refresh; CJV_TAB matches the one tab that
     * getTabPanel adds.
     */
    private static final int TREE_TAB = 1;
    private static final int CJV_TAB = 0;

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Observers are registered before the UI exists, so a notification that arrives during
     * construction would reach refresh before tabPane is built.
     */
    public DebugPanel(JFrame frame, ViewDirector viewDirector, LanguageInfo lookup, ActuatorsDirector actuatorsDirector) {
        this.frame = frame;
        this.viewDirector = viewDirector;
        this.languageInfo = lookup;
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector.addViewObserver(new MyViewObserver());
        this.viewDirector.addSelectionObserver(new MySelectionObserver());
        setupUI();
    }

    /**
     * Order matters here: both trees must exist before getTabPanel wraps cjvTree in a scroll pane,
     * and restoreSettings needs the cjvSplitter that getTabPanel creates.
     */
    private void setupUI() {
        mainPanel = new JPanel(new BorderLayout());
        cjvTextArea = new JTextArea();

        setupApplicationTree();
        setupCJVTree();

        mainPanel.add(getTabPanel(), BorderLayout.CENTER);
        mainPanel.add(getToolbarButtonPanel(), BorderLayout.NORTH);

        // Closing is left to the listener below so that settings are saved before the frame is
        // disposed.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        class  HandleWindowClose extends WindowAdapter {
            public HandleWindowClose() { }
            public void windowClosing(WindowEvent event) {
                close();
            }
        }
        frame.addWindowListener(new HandleWindowClose());
 
        restoreSettings();

        // The first refresh runs only when a view is already active; otherwise the panel waits for
        // activeViewChanged.
        if(viewDirector.getActiveView() != null)
            refresh();
    }

    private void close() {
        saveSettings();
        frame.dispose();
    }

    private void restoreSettings() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // Defaults apply on first use: position (100,100), size 1000x800, and a splitter divider
        // at 700 pixels.
        int x = prefs.getInt("debug window x", 100);
        int y = prefs.getInt("debug window y", 100);
        int width = prefs.getInt("debug window width", 1000);
        int height = prefs.getInt("debug window height", 800);
        frame.setLocation(x,y);
        frame.setSize(width,height);

        int cjvSplitterLocation = prefs.getInt("debug splitter location", 700);
        cjvSplitter.setDividerLocation(cjvSplitterLocation);
    } 

    private void saveSettings() {
       Point p = frame.getLocation();
       Dimension size = frame.getSize();
       Preferences prefs = Preferences.userNodeForPackage(getClass());
       prefs.putInt("debug window x", p.x);
       prefs.putInt("debug window y", p.y);
       // A zero width or height is not stored, so a collapsed frame keeps the last good size for
       // the next session.
       if(size.width > 0)
         prefs.putInt("debug window width", size.width);
       if(size.height > 0)
         prefs.putInt("debug window height", size.height);

       int cjvSplitterLocation = cjvSplitter.getDividerLocation();
        prefs.putInt("debug splitter location", cjvSplitterLocation);
    }

    private JPanel getTabPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        tabPane = new JTabbedPane();
        panel.add(new JSeparator(), BorderLayout.NORTH);
        panel.add(tabPane, BorderLayout.CENTER);
        tabPane.add("CJV", getCJVSplitter());
        return panel;
    }

    private JComponent getCJVSplitter() {
        cjvSplitter = new JSplitPane();
        JScrollPane cjvTreeScroll = new JScrollPane(cjvTree);
        cjvSplitter.setLeftComponent(cjvTreeScroll);
        JScrollPane cjvTextScroll = new JScrollPane(cjvTextArea);
        cjvSplitter.setRightComponent(cjvTextScroll);
        return cjvSplitter;
    }

    private JPanel getToolbarButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

        JButton refreshButton = new JButton(new AbstractAction("Refresh") {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        panel.add(refreshButton);
        panel.add(Box.createHorizontalStrut(5));

        return panel;
    }

    /**
     * Chooses the work by the visible tab. On the CJV tab, the tree is rebuilt first and then the
     * focused control's nodes are selected again, because rebuilding discards the previous
     * selection.
     */
    private void refresh() {
        switch (tabPane.getSelectedIndex()) {
            case CJV_TAB:
                refreshCJV();
                selectNodes();
            break;
            case TREE_TAB:
                repopulateTree();
            break;
        }
    }

    private void refreshCJV() {
        View view = viewDirector.getActiveView();
        if (view == null)
            return;
        // Any leftover debug.view is removed first, since the save interaction below answers false
        // to shouldOverwrite.
        File file = new File(view.getSystemDirectory(), "debug.view");
        if (file.exists())
            file.delete();
        saveTemporaryFile(file);

        Document document = DOMElementUtility.loadXMLFromZip(file, "source.cjv");
        if (document == null)
            return;

        populateCJVTree(document);

        // The caret is restored after the text is replaced, clamped to the new length. For
        // example, a caret at 500 in text now 300 characters long lands at 300.
        int caretPosition = cjvTextArea.getCaretPosition();
        String cjv = DOMElementUtility.getElementAsText(document.getRootElement());
        cjvTextArea.setText(cjv);
        cjvTextArea.setCaretPosition(Math.min(caretPosition, cjvTextArea.getDocument().getLength()));

        file.delete();
    }

    /**
     * The model root is an invisible placeholder. Its single child is replaced with the new
     * document element, nodeStructureChanged makes the tree rebuild from the model, and the
     * document node is expanded so its top-level children show.
     */
    private void populateCJVTree(Document document) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) cjvTree.getModel().getRoot();
        // Passing false keeps children in document order instead of sorting them by element name.
        W3CNodeTreeNodeEx cjvRoot = new W3CNodeTreeNodeEx(document.getRootElement(), false);
        root.removeAllChildren();
        root.add(cjvRoot);
        ((DefaultTreeModel) cjvTree.getModel()).nodeStructureChanged(root);
        cjvTree.expandPath(new TreePath(cjvRoot.getPath()));
    }

    /**
     * Drives the save actuator with a fixed, non-interactive answer to every prompt: the target is
     * always the given file, no preview or renaming happens, locked files may be written, and the
     * warning and error callbacks do nothing.
     */
    private void saveTemporaryFile(final File file) {
        SaveViewActuator actuator = (SaveViewActuator) actuatorsDirector.getActuator(SaveViewActuator.class);
        actuator.activate(new SerializationDirector.SerializeOutInteraction() {

            public File promptForFile() { return file; }
            public View getView() { return viewDirector.getActiveView(); }
            public void warnUserFileIsReadOnly(File file) { }
            public void informUserDocumentIsAlreadyOpenCannotOverwrite(File file) { }
            public void informUserViewIsLockedCannotOverwrite(File file) { }
            public boolean shouldModifyFileFormatVersion() { return false; }
            public boolean serializeOut(Entity entity) { return true; }
            // Answers true only for groups among the highest-level entities of the active view's
            // controls.
            public boolean serializeOut(Group group) {
                List groups = GroupFacilitator.getHighestLevelEntities(viewDirector.getActiveView().getControls());
                return groups.contains(group);
            }
            public boolean nameViewFile() { return false;}
            public boolean generatePreview() { return false; }
            public boolean shouldOverwrite(File file) { return false; }
            public void notifySaveFailed(File file) { System.out.println("Save failed!"); }
            public boolean cleanupUnusedResources() { return true; }
            public boolean isInternalSerializeOut() { return true; }
            public boolean isSaveAs() { return true; }
            public String getLastEditedByFlag() { return "End User"; }
            public boolean allowOverwriteOfLockedFile() { return true; }
            public boolean isGeneratedByEquipmentBuilder() { return false; }
            public void showErrors(ErrorsHolder errorsHolder) { }
            public boolean shouldTakeFileOwnership(Marker currentMarker) { return false; }
        });
    }

    /**
     * Expanded paths are captured before reload. Afterwards each one is re-expanded by matching
     * its last node's user object in the rebuilt tree.
     */
    private void repopulateTree() {
        DebugTreeNode root = (DebugTreeNode) applicationTree.getModel().getRoot();
        TreePath path = new TreePath(root.getPath());
        Enumeration expanded = applicationTree.getExpandedDescendants(path);
        root.reload();
        ((DefaultTreeModel) applicationTree.getModel()).nodeStructureChanged(root);
        while (expanded.hasMoreElements()) {
            TreePath test = (TreePath) expanded.nextElement();
            expandPath(test, applicationTree);
        }
    }

    /**
     * Walks the tree depth-first and compares user objects by identity, not equals. It expands
     * only the first match, because the loop stops once node stays non-null.
     */
    private void expandPath(TreePath path, JTree tree) {
        Object soughtUserObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        Enumeration enumerate = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        DefaultMutableTreeNode node = null;
        while (enumerate.hasMoreElements() && node == null) {
            node = (DefaultMutableTreeNode) enumerate.nextElement();
            if (node.getUserObject() == soughtUserObject)
                tree.expandPath(new TreePath(node.getPath()));
            else
                node = null;
        }
    }

    private void setupApplicationTree() {
        RootTreeNode root = new RootTreeNode();
        applicationTree = new JTree(root);
        applicationTree.setCellRenderer(new DebugApplicationTreeRenderer());
        setTreeExpansionImages(applicationTree);
    }

    private void setupCJVTree() {
        cjvTree = new JTree(new DefaultMutableTreeNode());
        setTreeExpansionImages(cjvTree);
        cjvTree.setRootVisible(false);
    }

    /**
     * Set the tree expansion images; leaves the tree unchanged if either
     * image is missing.
     *
     * @param tree tree we want to set expansion images in
     */
    @SuppressWarnings({"MethodReturnOfConcreteClass"})
    protected void setTreeExpansionImages(JTree tree) {
        // The cast assumes the tree's current look-and-feel UI extends BasicTreeUI.
        BasicTreeUI basicTreeUI = (BasicTreeUI) tree.getUI();
        ImageIcon collapsed = VbImage.IMAGE_COLLAPSED.getIcon();
        ImageIcon expanded = VbImage.IMAGE_EXPANDED.getIcon();
        if ((collapsed == null) || (expanded == null))
            return;
        // UIManager.put changes the defaults for tree UIs installed later, while the two setter
        // calls below change this tree's current UI.
        UIManager.put("Tree.expandedIcon", expanded);
        UIManager.put("Tree.collapsedIcon", collapsed);
        basicTreeUI.setCollapsedIcon(collapsed);
        basicTreeUI.setExpandedIcon(expanded);
    }

    /**
     * Tree node that carries an optional icon, which DebugApplicationTreeRenderer reads for each
     * cell.
     */
    private abstract class DebugTreeNode extends VirtualChildrenTreeNode {
        private Icon icon = null;

        /**
         * Create new <code>DebugTreeNode</code>
         *
         * @param userData user data associated with this object
         * @param icon icon shown for this node
         */
        public DebugTreeNode(Object userData, Icon icon) {
            super(userData);
            this.icon = icon;
        }

        public Icon getIcon() {
            return icon;
        }
    }

    /**
     * One panel instance is reused for every cell: each call overwrites the label's icon, text,
     * background and border before returning the same component.
     */
    private class DebugApplicationTreeRenderer extends JPanel implements TreeCellRenderer {
        private Color textBackgroundColor = UIManager.getColor("Tree.textBackground");
        /**
         * Background for a selected cell whose tree lacks focus. A focused but unselected cell
         * gets the selection border on the normal background.
         */
        private Color selectedButNoFocusBackgroundColor = new Color(207, 207, 207);
        private Color selectedHasFocusBackgroundColor = UIManager.getColor("Tree.selectionBorderColor");
        private Border selectedBorder = javax.swing.BorderFactory.createLineBorder(selectedHasFocusBackgroundColor, 1);
        private Border notSelectedBorder = javax.swing.BorderFactory.createLineBorder(textBackgroundColor, 1);
        private JLabel label;

        public DebugApplicationTreeRenderer() {
            label = new JLabel();
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(label);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
            label.setIcon(((DebugTreeNode) value).getIcon());
            label.setText(value.toString());
            if (isSelected) {
                if (hasFocus)
                    setBackground(selectedHasFocusBackgroundColor);
                else
                    setBackground(selectedButNoFocusBackgroundColor);
                label.setBorder(selectedBorder);
            } else {
                setBackground(textBackgroundColor);
                if (hasFocus)
                    label.setBorder(selectedBorder);
                else
                    label.setBorder(notSelectedBorder);
            }
            return this;
        }

    }

    private class RootTreeNode extends DebugTreeNode {
        public RootTreeNode() {
            super(null, null);
        }

        public String toString() {
            return "ViewBuilder";
        }

        /**
         * Always supplies an empty list, so the application tree shows only its "ViewBuilder"
         * root.
         */
        protected List loadChildren() {
            List children = new Vector();
            return children;
        }

        public boolean isExpandable() {
            return true;
        }
    }

    /**
     * Tree node for one CJV element. Its id is used to find the nodes that belong to the focused
     * control.
     */
    private class W3CNodeTreeNodeEx extends DebugTreeNode {
        private boolean sort;
        String id = null;
        /**
         * Values of every attribute whose name contains "idref", collected only when the element
         * itself has an id.
         */
        List referencedIds = new ArrayList();

        public W3CNodeTreeNodeEx(Element element, boolean sort) {
            super(element, null);
            this.sort = sort;
            // Registers this node in the panel's fields, so when several elements share one of
            // these names, the node constructed last is the one kept.
            if (element.getName().equals("static-traits"))
                staticTraitsNode = this;
            else
                if (element.getName().equals("runtime-traits"))
                    runtimeTraitsNode = this;

            String id;
            // The id comes from the "id" attribute, or else from "idref", because the assignment
            // in the second condition runs even though its branch is empty. For example, <c
            // id="c1" trait-idref="t2"> gives id "c1" and referencedIds ["t2"]. An element with
            // only idref="c1" also gets id "c1" and is selected along with c1.
            if ((id = element.getAttributeValue("id")) != null) {
                List attributes = element.getAttributes();
                for (int index = 0; index < attributes.size(); index++) {
                    Attribute attribute = (Attribute) attributes.get(index);
                    if (attribute.getName().indexOf("idref") > -1)
                        referencedIds.add(attribute.getValue());
                }
            } else if ((id = element.getAttributeValue("idref")) != null);
            this.id = id;
        }

        public Element getElement() {
            return (Element) getUserObject();
        }

        public String toString() {
            return nodeToString(getElement());
        }

        /**
         * Renders the start tag with a space before and after each attribute, then appends the
         * element's text. For example, <item name="a"> with text x-newline-y shows as <item
         * name="a" />x\ny.
         */
        public String nodeToString(Element element) {
            List attributes = element.getAttributes();
            StringBuffer text = new StringBuffer(50);
            text.append("<" + element.getName());

            for (int index = 0; index < attributes.size(); index++) {
                Attribute singleAttribute = (Attribute) attributes.get(index);
                String temp = " " + singleAttribute.getName() + "=\"" + singleAttribute.getValue() + "\" ";
                text.append(temp);
            }
            text.append("/>");

            String value = element.getText();
            if (value != null && value.length() > 0) {
                value = replaceCharacters(value);
                text.append(value);
            }
            return text.toString();
        }

        /**
         * Each newline or tab becomes a backslash followed by n or t. The loop then steps onto the
         * inserted letter, which never matches again, so each character is replaced once.
         */
        private String replaceCharacters(String value) {
            StringBuffer buffer = new StringBuffer(value);
            for (int index = 0; index < buffer.length(); index++) {
                char c = buffer.charAt(index);
                if (c == '\n') {
                    buffer.replace(index, index + 1, "\\n");
                } else if (c == '\t') {
                    buffer.replace(index, index + 1, "\\t");
                }
            }
            return buffer.toString();
        }

        @SuppressWarnings({"unchecked"})
        protected List loadChildren() {
            List returnedChildren = new Vector();
            List children = new Vector(getElement().getChildren());

            if (children.size() > 0) {
                int treeIndex = 0;
                // Sorting by element name is stable, so elements with the same name keep their
                // document order.
                if (sort)
                    Collections.sort(children, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            Element e1 = (Element) o1;
                            Element e2 = (Element) o2;
                            return e1.getName().compareTo(e2.getName());
                        }
                    });
                // Walking backwards while always inserting at position 0 restores document order.
                // Children [A,B,C] give [C], then [B,C], then [A,B,C].
                for (int index = children.size() - 1; index >= 0; index--) {
                    Element child = (Element) children.get(index);
                    W3CNodeTreeNodeEx node = createChild(child);
                    returnedChildren.add(treeIndex, node);
                }
            }
            return returnedChildren;
        }

        protected W3CNodeTreeNodeEx createChild(Element element) {
            return new W3CNodeTreeNodeEx(element, sort);
        }

        public boolean isExpandable() {
            return getElement().getChildren().size() > 0;
        }
    }

    public class MyViewObserver implements ViewObserver {
        public void activeViewChanged(View view) {
            refresh();
        }

        public void viewOpened(View view) {
        }

        public void viewClosed(View view) {
        }

        public void viewSaved(View view) {
        }
    }

    /**
     * Id of the focused control, set from MySelectionObserver and matched against
     * W3CNodeTreeNodeEx.id.
     */
    private String selectedId = null;

    private void setSelectedId(String id) {
        selectedId = id;
        if(selectedId == null)   
          cjvTree.setSelectionRow(-1);
        else
          selectNodes();
    }

    /**
     * The selection changes only when at least one path matches; with no matches, the tree keeps
     * whatever was selected before.
     */
    private void selectNodes() {
        ArrayList selectableNodePaths = new ArrayList();
        getPathsToSelectableEntity((DefaultMutableTreeNode) cjvTree.getModel().getRoot(), selectableNodePaths);

        if(selectableNodePaths.size() > 0) {
        TreePath[] treePaths = new TreePath[selectableNodePaths.size()];
        selectableNodePaths.toArray(treePaths);

        cjvTree.setSelectionPaths(treePaths);
        cjvTree.invalidate();
        cjvTree.repaint();
        }
    }

    private W3CNodeTreeNodeEx staticTraitsNode = null;
    private W3CNodeTreeNodeEx runtimeTraitsNode = null;

    /**
     * Recurses into children before testing the node itself, so deeper matches are collected
     * before their ancestors. Every child is cast to DebugTreeNode. For each matching node, trait
     * elements under both the static and runtime trait branches whose id appears in its
     * referencedIds are also added.
     */
    private void getPathsToSelectableEntity(DefaultMutableTreeNode node, ArrayList selectableNodePaths) {
        if (selectedId != null) {

            for (int index = 0; index < node.getChildCount(); index++)
                getPathsToSelectableEntity((DebugTreeNode) node.getChildAt(index), selectableNodePaths);

            if (node instanceof W3CNodeTreeNodeEx)
                if (selectedId.equals(((W3CNodeTreeNodeEx) node).id)) {
                    selectableNodePaths.add(new TreePath(node.getPath()));

                    getPathsToSelectableTraits(((W3CNodeTreeNodeEx) node).referencedIds, selectableNodePaths, staticTraitsNode);
                    getPathsToSelectableTraits(((W3CNodeTreeNodeEx) node).referencedIds, selectableNodePaths, runtimeTraitsNode);
                }
        }
    }

    /**
     * Each child of the branch that has an id is either selected, when its id is referenced, or
     * searched recursively. A selected trait's own children are not searched, and children without
     * an id are skipped along with their subtrees.
     */
    private void getPathsToSelectableTraits(List referencedTraits, ArrayList selectableNodePaths, W3CNodeTreeNodeEx traitsBranch) {
        if (traitsBranch != null) {
            Enumeration traits = traitsBranch.children();
            while (traits.hasMoreElements()) {
                W3CNodeTreeNodeEx traitNode = (W3CNodeTreeNodeEx) traits.nextElement();
                Attribute idAttribute = traitNode.getElement().getAttribute("id");
                if (idAttribute != null) {
                    if (referencedTraits.contains(idAttribute.getValue())) {
                        selectableNodePaths.add(new TreePath(traitNode.getPath()));
                    } else {
                        if (traitNode.getChildCount() > 0)
                            getPathsToSelectableTraits(referencedTraits, selectableNodePaths, traitNode);
                    }
                }
            }
        }
    }

    public class MySelectionObserver implements SelectionObserver {
        /**
         * The selection is recorded only when a focused control exists, so losing focus leaves the
         * previous selection in place.
         */
        public void selectionChanged(View view, Entity newFocusedEntity) {
            if (view != null && view.getFocusedControl() != null)
                setSelectedId(view.getFocusedControl().getId());
        }
    }

    public class MyTreeExpansionListener implements TreeExpansionListener {
        public void treeExpanded(TreeExpansionEvent event) {
            selectNodes();
        }

        public void treeCollapsed(TreeExpansionEvent event) {
        }

    }
}
