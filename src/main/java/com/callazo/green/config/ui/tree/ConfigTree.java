/*
 * A JTree that shows one TreeView of the Site Builder and links it to the split pane, main frame
 * and controller. The constructor only passes in the model, so initialize must be called next.
 * initialize stores those collaborators and then runs setupTree, which installs the listeners, the
 * renderer, a selection model picked by tree type, the expansion icons and drag and drop. Mouse
 * presses make this tree's view the active one. A double click opens a property-editing task for
 * the selection, and a popup trigger adjusts the selection before asking the menu lord for a
 * popup. Every selection change is passed to the TreeViewObserver notifier given to initialize.
 */
package com.callazo.green.config.ui.tree;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewNode;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.controller.tasks.EditDebugNodePropertiesTask;
import com.callazo.green.config.controller.tasks.EditNodePropertiesTask;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.dragdrop.ConfigTreeDnDManager;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.core.data.TreeType;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.text.Position;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Specialized JTree for the Site Builder interface
 */
public class ConfigTree extends JTree {
    /**
     * Set only through setView, which setupTree calls. toString and addDragDropManager dereference
     * it, so both throw a NullPointerException before initialize has run.
     */
    private TreeView treeView;

    public void setView(TreeView treeView) {
        this.treeView = treeView;
    }

    public TreeView getView() {
        return treeView;
    }

    @Override
    public String toString() {
        return treeView.toString();
    }

    @Override
    public boolean isFixedRowHeight() {
        return false;
    }

    private static final CJTrace trace = new CJTrace(ConfigTree.class);

    private ConfigSplitPane splitPaneParent;
    private ConfigMainFrame configMainFrame;
    private SiteBuilderController siteBuilderController;

    protected ConfigTreeNodeRenderer renderer = null;
    private ObserverLord<TreeViewObserver> treeViewObserver;
    /**
     * Created once with the tree, so the add and remove methods below always pass the same
     * instance, and removal can find the listener that was added.
     */
    protected ConfigTreeSelectionListener selectionListener = new ConfigTreeSelectionListener();
    /**
     * Stays null unless addDragDropManager creates it for a tree type that supports drag and drop.
     */
    protected ConfigTreeDnDManager dndManager = null;

    public ConfigTree(TreeModel newModel) {
        super(newModel);
    }

    public void initialize(ConfigSplitPane splitPaneParent, ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController, TreeView treeView,
                           ConfigTreeNodeRenderer configTreeNodeRenderer, ObserverLord<TreeViewObserver> treeViewObserver) {
        this.splitPaneParent = splitPaneParent;
        this.configMainFrame = configMainFrame;
        this.siteBuilderController = siteBuilderController;
        this.renderer = configTreeNodeRenderer;
        this.treeViewObserver = treeViewObserver;

        setLargeModel(true);
        // Must come after the assignments above: setupTree installs the renderer field, and
        // addDragDropManager passes configMainFrame to the drag-and-drop manager.
        setupTree(treeView);
    }

    // super.getNextMatch may throw; log the failure and report no match
    @Override
    public TreePath getNextMatch(String prefix, int startingRow,
                                 Position.Bias bias) {
        try {
            TreePath path = super.getNextMatch(prefix, startingRow, bias);
            return path;
        } catch (Exception ex) {
            // The failure is logged only when the general trace flag is on. In both cases null is
            // returned, so a failed type-ahead search acts like a search that found nothing.
            if (trace.general)
                trace.error(ex.getMessage());
            return null;
        }
    }

    private void setupTree(TreeView treeView) {
        setOpaque(false);

        // The view must be set before addDragDropManager, which reads its tree type.
        setView(treeView);

        // Raised from JTree's default of 2. A double click, which mouseReleased uses to edit
        // properties, therefore does not also expand or collapse the node.
        toggleClickCount = 3;
        addMouseListener(new ConfigTreeMouseListener());
        addFocusListener(new ConfigTreeFocusListener());
        addConfigTreeSelectionListener();
        addDragDropManager();

        // set tree renderer
        setCellRenderer(renderer);

        // tree selection handling
        if (TreeType.isSourceTree(treeView.getTreeType()))
            setSelectionModel(new SourceTreeSelectionModel());
        else
            setSelectionModel(new ConfigTreeSelectionModel());

        // UI stuff
        putClientProperty("JTree.lineStyle", "Angled");
        // This is a global UIManager default, so it also affects other trees whose UI is installed
        // later.
        UIManager.put("Tree.hash", new ColorUIResource(Color.lightGray));
        // Reinstalls the UI so the line style and hash colour take effect. setTreeExpansionImages
        // comes after this because it changes the UI object installed here.
        SwingUtilities.updateComponentTreeUI(this);

        setTreeExpansionImages();

       // map the edit accelerators to placeholder actions
       getInputMap().put(ConfigResource.IDS_MENU_EDIT_CUT_ACCELERATOR, new Object());
       // Each keystroke is bound to a new, distinct Object. The action map finds nothing for that
       // key unless an action is registered under that same object.
       getInputMap().put(ConfigResource.IDS_MENU_EDIT_COPY_ACCELERATOR, new Object());
       getInputMap().put(ConfigResource.IDS_MENU_EDIT_PASTE_ACCELERATOR, new Object());
    }

    protected void setTreeExpansionImages() {
        // The cast requires the installed look and feel's tree UI to extend BasicTreeUI.
        BasicTreeUI treeUI = (BasicTreeUI) getUI();

        ImageIcon collapsedIcon = ConfigIconContainer.getIcon("COLLAPSED", false);
        ImageIcon expandedIcon = ConfigIconContainer.getIcon("EXPANDED", false);

        // If either icon is missing, both look-and-feel defaults are kept, so an expanded icon is
        // never paired with a collapsed one from another set.
        if (collapsedIcon == null || expandedIcon == null) {
            return;
        }

        // The UIManager entries cover UIs installed later. The setter calls below update the UI
        // that is already installed on this tree.
        UIManager.put("Tree.expandedIcon", expandedIcon);
        UIManager.put("Tree.collapsedIcon", collapsedIcon);

        treeUI.setCollapsedIcon(collapsedIcon);
        treeUI.setExpandedIcon(expandedIcon);
    }

    // expands without the wait cursor and status text shown by expandPath
    public void expandPathSilent(TreePath treePath) {
        super.expandPath(treePath);
    }

    // shows a wait cursor and status text while the node expands
    @Override
    public void expandPath(TreePath treePath) {
        // The wait cursor and status text bracket the model expansion, and the idle text is
        // restored before the cursor is released.
        siteBuilderController.getStatusBar().beginWaitCursor();
        siteBuilderController.getStatusBar().setStatusText("Expanding Node...");
        super.expandPath(treePath);
        siteBuilderController.getStatusBar().displayIdleStatusText();
        siteBuilderController.getStatusBar().endWaitCursor();
    }

    // overridden to prevent the top of the tree from collapsing.
    @Override
    public void collapsePath(TreePath treePath) {
        // A path with a count of 1 holds only the root. Collapsing the root is ignored, but
        // collapsing any deeper path goes through.
        if (treePath.getPathCount() == 1)      // don't allow the tree to collapse
            return;

        super.collapsePath(treePath);
    }


    private class ConfigTreeFocusListener implements FocusListener {
        // set the split pane's active view
        public void focusGained(FocusEvent focusEvent) {
            // Focus reports this tree's view to the split pane, which then treats it as the active
            // view.
            splitPaneParent.setActiveViewFromFocus(getView());
        }

        public void focusLost(FocusEvent focusEvent) {
            repaintSelected();
        }

        private void repaintSelected() {
            // With two or more rows selected, every selected row except the lead is repainted when
            // focus is lost, so the renderer can redraw them.
            if (getSelectionCount() < 2)   // if only one is selected, don't do anything will paint normal
                return;

            ConfigTreeSelectionModel treeSelectionModel = (ConfigTreeSelectionModel) getSelectionModel();
            TreePath[] treePaths = treeSelectionModel.getSelectionPaths();
            // The lead row's bounds mark the one row to skip. If the lead has no bounds, an empty
            // rectangle is used, so no row matches it and none is skipped.
            Rectangle withNormalBackground = getUI().getPathBounds(ConfigTree.this, treeSelectionModel.getLeadSelectionPath());
            if (withNormalBackground == null)
                withNormalBackground = new Rectangle(0, 0, 0, 0);

            for (int x = 0; x < treePaths.length; x++) {
                Rectangle rect = getUI().getPathBounds(ConfigTree.this, treePaths[x]);
                if (!rect.equals(withNormalBackground))    // skip the lead selection
                    repaint(rect);
            }
        }
    }   // end of private class: ConfigTreeFocusListener


    // site builder controller specific mouse listener for the incoming view tree
    public class ConfigTreeMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            // The view is made active on press. maybeShowPopup is called from both press and
            // release because the popup trigger fires on press on some platforms and on release on
            // others.
            configMainFrame.getSiteBuilderController().getTreeViewLord().setActiveView(treeView);
            maybeShowPopup(e);
        }

        public void mouseReleased(final MouseEvent event) {
            // Only a click count of exactly 2 edits. A third click goes to the else branch like a
            // single click.
            if (event.getClickCount() == 2) {
                // user double clicked
                Point point = event.getPoint();

                if (!isPointOverNode(point)) {
                    return;
                }

                // This is normally the view made active by mousePressed.
                final TreeView view = configMainFrame.getSiteBuilderController().getTreeViewLord().getActiveView();
                if (view == null) {
                    return;
                }

                // Make the clicked node the only one selected
                if (view.getSelectionCount() != 1) {
                    // The point is in tree coordinates, and isPointOverNode has already confirmed
                    // that a row lies under it.
                    TreeViewNode node = view.getNodeAt(point.x, point.y);
                    view.setSelectedCoreNode(node.getCoreNode());
                }

                // edit the properties after the pending events have been processed
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The debug attributes view has its own editing task. Every other view
                        // type uses EditNodePropertiesTask.
                        if (view.getViewType() != TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES.getViewType()) {
                            final EditNodePropertiesTask editNodeProperties = configMainFrame.getSiteBuilderController().getTaskLord().getTask(EditNodePropertiesTask.class);
                            editNodeProperties.editSelectedNodesProperties(
                                    configMainFrame.getEditNodeSwingInteractionWithDialogAsChildOfMainFrame(),
                                    configMainFrame.getCreatePropertyEditorSwingUIInteraction());
                        } else {
                            final EditDebugNodePropertiesTask task = configMainFrame.getSiteBuilderController().getTaskLord().getTask(EditDebugNodePropertiesTask.class);
                            task.editSelectedNodesProperties(
                                    configMainFrame.getEditNodeSwingInteractionWithDialogAsChildOfMainFrame(),
                                    configMainFrame.getCreatePropertyEditorSwingUIInteraction());
                        }
                    }
                });
            } else {
                // sub-select the node under the popup
                maybeShowPopup(event);
            }
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // The source is the tree this listener was added to by setupTree.
                ConfigTree tree = (ConfigTree) e.getSource();
                final SiteBuilderController controller = configMainFrame.getSiteBuilderController();
                controller.getTreeViewLord().setActiveView(tree.treeView);
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    // The selection changes only when the clicked path is not selected, so
                    // right-clicking inside a multi-selection keeps it. For example, with rows 2
                    // and 5 selected, shift-clicking row 8 replaces the selection with rows 5 to
                    // 8.
                    if (!tree.getSelectionModel().isPathSelected(path)) {
                        if (e.isControlDown())// if just the control key is down, add this selection
                            tree.getSelectionModel().addSelectionPath(path);
                        else if (e.isShiftDown())  // if just the shift key is down, add range
                            tree.setSelectionInterval(tree.getMaxSelectionRow(), tree.getRowForPath(path));
                        else // if not, start a new set of selections
                            tree.getSelectionModel().setSelectionPath(path);
                    }

                    // Checked again because the selection model may reject the path, for example
                    // when ConfigTreeSelectionModel filters it out. The popup is shown only if the
                    // path ended up selected.
                    if (tree.getSelectionModel().isPathSelected(path)) {
                        Point point = e.getPoint();
                        configMainFrame.getMenuLord().viewPopupRequested(ConfigTree.this, point);
                    }
                }
            }
        }
    }

    private class ConfigTreeSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
            treeViewObserver.notifyObservers(new ObserverLord.ObserverNotification<TreeViewObserver>() {
                public void notify(TreeViewObserver observer) {
                    // Observers get the view rather than the event, so they read the new selection
                    // from the view itself.
                    observer.treeSelectionChanged(treeView);
                }
            });
        }
    }

    public void removeConfigTreeSelectionListener() {
        removeTreeSelectionListener(selectionListener);
    }

    public void addConfigTreeSelectionListener() {
        addTreeSelectionListener(selectionListener);
    }

    private void addDragDropManager() {
        int treeType = treeView.getTreeType();
        // The null check means only the first call creates a manager. Only GEO, NET and source
        // trees get drag and drop.
        if (dndManager == null &&
                (treeType == TreeType.GEO || treeType == TreeType.NET || TreeType.isSourceTree(treeType))) {
            dndManager = new ConfigTreeDnDManager(configMainFrame, treeView, this);
        }
    }

    public boolean isPointOverNode(Point point) {
        int rowIndex = getRowForLocation(point.x, point.y);
        // -1 means the point lies outside every row, including space below the last row.
        if (rowIndex == -1) {
            return false;
        }
        return true;
    }
}
