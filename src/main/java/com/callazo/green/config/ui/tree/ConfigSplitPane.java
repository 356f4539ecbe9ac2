/*
 * Hosts the configuration tree views in a split pane made of a west and an east tabbed pane, and
 * keeps every view in one list alongside the tab it sits in. It tracks a single active view, set
 * directly, by focus on a tabbed pane or by a click, and reports each change to the registered
 * TreeViewObservers. Application events such as node updates, additions, deletions, repopulation
 * and exit arrive through ApplicationObserver and fan out to each view in the list; updates and
 * additions are moved onto the event dispatch thread. initialize must run before the other
 * methods, since it creates the tab panes, reads the database lord and adds the default views. The
 * divider location is read from and saved to the INI file, and each view is handed the queue of
 * one shared validator thread.
 */
package com.callazo.green.config.ui.tree;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.ApplicationObserver;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.controller.tasks.AddSourceTreeTask;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.sourcetree.SourceTreeService;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ConfigSplitPane extends JSplitPane implements ApplicationObserver, TreeViewLord
{
    private DatabaseLord databaseLord;
    private ConfigMainFrame configMainFrame;
    private JTabbedPane westTabPane;
    private JTabbedPane eastTabPane;
    /**
     * These observers are notified from setInternalActiveView and are also passed into every view
     * created by createView.
     */
    private ObserverLord<TreeViewObserver> treeViewObserver = new ObserverLord<TreeViewObserver>();
    /**
     * Holds the views of both panes in insertion order. removeView picks the replacement active
     * view by its position in this list, not by tab position.
     */
    private java.util.List<TreeView> views = new ArrayList<TreeView>();
    private TreeView activeView = null;
    /**
     * Cleared while a programmatic tab switch is pending, so focus events raised by that switch
     * cannot reassign the active view.
     */
    private boolean focusListenerEnabled = true;

    /**
     * A single validator is shared by all views: each view receives its queue, populateTrees
     * clears it and aboutToExit stops it.
     */
    private final TreeNodeValidatorThread validatorThread = new TreeNodeValidatorThread(new TreeNodeValidatorQueue());

    private JTabbedPane getWestTabPane()
    {
        return westTabPane;
    }

    private JTabbedPane getEastTabPane()
    {
        return eastTabPane;
    }

    /**
     * Initializes the split pane and its tree views
     *
     * @param configMainFrame a reference to the main frame
     */
    public void initialize(ConfigMainFrame configMainFrame)
    {
        // keep references
        this.configMainFrame = configMainFrame;
        // The database lord must be set before any focus event arrives, because
        // setActiveViewFromFocus reads it.
        this.databaseLord = configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord();

        // put a weight on the resize
        setResizeWeight(0.5);

        // create the tree panes
        westTabPane = new JTabbedPane(SwingConstants.TOP);
        eastTabPane = new JTabbedPane(SwingConstants.TOP);
        setLeftComponent(getWestTabPane());
        setRightComponent(getEastTabPane());

        TabFocusListener tabFocusListener = new TabFocusListener();
        getWestTabPane().addFocusListener(tabFocusListener);
        getEastTabPane().addFocusListener(tabFocusListener);

        ClickTreeForFocusMouseAdapter clickTreeForFocusMouseAdapter = new ClickTreeForFocusMouseAdapter();
        getWestTabPane().addMouseListener(clickTreeForFocusMouseAdapter);
        getEastTabPane().addMouseListener(clickTreeForFocusMouseAdapter);

        // listen for application-wide events
        configMainFrame.getSiteBuilderController().addApplicationObserver(this);

        // The trees are added last, after the panes exist and the observer is registered. The
        // first view added becomes the active one.
        addTrees();
    }

    private void addTrees()
    {
        // The west pane gets only the geographic view. The east pane gets the network view, plus
        // four more views when CoreProduct.doesSourceTrees is true.
        createView(TreeViewLord.Side.West, TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES);
        createView(TreeViewLord.Side.East, TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES);

        if(CoreProduct.doesSourceTrees())
        {
            createView(TreeViewLord.Side.East, TreePropertyConstants.COOL_VIEW_ATTRIBUTES);
            createView(TreeViewLord.Side.East, TreePropertyConstants.HEAT_VIEW_ATTRIBUTES);
            createView(TreeViewLord.Side.East, TreePropertyConstants.DEMAND_VIEW_ATTRIBUTES);
            createView(TreeViewLord.Side.East, TreePropertyConstants.ENVIRONMENTAL_INDEX_VIEW_ATTRIBUTES);
        }
    }

    public TreeView createView(TreeViewLord.Side side, TreeProperties treeProperties)
    {
        TreeView newView;

        // Matching is by view type. Debug properties produce a DebugView, which is not given
        // treeProperties; every other type produces a ConfigView.
        if (treeProperties.getViewType() == TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES.getViewType())
        {
            newView = new DebugView(this, configMainFrame, configMainFrame.getSiteBuilderController(), treeViewObserver, validatorThread.getQueue());
        }
        else
        {
            newView = new ConfigView(this, configMainFrame, configMainFrame.getSiteBuilderController(), treeProperties, treeViewObserver, validatorThread.getQueue());
        }

        addView(side, newView);

        return newView;
    }

    public void openUserDefinableSourceTrees(SiteBuilderController siteBuilderController)
    {
        // Opens a view for each enabled user-defined source tree whose tree type has no view yet,
        // so repeated calls do not add duplicate tabs.
        java.util.List<TreeProperties> enabledTrees = new SourceTreeService().getAllEnabledUserDefinedSourceTrees(siteBuilderController.getFoundation().getDatabaseLord().getSession());

        for(TreeProperties treeProperties : enabledTrees)
        {
            if (getTreeView(treeProperties.getTreeType()) == null)
            {
                createView(TreeViewLord.Side.East, treeProperties);
            }
        }
    }

    public void initializeLocation()
    {
        // -100 is the default returned when the INI file has no stored value. In that case the
        // divider is placed proportionally at 0.4 of the pane; otherwise the pixel location saved
        // by aboutToExit is restored.
        int location = configMainFrame.getSiteBuilderController().getINIFile().getInt("SplitPane", "DividerLocation", -100);

        if (location == -100)
        {
            setDividerLocation(0.4);
        }
        else
        {
            setDividerLocation(location);
        }
    }

    public TreeView getActiveView()
    {
        return activeView;
    }

    public void setActiveView(TreeView newActiveView)
    {
        setInternalActiveView(newActiveView);
    }

    void setActiveViewFromFocus(TreeView view)
    {
        // Focus is ignored before a database is loaded, and while setInternalActiveView is waiting
        // for a tab change it triggered itself.
        if (databaseLord.isDatabaseLoaded() && focusListenerEnabled)
        {
            setInternalActiveView(view);
        }
    }

    public TreeView getVisibleView(TreeViewLord.Side side)
    {
        if (side == TreeViewLord.Side.East)
        {
            return getActiveViewInTab(getEastTabPane());
        }
        else
        {
            return getActiveViewInTab(getWestTabPane());
        }
    }

    private JTabbedPane getViewsPaneContainingTreeView(TreeView view)
    {
        if (view == null)
        {
            return null;
        }

        // A view is located by the identity of its component among the tabs, so a view that has
        // not been added yields null.
        if (getWestTabPane().indexOfComponent(view.getComponent()) != -1)
        {
            return getWestTabPane();
        }

        else if (getEastTabPane().indexOfComponent(view.getComponent()) != -1)
        {
            return getEastTabPane();
        }

        return null;
    }

    /**
     * Does nothing when the view is already active, so observers are not notified twice. Otherwise
     * it records the view, selects its tab, moves focus only when the view changed panes, then
     * repaints and notifies. A view found in neither pane is still recorded and reported, but no
     * tab is selected for it.
     */
    private void setInternalActiveView(final TreeView view)
    {
        if (activeView == view)
        {
            return;
        }

        TreeView lastActiveView = activeView;
        activeView = view;

        if (activeView != null)
        {
            final JTabbedPane newActiveViewsPane = getViewsPaneContainingTreeView(activeView);
            JTabbedPane lastActiveViewsPane = getViewsPaneContainingTreeView(lastActiveView);

            if (newActiveViewsPane != null)
            {
                // Only a real tab change fires the change event that turns the flag back on.
                if (newActiveViewsPane.getSelectedComponent() != activeView.getComponent())
                {
                    // ignore focus-driven activation until the tab change has been handled
                    focusListenerEnabled = false;
                    // The listener removes itself on the first change event. It re-enables focus
                    // handling through invokeLater, so that focus events queued by the tab switch
                    // are still handled while the flag is off.
                    newActiveViewsPane.addChangeListener(new ChangeListener()
                    {
                        @Override
                        public void stateChanged(ChangeEvent e)
                        {
                            newActiveViewsPane.removeChangeListener(this);

                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    focusListenerEnabled = true;
                                }
                            });
                        }
                    });
                }
                // When the tab is already selected this call fires no change event, which is why
                // the listener above is only installed when the selection actually changes.
                newActiveViewsPane.setSelectedComponent(activeView.getComponent());

                // only move the focus when the active view moved to the other pane
                if (lastActiveViewsPane != newActiveViewsPane)
                {
                    activeView.requestFocus();
                }
            }
        }

        repaint();
        // Observers are notified even when the new active view is null.
        treeViewObserver.notifyObservers(observer -> observer.activeViewChanged(activeView));
    }

    private void addView(TreeViewLord.Side coordinate, TreeView view)
    {
        String name = view.getDisplayName();

        if (coordinate == TreeViewLord.Side.West)
        {
            views.add(view);
            getWestTabPane().add(view.getComponent(), name);
        }
        else
        {
            views.add(view);
            getEastTabPane().add(view.getComponent(), name);
        }

        // Only the first view ever added becomes active automatically; later views just add a tab.
        if (views.size() == 1)
        {
            setInternalActiveView(view);
        }

        ((ConfigView)view).viewWasAdded();
    }

    public TreeView getOpposingActiveView()
    {
        return getOpposingView(activeView);
    }

    /**
     * Returns the other pane's selected view only when treeView is the selected tab of one of the
     * panes. For example, a view sitting in a hidden east tab gives null.
     */
    public TreeView getOpposingView(TreeView treeView)
    {
        TreeView westView = getActiveViewInTab(getWestTabPane());
        TreeView eastView = getActiveViewInTab(getEastTabPane());

       if (treeView == westView)
       {
           return eastView;
       }
       else if (treeView == eastView)
       {
           return westView;
       }
       else
       {
           return null;
       }
    }

    private TreeView getActiveViewInTab(JTabbedPane tabbedPane)
    {
        // getSelectedComponent returns null for a pane with no tabs, and getViewFromComponent
        // passes that null through.
        Component selectedTab = tabbedPane.getSelectedComponent();

        return getViewFromComponent(selectedTab);
    }

    private TreeView getViewFromComponent(Component viewComponent)
    {
        if (viewComponent == null)
        {
            return null;
        }

        for (TreeView treeView : views)
        {
            if (viewComponent == treeView.getComponent())
            {
                return treeView;
            }
        }

        return null;
    }

    public int getActiveViewTypeInTab(JTabbedPane tabbedPane)
    {
        // Returns -1 when the pane is empty or its selected component belongs to no known view.
        TreeView activeView = getActiveViewInTab(tabbedPane);

        if (activeView != null)
        {
            return activeView.getViewType();
        }

        return -1;
    }

    public void removeView(TreeView removeMe)
    {
        // Example: with views [A, B, C] and C active, removing C gives index 2. After the removal
        // the size is 2, so the index drops to 1 and B becomes active. Removing an active A
        // instead gives index 0, so B, now first in the list, becomes active, even if B sits in
        // the other pane.
        int newSelectedIndex = views.indexOf(removeMe);
        TreeView newActiveView = activeView;

        JTabbedPane removeViewFromThisPane = getViewsPaneContainingTreeView(removeMe);

        if (removeViewFromThisPane != null)
        {
            removeViewFromThisPane.remove(removeMe.getComponent());
            views.remove(removeMe);
            ((ConfigView)removeMe).viewWasRemoved();

            if (activeView == removeMe)
            {
                // change the selected view if the view we're removing is the active view!

                if (newSelectedIndex == views.size())
                {
                    newSelectedIndex--;
                }

                newActiveView = views.get(newSelectedIndex);
            }
        }

        // When the removed view was not active, or was in no pane, this call passes the unchanged
        // active view and so does nothing.
        setActiveView(newActiveView);
    }

    /**
     * Returns the first view in list order whose view type matches, or null if none does.
     */
    public TreeView getTreeFromViewType(int type)
    {
        for (TreeView treeView : views)
        {
            if (treeView.getViewType() == type)
            {
                return treeView;
            }
        }

        return null;
    }

    /**
     * Matches on tree type rather than view type; openUserDefinableSourceTrees uses this to avoid
     * duplicate views.
     */
    public TreeView getTreeView(int treeType)
    {
        for (TreeView treeView : views)
        {
            if (treeView.getTreeType() == treeType)
            {
                return treeView;
            }
        }

        return null;
    }

    public void aboutToExit()
    {
        // Saves the divider's pixel location, which initializeLocation reads back on the next
        // start.
        configMainFrame.getSiteBuilderController().getINIFile().setInt("SplitPane", "DividerLocation",getDividerLocation());

        validatorThread.stop();
    }

    public void startupComplete()
    {
    }

    public void viewSourceTreeNameChanged(TreeView view, String newName)
    {
        // Source-tree views are added to the east pane, so the tab title is looked up there.
        int viewIndex = getEastTabPane().indexOfComponent(view.getComponent());
        getEastTabPane().setTitleAt(viewIndex, newName);
    }

    public void addTreeViewObserver(TreeViewObserver observer, boolean inEventQueue)
    {
        treeViewObserver.addObserver(observer, inEventQueue);
    }

    public void removeTreeViewObserver(TreeViewObserver observer)
    {
        treeViewObserver.removeObserver(observer);
    }

    public List<TreeView> getAllTreeViews()
    {
        // Returns a copy, so callers can iterate over it while views are added or removed.
        return new ArrayList<TreeView>(views);
    }

    public void updateNode(CoreNode node)
    {
        java.util.List<CoreNode> nodes = new ArrayList<CoreNode>();
        nodes.add(node);

        updateNodes(nodes);
    }

    public void updateNodes(List<CoreNode> nodes)
    {
        updateNodes(nodes, false);
    }

    public void updateNodes(final List<CoreNode> nodes, final boolean forceRevalidation)
    {
        // Runs directly on the event dispatch thread; otherwise the work is posted there, and the
        // same nodes list is read later when it runs.
        if (SwingUtilities.isEventDispatchThread())
        {
            updateNodesInEventDispatchThread(nodes, forceRevalidation);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    updateNodesInEventDispatchThread(nodes, forceRevalidation);
                }
            });
        }
    }

    private void updateNodesInEventDispatchThread(List<CoreNode> nodes, boolean forceRevalidation)
    {
        for (TreeView treeView : views)
        {
            treeView.updateNodes(nodes, forceRevalidation);
        }
    }

    public void nodesAdded(final List<CoreNode> nodes)
    {
        if(SwingUtilities.isEventDispatchThread())
        {
            addNodesInEventDispatchThread(nodes);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addNodesInEventDispatchThread(nodes);
                }
            });
        }
    }

    /**
     * Each view receives each added node separately, with false as the second argument.
     */
    private void addNodesInEventDispatchThread(List<CoreNode> nodes) {
        for (TreeView treeView : views)
        {
            for(CoreNode addedNode : nodes)
            {
                treeView.nodeAdded(addedNode, false);
            }
        }
    }


    public void populateTrees(CoreDataSession session)
    {
        // Clears the validator thread, lets AddSourceTreeTask enable user-defined source trees,
        // and then repopulates every view from the session in list order.
        validatorThread.clear();

        AddSourceTreeTask addSourceTreeTask = configMainFrame.getSiteBuilderController().getTaskLord().getTask(AddSourceTreeTask.class);

        addSourceTreeTask.enableUserDefineableSourceTreesAppropriately();

        for (TreeView treeView : views)
        {
            treeView.populateTree(session);
        }
    }

    public void visuallyUpdate()
    {
        for (TreeView treeView : views)
        {
            treeView.visuallyUpdate();
        }
    }

    /**
     * Unlike updateNodes and nodesAdded, the deletion calls run on the calling thread.
     */
    public void nodesDeleted(List<CoreNode> deletedNodes)
    {
        for (TreeView treeView : views)
        {
            treeView.nodesDeleted(deletedNodes);
        }
    }

    public void nodeDeleted(CoreNode deletedNode)
    {
        for (TreeView treeView : views)
        {
            treeView.nodeDeleted(deletedNode);
        }
    }

    private class ClickTreeForFocusMouseAdapter extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // A click on a tabbed pane moves the focus into that pane's selected view, if the
            // selected component belongs to a known view.
            TreeView view = getActiveViewInTab((JTabbedPane) e.getSource());

            if (view != null)
            {
                view.requestFocus();
            }
        }
    }

    private class TabFocusListener extends FocusAdapter
    {
        @Override
        public void focusGained(FocusEvent e)
        {
            if (e.getSource() instanceof JTabbedPane)
            {
                // Focus on the tabbed pane itself activates its selected view, subject to the
                // guards in setActiveViewFromFocus.
                setActiveViewFromFocus(getActiveViewInTab((JTabbedPane) e.getSource()));
            }
        }
    }

    public void addDecoratorToAllViews(ConfigView.Decorator decorator)
    {
        // Each view is cast to ConfigView, which addView likewise requires of every view it adds.
        for(TreeView view : views)
        {
            ConfigView treeView = (ConfigView) view;
            treeView.addDecorator(decorator);
        }
    }

    public void removeDecoratorFromAllViews(ConfigView.Decorator decorator)
    {
        for(TreeView view : views)
        {
            ConfigView treeView = (ConfigView) view;
            treeView.removeDecorator(decorator);
        }
    }
}
