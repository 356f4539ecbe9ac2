/*
 * Shows a tabbed set of association trees, with one tab per system tree of an open session and a
 * last tab for associations whose paths match no tree node, and keeps tree selection in step with
 * the overlord's selection. populateTree rebuilds the TreeInfo array and the tabs whenever the
 * session, image or association map changes, then re-adds phantom nodes for existing associations.
 * The shared selection listener reports each tree selection to
 * AssociationalObjectSelectionObserver instances and forwards it to the overlord. Focus changes
 * from the overlord are applied back with supressSelectionChangeNotification set, so they are not
 * echoed. currentTree follows the selected tab, and most public methods act on it.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.foundation.association.AssociationalObjectSelectionObserver;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.ImageAssociationObserver;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlordObserver;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.SelectionObserver;
import com.callazo.green.builder.userinterface.graphical.association.tree.AliasGenerator;
import com.callazo.green.builder.userinterface.graphical.association.tree.AssociationTree;
import com.callazo.green.builder.userinterface.graphical.association.tree.AssociationTreeCellRenderer;
import com.callazo.green.builder.userinterface.graphical.association.tree.AssociationTreeNode;
import com.callazo.green.builder.userinterface.graphical.association.tree.CoreNodeTreeNode;
import com.callazo.green.builder.userinterface.graphical.association.tree.PhantomTreeNode;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeType;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A pane that holds a tabbed pane with trees for navigating the database.
 */
public class DatabasePane
        implements SelectionObserver, ImageAssociationObserver, ImageAssociationOverlordObserver {
    /**
     * Tabs sit at the bottom and each holds an AssociationTree; its change listener keeps
     * currentTree in step with the selected tab.
     */
    private JTabbedPane treePane;
    /**
     * Stays null until populateTree runs, so methods that dereference it without a check need
     * setDatabase to have been called first.
     */
    private AssociationTree currentTree;
    /**
     * Set while this pane changes tree selection itself, so handleTreeSelectionChanged does not
     * push that change back to the overlord.
     */
    private boolean supressSelectionChangeNotification = false;
    /**
     * One instance is shared by every tree, so clearTreeListeners can remove it by identity.
     */
    private MyTreeSelectionListener selectionListener = new MyTreeSelectionListener();
    /**
     * Kept so the listeners can be attached to trees built later by populateTree and detached
     * before a rebuild.
     */
    private List mouseListeners = new Vector();

    private ImageAssociationOverlord overlord;
    private ImageAssociationModificationObservable modificationObservable =
            new ImageAssociationModificationObservable();

    /**
     * Delivers hasSelection and selectionHasColor to registered
     * AssociationalObjectSelectionObserver instances.
     */
    private ObservableOverlord nodeSelectionObservable = new ObservableOverlord();

    private AssociationTreeCellRenderer renderer = null;
    private LanguageInfo lookup;
    private Locale currentLocale;
    /**
     * When true, associationCreated moves the selection to the next node unless Shift is held.
     */
    private boolean autoSelectNextAfterAssociation = false;
    private SystemSession systemSession;
    /**
     * Holds one entry per system tree type plus a final entry for the phantom tree; addTree is
     * called in array order, so entry indices match tab indices.
     */
    private TreeInfo[] mainTreeInfo = new TreeInfo[0];
    /**
     * Set by createFakeRoot to the last index of mainTreeInfo.
     */
    private int unknownTreeInfoIndex = 0;
    /**
     * True when there is no open session and the phantom tab is the only tab.
     */
    private boolean createdFakeRoots = false;

    /**
     * Describes one tab: its root node, tab title, the core root's display name, the path the tree
     * is built with, and the tree once addTree creates it.
     */
    private class TreeInfo {
        AssociationTreeNode root = null;
        String displayName;
        String referenceName;
        private String path;
        AssociationTree tree;

        public TreeInfo(AssociationTreeNode root, String displayName,
                        String referenceName, String path) {
            this.root = root;
            this.displayName = displayName;
            this.referenceName = referenceName;
            this.path = path;
        }
    }

    /**
     * Cannot be used from outside, so every instance gets an overlord and a lookup.
     */
    private DatabasePane() {
    }

    /**
     * The renderer needs the overlord, and setup must create treePane before registration;
     * selectionChanged returns early until setDatabase fills currentTree.
     */
    public DatabasePane(ImageAssociationOverlord overlord, LanguageInfo lookup) {
        this.overlord = overlord;
        renderer = new AssociationTreeCellRenderer(overlord);
        this.lookup = lookup;
        setup();
        overlord.getSelectionOverlord().addSelectionObserver(this, true);
    }

    /**
     * The renderer is shared by every tab, so the font applies to all trees.
     */
    public void setFont(Font font) {
        this.renderer.setFont(font);
    }

    /**
     * The change listener fires on user tab switches and also when populateTree selects a tab, and
     * in both cases it runs handleCurrentTreeChange.
     */
    public void setup() {
        treePane = new JTabbedPane(JTabbedPane.BOTTOM);
        treePane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                handleCurrentTreeChange();
            }
        });
    }

    /**
     * A null or closed session leaves only the phantom tab.
     */
    public void setDatabase(SystemSession systemSession) {
        this.systemSession = systemSession;

        populateTree();
    }

    public SystemSession getDatabase() {
        return systemSession;
    }

    /**
     * Creates a tree node for each system tree and puts it on a tab.
     */
    private void populateTree() {
        // Listeners are detached from the old trees before removeAll, so the discarded trees hold
        // no references to them.
        clearTreeListeners();
        treePane.removeAll();

        // With no open session the array has a single slot, so createFakeRoot puts the phantom
        // tree at index 0.
        if (systemSession == null || !systemSession.isSessionOpen()) {
            mainTreeInfo = new TreeInfo[1];
            createFakeRoot();
            createdFakeRoots = true;
        } else {
            this.createTreeRoots(systemSession);
            createdFakeRoots = false;
        }
        for (int i = 0; i < mainTreeInfo.length; i++) {
            addTree(mainTreeInfo[i]);
        }
        // With fake roots, unknownTreeInfoIndex is 0 as well, so both branches select the first
        // tab.
        if (createdFakeRoots) {
            this.treePane.setSelectedIndex(unknownTreeInfoIndex);
        } else {
            this.treePane.setSelectedIndex(0);
        }
        // Observers are told that there is a selection without variable colour, whatever the new
        // tree holds.
        notifyAssociationalObjectSelectionChanged(true, false);
        currentTree = (AssociationTree) treePane.getSelectedComponent();
        // Must run after the tabs exist, because handlePathChange looks the trees up through
        // mainTreeInfo and treePane.
        populateNonDatabaseNodes();
    }

    private void populateNonDatabaseNodes() {
        if (overlord.getImageMap() == null) {
            return;
        }
        Iterator iterator = overlord.getImageMap().getAssociationsInZOrder().iterator();
        while (iterator.hasNext()) {
            ImageAssociationWithNode association = (ImageAssociationWithNode) iterator.next();
            // The same path is passed as new and original: an unknown path gets a phantom node,
            // and the delete step is skipped when the image map still reports that path.
            handlePathChange(association, association.getPath(), association.getPath());
        }
    }

    private void createTreeRoots(SystemSession session) {
        // Reserves one slot per system tree type plus a final slot for the phantom root.
        mainTreeInfo = new TreeInfo[session.getSystemTreeTypes().length + 1];
        SystemTreeType types[] = session.getSystemTreeTypes();
        for (int i = 0; i < types.length; i++) {
            String name;
            String path;
            AssociationTreeNode root;
            CoreNode treeRoot = TreeType.getTree(session.getSession(), types[i].getTreeType());
            // Roots of tree type 1 are built with an AliasGenerator and the others without one.
            if (treeRoot.getTreeType() == 1) {
                root = new CoreNodeTreeNode(treeRoot, lookup.getLocale(), new AliasGenerator());
            } else {
                root = new CoreNodeTreeNode(treeRoot, lookup.getLocale());
            }
            name = treeRoot.getDisplayName();
            path = treeRoot.getFullPath();

            // The tab title comes from the system tree type, and the path comes from the core
            // root's full path.
            mainTreeInfo[i] =
                    new TreeInfo(root, types[i].getName(), name, path);
        }
        createFakeRoot();
    }

    private void createFakeRoot() {
        // Relies on mainTreeInfo already being sized by the caller; the phantom entry always takes
        // the last slot.
        unknownTreeInfoIndex = mainTreeInfo.length - 1;
        PhantomTreeNode root = new PhantomTreeNode(
                null, lookup.getText("image-association.non-system-nodes"));
        // The phantom entry has an empty reference name and path.
        mainTreeInfo[unknownTreeInfoIndex]
                = new TreeInfo(root, lookup.getText("image-association.non-system-nodes"), "", "");
    }

    /**
     * Builds the tab with the shared renderer and the current locale, which stays null until
     * setLocale is called. It attaches the stored mouse listeners and the shared selection
     * listener, and records the tree in treeInfo for getTreeNodeConsiderAllTrees.
     */
    private void addTree(TreeInfo treeInfo) {
        AssociationTree tree = new AssociationTree(treeInfo.displayName,
                treeInfo.root,
                treeInfo.path,
                renderer);
        tree.setLocale(currentLocale);
        // With no root, the tree selects its own root instead of a given node.
        if (treeInfo.root == null) {
            tree.selectRoot();
        } else {
            tree.selectNode(treeInfo.root);
        }
        treePane.add(tree, treeInfo.displayName);
        Iterator iterator = mouseListeners.iterator();
        while (iterator.hasNext()) {
            MouseListener listener = (MouseListener) iterator.next();
            tree.addTreeMouseListener(listener);
        }
        tree.addTreeSelectionListener(selectionListener);
        treeInfo.tree = tree;
    }

    /**
     * The listener is stored for trees built later and is also attached to every existing tab at
     * once.
     */
    public void addMouseListener(MouseListener listener) {
        mouseListeners.add(listener);

        for (int i = 0; i < treePane.getTabCount(); i++) {
            AssociationTree tree = (AssociationTree) treePane.getComponentAt(i);
            tree.addTreeMouseListener(listener);
        }
    }

    private void clearTreeListeners() {
        for (int i = 0; i < treePane.getTabCount(); i++) {
            AssociationTree tree = (AssociationTree) treePane.getComponentAt(i);
            Iterator iterator = mouseListeners.iterator();
            while (iterator.hasNext()) {
                MouseListener listener = (MouseListener) iterator.next();
                tree.removeTreeMouseListener(listener);
            }
            tree.removeTreeSelectionListener(selectionListener);
        }
    }

    /**
     * Re-applies the overlord's focused association to the newly shown tree, passing a null source
     * so selectionChanged does not skip it. It then reports that tree's selection state to
     * observers.
     */
    private void handleCurrentTreeChange() {
        currentTree = (AssociationTree) treePane.getSelectedComponent();
        selectionChanged(
                overlord.getSelectionOverlord().getFocusedAssociation(), null);
        boolean hasSelection = false;
        boolean selectionHasColor = false;
        if (currentTree != null) {
            hasSelection = currentTree.getFirstSelectedNode() != null;
            AssociationTreeNode node = currentTree.getFirstSelectedNode();
            if (node != null) {
                selectionHasColor = node.canHaveVariableColor();
            }
        }
        notifyAssociationalObjectSelectionChanged(hasSelection, selectionHasColor);

    }

    /**
     * Skips changes made by this pane, or made when there is no tree or no focus. The flag keeps
     * the tree selection event raised by selectNode from being forwarded back to the overlord.
     */
    public void selectionChanged(ImageAssociation newFocusedAssociation, Object changedBy) {
        if (currentTree == null || changedBy == this || newFocusedAssociation == null) {
            return;
        }
        supressSelectionChangeNotification = true;
        selectNode(newFocusedAssociation);
        supressSelectionChangeNotification = false;
    }

    /**
     * Reports the selection to observers even while suppression is on, then forwards it to the
     * overlord through handleTreeSelectionChanged, which does honour suppression.
     */
    private class MyTreeSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            valueChanged();
        }

        public void valueChanged() {
            boolean selectionHasColor = false;
            AssociationTreeNode node = currentTree.getFirstSelectedNode();
            if (node != null) {
                if (node.canHaveVariableColor()) {
                    selectionHasColor = true;
                }
            }
            // hasSelection is taken from the lead selection path, not from the first selected
            // node.
            notifyAssociationalObjectSelectionChanged(
                    currentTree.getLeadSelectionPath() != null, selectionHasColor);

            handleTreeSelectionChanged();
        }
    }

    /**
     * Selects every association keyed by the node's value, or clears the selection when no node is
     * selected. It passes this pane as the source, so the resulting selectionChanged call returns
     * early.
     */
    public void handleTreeSelectionChanged() {
        if (supressSelectionChangeNotification) {
            return;
        }
        if (currentTree == null) {
            overlord.getSelectionOverlord().clear(this);
        } else {
            AssociationTreeNode node = currentTree.getFirstSelectedNode();
            if (node != null) {
                overlord.getSelectionOverlord().selectAllAssociationsByKey(
                        node.getValue(), null, this);
            } else {
                overlord.getSelectionOverlord().clear(this);
            }
        }
    }

    public Component getMainComponent() {
        return treePane;
    }

    /**
     * Searches the current tab first and then the other tabs in tab order, returning the first
     * match; it returns null when no tab is current.
     */
    public AssociationTreeNode getTreeNode(String value) {
        if (currentTree == null) {
            return null;
        }
        AssociationTreeNode node = currentTree.getTreeNode(value);
        for (int i = 0; node == null && i < treePane.getTabCount(); i++) {
            AssociationTree tree = (AssociationTree) treePane.getComponentAt(i);
            if (tree != null) {
                if (tree != currentTree) {
                    node = tree.getTreeNode(value);
                }
            }
        }
        return node;
    }

    private class TreeAndTreeNodeContainer {
        AssociationTreeNode node;
        AssociationTree tree;

        public TreeAndTreeNodeContainer(AssociationTreeNode node, AssociationTree tree) {
            this.node = node;
            this.tree = tree;
        }
    }

    /**
     * Scans mainTreeInfo in order and stops at the first tree holding the value, which needs
     * addTree to have set tree on every entry.
     */
    private TreeAndTreeNodeContainer getTreeNodeConsiderAllTrees(String value) {
        TreeAndTreeNodeContainer treeAndTreeNodeContainer = null;
        for (int i = 0; i < mainTreeInfo.length && treeAndTreeNodeContainer == null; i++) {
            TreeInfo treeInfo = mainTreeInfo[i];
            AssociationTreeNode node = treeInfo.tree.getTreeNode(value);
            if (node != null) {
                treeAndTreeNodeContainer = new TreeAndTreeNodeContainer(node, treeInfo.tree);
            }
        }
        return treeAndTreeNodeContainer;
    }

    /**
     * The argument must be an ImageAssociationWithNode; its path is looked up across all tabs, and
     * the resulting node is selected in the current tab.
     */
    public boolean selectNode(ImageAssociation imageAssociation) {
        ImageAssociationWithNode association = (ImageAssociationWithNode) imageAssociation;
        AssociationTreeNode node;
        if (association == null || currentTree == null) {
            node = null;
        } else {
            node = getTreeNode(association.getPath());
        }
        return selectNode(node);
    }

    /**
     * Returns true only when a non-null node was passed and a tab is current; a null node is still
     * handed to the current tree's selectNode.
     */
    public boolean selectNode(AssociationTreeNode node) {
        if (currentTree == null) {
            return false;
        }
        currentTree.selectNode(node);
        if (node == null) {
            return false;
        }
        currentTree.ensureNodeIsVisible(node);
        return true;
    }

    public AssociationTreeNode getFirstSelectedNode() {
        if (currentTree == null) {
            return null;
        }
        return currentTree.getFirstSelectedNode();
    }

    public int getFirstSelectedAssociationRowIndex() {
        return this.currentTree.getFirstSelectedAssociationRowIndex();
    }

    /**
     * Calls the listener directly, so observers and the overlord receive the new row selection.
     */
    public void selectAssociationAvailableRowIndex(int i) {
        this.currentTree.selectAssociationAvailableRowIndex(i);
        this.selectionListener.valueChanged();
    }

    public void repaint() {
        treePane.repaint();
    }

    /**
     * The key is used as the new path, and the original path is null, so a phantom node may be
     * added but nothing is deleted. Selecting the next node is deferred with invokeLater, so it
     * runs after the current event finishes.
     */
    public void associationCreated(ImageAssociation association, Object createdBy) {
        handlePathChange((ImageAssociationWithNode) association, association.getKey(), null);
        if (autoSelectNextAfterAssociation && !GlobalKeyManager.getInstance().isShiftKeyPressed()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    currentTree.selectNextNode();
                }
            });
        }
    }

    /**
     * The phantom node for the key is removed only when the image map no longer reports an
     * association at that key.
     */
    public void associationRemoved(ImageAssociation association, Object createdBy) {
        handlePathChange((ImageAssociationWithNode) association, null, association.getKey());
    }

    /**
     * Changes made by this pane are ignored; when both the path and the label changed, only the
     * path change is handled.
     */
    public void associationModified(ImageAssociation assoc, Object changedBy,
                                    ImageAssociationModificationHint modificationHint) {
        if (changedBy == this) {
            return;
        }
        ImageAssociationModificationHint castHint = modificationHint;
        if (castHint.hasPathChanged()) {
            handlePathChange((ImageAssociationWithNode) assoc,
                    castHint.getNewPath(), castHint.getOriginalPath());
        } else if (castHint.hasLabelTextChanged()) {
            handleLabelChange((ImageAssociationWithNode) assoc);
        }
    }

    /**
     * Clears only the phantom tab; the system trees keep their nodes.
     */
    public void allAssociationsRemoved(Object removedBy) {
        mainTreeInfo[unknownTreeInfoIndex].tree.removeAll();
    }

    /**
     * Chooses the tree by path prefix, then falls back to the current tab and then to the first
     * tab; that tree is only repainted. For example, if an association moves from A to B and the
     * map has nothing left at A, B gets a phantom node if unknown and A's phantom node is removed.
     * With no image map the old node is always deleted.
     */
    private void handlePathChange(ImageAssociationWithNode association,
                                  String newPath, String originalPath) {
        AssociationTree tree = getAssociationTreeForPath(association.getPath());
        if (tree == null) {
            tree = currentTree;
        }
        if (tree == null) {
            tree = (AssociationTree) treePane.getComponentAt(0);
        }
        boolean isStillBeingUsedUsed = false;
        if (overlord.getImageMap() != null) {
            if (overlord.getImageMap().hasAssociation(originalPath)) {
                isStillBeingUsedUsed = true;
            }
        }
        supressSelectionChangeNotification = true;
        handlePathChange(association, newPath, originalPath, !isStillBeingUsedUsed);
        supressSelectionChangeNotification = false;
        tree.repaint();
    }

    /**
     * A new path found in any tree adds nothing; at the old path only phantom nodes are removed,
     * and database nodes are left in place.
     */
    public void handlePathChange(ImageAssociationWithNode association,
                                 String newPath, String originalPath, boolean deleteOldNode) {
        if (newPath != null) {
            TreeAndTreeNodeContainer treeAndNode = getTreeNodeConsiderAllTrees(newPath);
            if (treeAndNode == null) {
                mainTreeInfo[unknownTreeInfoIndex].tree.addNonDatabaseTreeNode(association);
            }
        }
        if (deleteOldNode) {
            if (originalPath != null) {
                TreeAndTreeNodeContainer treeAndNode = getTreeNodeConsiderAllTrees(originalPath);
                if (treeAndNode != null && treeAndNode.node instanceof PhantomTreeNode) {
                    treeAndNode.tree.removeNode(treeAndNode.node);
                }
            }
        }
    }

    /**
     * The label is read in the current locale; when there is no image map the method returns after
     * choosing the tree, without updating it.
     */
    private void handleLabelChange(ImageAssociationWithNode association) {
        AssociationTree tree = getAssociationTreeForPath(association.getPath());
        if (tree == null) {
            tree = currentTree;
        }
        if (tree == null) {
            tree = (AssociationTree) treePane.getComponentAt(0);
        }
        if (overlord.getImageMap() == null) {
            return;
        }
        String newLabel = association.getLabelText(currentLocale);
        tree.handleNonDatabaseLabelChange(association.getPath(), newLabel);
    }

    /**
     * Compares lowercased strings, so the path must not be null; the first tab whose name,
     * lowercased, is a prefix of the path wins, and null means no tab matched.
     */
    private AssociationTree getAssociationTreeForPath(String path) {
        path = path.toLowerCase();
        AssociationTree tree = null;
        for (int i = 0; i < treePane.getTabCount() && tree == null; i++) {
            tree = (AssociationTree) treePane.getComponentAt(i);
            if (!path.startsWith(tree.getName().toLowerCase())) {
                tree = null;
            }
        }
        return tree;
    }

    public boolean isAutoSelectNextAfterAssociation() {
        return autoSelectNextAfterAssociation;
    }

    public void setAutoSelectNextAfterAssociation(
            boolean autoSelectNextAfterAssociation) {
        this.autoSelectNextAfterAssociation = autoSelectNextAfterAssociation;
    }

    /**
     * This and the three methods below act only on the current tab and need a populated pane.
     */
    public void expandBranch() {
        currentTree.expandBranch();
    }

    public void collapseBranch() {
        currentTree.collapseBranch();
    }

    public void expandTree() {
        currentTree.expandTree();
    }

    public void collapseTree() {
        currentTree.collapseTree();
    }

    /**
     * The renderer setting applies to every tab, but only the current tree's nodes are refreshed
     * here.
     */
    public void showTreeNodeAlias(boolean isAlias) {
        renderer.showAlias(isAlias);
        currentTree.updateNodes();
    }

    public void addAssociationalObjectSelectionObserver(
            AssociationalObjectSelectionObserver observer) {
        nodeSelectionObservable.addObserver(observer, true);
    }

    public void removeAssociationalObjectSelectionObserver(
            AssociationalObjectSelectionObserver observer) {
        nodeSelectionObservable.removeObserver(observer);
    }

    /**
     * A single notification object is reused, and its fields are overwritten on each notify call.
     */
    private MyObserverNotification notification = new MyObserverNotification();

    private class
            MyObserverNotification implements ObserverNotification {
        public boolean hasSelection = false;
        public boolean selectionHasColor = false;

        public void notify(Object propertyChangeListener) {
            ((AssociationalObjectSelectionObserver) propertyChangeListener)
                    .selectedChanged(hasSelection, selectionHasColor);
        }
    }

    private void notifyAssociationalObjectSelectionChanged(
            boolean hasSelection, boolean selectionHasColor) {
        notification.hasSelection = hasSelection;
        notification.selectionHasColor = selectionHasColor;
        nodeSelectionObservable.notifyObservers(notification);
    }

    /**
     * Tries "unknown", then "unknown2", "unknown3" and so on until no tab holds the key. For
     * example, if "unknown" and "unknown2" exist, it returns "unknown3". It returns null when no
     * tab is current.
     */
    public String generateUniqueFakeKey() {
        if (currentTree == null) {
            return null;
        }
        String key = "unknown";
        AssociationTreeNode associationTreeNode = getTreeNode(key);
        int i = 2;
        while (associationTreeNode != null) {
            key = "unknown" + i;
            associationTreeNode = getTreeNode(key);
            i++;
        }
        return key;
    }

    /**
     * Rebuilds every tab, so expansion and selection state in the old trees is discarded.
     */
    public void imageChanged() {
        populateTree();
    }

    public void associationMapChanged() {
        populateTree();
    }

    /**
     * The locale is stored for trees built later by addTree, and it is also applied to the
     * existing tabs.
     */
    public void setLocale(Locale locale) {
        currentLocale = locale;
        for (int i = 0; i < treePane.getComponentCount(); i++) {
            AssociationTree tree = (AssociationTree) treePane.getComponentAt(i);
            tree.setLocale(locale);

        }
    }

    public void setModificationObservable(ImageAssociationModificationObservable
                                                  modificationObservable) {
        this.modificationObservable = modificationObservable;
    }

    /**
     * Compares by identity with the root of the last mainTreeInfo entry.
     */
    public boolean isPhantomTreeRootNode(AssociationTreeNode associationTreeNode) {
        return mainTreeInfo[unknownTreeInfoIndex].root == associationTreeNode;
    }
}
