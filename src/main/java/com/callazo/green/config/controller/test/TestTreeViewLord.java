/*
 * Builds and tracks the TestTreeView objects, grouped into a west and an east side, and fans
 * database and node events out to each of them. It listens to the DatabaseLord and repopulates
 * every view with the current session whenever a database is loaded or unloaded. Besides the full
 * list it remembers the active view and the current view on each side, which getOpposingView pairs
 * up. The TreeViewObserver list lives here and views reach it through a package-private getter, so
 * selection, population and active-view changes all go to the same observers.
 */
package com.callazo.green.config.controller.test;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.commontree.TreeProperties;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.ApplicationObserver;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Test implementation of the tree view lord.
 */
public class TestTreeViewLord implements TreeViewLord, DatabaseLord.DatabaseObserver
{
    /**
     * Every view once, in creation order; lookups by tree type or view type return the first match
     * from this list.
     */
    private List<TestTreeView> allTrees = new ArrayList<TestTreeView>();
    /**
     * Side lists decide which current view an activation replaces; a view sits in only one of
     * them, since createView adds each view type once.
     */
    private List<TestTreeView> westTrees = new ArrayList<TestTreeView>();
    private List<TestTreeView> eastTrees = new ArrayList<TestTreeView>();
    /**
     * The active view and the view last made current on each side; getOpposingView compares
     * against the latter two by identity.
     */
    private TestTreeView activeTree;
    private TestTreeView currentLeftTree;
    private TestTreeView currentRightTree;
    private DatabaseLord databaseLord;
    private ObserverLord<TreeViewObserver> treeViewObserverObserverLord = new ObserverLord<TreeViewObserver>();

    TestTreeViewLord()
    {
    }

    /**
     * Builds one west view and the east views (the source trees only where the product has them);
     * the panel starts from the first view created on each side, so those lists must not be empty
     * here.
     */
    public void initialize(final SiteBuilderController siteBuilderController)
    {
        databaseLord = siteBuilderController.getFoundation().getDatabaseLord();
        // Registering here means later load and unload events repopulate every view.
        databaseLord.addDatabaseObserver(this, false);
        createView(Side.West, TreePropertyConstants.GEOGRAPHIC_VIEW_ATTRIBUTES);  // site view for the left panel
        // create one of each of the trees for the east panel, the source trees as the window does
        createView(Side.East, TreePropertyConstants.NETWORK_VIEW_ATTRIBUTES);
        if (CoreProduct.doesSourceTrees())
        {
            createView(Side.East, TreePropertyConstants.COOL_VIEW_ATTRIBUTES);
            createView(Side.East, TreePropertyConstants.HEAT_VIEW_ATTRIBUTES);
            createView(Side.East, TreePropertyConstants.DEMAND_VIEW_ATTRIBUTES);
            createView(Side.East, TreePropertyConstants.ENVIRONMENTAL_INDEX_VIEW_ATTRIBUTES);
        }
        // tree type 1 starts out as the active tree
        activeTree = getTreeView(1);
        // The first view created on each side becomes that side's current view; activeTree stays
        // null if no view has tree type 1.
        currentLeftTree = westTrees.get(0);
        currentRightTree = eastTrees.get(0);
        siteBuilderController.addApplicationObserver(new ApplicationObserver()
        {
            public void startupComplete()
            {
            }

            public void aboutToExit()
            {
                // Shuts down every view still registered at exit, including views created after
                // initialize.
                for (TestTreeView testTreeView : allTrees)
                {
                    testTreeView.shutdown();
                }
            }
        });
    }

    public TreeView createView(Side side, TreeProperties treePropeties)
    {
        // A view type already present returns the existing view and ignores the side argument, so
        // each view type is created once.
        TreeView treeView = getTreeFromViewType(treePropeties.getViewType());
        if(treeView == null)
        {
            treeView = new TestTreeView(this, treePropeties);
            addTree(side, (TestTreeView)treeView);
        }
        return treeView;
    }

    public void removeView(TreeView treeView)
    {
        eastTrees.remove(treeView);
        westTrees.remove(treeView);
        allTrees.remove(treeView);
    }

    private void addTree(Side side, TestTreeView testTreeView)
    {
        allTrees.add(testTreeView);
        if(side == Side.East)
        {
            eastTrees.add(testTreeView);
        }
        else
        {
            westTrees.add(testTreeView);
        }
    }

    public List<TreeView> getAllTreeViews()
    {
        return new ArrayList<TreeView>(allTrees);
    }

    public TreeView getActiveView()
    {
        return activeTree;
    }

    public void setActiveView(TreeView newActiveView)
    {
        // Reselecting the active view does nothing and sends no notification.
        if (activeTree == newActiveView)
        {
            return;
        }
        activeTree = (TestTreeView) newActiveView;
        // The side's current view follows the activation; a view in neither list becomes active
        // without changing either side.
        if (eastTrees.contains(newActiveView))
        {
            currentRightTree = activeTree;
        }
        else if (westTrees.contains(newActiveView))
        {
            currentLeftTree = activeTree;
        }
        treeViewObserverObserverLord.notifyObservers(observer -> observer.activeViewChanged(newActiveView));
    }

    public TreeView setActiveView(int treeType)
    {
        TestTreeView testTreeView = getTreeView(treeType);
        // For an unknown tree type getTreeView gives null, which clears the active view, with a
        // notification unless it was already null, and null is returned.
        setActiveView(testTreeView);
        return testTreeView;
    }

    public TreeView getVisibleView(Side side)
    {
        throw new RuntimeException("not implemented yet");
    }

    public TreeView getOpposingActiveView()
    {
        return getOpposingView(activeTree);
    }

    public TreeView getOpposingView(TreeView treeView)
    {
        // Pairs by identity: passing the west current view returns the east current view and the
        // reverse; any other view gives null.
        if(treeView == currentLeftTree)
        {
            return currentRightTree;
        }
        else if(treeView == currentRightTree)
        {
            return currentLeftTree;
        }
        else
        {
            return null;
        }
    }

    public TestTreeView getTreeView(int treeType)
    {
        for (TestTreeView testTreeView : allTrees)
        {
            if(testTreeView.getTreeType() == treeType)
            {
                return testTreeView;
            }
        }
        return null;
    }

    public TreeView getTreeFromViewType(int viewType)
    {
        for (TestTreeView testTreeView : allTrees)
        {
            if(testTreeView.getViewType() == viewType)
            {
                return testTreeView;
            }
        }
        return null;
    }

    public void updateNode(CoreNode node)
    {
        for (TestTreeView testTreeView : allTrees)
        {
            testTreeView.updateNode(node);
        }
    }

    public void updateNodes(List<CoreNode> nodes)
    {
        updateNodes(nodes, false);
    }

    public void updateNodes(List<CoreNode> nodes, boolean forceRevalidation)
    {
        for (TestTreeView testTreeView : allTrees)
        {
            testTreeView.updateNodes(nodes);
        }
    }

    public void nodesAdded(List<CoreNode> nodes)
    {
        for (TestTreeView testTreeView : allTrees)
        {
            testTreeView.nodesAdded(nodes);
        }
    }

    public void databaseLoaded()
    {
        // Loading and unloading both rebuild every view from the DatabaseLord's current session.
        updateDataSessions();
    }

    public void databaseUnloaded()
    {
        updateDataSessions();
    }

    private void updateDataSessions()
    {
        // The session is read once and handed to each view in turn.
        CoreDataSession dataSession = databaseLord.getSession();
        for (TestTreeView testTreeView : allTrees)
        {
            testTreeView.populateTree(dataSession);
        }
    }

    public void databaseSaved()
    {
    }

    public void addTreeViewObserver(TreeViewObserver observer, boolean inEventQueue)
    {
        treeViewObserverObserverLord.addObserver(observer, inEventQueue);
    }

    public void removeTreeViewObserver(TreeViewObserver observer)
    {
        treeViewObserverObserverLord.removeObserver(observer);
    }

    ObserverLord<TreeViewObserver> getTreeViewObserverObserverLord()
    {
        // Package-private so each TestTreeView can notify the same observers registered here.
        return treeViewObserverObserverLord;
    }

    public void populateTrees(CoreDataSession session)
    {
        for (TestTreeView testTreeView : allTrees) {
            testTreeView.populateTree(session);
        }
    }

    public void visuallyUpdate()
    {
        for (TreeView treeView : allTrees) {
            treeView.visuallyUpdate();
        }
    }

    public void nodesDeleted(List<CoreNode> deletedNodes)
    {
        for (TreeView treeView : allTrees) {
            treeView.nodesDeleted(deletedNodes);
        }
    }

    public void nodeDeleted(CoreNode deletedNode)
    {
        // Wrapped in a list so each view takes its nodesDeleted path, and its
        // NotificationObservers see nodesDeleted rather than nodeDeleted.
        List<CoreNode> deletedNodes = new ArrayList<CoreNode>();
        deletedNodes.add(deletedNode);
        nodesDeleted(deletedNodes);
    }
}
